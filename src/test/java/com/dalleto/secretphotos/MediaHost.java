package com.dalleto.secretphotos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.util.update.EncryptionListener;
import com.dalleto.secretphotos.util.update.ImportTask;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The host's side of imports and exports (jobs 11-14): the media store as a content provider (the gallery
 * the app picks from, deletes from and exports to), the camera writing to the app's EXTRA_OUTPUT, a video's
 * metadata and middle frame for the retriever, AsyncTask background parts run when the test says; and the
 * dialog taps the import, album and viewer tests share.
 */
public class MediaHost extends ContentProvider {

    private static final List<Runnable> background = new ArrayList<>();

    private final Map<Uri, File> files = new LinkedHashMap<>();
    private final Map<Uri, String> types = new LinkedHashMap<>();
    /** What the app inserted (exports), with the file the image went to under "_data". */
    public final List<ContentValues> inserted = new ArrayList<>();
    private long lastId = 40;

    public static MediaHost install() {
        dcim().mkdirs();
        // FileProvider keeps the roots it found in a static cache; each test has other temp folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
    }

    /** A gallery item: the file listed under a collection (images or videos); returns its content URI. */
    public Uri add(Uri collection, File file, String type) {
        Uri uri = ContentUris.withAppendedId(collection, ++lastId);
        files.put(uri, file);
        types.put(uri, type);
        return uri;
    }

    public boolean has(Uri uri) {
        return files.containsKey(uri);
    }

    /** The gallery's folder. */
    public static File dcim() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!files.containsKey(uri)) return cursor;
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            row[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? ContentUris.parseId(uri)
                    : projection[i].equals(MediaStore.MediaColumns.DATA) ? files.get(uri).getAbsolutePath() : types.get(uri);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!files.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        if (!values.containsKey(MediaStore.MediaColumns.DATA))
            values.put(MediaStore.MediaColumns.DATA, new File(dcim(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        inserted.add(new ContentValues(values));
        return add(collection, new File(values.getAsString(MediaStore.MediaColumns.DATA)), values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return files.containsKey(uri) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        types.remove(uri);
        File file = files.remove(uri);
        if (file == null) return 0;
        file.delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The camera: writes a JPEG to the URI the app passed as EXTRA_OUTPUT; returns the picture as taken. */
    public static File camera(Intent capture, int width, int height, int color) throws Exception {
        File taken = TestData.jpeg(new File(dcim(), "taken.jpg"), width, height, color);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = TestData.app().getContentResolver().openOutputStream(output)) {
            Files.copy(taken.toPath(), out);
        }
        return taken;
    }

    /** A short "video" made in the run, and what the retriever reads from it: size, length and the middle frame. */
    public static File video(String name, int width, int height, int color) throws IOException {
        File file = new File(dcim(), name);
        byte[] bytes = new byte[3000];
        new Random(name.hashCode()).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, frame);
        return file;
    }

    /** Gallery items put into an album by the app's ImportTask, as the album screens would (photos or videos). */
    public void imported(long albumId, boolean videos, Uri... items) {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(items));
        ImportTask task = new ImportTask(TestData.app(), uris, 2, TestData.prefs().getString("selectedFilePath", ""),
                "tmp", "SecretPrefs", videos, false, albumId);
        task.setListener(new EncryptionListener() {
            @Override public void onStart() { }
            @Override public void onProgress(String message) { }
            @Override public void onFinished(boolean error, boolean folderError, boolean notDeleted) { }
        });
        task.execute();
        runBackground();
        TestData.idle();
    }

    /** The album screen as the album list opens it when its row at position is tapped. */
    public static SingleAlbumActivity albumScreen(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(TestData.app(), MainActivity.class)).setup().get();
        TestData.idle();
        ListView albums = main.findViewById(R.id.lstAlbums);
        albums.performItemClick(albums.getChildAt(position), position, 0);
        SingleAlbumActivity album = Robolectric.buildActivity(SingleAlbumActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestData.idle();
        return album;
    }

    /** The photos table's rows of an album, in stored order. */
    public static List<ContentValues> rows(long albumId) {
        List<ContentValues> rows = new ArrayList<>();
        PhotoDatabase db = new PhotoDatabase(TestData.app(), false).open();
        for (Cursor c = db.queryPhotos(albumId, 0); !c.isAfterLast(); c.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            rows.add(row);
        }
        db.close();
        return rows;
    }

    /** AsyncTasks wait until runBackground(), so a test sees the screen while the task runs. */
    public static void holdBackground() {
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    public static boolean runBackground() {
        boolean ran = !background.isEmpty();
        while (!background.isEmpty()) background.remove(0).run();
        return ran;
    }

    public static Bitmap decode(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Colours equal but for JPEG's small shifts. */
    public static void assertColor(int expected, int actual) {
        for (int shift : new int[] {16, 8, 0})
            assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual),
                    Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 16);
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an entry of the latest list dialog. */
    public static void pick(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        TestData.idle();
    }

    public static void press(int button) {
        dialog().getButton(button).performClick();
        TestData.idle();
    }

    /** MediaStore.Images.Media.getBitmap as the framework has it (Robolectric's own answers a blank 100x100 picture). */
    @Implements(MediaStore.Images.Media.class)
    public static class FrameworkGetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            return reflector(Framework.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    interface Framework {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
    }
}
