package com.dalleto.secretphotos;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalleto.secretphotos.util.BitmapLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Job 11: photos from the camera and the gallery, and videos, go encrypted into the vault. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MediaHost.FrameworkGetBitmap.class)
public class ImportTest {

    private final Context app = TestData.app();
    private String vault;
    private MediaHost gallery;

    @Before
    public void signIn() throws Exception {
        vault = TestData.signedIn("Tulip2024");
        gallery = MediaHost.install();
        MediaHost.holdBackground();
    }

    @Test
    public void albumListImportsCameraPhotoGalleryPhotoAndVideoIntoAlbumOne() throws Exception {
        TestData.prefs().edit().putBoolean("removeoriginalfile", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();

        Intent capture = add(main, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dalleto.secretphotos.provider", output.getAuthority());
        assertTrue(output.getPath(), output.getPath().matches(".*/SecretPhotos/tmp/IMG_\\d{8}_\\d{6}\\.jpg\\.lck"));
        MediaHost.camera(capture, 120, 80, Color.RED);
        assertEquals(photosDone(), imports(main, capture, RESULT_OK, null, 1));
        assertStored(MediaHost.rows(1).get(0), "IMG_\\d{8}_\\d{6}\\.jpg", "JPEG", 1, 120, 80);
        assertFalse(new File(vault, "tmp").exists());

        File beach = TestData.jpeg(new File(MediaHost.dcim(), "beach.jpg"), 60, 90, Color.BLUE);
        Uri item = gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beach, "image/jpeg");
        Intent pick = add(main, 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(photosDone(), imports(main, pick, RESULT_OK, new Intent().setData(item), 1));
        assertStored(MediaHost.rows(1).get(1), "beach.jpg", "JPEG", 1, 60, 90);
        assertTrue(gallery.has(item) && beach.exists());

        File video = MediaHost.video("clip.mp4", 64, 48, Color.GREEN);
        Uri clip = gallery.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4");
        Intent pickVideo = add(main, 2);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pickVideo.getData());
        assertEquals(app.getString(R.string.singlealbum_video_succesfully_encrypted), imports(main, pickVideo, RESULT_OK, new Intent().setData(clip), 1));
        assertStored(MediaHost.rows(1).get(2), "clip.mp4", "video/mp4", 2, 64, 48);
        assertTrue(gallery.has(clip) && video.exists());
        assertEquals(3, MediaHost.rows(1).size());
    }

    @Test
    public void albumScreenImportsCameraPhotoSeveralGalleryPhotosAndAVideoIntoItsAlbum() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleAlbumActivity album = MediaHost.albumScreen(2);

        Intent capture = add(album, 0);
        MediaHost.camera(capture, 50, 70, Color.YELLOW);
        assertEquals(photosDone(), imports(album, capture, RESULT_OK, null, 1));

        File a = TestData.jpeg(new File(MediaHost.dcim(), "a.jpg"), 40, 30, Color.RED);
        File b = TestData.jpeg(new File(MediaHost.dcim(), "b.jpg"), 30, 40, Color.BLUE);
        Uri first = gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a, "image/jpeg");
        Uri second = gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, b, "image/jpeg");
        Intent picked = new Intent();
        picked.setClipData(new ClipData("photos", new String[] {"image/jpeg"}, new ClipData.Item(first)));
        picked.getClipData().addItem(new ClipData.Item(second));
        assertEquals(photosDone(), imports(album, add(album, 1), RESULT_OK, picked, 2));
        assertFalse(gallery.has(first) || gallery.has(second) || a.exists() || b.exists());

        File walk = MediaHost.video("walk.mp4", 32, 24, Color.CYAN);
        Uri clip = gallery.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, walk, "video/mp4");
        assertEquals(app.getString(R.string.singlealbum_video_succesfully_encrypted), imports(album, add(album, 2), RESULT_OK, new Intent().setData(clip), 1));
        assertFalse(gallery.has(clip) || walk.exists());

        List<ContentValues> rows = MediaHost.rows(3);
        assertStored(rows.get(0), "IMG_\\d{8}_\\d{6}\\.jpg", "JPEG", 1, 50, 70);
        assertStored(rows.get(1), "a.jpg", "JPEG", 1, 40, 30);
        assertStored(rows.get(2), "b.jpg", "JPEG", 1, 30, 40);
        assertStored(rows.get(3), "walk.mp4", "video/mp4", 2, 32, 24);
        assertEquals(0, MediaHost.rows(1).size());
        assertEquals(4, ((ListView) album.findViewById(R.id.lstPhotos)).getAdapter().getCount());
    }

    @Test
    public void importedPhotoAndVideoDecryptBackToTheInput() throws Exception {
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.RED);
        new Canvas(picture).drawRect(0, 30, 80, 60, paint(Color.BLUE));
        File duo = new File(MediaHost.dcim(), "duo.jpg");
        try (FileOutputStream out = new FileOutputStream(duo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Bitmap input = MediaHost.decode(duo);
        File video = MediaHost.video("film.mp4", 64, 48, Color.MAGENTA);
        byte[] videoBytes = Files.readAllBytes(video.toPath());
        gallery.imported(4, false, gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, duo, "image/jpeg"));
        gallery.imported(4, true, gallery.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4"));

        List<ContentValues> rows = MediaHost.rows(4);
        BitmapLoader loader = new BitmapLoader();
        String photo = vault + File.separator + rows.get(0).getAsString("encryptedname");
        Bitmap back = loader.decryptToBitmap(photo, rows.get(0).getAsString("encryptionkey"));
        assertEquals(80, back.getWidth());
        assertEquals(60, back.getHeight());
        for (int[] at : new int[][] {{5, 5}, {70, 20}, {5, 40}, {70, 55}})
            MediaHost.assertColor(input.getPixel(at[0], at[1]), back.getPixel(at[0], at[1]));
        Bitmap thumb = loader.decryptToBitmap(photo + "th", rows.get(0).getAsString("encryptionkey"));
        assertEquals(96, thumb.getWidth());
        MediaHost.assertColor(Color.RED, thumb.getPixel(48, 10));
        MediaHost.assertColor(Color.BLUE, thumb.getPixel(48, 86));
        assertNull(loader.decryptToBitmap(photo, "wrongkey12345678"));
        assertEquals(0, openHandles(new File(photo)) + openHandles(new File(photo + "th")));

        String film = vault + File.separator + rows.get(1).getAsString("encryptedname");
        File plain = new File(app.getCacheDir(), "film.mp4");
        assertTrue(loader.decryptFile(film, plain.getPath(), rows.get(1).getAsString("encryptionkey")));
        assertArrayEquals(videoBytes, Files.readAllBytes(plain.toPath()));
        assertFalse(Arrays.equals(videoBytes, Arrays.copyOf(Files.readAllBytes(new File(film).toPath()), videoBytes.length)));
        MediaHost.assertColor(Color.MAGENTA, loader.decryptToBitmap(film + "th", rows.get(1).getAsString("encryptionkey")).getPixel(30, 20));
    }

    @Test
    public void cancelledOrEmptyCameraAndMissingPermissionsImportNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(main).receiveResult(add(main, 0), RESULT_CANCELED, null);
        assertFalse(MediaHost.runBackground());
        assertEquals(app.getString(R.string.singlealbum_error_during_encryption_photo), imports(main, add(main, 0), RESULT_OK, null, 1));
        assertEquals(0, MediaHost.rows(1).size());

        SingleAlbumActivity album = MediaHost.albumScreen(2);
        assertNull(add(album, 0));
        assertEquals(app.getString(R.string.ask_for_permissions_title), ((TextView) MediaHost.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        MediaHost.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(album).getLastRequestedPermission().requestedPermissions.length);
    }

    /** Opens the add menu and taps an entry; returns what the screen started (camera or picker). */
    private static Intent add(Activity screen, int entry) {
        TestData.idle();
        screen.findViewById(R.id.fab).performClick();
        TestData.idle();
        MediaHost.pick(entry);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Hands the host's result to the screen: the overlay and its progress show, touches are off while the import
     *  runs, then all is back; returns the result toast. */
    private static String imports(Activity screen, Intent request, int result, Intent data, int count) {
        shadowOf(screen).receiveResult(request, result, data);
        TestData.idle();
        View bar = screen.getWindow().getDecorView().findViewById(R.id.progressBar);
        TextView message = screen.getWindow().getDecorView().findViewById(R.id.txtProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(untouchable(screen));
        assertTrue(MediaHost.runBackground());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Importing 0/" + count, message.getText().toString());
        TestData.idle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertFalse(untouchable(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab).getVisibility());
        return ShadowToast.getTextOfLatestToast();
    }

    /** How many of this process's open files are the given one (Linux lists them under /proc/self/fd). */
    private static int openHandles(File file) throws Exception {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) count++;
            } catch (java.io.IOException gone) {
                // closed while listed
            }
        }
        return count;
    }

    private static boolean untouchable(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    /** A row as the import stores it, with the encrypted file and thumbnail that only its key opens. */
    private void assertStored(ContentValues row, String name, String type, int mediaType, int width, int height) throws Exception {
        assertTrue(row.getAsString("originalname"), row.getAsString("originalname").matches(name));
        assertEquals(type, row.getAsString("originaltype"));
        assertEquals(mediaType, (int) row.getAsInteger("mediatype"));
        assertEquals(width + "x" + height, row.getAsString("width") + "x" + row.getAsString("height"));
        assertEquals(vault, row.getAsString("encryptionpath"));
        File stored = new File(vault, row.getAsString("encryptedname"));
        File plain = new File(app.getCacheDir(), "plain");
        assertNull(MediaHost.decode(stored));
        assertTrue(new BitmapLoader().decryptFile(stored.getPath(), plain.getPath(), row.getAsString("encryptionkey")));
        assertEquals(plain.length() / 1024, (long) row.getAsLong("size"));
        assertNotNull(new BitmapLoader().decryptToBitmap(stored.getPath() + "th", row.getAsString("encryptionkey")));
    }


    private String photosDone() {
        return app.getString(R.string.singlealbum_photo_succesfully_encrypted);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }
}
