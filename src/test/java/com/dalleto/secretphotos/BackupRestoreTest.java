package com.dalleto.secretphotos;

import static com.dalleto.secretphotos.TestData.app;
import static com.dalleto.secretphotos.TestData.idle;
import static com.dalleto.secretphotos.TestData.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalleto.secretphotos.model.Album;
import com.dalleto.secretphotos.model.Photo;
import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.prefs.ProPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** Job 15: backup and restore (PRO), from the settings through the folder picker and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackupRestoreTest {

    /** The device path BackupTask and DatabaseUpdateTask use for the app's data folder. */
    private static final Path DEVICE_DATA = Paths.get("/data/data/com.dalleto.secretphotos");
    private final List<Path> made = new ArrayList<>();

    /** Gives the host the device's layout: the device data path leads to the app's own data folder. */
    private void deviceDataPath() throws Exception {
        for (Path p = DEVICE_DATA.getParent(); !Files.exists(p); p = p.getParent()) made.add(0, p);
        for (Path p : made) Files.createDirectory(p);
        Files.deleteIfExists(DEVICE_DATA);
        Files.createSymbolicLink(DEVICE_DATA, app().getDatabasePath("spds").getParentFile().getParentFile().toPath());
        made.add(DEVICE_DATA);
    }

    @After
    public void removeDeviceDataPath() throws Exception {
        for (int i = made.size() - 1; i >= 0; i--) Files.deleteIfExists(made.get(i));
    }

    /** Confirms the folder the picker opens on and hands its result back to the settings. */
    private static void pickFolder(SettingsActivity settings) {
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        SelectPathForSaveActivity picker = Robolectric.buildActivity(SelectPathForSaveActivity.class, pick).setup().get();
        picker.findViewById(R.id.cmdSetPathForFile).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static String texts(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[] {R.id.txtAlbumName, R.id.txtAlbumDescription, R.id.txtPhotoName}) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null) shown.append(t.getText()).append('|');
            }
        return shown.toString();
    }

    @Test
    public void backupZipsTheVaultAndRestoreBringsAlbumsAndPhotosBack() throws Exception {
        deviceDataPath();
        SettingsActivity settings = SettingsTest.openSettings();
        new ProPreferences().setProEnabled(settings, true);
        String vault = prefs().getString("selectedFilePath", "");

        // a vault of our own: an album with one encrypted photo
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        PhotoDatabase db = new PhotoDatabase(app(), false).open();
        long album = db.insertAlbum(new Album("Holidays"), true);
        long size = new BitmapLoader().saveEncryptedPhoto(red, vault, "enc0beach0000001", "key0123456789abc");
        db.insertPhoto(new Photo("beach.jpg", "JPEG", "enc0beach0000001", vault, "key0123456789abc",
                size, 40, 30, 1L, 1, 0, album), true);
        db.close();

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        settings.findViewById(R.id.cmdBackupData).performClick();
        pickFolder(settings);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(app().getString(R.string.settings_backup_completed)));
        File backup = new File(toast.substring(toast.indexOf(' ', app().getString(R.string.settings_backup_completed).length()) + 1));
        assertEquals("SecretPhotosBackup.bak", backup.getName());
        try (ZipFile zip = new ZipFile(backup)) {
            assertTrue(zip.getEntry("enc0beach0000001") != null && zip.getEntry("enc0beach0000001th") != null);
            try (InputStream database = zip.getInputStream(zip.getEntry("spds.bak"))) {
                assertFalse(new String(database.readNBytes(15)).startsWith("SQLite format"));
            }
        }
        assertFalse(new File(vault, "spds.bak").exists() || new File(vault, "spds.tmp").exists());

        // the vault is lost: database and files gone
        app().deleteDatabase("spds");
        for (File f : new File(vault).listFiles()) f.delete();

        settings.findViewById(R.id.cmdRestoreData).performClick();
        idle();
        SettingsTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        pickFolder(settings);
        assertEquals(app().getString(R.string.settings_restore_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(vault, "spds.bak").exists() || new File(vault, "spds.tmp").exists());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView albums = main.findViewById(R.id.lstAlbums);
        assertTrue(texts(albums), texts(albums).contains("Holidays|1 " + app().getString(R.string.nofphotos)));
        int row = 0;
        while (!((TextView) albums.getChildAt(row).findViewById(R.id.txtAlbumName)).getText().toString().equals("Holidays")) row++;
        albums.performItemClick(albums.getChildAt(row), row, row);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        SingleAlbumActivity single = Robolectric.buildActivity(SingleAlbumActivity.class, open).setup().get();
        ListView photos = single.findViewById(R.id.lstPhotos);
        assertTrue(texts(photos), texts(photos).contains("beach.jpg"));
        int pixel = new BitmapLoader().decryptToBitmap(vault + "/enc0beach0000001", "key0123456789abc").getPixel(5, 5);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }
}
