/*
 * Starts a fingerprint scan on API 23 and later and reports each callback outcome as a toast built
 * from string resources. The class records no result itself, so these toasts are the only effect
 * of success or failure.
 */
package com.dalleto.secretphotos.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalleto.secretphotos.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    private Context context;
    private CancellationSignal cancellationSignal;

    public FingerprintAuthCallback(Context _context) {
        context = _context;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject)  {
        // A new CancellationSignal is made on every call, even when the permission check then
        // returns early. Without USE_FINGERPRINT the method starts no scan and shows nothing.
        cancellationSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

        // The error toast puts a space before the system message, while the help toast below joins
        // its text without one.
        Toast.makeText(context,context.getString(R.string.authentication_error) + " " + errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {

        Toast.makeText(context,context.getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        Toast.makeText(context,context.getString(R.string.authentication_help) + helpString, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        Toast.makeText(context,context.getString(R.string.authentication_success), Toast.LENGTH_SHORT).show();
    }
}
