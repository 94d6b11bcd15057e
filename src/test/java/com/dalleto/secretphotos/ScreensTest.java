package com.dalleto.secretphotos;

import static com.dalleto.secretphotos.TestData.app;
import static com.dalleto.secretphotos.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalleto.secretphotos.ui.FolderItem;
import com.dalleto.secretphotos.util.prefs.ProPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 16-18: the folder picker, the info and privacy screens, and Get PRO. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

    /** The intent the album list's menu entry starts. */
    private static Intent fromMenu(int item) throws Exception {
        TestData.signedIn("1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The picker as the settings' backup button opens it. */
    private static SelectPathForSaveActivity picker() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings();
        new ProPreferences().setProEnabled(settings, true);
        settings.findViewById(R.id.cmdBackupData).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SelectPathForSaveActivity.class, pick).setup().get();
    }

    private static List<String> names(Activity picker) {
        ListView list = picker.findViewById(R.id.listOfDirectories);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((FolderItem) list.getItemAtPosition(i)).getName());
        return names;
    }

    private static void open(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.listOfDirectories);
        int i = names(picker).indexOf(name);
        assertTrue(name + " in " + names(picker), i >= 0);
        list.performItemClick(null, i, i);
        idle();
    }

    @Test
    public void pickerListsOnlyFoldersGoesUpAndReturnsTheWritableOne() throws Exception {
        File start = Environment.getExternalStorageDirectory();
        new File(start, "Backups").mkdirs();
        TestData.jpeg(new File(start, "photo.jpg"), 2, 2, 0xff00ff00);
        SelectPathForSaveActivity picker = picker();
        Screens.show(picker, "picker");
        assertEquals(app().getString(R.string.select_path_for_backup),
                ((TextView) picker.findViewById(R.id.lblCurrentPath)).getText().toString());
        assertTrue(names(picker).contains("../") && names(picker).contains("Backups/"));
        assertFalse(names(picker).toString(), names(picker).toString().contains("photo.jpg"));

        open(picker, "Backups/");
        assertEquals(List.of("../"), names(picker));
        open(picker, "../");
        assertTrue(names(picker).contains("Backups/"));
        open(picker, "Backups/");

        picker.findViewById(R.id.cmdSetPathForFile).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(start.getAbsolutePath() + "/Backups/", shadowOf(picker).getResultIntent().getStringExtra("selectedFilePath"));
    }

    @Test
    public void pickerRefusesAnUnwritableFolderAndCancelReturnsAnEmptyPath() throws Exception {
        SelectPathForSaveActivity picker = picker();
        while (names(picker).contains("../")) open(picker, "../");
        // /proc/sys is read-only for everyone, root included
        open(picker, "proc/");
        open(picker, "sys/");
        picker.findViewById(R.id.cmdSetPathForFile).performClick();
        idle();
        assertFalse(picker.isFinishing());
        AlertDialog error = SettingsTest.dialog();
        assertTrue(error.isShowing());
        assertEquals(app().getString(R.string.select_path_error_message), SettingsTest.message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        picker.findViewById(R.id.cmdCancel).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals("", shadowOf(picker).getResultIntent().getStringExtra("selectedFilePath"));
    }

    @Test
    public void infoShowsVersionOpensWebsiteAndShareAndPolicyLoadsThePage() throws Exception {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, fromMenu(R.id.action_info)).setup().get();
        assertEquals("v. " + app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName,
                ((TextView) info.findViewById(R.id.txtVersion)).getText().toString());
        info.findViewById(R.id.cmdWebsite).performClick();
        Intent web = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app().getString(R.string.website), web.getDataString());
        info.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app().getPackageName()));

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, fromMenu(R.id.action_privacy)).setup().get();
        assertEquals(app().getString(R.string.privacy_policy),
                shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void getProBuyEndsNotCompletedWithoutProAndNoThanksCancels() throws Exception {
        Intent intent = fromMenu(R.id.action_pro);
        GetPROVersionActivity pro = Robolectric.buildActivity(GetPROVersionActivity.class, intent).setup().get();
        Screens.show(pro, "getpro");
        pro.findViewById(R.id.cmdGetPROVersion).performClick();
        idle();
        AlertDialog result = SettingsTest.dialog();
        assertEquals(app().getString(R.string.pro_version_inapp_alert_not_completed), SettingsTest.message(result));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pro.isFinishing());
        assertFalse(new ProPreferences().isProEnabled(pro));

        pro.findViewById(R.id.cmdNoThanks).performClick();
        assertTrue(pro.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pro).getResultCode());
    }
}
