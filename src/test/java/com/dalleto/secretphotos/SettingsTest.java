package com.dalleto.secretphotos;

import static com.dalleto.secretphotos.TestData.app;
import static com.dalleto.secretphotos.TestData.idle;
import static com.dalleto.secretphotos.TestData.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalleto.secretphotos.util.prefs.ProPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 15: the settings screen, opened from MainActivity's settings menu entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /** Signs in, opens the album list and taps its settings entry; returns the settings screen it starts. */
    static SettingsActivity openSettings() throws Exception {
        TestData.signedIn("1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void fingerprint(boolean hardware, boolean enrolled) {
        ShadowFingerprintManager manager = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        manager.setIsHardwareDetected(hardware);
        manager.setHasEnrolledFingerprints(enrolled);
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(enrolled);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    private static Switch swc(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void switchesShowStoredValuesAndStoreEachChange() throws Exception {
        fingerprint(true, true);
        prefs().edit().putBoolean("usegridview", true).putBoolean("usealbumthumbnails", false)
                .putBoolean("removeoriginalfile", false).putBoolean("uselocktimeout", false)
                .putBoolean("usefingerprint", true).commit();
        SettingsActivity settings = openSettings();
        Screens.show(settings, "settings");

        int[] ids = {R.id.swcUseGrids, R.id.swcUseAlbumThumbnails, R.id.swcRemoveOriginalFile,
                R.id.swcEnableLockTimeout, R.id.swcEnableFingerprint, R.id.swcShowWelcomeScreen};
        String[] keys = {"usegridview", "usealbumthumbnails", "removeoriginalfile", "uselocktimeout",
                "usefingerprint", "isfirsttimelaunch"};
        boolean[] stored = {true, false, false, false, true, false};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], stored[i], swc(settings, ids[i]).isChecked());
            swc(settings, ids[i]).performClick();
            idle();
            assertEquals(keys[i], !stored[i], prefs().getBoolean(keys[i], stored[i]));
        }

        settings.findViewById(R.id.cmdChangePin).performClick();
        Intent changePin = shadowOf(settings).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), changePin.getComponent().getClassName());
        assertEquals(4, changePin.getIntExtra("command", 0));
    }

    @Test
    public void fingerprintSwitchFollowsItsAvailability() throws Exception {
        // hardware without an enrolled finger: the switch asks to set one up
        fingerprint(true, false);
        SettingsActivity settings = openSettings();
        Switch swc = swc(settings, R.id.swcEnableFingerprint);
        swc.performClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(swc.isChecked());
        swc.performClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(swc.isChecked());
        assertFalse(prefs().getBoolean("usefingerprint", false));
        Intent security = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, security.getAction());

        // a finger enrolled there: back in the settings the switch now turns fingerprint on
        fingerprint(true, true);
        shadowOf(settings).receiveResult(security, Activity.RESULT_OK, null);
        swc.performClick();
        idle();
        assertTrue(prefs().getBoolean("usefingerprint", false));

        // no fingerprint hardware: the switch is disabled and nothing is stored
        prefs().edit().remove("usefingerprint").commit();
        fingerprint(false, false);
        settings = openSettings();
        swc = swc(settings, R.id.swcEnableFingerprint);
        swc.performClick();
        idle();
        assertFalse(swc.isEnabled());
        assertFalse(prefs().contains("usefingerprint"));
    }

    /** A device with a second storage volume (an SD card) besides the built-in one. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class WithSdCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[] {getExternalFilesDir(type), ShadowEnvironment.addExternalDir("sdcard")};
        }
    }

    @Test
    public void sdCardSwitchSaysNotAvailableWithOneVolume() throws Exception {
        SettingsActivity settings = openSettings();
        String vault = prefs().getString("selectedFilePath", "");
        swc(settings, R.id.swcUseSD).performClick();
        idle();
        assertEquals(app().getString(R.string.settings_swcusesd_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(swc(settings, R.id.swcUseSD).isChecked());
        assertEquals(vault, prefs().getString("selectedFilePath", ""));
        assertTrue(new File(vault).isDirectory());
    }

    @Test
    @Config(shadows = WithSdCard.class)
    public void sdCardSwitchMovesTheVaultAndStoresTheNewPath() throws Exception {
        SettingsActivity settings = openSettings();
        File vault = new File(prefs().getString("selectedFilePath", ""));
        File photo = TestData.jpeg(new File(vault, "abcdef"), 4, 4, 0xff0000ff);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        swc(settings, R.id.swcUseSD).performClick();
        idle();
        File moved = new File(ShadowEnvironment.addExternalDir("sdcard"), "SecretPhotos");
        assertEquals(app().getString(R.string.settings_pathchanged), ShadowToast.getTextOfLatestToast());
        assertEquals(moved.getAbsolutePath(), prefs().getString("selectedFilePath", ""));
        assertTrue(prefs().getBoolean("usesd", false));
        assertTrue(new File(moved, "abcdef").isFile());
        assertFalse(photo.exists());
    }

    @Test
    public void proFeaturesShowProNeededUntilBillingReportsAPurchase() throws Exception {
        SettingsActivity settings = openSettings();
        int[] proOnly = {R.id.swcEnableFakePassword, R.id.cmdBackupData, R.id.cmdRestoreData};
        for (int id : proOnly) {
            settings.findViewById(id).performClick();
            idle();
            assertEquals(app().getString(R.string.pro_version_needed), message(dialog()));
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent getPro = shadowOf(settings).getNextStartedActivity();
            assertEquals(GetPROVersionActivity.class.getName(), getPro.getComponent().getClassName());
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
        assertFalse(swc(settings, R.id.swcEnableFakePassword).isChecked());
        assertFalse(prefs().contains("useenablefakepassword"));
        assertFalse(new ProPreferences().isProEnabled(settings));
    }

    /** Types the two decoy passwords into the dialog the decoy switch opens and confirms. */
    private static void decoy(SettingsActivity settings, String password, String confirm) {
        swc(settings, R.id.swcEnableFakePassword).performClick();
        idle();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.txtInsertFakePassword)).setText(password);
        ((EditText) d.findViewById(R.id.txtConfirmFakePassword)).setText(confirm);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void decoyPasswordIsStoredOnlyWhenValidMatchingAndNotTheMasterOne() throws Exception {
        SettingsActivity settings = openSettings();
        new ProPreferences().setProEnabled(settings, true);
        String[][] refused = {{"ab", "ab"}, {"decoy1", "decoy2"}, {"1234", "1234"}};
        int[] toasts = {R.string.settings_fakepasswords_not_valid, R.string.settings_fakepasswords_not_equals,
                R.string.settings_fakepasswords_equal_to_real};
        for (int i = 0; i < refused.length; i++) {
            decoy(settings, refused[i][0], refused[i][1]);
            assertEquals(app().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertFalse(swc(settings, R.id.swcEnableFakePassword).isChecked());
            assertFalse(prefs().getBoolean("useenablefakepassword", false));
        }

        decoy(settings, "decoy1", "decoy1");
        assertTrue(swc(settings, R.id.swcEnableFakePassword).isChecked());
        assertTrue(prefs().getBoolean("useenablefakepassword", false));
        assertEquals(TestData.md5("decoy1"), prefs().getString("pwdfake", ""));
        assertTrue(message(dialog()).startsWith(app().getString(R.string.settings_fakepassword_enabled_row_1)));
    }
}
