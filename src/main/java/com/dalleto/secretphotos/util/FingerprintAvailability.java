/*
 * Reports how far a device gets toward usable fingerprint unlock as one int code.
 */
package com.dalleto.secretphotos.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class FingerprintAvailability {

    /**
     * Each passed check raises the code: -4 below API 23, -3 no fingerprint service, -2 no
     * hardware, -1 permission missing, 0 nothing enrolled or no secure lock screen, and 1 ready.
     * For example, hardware and permission present but no enrolled finger gives 0.
     */
    public int checkFingerprintState(Context context) {
        FingerprintManager fingerprintManager;
        KeyguardManager keyguardManager;
        int result = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = -3;
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                result = -2;
                if (fingerprintManager.isHardwareDetected()) {
                    result = -1;
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                        result = 0;
                        if (fingerprintManager.hasEnrolledFingerprints()) {
                            result = 1;
                            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                            if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
                                result = 0;
                            }
                        }
                    }
                }
            }
        } else {
            result = -4;
        }
        return result;
    }
}
