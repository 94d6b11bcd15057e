/*
 * Shows a settings screen that reads and writes boolean flags in a SharedPreferences file, whose
 * name comes from the launching Intent, and logs each change through AnalyticsHelper. onCreate
 * reads paths and the prefs name from the Intent, loads the stored flags into fields and switches,
 * and then attaches a listener to each control. Most listeners copy the new state into a field,
 * the prefs file and an analytics event. Backup, restore and moving image storage go through task
 * objects, whose callbacks block touches and show the ActivityLock dialog until they report a
 * result. Backup and restore first open a path picker for a result, and onActivityResult starts
 * the matching task with the returned directory.
 */
package com.dalleto.secretphotos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.util.ActivityLock;
import com.dalleto.secretphotos.util.AppLockManager;
import com.dalleto.secretphotos.util.DialogPresenter;
import com.dalleto.secretphotos.util.FingerprintAvailability;
import com.dalleto.secretphotos.util.LockState;
import com.dalleto.secretphotos.util.prefs.ProPreferences;
import com.dalleto.secretphotos.util.update.BackupRestoreListener;
import com.dalleto.secretphotos.util.update.BackupTask;
import com.dalleto.secretphotos.util.update.DatabaseUpdateTask;
import com.dalleto.secretphotos.util.update.PathChangeListener;
import com.dalleto.secretphotos.util.update.PathChangeTask;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Every setting is saved as soon as it changes, so there is no save action; the lock listener
 * created in onCreate can finish this screen when the app returns from the background after the
 * lock timeout.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Switch views bound in onCreate; each has its own change listener, which is attached only
     * after its initial state has been set.
     */
    private Switch useGridsSwitch, useAlbumThumbnailsSwitch, removeOriginalFileSwitch,
                    useAlternativePickerSwitch, enableFingerprintSwitch, enableLockTimeoutSwitch,
                    useSdSwitch, enableFakePasswordSwitch, showWelcomeScreenSwitch;
    private Button changePinButton, backupDataButton, restoreDataButton;
    private TextView backupRestoreLabel;

    /**
     * Request codes that onActivityResult compares against; they must stay distinct, because each
     * branch there is a separate if on requestCode.
     */
    private int requestCodeRestorePath = 3, requestCodeProVersion = 4;
    private int requestCodeBackupPath = 1, requestCodeFingerprintConfig = 2;

    /**
     * imageCompletePath starts as the IMAGE_COMPLETE_PATH extra and is replaced when a storage
     * move succeeds; it is the source for backup and the target for restore.
     */
    private String imageCompletePath = "", imageDirectory = "", imageDirectoryTemp = "";
    /**
     * Reset on every SD-switch change and copied into imageDirectory only when the storage move
     * succeeds.
     */
    String sdDirectoryName = "SecretPhotos";
    /**
     * Target storage path worked out by the SD-switch listener; compared with imageCompletePath to
     * decide whether a move is needed.
     */
    String sdFilePath = "";

    /**
     * Assigned only after a successful storage move, as the new image path plus the temp directory
     * name.
     */
    private String selectedBackupPath;

    private AnalyticsHelper analyticsTracker;

    /**
     * Name of the SharedPreferences file used by every read and write on this screen; it is
     * replaced from the PREFS_NAME extra in onCreate before any access.
     */
    private String prefsName = "";
    
    /**
     * In-memory copies of the stored flags; these initial values match the defaults passed to
     * getBoolean in onCreate.
     */
    private boolean useGridView = false, useAlbumThumbnails = true, removeOriginalFile = true, 
    		useAlternativePicker = false, useSd = false, useFingerprint = false, useLockTimeout = true, 
            useFakePassword = false, isFirstTimeLaunch = false;
    /**
     * Result of FingerprintAvailability.checkFingerprintState: above zero counts as enrolled, zero
     * as not enrolled, and anything lower as not available, matching the analytics labels in
     * onActivityResult.
     */
    private int fingerprintAvailability;

    /**
     * Blocking progress indicator shared by the backup, restore and storage-move callbacks; it is
     * created hidden in onCreate.
     */
    private ActivityLock progressDialog;

    /**
     * Held in a field so that onDestroy removes the same instance that onCreate registered.
     */
    private AppLockManager.LockListener lockStateListener;

    /**
     * Returns the MD5 digest of pass as lowercase hex, using pass.getBytes() in the platform
     * default charset; returns null only if the MD5 algorithm is unavailable.
     */
    private String hashMd5(String pass) {
        MessageDigest digester = null;
        try {
            digester = MessageDigest.getInstance("MD5");
            digester.reset();
            digester.update(pass.getBytes());
            byte[] digest = digester.digest();
            final int len = digest.length;
            // Two hex characters per byte; a 16-byte MD5 digest gives a 32-character string.
            final int charCount = len << 1;

            StringBuilder hex = new StringBuilder(charCount);

            for(int i = 0; i < len; ++i) {
                // High nibble first, then low nibble. The mask is applied before the shift so that
                // negative bytes do not sign-extend: byte 0xA7 (-89) gives 0xA0 >> 4 = 10 -> 'a',
                // then 0x7 -> '7', which appends "a7".
                hex.append(Character.forDigit((digest[i] & 0xF0) >> 4, 16));
                hex.append(Character.forDigit(digest[i] & 0xF, 16));
            }

            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks length on the trimmed text but matches the regex on the whole string. For example, "
     * ab  " fails because "ab" has only 2 characters, "ab c" passes, and "abcd!" fails because '!'
     * is outside [a-zA-Z0-9. _].
     */
    private boolean isValidPassword(String password) {
        return password.trim().length() >= 4 &&
                (password.matches("[a-zA-Z0-9. _]+"));
    }

    /**
     * Shared response when a pro-only control is used without pro; choosing OK opens
     * GetPROVersionActivity for a result under requestCodeProVersion.
     */
    private void showProVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pro_version_title));
        builder.setMessage(getString(R.string.pro_version_needed));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent getProVersion = new Intent(SettingsActivity.this, GetPROVersionActivity.class);
                startActivityForResult(getProVersion, requestCodeProVersion);
            }
        });

        AlertDialog alert = builder.create();
        // The built dialog goes to DialogPresenter.applyDialogTheme; this method never calls
        // show() itself.
        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestCodeBackupPath) {
            if (resultCode == RESULT_OK) {
                // The picker returns a directory prefix, and the backup file name is joined to it
                // with no separator added. For example, "/storage/x/" becomes
                // "/storage/x/SecretPhotosBackup.bak", so the returned path must already end with
                // a separator.
                String path = data.getStringExtra("selectedFilePath");
                // A null path shows the error toast; a blank, non-null path does nothing at all.
                if (path != null) {
                    if (path.trim().length() > 0) {
                        path += "SecretPhotosBackup.bak";

                        // Copies from the current image storage path to the backup file path.
                        BackupTask backupTask = new BackupTask(imageCompletePath, path);
                        // Final copy of path so the anonymous listener can capture it; path itself
                        // is reassigned above.
                        final String backupPath = path;
                        backupTask.setListener(new BackupRestoreListener() {

                            @Override
                            public void onStart() {
                                // Blocks all touches on the window while the task runs; onFinished
                                // must clear this flag or the screen stays unresponsive.
                                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                progressDialog.setMessage(getString(R.string.settings_backup_prepare));
                                progressDialog.show();
                            }

                            @Override
                            public void onFinished(int result) {
                                String message;
                                // Zero is success and is shown with the destination path; every
                                // other value shows one generic error toast, and the switch below
                                // only refines the analytics label.
                                if (result == 0)
                                    message = getString(R.string.settings_backup_completed) + " " + backupPath;
                                else
                                    message = getString(R.string.settings_backup_error);

                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                                // Negative codes -1 to -5 each map to their own analytics label;
                                // any other nonzero value is logged as generic_error.
                                switch (result) {
                                    case 0:
                                        analyticsTracker.logEventWithDetails("settings_cmd_backup_operation_result",
                                                "ok");
                                        break;
                                    case -1:
                                        analyticsTracker.logEventWithDetails("settings_cmd_backup_operation_result",
                                                "error_exporting_db_file");
                                        break;
                                    case -2:
                                        analyticsTracker.logEventWithDetails("settings_cmd_backup_operation_result",
                                                "error_encrypting_db_file");
                                        break;
                                    case -3:
                                        analyticsTracker.logEventWithDetails("settings_cmd_backup_operation_result",
                                                "error_deleting_clear_db_file");
                                        break;
                                    case -4:
                                        analyticsTracker.logEventWithDetails("settings_cmd_backup_operation_result",
                                                "error_creating_zip_file");
                                        break;
                                    case -5:
                                        analyticsTracker.logEventWithDetails("settings_cmd_backup_operation_result",
                                                "error_deleting_encrypted_db_file");
                                        break;
                                    default:
                                        analyticsTracker.logEventWithDetails("settings_cmd_backup_operation_result",
                                                "generic_error");
                                        break;
                                }

                                // Hides the progress dialog before making the window touchable
                                // again.
                                progressDialog.hide();

                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }

                            @Override
                            public void onProgress(String progress) {
                                // Each progress report replaces the whole message with the fixed
                                // prefix plus the latest progress text; nothing accumulates.
                                progressDialog.setMessage(getString(R.string.settings_backup_progress) +
                                        " " + progress);
                            }
                        });
                        backupTask.execute();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_backup_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        if (requestCode == requestCodeRestorePath) {
            if (resultCode == RESULT_OK) {
                // Uses the same fixed file name as backup, so a restore from a directory reads the
                // file a backup wrote there.
                String backupPath = data.getStringExtra("selectedFilePath");
                if (backupPath.trim().length() > 0) {
                    backupPath += "SecretPhotosBackup.bak";

                    // The argument order is the reverse of BackupTask: the backup file is the
                    // source and the current image path is the target.
                    DatabaseUpdateTask updateTask = new DatabaseUpdateTask(backupPath, imageCompletePath);
                    updateTask.setListener(new BackupRestoreListener() {

                        @Override
                        public void onStart() {
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            progressDialog.setMessage(getString(R.string.settings_restore_prepare));
                            progressDialog.show();
                        }

                        @Override
                        public void onFinished(int result) {
                            // A single toast chosen only by whether result is zero; the specific
                            // failure shows up only in analytics.
                            Toast.makeText(getApplicationContext(),
                                    getString((result == 0) ? R.string.settings_restore_completed : R.string.settings_restore_error),
                                    Toast.LENGTH_LONG).show();

                            // Same layout as the backup codes, but the labels describe restore
                            // steps: -1 to -5 are specific failures and any other nonzero value is
                            // generic.
                            switch (result) {
                                case 0:
                                    analyticsTracker.logEventWithDetails("settings_cmd_restore_operation_result",
                                            "ok");
                                    break;
                                case -1:
                                    analyticsTracker.logEventWithDetails("settings_cmd_restore_operation_result",
                                            "error_exception_restore");
                                    break;
                                case -2:
                                    analyticsTracker.logEventWithDetails("settings_cmd_restore_operation_result",
                                            "error_unzipping_zip_file");
                                    break;
                                case -3:
                                    analyticsTracker.logEventWithDetails("settings_cmd_restore_operation_result",
                                            "error_decrypting_db_file");
                                    break;
                                case -4:
                                    analyticsTracker.logEventWithDetails("settings_cmd_restore_operation_result",
                                            "error_importing_clear_file");
                                    break;
                                case -5:
                                    analyticsTracker.logEventWithDetails("settings_cmd_restore_operation_result",
                                            "error_deleting_db_files");
                                    break;
                                default:
                                    analyticsTracker.logEventWithDetails("settings_cmd_restore_operation_result",
                                            "generic_error");
                                    break;
                            }

                            // Same teardown order as backup: hide progress first, then clear the
                            // touch block.
                            progressDialog.hide();

                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }

                        @Override
                        public void onProgress(String progress) {
                            progressDialog.setMessage(getString(R.string.settings_restore_progress) +
                                    " " + progress);
                        }
                    });
                    updateTask.execute();
                }
            }
        }
        // resultCode is not checked because the system security settings screen is launched only
        // for the user to enroll. Availability is checked again since it may have changed while
        // the user was away.
        if (requestCode == requestCodeFingerprintConfig) {
            SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
	    	FingerprintAvailability fingerprintAvailability_ = new FingerprintAvailability();
	    	fingerprintAvailability = fingerprintAvailability_.checkFingerprintState(getApplicationContext());
            if (fingerprintAvailability > 0) {
                // Reads the stored flag instead of turning it on. The Yes button unchecked the
                // switch before launching settings, and that unchecked callback saved false.
                useFingerprint = sp.getBoolean("usefingerprint", false);
                analyticsTracker.logEventWithDetails("settings_use_fingerprint_backfromconfig",
                        "enrolled");

            } else {
                // Not enrolled or unavailable; the in-memory flag is forced off and the stored
                // value is left alone.
                useFingerprint = false;
                analyticsTracker.logEventWithDetails("settings_use_fingerprint_backfromconfig",
                        (fingerprintAvailability == 0) ?
                                "not_enrolled" : "not_available");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        analyticsTracker = new AnalyticsHelper(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Created once and kept hidden until a backup, restore or storage move starts.
        progressDialog = new ActivityLock(this);
        progressDialog.hide();
        useGridsSwitch = findViewById(R.id.swcUseGrids);
        useAlbumThumbnailsSwitch = findViewById(R.id.swcUseAlbumThumbnails);
        removeOriginalFileSwitch = findViewById(R.id.swcRemoveOriginalFile);
        enableFingerprintSwitch = findViewById(R.id.swcEnableFingerprint);
        enableLockTimeoutSwitch = findViewById(R.id.swcEnableLockTimeout);
        useAlternativePickerSwitch = findViewById(R.id.swcUseAlternativePicker);
        useSdSwitch = findViewById(R.id.swcUseSD);
        enableFakePasswordSwitch = findViewById(R.id.swcEnableFakePassword);
        showWelcomeScreenSwitch = findViewById(R.id.swcShowWelcomeScreen);


        changePinButton = findViewById(R.id.cmdChangePin);

        backupRestoreLabel = findViewById(R.id.lblBackupRestoreFeatures);
        backupDataButton = findViewById(R.id.cmdBackupData);
        restoreDataButton = findViewById(R.id.cmdRestoreData);


        // The alternative-picker switch and its divider are hidden, so its listener below only
        // runs if the switch is changed from code.
        useAlternativePickerSwitch.setVisibility(View.GONE);
        findViewById(R.id.divider6).setVisibility(View.GONE);

        Intent intent = getIntent();
        // The caller supplies these extras; imageDirectory is the folder name appended to a
        // storage root when the SD switch moves data.
        imageCompletePath = intent.getStringExtra("IMAGE_COMPLETE_PATH");
        intent.getStringExtra("TEMP_COMPLETE_PATH");
        imageDirectory = intent.getStringExtra("IMAGE_DIRECTORY");
        imageDirectoryTemp = intent.getStringExtra("IMAGE_DIRECTORY_TEMP");
        // Every later getSharedPreferences call on this screen uses this name.
        prefsName = intent.getStringExtra("PREFS_NAME");
        
        // These defaults must match the initial field values and the defaults used in the lock
        // listener: uselocktimeout true, usefingerprint false.
        SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
        useGridView = sp.getBoolean("usegridview", false);
        useAlbumThumbnails = sp.getBoolean("usealbumthumbnails", true);
        removeOriginalFile = sp.getBoolean("removeoriginalfile", true);
        useLockTimeout = sp.getBoolean("uselocktimeout", true);
        useAlternativePicker = sp.getBoolean("usealternativepicker", false);
        useSd = sp.getBoolean("usesd", false);
        useFakePassword = sp.getBoolean("useenablefakepassword", false);
        isFirstTimeLaunch = sp.getBoolean("isfirsttimelaunch", false);

        FingerprintAvailability fingerprintAvailability_ = new FingerprintAvailability();
        this.fingerprintAvailability = fingerprintAvailability_.checkFingerprintState(getApplicationContext());
        
        // The stored fingerprint flag is honoured only when availability is above zero; otherwise
        // the switch starts unchecked and the prefs are not touched.
        if (fingerprintAvailability > 0) {
        	useFingerprint = sp.getBoolean("usefingerprint", false);
        } else {
        	useFingerprint = false;
        }
        
        // setChecked runs before any listener is attached, so this initial sync triggers no prefs
        // writes or analytics events.
        useGridsSwitch.setChecked(useGridView);
        useAlbumThumbnailsSwitch.setChecked(useAlbumThumbnails);
        removeOriginalFileSwitch.setChecked(removeOriginalFile);
        useAlternativePickerSwitch.setChecked(useAlternativePicker);
        enableFingerprintSwitch.setChecked(useFingerprint);
        enableLockTimeoutSwitch.setChecked(useLockTimeout);
        useSdSwitch.setChecked(useSd);
        enableFakePasswordSwitch.setChecked(useFakePassword);
        showWelcomeScreenSwitch.setChecked(isFirstTimeLaunch);

        /*
         * Pro-only features are shown greyed out when the pro version is not enabled
         */
        ProPreferences proPreferences = new ProPreferences();
        // Pro-only controls (fake password and the backup/restore heading) get the normal primary
        // colour with pro and a disabled-looking colour without; the controls stay clickable and
        // are gated in their listeners.
        int proFeatureColor = (proPreferences.isProEnabled(this)) ?
                R.color.colorPrimary :
                R.color.settings_pro_disabled_feature;
        enableFakePasswordSwitch.setTextColor(ContextCompat.getColor(this, proFeatureColor));
        backupRestoreLabel.setTextColor(ContextCompat.getColor(this, proFeatureColor));

        // Same pattern as the simple switches: update the field, save with apply(), and log "true"
        // or "false".
        useGridsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useGridView = isChecked;
                SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.putBoolean("usegridview", isChecked);
                editor.apply();

                analyticsTracker.logEventWithDetails("settings_use_grid_view",
                        (isChecked) ? "true" : "false");
            }
        });

        removeOriginalFileSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                removeOriginalFile = isChecked;
                SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.putBoolean("removeoriginalfile", isChecked);
                editor.apply();

                analyticsTracker.logEventWithDetails("settings_remove_ori_file",
                        (isChecked) ? "true" : "false");
            }
        });

        useAlternativePickerSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useAlternativePicker = isChecked;
                SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.putBoolean("usealternativepicker", isChecked);
                editor.apply();
                // Turning it on also shows an informational dialog whose OK button only closes it;
                // turning it off only saves.
                if (useAlternativePicker) {
                    String message= getString(R.string.settings_alert_alternative_picker_message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(getString(R.string.settings_alert_alternative_picker_title));
                    builder.setMessage(message);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog alert = builder.create();
                    new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
                }

                analyticsTracker.logEventWithDetails("settings_use_alternative_picker",
                        (isChecked) ? "true" : "false");
            }
        });

        // Picks a storage root from the app's external files directories, with index 0 as the
        // primary and index 1 as a second volume when one exists, then moves the images if the
        // resulting path differs from the current one.
        useSdSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sdDirectoryName = "SecretPhotos";
                sdFilePath = "";
                // Each entry is an app-specific directory on one storage volume, and
                // imageDirectory is appended to form the target path.
                File[] storage = ContextCompat.getExternalFilesDirs(SettingsActivity.this, null);
                if (storage.length > 0) {
                    // With two or more volumes, checked selects index 1 and unchecked selects
                    // index 0. For example, checked with storage[1] = "/b/files" and
                    // imageDirectory "Img" gives "/b/files/Img".
                    if (storage.length > 1)
                        sdFilePath = (isChecked) ?
                                storage[1].getAbsolutePath() + File.separator + imageDirectory :
                                storage[0].getAbsolutePath() + File.separator + imageDirectory;
                    else {
                        // Only one volume exists, so the target falls back to the primary.
                        // setChecked(false) then runs this listener again with isChecked false,
                        // which computes the same primary path.
                        sdFilePath = storage[0].getAbsolutePath() + File.separator + imageDirectory;
                        useSdSwitch.setChecked(false);
                        Toast.makeText(getApplicationContext(), getString(R.string.settings_swcusesd_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No volume at all: the target stays "", and unchecking runs this listener
                    // again.
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_swcusesd_not_available),
                            Toast.LENGTH_LONG).show();
                    useSdSwitch.setChecked(false);
                }
                // A move starts only when the target differs from the current path, so choosing
                // the volume already in use starts no task.
                if (!imageCompletePath.equals(sdFilePath)) {
                    // Moves the stored images from the current path to the new one; both paths are
                    // read now, before the task runs.
                    PathChangeTask pathChangeTask = new PathChangeTask(imageCompletePath, sdFilePath);
                    pathChangeTask.setListener(new PathChangeListener() {
                        @Override
                        public void onStart() {
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            progressDialog.show();
                        }

                        @Override
                        public void onFinished(int result) {
                            // On success, updates the in-memory paths and saves the new path and
                            // the switch's current state, so a later relaunch uses the moved
                            // location.
                            if (result == 0) {
                                imageDirectory = sdDirectoryName;
                                imageCompletePath = sdFilePath;
                                selectedBackupPath = imageCompletePath + File.separator + imageDirectoryTemp;
                                useSd = useSdSwitch.isChecked();
                                SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                                Editor editor = sp.edit();
                                editor.putString("selectedFilePath", imageCompletePath);
                                editor.putBoolean("usesd", useSd);
                                editor.apply();

                                Toast.makeText(getApplicationContext(), getString(R.string.settings_pathchanged),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.settings_swcusesd_unable_to_change),
                                        Toast.LENGTH_LONG).show();
                                // On failure, unchecks the switch; the listener runs again and
                                // targets the primary volume.
                                useSdSwitch.setChecked(false);
                            }
                            progressDialog.hide();

                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }

                    });
                    pathChangeTask.execute();
                }

                // Logs the requested state even if the switch was later reverted because no volume
                // or move was available.
                analyticsTracker.logEventWithDetails("settings_use_sd",
                        (isChecked) ? "true" : "false");
            }
        });

        // Saves the value under isfirsttimelaunch, the key read at startup, so checking it shows
        // the welcome screen again.
        showWelcomeScreenSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isFirstTimeLaunch = isChecked;
                SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.putBoolean("isfirsttimelaunch", isChecked);
                editor.apply();

                analyticsTracker.logEventWithDetails("settings_show_welcome_screen",
                        (isChecked) ? "true" : "false");
            }
        });

        useAlbumThumbnailsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useAlbumThumbnails = isChecked;
                SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.putBoolean("usealbumthumbnails", isChecked);
                editor.apply();

                analyticsTracker.logEventWithDetails("settings_use_thumbnails",
                        (isChecked) ? "true" : "false");
            }
        });
        // Opens the PIN-change flow in the authentication activity that matches the API level,
        // with command 4; the relock path below uses 2 and 3.
        changePinButton.setOnClickListener(new OnClickListener() {
        	
            @Override
            public void onClick(View arg0) {
                Intent changePinIntent;
                // AuthenticationActivity is used from API 23 (M); older versions get the variant
                // without fingerprint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    changePinIntent = new Intent(SettingsActivity.this, AuthenticationActivity.class);
                else
                    changePinIntent = new Intent(SettingsActivity.this, AuthenticationNoFingerprintActivity.class);
                changePinIntent.putExtra("command", 4);
                startActivity(changePinIntent);

                analyticsTracker.logEvent("settings_change_pin");
            }
        });
        enableFingerprintSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on is handled in three ways depending on fingerprintAvailability;
                // turning off always saves false.
                if (isChecked) {
                    // Enrolled: save true right away.
                    if (fingerprintAvailability > 0) {
                        useFingerprint = isChecked;
                        SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                        Editor editor = sp.edit();
                        editor.putBoolean("usefingerprint", isChecked);
                        editor.apply();

                        analyticsTracker.logEventWithDetails("settings_use_fingerprint",
                                "true");
			    	} else if (fingerprintAvailability == 0) {
                        useFingerprint = false;
                        enableFingerprintSwitch.setEnabled(true);
                        analyticsTracker.logEvent("settings_use_fingerprint_ask_to_config");
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(getString(R.string.settings_enablefingerprint_title));
                        builder.setMessage(getString(R.string.settings_enablefingerprint_message));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Unchecking before launching settings saves false first;
                                // onActivityResult later reads that stored value.
                                enableFingerprintSwitch.setChecked(false);
                                analyticsTracker.logEvent("settings_use_fingerprint_configuring");
                                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                // The result comes back under requestCodeFingerprintConfig, where
                                // availability is checked again.
                                startActivityForResult(intent, requestCodeFingerprintConfig);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                enableFingerprintSwitch.setChecked(false);
                                analyticsTracker.logEvent("settings_use_fingerprint_not_configured");
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                enableFingerprintSwitch.setChecked(false);
                                analyticsTracker.logEvent("settings_use_fingerprint_not_configured");
                            }
                        });

                        AlertDialog alert = builder.create();
                        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
                    } else {
                        // Not available: the switch is disabled so it cannot be toggled again, and
                        // nothing is saved.
                        useFingerprint = false;
                        enableFingerprintSwitch.setEnabled(false);
                        analyticsTracker.logEvent("settings_use_fingerprint_unavailable");
                    }
                } else {
                    // Turning off always saves false and needs no availability check.
                    useFingerprint = isChecked;
                    SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                    Editor editor = sp.edit();
                    editor.putBoolean("usefingerprint", isChecked);
                    editor.apply();

                    analyticsTracker.logEventWithDetails("settings_use_fingerprint",
                            "false");
                }
            }
        });
        enableLockTimeoutSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useLockTimeout = isChecked;
                SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.putBoolean("uselocktimeout", isChecked);
                editor.apply();

                analyticsTracker.logEventWithDetails("settings_use_lock_timeout",
                        (isChecked) ? "true" : "false");
            }
        });
        // Turning on needs pro and a confirmed fake password entered in a dialog; the stored flag
        // becomes true only when the dialog's OK succeeds. Turning off saves false right away.
        enableFakePasswordSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String eventAction, eventLabel;
                if (isChecked) {
                    ProPreferences proPreferences = new ProPreferences();
                    // Without pro, shows the pro dialog and unchecks the switch; that change runs
                    // the else branch, which saves false and logs. The return skips the password
                    // dialog.
                    if (!proPreferences.isProEnabled(SettingsActivity.this)) {
                        showProVersionDialog();
                        enableFakePasswordSwitch.setChecked(false);
                        analyticsTracker.logEvent("settings_use_fake_password_need_pro");
                        return;
                    } else {
                        eventAction = "settings_use_fake_password_config";
                        eventLabel = "alert_showed";
                    }
                    AlertDialog.Builder builder;
                    View view;
                    Context context = SettingsActivity.this;
                    LayoutInflater layoutInflater =
                            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent; the two EditText fields are read when OK is
                    // pressed.
                    view = layoutInflater.inflate(R.layout.alertdialog_setfakepassword, null, false);
                    final EditText insertFakePassword = view.findViewById(R.id.txtInsertFakePassword);
                    final EditText confirmFakePassword = view.findViewById(R.id.txtConfirmFakePassword);
                    builder = new AlertDialog.Builder(context);
                    builder.setView(view);
                    builder.setTitle(getString(R.string.settings_fakepassword_title));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String eventAction, eventLabel;
                            // Both entries must pass isValidPassword, match each other, and hash
                            // to something other than the stored real password hash under "pwd";
                            // each failure shows its own toast and label and unchecks the switch.
                            if (isValidPassword(insertFakePassword.getText().toString()) &&
                                    (isValidPassword(confirmFakePassword.getText().toString()))) {
                                if (insertFakePassword.getText().toString().equals(
                                        confirmFakePassword.getText().toString())) {
                                    SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                                    String savePwd = prefs.getString("pwd", "");
                                    // The fake password is stored as the same hex MD5 format, so
                                    // comparing it with the stored "pwd" value rejects a fake that
                                    // equals the real password.
                                    String newPwd = hashMd5(insertFakePassword.getText().toString());
                                    if (!savePwd.equals(newPwd)) {
                                        insertFakePassword.getText().toString().trim();
                                        SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                                        Editor editor = sp.edit();
                                        // Saves the fake password hash and the enabled flag
                                        // together in one apply().
                                        editor.putString("pwdfake", newPwd);
                                        editor.putBoolean("useenablefakepassword", true);
                                        editor.apply();
                                        useFakePassword = true;
                                        analyticsTracker.logEventWithDetails("settings_use_fake_password",
                                                "true");
                                        // Called only on a successful setup, after the prefs are
                                        // saved.
                                        FakeDbPrefs.setFirstTimeFlag(SettingsActivity.this);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                        // The confirmation message is four resource strings joined
                                        // by newlines.
                                        String message = getString(R.string.settings_fakepassword_enabled_row_1) +
                                                "\n" + getString(R.string.settings_fakepassword_enabled_row_2) +
                                                "\n" + getString(R.string.settings_fakepassword_enabled_row_3) +
                                                "\n" + getString(R.string.settings_fakepassword_enabled_row_4);
                                        builder.setTitle(getString(R.string.settings_fakepassword_title));
                                        builder.setMessage(message);
                                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                        AlertDialog alert = builder.create();
                                        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);

                                        eventLabel = "configured_ok";
                                    } else {
                                        // Unchecking runs this listener's else branch, which also
                                        // saves useenablefakepassword false.
                                        enableFakePasswordSwitch.setChecked(false);
                                        useFakePassword = false;
                                        Toast.makeText(
                                                getApplicationContext(),
                                                getString(R.string.settings_fakepasswords_equal_to_real),
                                                Toast.LENGTH_LONG
                                        ).show();
                                        eventLabel = "passwords_equal_to_real_pwd";
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.settings_fakepasswords_not_equals),
                                            Toast.LENGTH_LONG).show();
                                    enableFakePasswordSwitch.setChecked(false);
                                    useFakePassword = false;
                                    eventLabel = "passwords_not_equal";
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.settings_fakepasswords_not_valid),
                                        Toast.LENGTH_LONG).show();
                                enableFakePasswordSwitch.setChecked(false);
                                useFakePassword = false;
                                eventLabel = "passwords_not_valid";
                            }

                            // Every OK outcome is logged under one action, and the label records
                            // which check decided it.
                            eventAction = "settings_use_fake_password_config";
                            analyticsTracker.logEventWithDetails(
                                    eventAction,
                                    eventLabel
                            );
                        }
                    });
                    // Cancel and back/outside dismissal both undo the switch so the screen never
                    // shows enabled without a stored fake password.
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            enableFakePasswordSwitch.setChecked(false);
                            useFakePassword = false;

                            analyticsTracker.logEventWithDetails("settings_use_fake_password_config",
                                    "alert_negative_button");
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            dialog.cancel();
                            enableFakePasswordSwitch.setChecked(false);
                            useFakePassword = false;

                            analyticsTracker.logEventWithDetails("settings_use_fake_password_config",
                                    "alert_cancel_event");
                        }
                    });
                    AlertDialog alert = builder.create();
                    new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);

                    // Logs that the setup dialog was shown, using the action and label set before
                    // the dialog was built.
                    analyticsTracker.logEventWithDetails(eventAction, eventLabel);
                } else {
                    eventAction = "settings_use_fake_password";
                    eventLabel = "false";

                    // Turning off only clears the flag; the stored pwdfake hash is left in place.
                    useFakePassword = false;
                    SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
                    Editor editor = sp.edit();
                    editor.putBoolean("useenablefakepassword", false);
                    editor.apply();

                    analyticsTracker.logEventWithDetails(eventAction, eventLabel);
                }
            }
        });
        // With pro, opens the path picker in backup mode and handles the chosen directory in
        // onActivityResult under requestCodeBackupPath; without pro, shows the pro dialog.
        backupDataButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ProPreferences proPreferences = new ProPreferences();
                String eventName;
                if (proPreferences.isProEnabled(SettingsActivity.this)) {
                    Intent selectBackupPath = new Intent(SettingsActivity.this,
                            SelectPathForSaveActivity.class);
                    selectBackupPath.putExtra("IMAGE_COMPLETE_PATH", imageCompletePath);
                    selectBackupPath.putExtra("PREFS_NAME", prefsName);
                    // fromBackup true tells the picker this is a backup; restore passes false.
                    selectBackupPath.putExtra("fromBackup", true);
                    startActivityForResult(selectBackupPath, requestCodeBackupPath);

                    eventName = "settings_cmd_backup";
                } else {
                    showProVersionDialog();

                    eventName = "settings_cmd_backup_need_pro";
                }

                analyticsTracker.logEvent(eventName);
            }
        });
        restoreDataButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ProPreferences proPreferences = new ProPreferences();
                // Restore first asks for confirmation; only Yes opens the picker, and
                // onActivityResult then starts DatabaseUpdateTask.
                if (proPreferences.isProEnabled(SettingsActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(getString(R.string.settings_restore_alert_title));
                    builder.setMessage(getString(R.string.settings_restore_alert_message));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent selectRestorePath = new Intent(SettingsActivity.this,
                                    SelectPathForSaveActivity.class);
                            selectRestorePath.putExtra("IMAGE_COMPLETE_PATH", imageCompletePath);
                            selectRestorePath.putExtra("PREFS_NAME", prefsName);
                            selectRestorePath.putExtra("fromBackup", false);
                            startActivityForResult(selectRestorePath, requestCodeRestorePath);

                            analyticsTracker.logEvent("settings_cmd_restore");
                            analyticsTracker.logEventWithDetails("settings_cmd_restore_alert",
                                    "alert_positive_button");
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            analyticsTracker.logEventWithDetails("settings_cmd_restore_alert",
                                    "alert_negative_button");
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            analyticsTracker.logEventWithDetails("settings_cmd_restore_alert",
                                    "alert_cancel_event");
                        }
                    });

                    AlertDialog alert = builder.create();
                    new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);

                    // Logged when the confirmation dialog is created, before the user chooses
                    // anything.
                    analyticsTracker.logEventWithDetails("settings_cmd_restore_alert", "alert_showed");
                } else {
                    showProVersionDialog();
                    analyticsTracker.logEvent("settings_cmd_restore_need_pro");
                }
            }
        });

        // Records the time when the app goes to the background. When it returns, it reads the
        // prefs directly (not the fields), so it always sees the latest applied values, and sends
        // the user to authentication if the timeout has expired.
        lockStateListener = new AppLockManager.LockListener() {
            @Override
            public void onBecameBackground() {
                LockState.recordAuthTime();
            }

            @Override
            public void onBecameForeground() {
                SharedPreferences sharedPreferences = SettingsActivity.this
                        .getSharedPreferences(prefsName,
                                Context.MODE_PRIVATE);
                boolean enableTimeOutState = sharedPreferences.getBoolean("uselocktimeout",true);
                boolean useFingerprintAuth = sharedPreferences.getBoolean("usefingerprint",false);
                // Re-authentication is needed only if the lock timeout is enabled and LockState
                // reports expiry.
                if(enableTimeOutState) {
                    if (LockState.isExpired()) {
                        Intent authIntent;
                        // On API 23+, command 3 is used when fingerprint is enabled and 2
                        // otherwise; older versions always use the variant without fingerprint
                        // with command 2.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            authIntent = new Intent(SettingsActivity.this, AuthenticationActivity.class);
                            if (useFingerprintAuth) {
                                authIntent.putExtra("command", 3);
                            }
                            else {
                                authIntent.putExtra("command", 2);
                            }
                        } else {
                            authIntent = new Intent(SettingsActivity.this, AuthenticationNoFingerprintActivity.class);
                            authIntent.putExtra("command", 2);
                        }
                        startActivity(authIntent);
                        // Finishes this screen so it is not on the back stack behind the
                        // authentication screen.
                        finish();
                    }
                }
            }
        };
        // Registered on the shared AppLockManager instance and removed in onDestroy.
        AppLockManager.getInstance().addListener(lockStateListener);
    }

    @Override
    protected void onDestroy () {
        // Unregisters before the activity is torn down; otherwise the singleton would keep this
        // activity and keep calling its callbacks.
        AppLockManager.getInstance().removeListener(lockStateListener);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stop in onStop so that analytics start and stop follow the visible lifetime.
        analyticsTracker.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        analyticsTracker.stop(this);
    }
}
