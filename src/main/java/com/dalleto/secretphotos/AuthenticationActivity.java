package com.dalleto.secretphotos;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.util.DialogPresenter;
import com.dalleto.secretphotos.util.FingerprintAuthCallback;
import com.dalleto.secretphotos.util.FingerprintAvailability;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AuthenticationActivity extends AppCompatActivity {
    private final static String EXTRA_COMMAND = "command";
    private final static int AUTHENTICATION_CREATE_MASTER_PASSWORD = 1;
    private final static int AUTHENTICATION_ASK_MASTER_PASSWORD = 2;
    private final static int AUTHENTICATION_ASK_FINGERPRINT = 3;
    private final static int AUTHENTICATION_CHANGE_MASTER_PASSWORD = 4;

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;

    private TextView titleView;
    private EditText passwordField;
    private Button confirmButton;
    private Button cancelButton;
    private ImageView fingerprintImage;
    private Button useMasterPasswordButton;

    private int mode = 0;
    private String passwordHash = "";
    private boolean fakePasswordEnabled = false;
    private String fakePasswordHash = "";
    private String enteredPassword = "";
    private String newPassword = "";
    private String confirmPassword = "";

    /* Position within the multi-step password dialogs */
    private int step = 0;

    private String prefsName = "SecretPrefs";
    private AnalyticsHelper tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        tracker = new AnalyticsHelper(this);

        mode = getIntent().getIntExtra(EXTRA_COMMAND, AUTHENTICATION_ASK_MASTER_PASSWORD);

        SharedPreferences prefs = getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
        passwordHash = prefs.getString("pwd","");
        fakePasswordHash = prefs.getString("pwdfake", "");
        fakePasswordEnabled = prefs.getBoolean("useenablefakepassword", false);

        titleView = findViewById(R.id.lblMasterPasswordTitle);
        passwordField = findViewById(R.id.txtPassword);
        confirmButton = findViewById(R.id.cmdConfirmPassword);
        cancelButton = findViewById(R.id.cmdCancel);
        fingerprintImage = findViewById(R.id.imgFingerprint);
        useMasterPasswordButton = findViewById(R.id.cmdUseMasterPassword);

        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        switch(mode) {
            default:
                break;
            case AUTHENTICATION_CREATE_MASTER_PASSWORD:
                titleView.setText(R.string.authentication_master_password_create);
                passwordField.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                fingerprintImage.setVisibility(View.INVISIBLE);
                useMasterPasswordButton.setVisibility(View.INVISIBLE);
                passwordField.requestFocus();
                InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputManager != null)
                    inputManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                break;
            case AUTHENTICATION_ASK_MASTER_PASSWORD:
                titleView.setText(R.string.authentication_master_password_insert);
                passwordField.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                fingerprintImage.setVisibility(View.INVISIBLE);
                useMasterPasswordButton.setVisibility(View.INVISIBLE);
                passwordField.requestFocus();
                inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                break;
            case AUTHENTICATION_ASK_FINGERPRINT:
                titleView.setText(R.string.authentication_fingerprint);
                passwordField.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                fingerprintImage.setVisibility(View.VISIBLE);
                useMasterPasswordButton.setVisibility(View.VISIBLE);
                int fingerprintAvailable = new FingerprintAvailability().checkFingerprintState(getApplicationContext());
                if(fingerprintAvailable > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

                        try {
                            createFingerprintKey();
                        } catch (KeyInitException e) {
                            e.printStackTrace();
                        }

                        if (initCipher()) {
                            cryptoObject = new FingerprintManager.CryptoObject(cipher);
                            FingerprintAuthCallback authCallback = new FingerprintAuthCallback(this) {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                }

                                @Override
                                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    FakeDbPrefs.deactivateFakeDb(AuthenticationActivity.this);
                                    Intent checkPathIntent = new Intent(AuthenticationActivity.this, CheckStoragePathActivity.class);
                                    AuthenticationActivity.this.startActivity(checkPathIntent);
                                    AuthenticationActivity.this.finish();
                                }
                            };
                            authCallback.startAuthentication(fingerprintManager, cryptoObject);
                        }
                    }
                }else {
                    if(fingerprintAvailable == 0) {
                        AlertDialog alert;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
                        builder.setTitle(getString(R.string.authentication_fingerprint_not_available_title));
                        builder.setMessage(getString(R.string.authentication_fingerprint_not_available_configuration));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                        alert = builder.create();
                        DialogPresenter presenter = new DialogPresenter();
                        presenter.applyDialogTheme(alert, getApplicationContext(), false);
                    }else{
                        AlertDialog alert;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
                        builder.setTitle(getString(R.string.authentication_fingerprint_not_available_title));
                        builder.setMessage(getString(R.string.authentication_fingerprint_not_available_hardware));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        });
                        alert = builder.create();
                        DialogPresenter presenter = new DialogPresenter();
                        presenter.applyDialogTheme(alert, getApplicationContext(), false);
                    }
                }
                break;
            case AUTHENTICATION_CHANGE_MASTER_PASSWORD:
                titleView.setText(R.string.authentication_master_password_old);
                passwordField.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                fingerprintImage.setVisibility(View.INVISIBLE);
                useMasterPasswordButton.setVisibility(View.INVISIBLE);
                passwordField.requestFocus();
                inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputManager != null)
                    inputManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                break;
        }

        useMasterPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = AUTHENTICATION_ASK_MASTER_PASSWORD;
                showPasswordInput();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPassword();
                    return true;
                }
                return false;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(mode) {
                    default:
                        return;
                    case AUTHENTICATION_CREATE_MASTER_PASSWORD:
                    {
                        if(step !=1 )
                            return;
                        titleView.setText(R.string.authentication_master_password_create);
                        passwordField.setText("");
                        passwordField.setVisibility(View.VISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.INVISIBLE);
                        fingerprintImage.setVisibility(View.INVISIBLE);
                        useMasterPasswordButton.setVisibility(View.INVISIBLE);
                        passwordField.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null)
                            inputManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                    }
                        break;
                    case AUTHENTICATION_ASK_MASTER_PASSWORD:
                    case AUTHENTICATION_ASK_FINGERPRINT:
                        return;
                    case AUTHENTICATION_CHANGE_MASTER_PASSWORD:
                    {
                        if(step == 2) {
                            titleView.setText(R.string.authentication_master_password_new);
                            passwordField.setText("");
                            passwordField.setVisibility(View.VISIBLE);
                            confirmButton.setVisibility(View.VISIBLE);
                            cancelButton.setVisibility(View.INVISIBLE);
                            fingerprintImage.setVisibility(View.INVISIBLE);
                            useMasterPasswordButton.setVisibility(View.INVISIBLE);
                            passwordField.requestFocus();
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputManager != null)
                                inputManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                            step = 1;
                            return;
                        }else if(step == 1) {
                            titleView.setText(R.string.authentication_master_password_old);
                            passwordField.setText("");
                            passwordField.setVisibility(View.VISIBLE);
                            confirmButton.setVisibility(View.VISIBLE);
                            cancelButton.setVisibility(View.INVISIBLE);
                            fingerprintImage.setVisibility(View.INVISIBLE);
                            useMasterPasswordButton.setVisibility(View.INVISIBLE);
                            passwordField.requestFocus();
                            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(inputManager != null)
                                inputManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                            break;
                        }else {
                            finish();
                            return;
                        }
                    }

                }
                step = 0;
            }
        });
    }

    private String hashPassword(String plain) {
        String encoded = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(plain.getBytes());
            byte[] bytes = digest.digest();
            int len = bytes.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
            }
            encoded = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    private boolean isValidPassword(String input) {
        /* Minimum 4 characters long (after trimming); only letters, digits, dots, spaces and underscores allowed */
        if(input.trim().length() < 4)
            return false;
        if(!input.matches("[a-zA-Z0-9. _]+"))
            return false;
        return true;
    }

    private void showPasswordInput() {
        titleView.setText(R.string.authentication_master_password_insert);
        passwordField.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        fingerprintImage.setVisibility(View.INVISIBLE);
        useMasterPasswordButton.setVisibility(View.INVISIBLE);
        InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null)
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void createFingerprintKey() throws KeyInitException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("yourKey",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new KeyInitException(exc);
        }
    }

    private void submitPassword() {
        String input;
        switch(mode) {
            default:
                return;
            case AUTHENTICATION_CREATE_MASTER_PASSWORD:
            {
                if(step == 0) {
                    input = passwordField.getText().toString().trim();
                    if(isValidPassword(input)) {
                        newPassword = input;
                        titleView.setText(getString(R.string.authentication_master_password_confirm));
                        passwordField.setText("");
                        cancelButton.setVisibility(View.VISIBLE);
                        step = 1;
                        return;
                    }
                }else {
                    input = passwordField.getText().toString().trim();
                    if(isValidPassword(input)) {
                        confirmPassword = input;
                        if(newPassword.equals(confirmPassword)) {
                            String insertHash = hashPassword(newPassword);
                            SharedPreferences prefs = getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("pwd", insertHash);
                            editor.putBoolean("pwd_set", true);
                            editor.apply();

                            InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(inputManager != null)
                                inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                            FakeDbPrefs.deactivateFakeDb(this);

                            Intent returnIntent = new Intent(AuthenticationActivity.this, CheckStoragePathActivity.class);
                            startActivity(returnIntent);
                            finish();

                            return;
                        }else {
                            Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_dont_match), Toast.LENGTH_LONG).show();
                            titleView.setText(getString(R.string.authentication_master_password_create));
                            passwordField.setText("");
                            cancelButton.setVisibility(View.INVISIBLE);
                            step = 0;
                            return;
                        }
                    }
                }
            }
                break;
            case AUTHENTICATION_ASK_MASTER_PASSWORD:
            {
                String insertHash = hashPassword(passwordField.getText().toString().trim());
                if(insertHash == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.authentication_wrong_password), Toast.LENGTH_LONG).show();
                    passwordField.setText("");
                    return;
                }
                if(insertHash.equals(passwordHash)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.authentication_valid_password), Toast.LENGTH_LONG).show();

                    InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(inputManager != null)
                        inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                    FakeDbPrefs.deactivateFakeDb(this);

                    Intent returnIntent = new Intent(AuthenticationActivity.this, CheckStoragePathActivity.class);
                    startActivity(returnIntent);
                    AuthenticationActivity.this.finish();
                }else if(fakePasswordEnabled && insertHash.equals(fakePasswordHash)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.authentication_valid_password), Toast.LENGTH_LONG).show();

                    InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(inputManager != null)
                        inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                    FakeDbPrefs.activateFakeDb(this);

                    Intent returnIntent = new Intent(AuthenticationActivity.this, CheckStoragePathActivity.class);
                    startActivity(returnIntent);
                    AuthenticationActivity.this.finish();
                }else {
                    Toast.makeText(getApplicationContext(), getString(R.string.authentication_wrong_password), Toast.LENGTH_LONG).show();
                    passwordField.setText("");
                }
            }
                return;
            case AUTHENTICATION_ASK_FINGERPRINT:
                return;
            case AUTHENTICATION_CHANGE_MASTER_PASSWORD:
                if(step == 0) {
                    input = passwordField.getText().toString().trim();
                    if(isValidPassword(input)) {
                        enteredPassword = input;
                        String insertHash = hashPassword(enteredPassword);
                        if(insertHash != null && insertHash.equals(passwordHash)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.authentication_valid_password), Toast.LENGTH_LONG).show();

                            InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(inputManager != null)
                                inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                            titleView.setText(getString(R.string.authentication_master_password_new));
                            passwordField.setText("");
                            cancelButton.setVisibility(View.VISIBLE);
                            step = 1;
                            return;
                        }else {
                            Toast.makeText(getApplicationContext(), getString(R.string.authentication_wrong_password), Toast.LENGTH_LONG).show();
                            passwordField.setText("");
                            return;
                        }
                    }
                }else if(step == 1) {
                    input = passwordField.getText().toString().trim();
                    if(isValidPassword(input)) {
                        newPassword = input;
                        titleView.setText(getString(R.string.authentication_master_password_confirm));
                        passwordField.setText("");
                        cancelButton.setVisibility(View.VISIBLE);
                        step = 2;
                        return;
                    }
                }else {
                    input = passwordField.getText().toString().trim();
                    if(isValidPassword(input)) {
                        confirmPassword = input;
                        if(newPassword.equals(confirmPassword)) {
                            String insertHash = hashPassword(newPassword);

                            SharedPreferences prefs = getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("pwd", insertHash);
                            editor.putBoolean("pwd_set", true);
                            editor.apply();

                            InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(inputManager != null)
                                inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            finish();
                            return;
                        }else {
                            Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_dont_match), Toast.LENGTH_LONG).show();
                            titleView.setText(getString(R.string.authentication_master_password_new));
                            passwordField.setText("");
                            cancelButton.setVisibility(View.INVISIBLE);
                            step = 1;
                            return;
                        }
                    }
                }
                break;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.authentication_passwords_not_valid), Toast.LENGTH_LONG).show();
    }

    public boolean initCipher(){
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("yourKey", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    private class KeyInitException extends Exception {
        public KeyInitException(Exception e) {
            super(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.stop(this);
    }

}
