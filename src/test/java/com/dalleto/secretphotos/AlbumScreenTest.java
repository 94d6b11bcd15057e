package com.dalleto.secretphotos;

import static com.dalleto.secretphotos.MediaHost.dialog;
import static com.dalleto.secretphotos.MediaHost.pick;
import static com.dalleto.secretphotos.MediaHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dalleto.secretphotos.storage.PhotoDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 12: the album screen, its photos as list or grid, the photo menu and the album menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MediaHost.FrameworkGetBitmap.class)
public class AlbumScreenTest {

    private final Context app = TestData.app();
    private String vault;
    private MediaHost gallery;

    @Before
    public void twoPhotosInMyLove() throws Exception {
        vault = TestData.signedIn("Tulip2024");
        gallery = MediaHost.install();
        MediaHost.holdBackground();
        gallery.imported(2, false,
                gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TestData.jpeg(new File(MediaHost.dcim(), "beach.jpg"), 120, 80, Color.RED), "image/jpeg"),
                gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TestData.jpeg(new File(MediaHost.dcim(), "alps.jpg"), 60, 90, Color.BLUE), "image/jpeg"));
    }

    @Test
    public void photosShowAsListOrGridWithThumbnailsSortedAndOpenRenameAndInfo() throws Exception {
        SingleAlbumActivity album = MediaHost.albumScreen(1);
        assertEquals("My love", album.getTitle().toString());
        AbsListView list = album.findViewById(R.id.lstPhotos), grid = album.findViewById(R.id.grdPhotos);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(Arrays.asList("beach.jpg", "alps.jpg"), names(list));
        assertEquals(Color.RED, thumbnail(list, 0));
        assertEquals(Color.BLUE, thumbnail(list, 1));
        Screens.show(album, "album_list");

        menu(album, R.id.action_change_order);
        assertEquals(app.getString(R.string.photos_ordered_by_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("alps.jpg", "beach.jpg"), names(list));
        menu(album, R.id.action_toggle_list_grid);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertTrue(TestData.prefs().getBoolean("usegridview", false));
        assertEquals(Arrays.asList("alps.jpg", "beach.jpg"), names(grid));
        assertEquals(Color.BLUE, thumbnail(grid, 0));
        Screens.show(album, "album_grid");

        action(grid, 0);
        assertEquals(Arrays.asList("Open", "Rename", "Share", "Move to another album", "Export to the gallery", "Delete", "Info"),
                texts(dialog().getListView(), R.id.txtMenuItem));
        pick(6);
        ContentValues alps = MediaHost.rows(2).get(1);
        assertEquals("\nName: alps.jpg\n\nSize: " + alps.getAsString("size") + ".00 KB\n\nResolution: 60x90\n\nAdded on: "
                        + DateFormat.getDateTimeInstance().format(alps.getAsLong("dateadded")),
                text(dialog().getWindow().getDecorView(), android.R.id.message));
        press(AlertDialog.BUTTON_POSITIVE);

        rename(grid, 0, "alps/2");
        assertEquals(app.getString(R.string.insert_valid_photo_name), ShadowToast.getTextOfLatestToast());
        rename(grid, 0, "Alps-2019");
        assertEquals(app.getString(R.string.action_rename_photo_alert_confirmation), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alps-2019", "beach.jpg"), names(grid));
        assertEquals("Alps-2019", MediaHost.rows(2).get(1).getAsString("originalname"));

        action(grid, 1);
        pick(0);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(SinglePhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) MediaHost.rows(2).get(0).getAsLong("photoid"), open.getLongExtra("photoid", 0));
        assertEquals(2, open.getLongExtra("albumid", 0));
        assertEquals(vault, open.getStringExtra("IMAGE_COMPLETE_PATH"));
    }

    @Test
    public void photoMenuSharesExportsMovesAndDeletes() throws Exception {
        SingleAlbumActivity album = MediaHost.albumScreen(1);
        AbsListView list = album.findViewById(R.id.lstPhotos);
        ContentValues beach = MediaHost.rows(2).get(0), alps = MediaHost.rows(2).get(1);

        action(list, 0);
        pick(2);
        Intent chooser = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalleto.secretphotos.provider", shared.getAuthority());
        assertTrue(new File(vault + "/tmp/beach.jpg.jpg").exists());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertEquals(120, BitmapFactory.decodeStream(in).getWidth());
        }

        // a file that can't be decrypted: the error shows and the overlay goes
        File stored = new File(vault, beach.getAsString("encryptedname")), away = new File(vault, "away");
        assertTrue(stored.renameTo(away));
        action(list, 0);
        pick(2);
        assertEquals(app.getString(R.string.action_share_photo_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, album.getWindow().getDecorView().findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(album).getNextStartedActivity());
        assertTrue(away.renameTo(stored));

        action(list, 0);
        pick(4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, album.getWindow().getDecorView().findViewById(R.id.progressBar).getVisibility());
        assertTrue(MediaHost.runBackground());
        TestData.idle();
        assertEquals(app.getString(R.string.action_export_photo_alert_confirmation), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, album.getWindow().getDecorView().findViewById(R.id.progressBar).getVisibility());
        assertEquals("beach.jpg.jpg", gallery.inserted.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Bitmap exported = MediaHost.decode(new File(gallery.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA)));
        assertEquals(120, exported.getWidth());
        MediaHost.assertColor(Color.RED, exported.getPixel(60, 40));
        assertFalse(new File(vault, "tmp").exists());

        action(list, 0);
        pick(3);
        assertEquals(Arrays.asList("Default", "My family", "Special person", "Secret documents"),
                texts(dialog().getListView(), R.id.txtMenuItem));
        pick(1);
        assertEquals(Arrays.asList("alps.jpg"), names(list));
        assertEquals(beach.getAsString("encryptedname"), MediaHost.rows(3).get(0).getAsString("encryptedname"));

        action(list, 0);
        pick(5);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.action_delete_photo_alert_confirmation), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MediaHost.rows(2).size());
        assertEquals(0, list.getCount());
        assertFalse(new File(vault, alps.getAsString("encryptedname")).exists());
        assertFalse(new File(vault, alps.getAsString("encryptedname") + "th").exists());
        assertTrue(new File(vault, beach.getAsString("encryptedname")).exists());
    }

    @Test
    public void albumMenuRenamesAndDeletesTheAlbumBackToTheList() throws Exception {
        Menu defaults = ((Toolbar) MediaHost.albumScreen(0).findViewById(R.id.toolbar)).getMenu();
        assertFalse(defaults.findItem(R.id.action_menu_album_rename).isEnabled());
        assertFalse(defaults.findItem(R.id.action_menu_album_delete).isEnabled());

        SingleAlbumActivity album = MediaHost.albumScreen(1);
        menu(album, R.id.action_menu_album_rename);
        answer(R.id.txtInsertAlbumName, "Love?");
        assertEquals(app.getString(R.string.insert_valid_album_name), ShadowToast.getTextOfLatestToast());
        menu(album, R.id.action_menu_album_rename);
        answer(R.id.txtInsertAlbumName, "Holidays 2019");
        assertEquals("Holidays 2019", album.getTitle().toString());
        assertEquals("Holidays 2019", albumName(2));

        menu(album, R.id.action_menu_album_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.action_delete_album_alert_confirmation), ShadowToast.getTextOfLatestToast());
        // NavUtils goes up to the parent the manifest names (Robolectric records no up navigation)
        assertEquals(MainActivity.class.getName(), album.getParentActivityIntent().getComponent().getClassName());
        assertNull(albumName(2));
        assertEquals(2, MediaHost.rows(1).size());
    }

    private static void menu(SingleAlbumActivity album, int id) {
        ((Toolbar) album.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        TestData.idle();
    }

    /** Taps the photo's action icon, which opens its menu. */
    private static void action(AbsListView photos, int position) {
        photos.getChildAt(position).findViewById(R.id.imgPhotoAction).performClick();
        TestData.idle();
    }

    private static void rename(AbsListView photos, int position, String name) {
        action(photos, position);
        pick(1);
        answer(R.id.txtInsertPhotoName, name);
    }

    private static void answer(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The colour in the middle of a row's thumbnail (a decrypted 96x96 picture, not the stock icon). */
    private static int thumbnail(AbsListView photos, int position) {
        Bitmap thumb = ((BitmapDrawable) ((ImageView) photos.getChildAt(position).findViewById(R.id.imgPhotoImage)).getDrawable()).getBitmap();
        assertEquals(96, thumb.getWidth());
        int pixel = thumb.getPixel(48, 48);
        return Color.rgb(Math.round(Color.red(pixel) / 255f) * 255, Math.round(Color.green(pixel) / 255f) * 255, Math.round(Color.blue(pixel) / 255f) * 255);
    }

    private static List<String> names(AbsListView photos) {
        return texts(photos, R.id.txtPhotoName);
    }

    private static List<String> texts(AbsListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String albumName(long id) {
        PhotoDatabase db = new PhotoDatabase(app, false).open();
        String name = null;
        for (Cursor c = db.queryAlbums(0); !c.isAfterLast(); c.moveToNext())
            if (c.getLong(0) == id) name = c.getString(1);
        db.close();
        return name;
    }

}
