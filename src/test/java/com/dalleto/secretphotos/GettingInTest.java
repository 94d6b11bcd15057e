package com.dalleto.secretphotos;

import static com.dalleto.secretphotos.TestData.app;
import static com.dalleto.secretphotos.TestData.idle;
import static com.dalleto.secretphotos.TestData.md5;
import static com.dalleto.secretphotos.TestData.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dalleto.secretphotos.storage.FakeDbPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 2-8: permissions, master password (create, unlock, decoy, change), fingerprint, storage path, walkthrough. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GettingInTest {

    private static final Class<?>[] AUTH = {AuthenticationActivity.class, AuthenticationNoFingerprintActivity.class};

    private static Activity start(Class<? extends Activity> type, int command) {
        return Robolectric.buildActivity(type, new Intent(app(), type).putExtra("command", command)).setup().get();
    }

    private static void enter(Activity screen, String text) {
        ((TextView) screen.findViewById(R.id.txtPassword)).setText(text);
        screen.findViewById(R.id.cmdConfirmPassword).performClick();
        idle();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.lblMasterPasswordTitle)).getText().toString();
    }

    private static Intent next(Activity screen, Class<?> expected) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        return intent;
    }

    @Test
    public void permissionsContinueAsksThenOpensAuthenticationWithItsCommand() {
        GetPermissionsActivity screen = Robolectric.buildActivity(GetPermissionsActivity.class).setup().get();
        screen.findViewById(R.id.cmdContinue).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(wanted, asked.requestedPermissions);

        // the user grants them; the system answers the request
        shadowOf((Application) app()).grantPermissions(wanted);
        screen.onRequestPermissionsResult(asked.requestCode, wanted, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, next(screen, AuthenticationActivity.class).getIntExtra("command", 0));

        // later starts: granted already, a password set -> 2, with fingerprint on -> 3
        prefs().edit().putBoolean("pwd_set", true).commit();
        screen = Robolectric.buildActivity(GetPermissionsActivity.class).setup().get();
        assertEquals(2, next(screen, AuthenticationActivity.class).getIntExtra("command", 0));
        prefs().edit().putBoolean("usefingerprint", true).commit();
        screen = Robolectric.buildActivity(GetPermissionsActivity.class).setup().get();
        assertEquals(3, next(screen, AuthenticationActivity.class).getIntExtra("command", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void createMasterPasswordRefusesBadOnesAndStoresItsHash() throws Exception {
        for (Class<?> type : AUTH) {
            prefs().edit().clear().commit();
            Activity screen = start((Class<? extends Activity>) type, 1);
            if (type == AuthenticationActivity.class) Screens.show(screen, "authentication");
            String notValid = screen.getString(R.string.authentication_passwords_not_valid);
            for (String bad : new String[]{" ab ", "abc$1"}) {
                enter(screen, bad);
                assertEquals(notValid, ShadowToast.getTextOfLatestToast());
            }
            enter(screen, "my secret_1.");
            assertEquals(screen.getString(R.string.authentication_master_password_confirm), title(screen));
            enter(screen, "my secret_2.");
            assertEquals(screen.getString(R.string.authentication_passwords_dont_match), ShadowToast.getTextOfLatestToast());
            assertEquals(screen.getString(R.string.authentication_master_password_create), title(screen));
            assertFalse(prefs().contains("pwd"));

            enter(screen, "my secret_1.");
            enter(screen, "my secret_1.");
            next(screen, CheckStoragePathActivity.class);
            assertEquals(type.getSimpleName(), md5("my secret_1."), prefs().getString("pwd", ""));
            assertTrue(prefs().getBoolean("pwd_set", false));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unlockOpensRealVaultRefusesWrongAndDecoyOpensDecoy() throws Exception {
        for (Class<?> type : AUTH) {
            TestData.signedIn("secret1");
            prefs().edit().putString("pwdfake", md5("decoy1")).putBoolean("useenablefakepassword", false).commit();
            FakeDbPrefs.activateFakeDb(app());
            Activity screen = start((Class<? extends Activity>) type, 2);
            for (String wrong : new String[]{"wrong1", "decoy1"}) { // decoy refused while the option is off
                enter(screen, wrong);
                assertEquals(screen.getString(R.string.authentication_wrong_password), ShadowToast.getTextOfLatestToast());
                assertEquals("", ((TextView) screen.findViewById(R.id.txtPassword)).getText().toString());
                assertFalse(screen.isFinishing());
            }
            enter(screen, " secret1 "); // typed as at creation, which stored it trimmed
            next(screen, CheckStoragePathActivity.class);
            assertFalse(FakeDbPrefs.isFakeDbActive(app()));

            prefs().edit().putBoolean("useenablefakepassword", true).commit();
            screen = start((Class<? extends Activity>) type, 2);
            enter(screen, "decoy1");
            next(screen, CheckStoragePathActivity.class);
            assertTrue(type.getSimpleName(), FakeDbPrefs.isFakeDbActive(app()));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void changePasswordOldNewConfirmWithCancelSteppingBack() throws Exception {
        for (Class<?> type : AUTH) {
            TestData.signedIn("secret1");
            Activity screen = start((Class<? extends Activity>) type, 4);
            Button cancel = screen.findViewById(R.id.cmdCancel);
            String old = screen.getString(R.string.authentication_master_password_old);
            String fresh = screen.getString(R.string.authentication_master_password_new);
            String confirm = screen.getString(R.string.authentication_master_password_confirm);
            assertEquals(old, title(screen));
            enter(screen, "wrong1");
            assertEquals(screen.getString(R.string.authentication_wrong_password), ShadowToast.getTextOfLatestToast());
            enter(screen, "secret1");
            assertEquals(fresh, title(screen));
            cancel.performClick();
            assertEquals(old, title(screen));
            enter(screen, "secret1");
            enter(screen, "newpass1");
            assertEquals(confirm, title(screen));
            cancel.performClick();
            assertEquals(fresh, title(screen));
            enter(screen, "newpass1");
            enter(screen, "other111");
            assertEquals(screen.getString(R.string.authentication_passwords_dont_match), ShadowToast.getTextOfLatestToast());
            assertEquals(md5("secret1"), prefs().getString("pwd", ""));
            enter(screen, "newpass1");
            enter(screen, "newpass1");
            assertTrue(screen.isFinishing());
            assertEquals(type.getSimpleName(), md5("newpass1"), prefs().getString("pwd", ""));

            // cancel on the first step closes the screen
            screen = start((Class<? extends Activity>) type, 4);
            screen.findViewById(R.id.cmdCancel).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        return message;
    }

    @Test
    public void fingerprintWithoutSensorOrFingersShowsDialogsAndMasterPasswordLeadsOn() throws Exception {
        TestData.signedIn("secret1");
        Activity screen = start(AuthenticationActivity.class, 3);
        assertEquals(screen.getString(R.string.authentication_fingerprint_not_available_hardware), dialogMessage());

        // a sensor without enrolled fingers (USE_FINGERPRINT is granted at install)
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        screen = start(AuthenticationActivity.class, 3);
        assertEquals(screen.getString(R.string.authentication_fingerprint_not_available_configuration), dialogMessage());

        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txtPassword).getVisibility());
        screen.findViewById(R.id.cmdUseMasterPassword).performClick();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtPassword).getVisibility());
        assertEquals(screen.getString(R.string.authentication_master_password_insert), title(screen));
        enter(screen, "secret1");
        next(screen, CheckStoragePathActivity.class);
    }

    @Test
    public void storagePathStoresDefaultVaultFolderThenWelcome() {
        Activity screen = Robolectric.buildActivity(CheckStoragePathActivity.class).setup().get();
        next(screen, WelcomeActivity.class);
        String vault = app().getExternalFilesDirs(null)[0].getAbsolutePath() + File.separator + "SecretPhotos";
        assertEquals(vault, prefs().getString("selectedFilePath", ""));

        // a folder chosen before stays
        prefs().edit().putString("selectedFilePath", "/sdcard/x/SecretPhotos").commit();
        next(Robolectric.buildActivity(CheckStoragePathActivity.class).setup().get(), WelcomeActivity.class);
        assertEquals("/sdcard/x/SecretPhotos", prefs().getString("selectedFilePath", ""));
    }

    private static void assertDots(Activity screen, int page) {
        LinearLayout dots = screen.findViewById(R.id.layoutDots);
        assertEquals(4, dots.getChildCount());
        int active = screen.getResources().getIntArray(R.array.array_dot_active)[page];
        int inactive = screen.getResources().getIntArray(R.array.array_dot_inactive)[page];
        for (int i = 0; i < 4; i++)
            assertEquals(i == page ? active : inactive, ((TextView) dots.getChildAt(i)).getCurrentTextColor());
    }

    @Test
    public void walkthroughFourSlidesNextSkipGotItThenSkippedLater() throws Exception {
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = screen.findViewById(R.id.view_pager);
        Button nextButton = screen.findViewById(R.id.btn_next);
        assertEquals(4, pager.getAdapter().getCount());
        assertDots(screen, 0);
        Screens.show(screen, "walkthrough");
        for (int page = 1; page < 4; page++) {
            nextButton.performClick();
            idle();
            assertEquals(page, pager.getCurrentItem());
            assertDots(screen, page);
        }
        assertEquals(screen.getString(R.string.help_got_it), nextButton.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_skip).getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
        nextButton.performClick();
        next(screen, MainActivity.class);
        assertFalse(prefs().getBoolean("isfirsttimelaunch", true));

        // Skip on the first slide also leads on; once seen, the next start goes straight on
        prefs().edit().putBoolean("isfirsttimelaunch", true).commit();
        screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        screen.findViewById(R.id.btn_skip).performClick();
        next(screen, MainActivity.class);
        next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), MainActivity.class);
    }
}
