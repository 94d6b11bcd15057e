package com.dalleto.secretphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dalleto.secretphotos.model.Album;
import com.dalleto.secretphotos.model.Photo;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.prefs.ProPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Jobs 9, 10 and 19: the album list (counts, thumbnails, list/grid, sort), album create/rename/delete, the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumListTest {

    private final Context app = TestData.app();
    private String vault;

    @Before
    public void signIn() throws Exception {
        vault = TestData.signedIn("Tulip2024");
    }

    @Test
    @Config(shadows = OpenCursors.class)
    public void albumsShowCountsAndNewestThumbnailAsListOrGridSortedByIdOrName() throws Exception {
        PhotoDatabase db = new PhotoDatabase(app, false).open();
        db.insertAlbum(new Album("Zoo.2019"), true);
        db.insertAlbum(new Album("Album 7"), true);
        db.close();
        photo(3, 1000, 0, Color.RED, Color.RED);
        photo(3, 2000, 90, Color.GREEN, Color.BLUE);

        OpenCursors.made.clear();
        MainActivity main = start();
        ListView list = main.findViewById(R.id.lstAlbums);
        AbsListView grid = main.findViewById(R.id.grdAlbums);
        assertEquals(View.GONE, grid.getVisibility());
        List<String> byId = Arrays.asList("Default", "My love", "My family", "Special person", "Secret documents", "Zoo.2019", "Album 7");
        assertEquals(byId, names(list));
        assertEquals("2 photos", text(row(list, "My family"), R.id.txtAlbumDescription));
        assertEquals("0 photos", text(row(list, "Zoo.2019"), R.id.txtAlbumDescription));
        // the newest photo, turned by 90 degrees (its green top now on the right), corners rounded
        Bitmap thumb = ((BitmapDrawable) image(row(list, "My family"))).getBitmap();
        assertEquals(0, Color.alpha(thumb.getPixel(0, 0)));
        int right = thumb.getPixel(thumb.getWidth() * 3 / 4, thumb.getHeight() / 2);
        int left = thumb.getPixel(thumb.getWidth() / 4, thumb.getHeight() / 2);
        assertTrue(Color.green(right) > 200 && Color.red(right) < 60 && Color.blue(right) < 60);
        assertTrue(Color.blue(left) > 200 && Color.red(left) < 60 && Color.green(left) < 60);
        assertEquals(R.drawable.ic_folder_blue, shadowOf(image(row(list, "Zoo.2019"))).getCreatedFromResId());
        Screens.show(main, "albums_list");

        list.performItemClick(row(list, "My family"), 2, 3);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleAlbumActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3L, open.getLongExtra("albumid", 0));

        menu(main, R.id.action_change_order);
        assertToast(R.string.albums_ordered_by_name);
        List<String> byName = Arrays.asList("Album 7", "Default", "My family", "My love", "Secret documents", "Special person", "Zoo.2019");
        assertEquals(byName, names(list));
        MenuItem toggle = menu(main, R.id.action_toggle_list_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(R.drawable.ic_listview_white, shadowOf(toggle.getIcon()).getCreatedFromResId());

        // a new start shows the stored mode and order
        MainActivity again = start();
        grid = again.findViewById(R.id.grdAlbums);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(byName, names(grid));
        Screens.show(again, "albums_grid");
        albumMenu(grid, "Zoo.2019");
        assertEquals(Arrays.asList("Open album", "Rename album", "Delete album"), shown(dialog().getListView(), R.id.txtMenuItem));
        dialog().cancel();
        menu(again, R.id.action_change_order);
        assertToast(R.string.albums_ordered_by_default);
        assertEquals(byId, names(grid));
        toggle = menu(again, R.id.action_toggle_list_grid);
        assertEquals(View.VISIBLE, again.findViewById(R.id.lstAlbums).getVisibility());
        assertEquals(R.drawable.ic_gridlist_white, shadowOf(toggle.getIcon()).getCreatedFromResId());
        // every album query and row thumbnail closed its cursor
        assertTrue(OpenCursors.made.size() > 7);
        for (Cursor cursor : OpenCursors.made) assertTrue(cursor.isClosed());
    }

    /** Keeps each cursor the database hands out, so a test can see that the app closed it. */
    @Implements(SQLiteCursor.class)
    public static class OpenCursors {
        static final List<Cursor> made = new ArrayList<>();
        @RealObject private SQLiteCursor cursor;

        @Implementation
        protected void __constructor__(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            Shadow.invokeConstructor(SQLiteCursor.class, cursor, ClassParameter.from(SQLiteCursorDriver.class, driver),
                    ClassParameter.from(String.class, editTable), ClassParameter.from(SQLiteQuery.class, query));
            made.add(cursor);
        }
    }

    @Test
    public void decoyDatabaseShowsOnlyTheDefaultAlbumAndItsAlertOnceAndThumbnailsCanBeOff() throws Exception {
        start();
        assertNull(ShadowDialog.getLatestDialog());

        FakeDbPrefs.activateFakeDb(app);
        photo(1, 100, 0, Color.RED, Color.RED);
        TestData.prefs().edit().putBoolean("usealbumthumbnails", false).commit();
        MainActivity decoy = start();
        ListView list = decoy.findViewById(R.id.lstAlbums);
        assertEquals(Arrays.asList("Default"), names(list));
        assertEquals("1 photos", text(row(list, "Default"), R.id.txtAlbumDescription));
        assertEquals(R.drawable.ic_folder_blue, shadowOf(image(row(list, "Default"))).getCreatedFromResId());
        assertEquals(app.getString(R.string.settings_fakepassword_first_time), dialogText(android.R.id.message));
        ok();

        start();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void albumsAreCreatedFromTheAddMenuRenamedAndDeletedFromTheirOwnMenu() throws Exception {
        MainActivity main = start();
        ListView list = main.findViewById(R.id.lstAlbums);
        main.findViewById(R.id.fab).performClick();
        TestData.idle();
        assertEquals(Arrays.asList("Take a photo", "Add photos from the gallery", "Add videos from the gallery", "Create an album"),
                shown(dialog().getListView(), R.id.txtMenuItem));
        dialog().cancel();

        createAlbum(main, "Viaggio 2018");
        assertToast(R.string.insert_album_confirmation);
        createAlbum(main, "Café_Noir");
        assertEquals("Café_Noir", names(list).get(6));
        assertEquals("Café_Noir", stored().get(7L));
        photo(6, 100, 0, Color.RED, Color.RED);
        photo(6, 200, 0, Color.BLUE, Color.BLUE);
        assertEquals(View.GONE, row(list, "Default").findViewById(R.id.imgAlbumAction).getVisibility());

        albumMenu(list, "Café_Noir");
        pick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleAlbumActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7L, open.getLongExtra("albumid", 0));

        albumMenu(list, "Viaggio 2018");
        pick(1);
        assertEquals("Viaggio 2018", dialogText(R.id.txtInsertAlbumName));
        answer("Viaggio 2019");
        assertToast(R.string.action_rename_album_alert_confirmation);
        assertEquals("Viaggio 2019", stored().get(6L));
        assertEquals("2 photos", text(row(list, "Viaggio 2019"), R.id.txtAlbumDescription));

        albumMenu(list, "Viaggio 2019");
        pick(2);
        assertTrue(dialogText(android.R.id.message).endsWith(" Viaggio 2019?"));
        ok();
        assertToast(R.string.action_delete_album_alert_confirmation);
        assertFalse(names(list).contains("Viaggio 2019"));
        assertEquals("2 photos", text(row(list, "Default"), R.id.txtAlbumDescription));
    }

    @Test
    public void everyAlbumButTheDefaultKeepsItsMenuWhenTheGridScrolls() {
        PhotoDatabase db = new PhotoDatabase(app, false).open();
        for (int i = 1; i <= 10; i++) db.insertAlbum(new Album("Trip " + i), true);
        db.close();
        TestData.prefs().edit().putBoolean("usegridview", true).commit();
        AbsListView grid = start().findViewById(R.id.grdAlbums);
        grid.setSelection(14);
        TestData.idle();
        for (String name : names(grid)) {
            View action = row(grid, name).findViewById(R.id.imgAlbumAction);
            assertTrue(name, action.isShown() && action.isEnabled());
        }
    }

    @Test
    public void emptyOrInvalidAlbumNamesAreRefusedOnCreateAndRename() throws Exception {
        MainActivity main = start();
        ListView list = main.findViewById(R.id.lstAlbums);
        String refused = app.getString(R.string.insert_valid_album_name);
        for (String name : new String[] {"", "   ", "a/b", "Ωmega"}) {
            createAlbum(main, name);
            assertEquals(name, refused, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(5, stored().size());
        createAlbum(main, "Été 2020");
        createAlbum(main, "a.b_c 9");
        assertEquals(Arrays.asList("Été 2020", "a.b_c 9"), names(list).subList(5, 7));

        albumMenu(list, "Été 2020");
        pick(1);
        answer("Été-2021");
        assertToast(R.string.insert_valid_album_name);
        assertEquals("Été 2020", stored().get(6L));
    }

    @Test
    public void mainMenuSharesRatesLogsOutAndOpensTheOtherScreens() throws Exception {
        MainActivity main = start();
        String id = app.getPackageName();

        menu(main, R.id.action_spread);
        pick(0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_body) + " " + app.getString(R.string.share_link) + id,
                share.getStringExtra(Intent.EXTRA_TEXT));

        // rate: the store's web page when no store app is there, else the store app
        shadowOf(main.getApplication()).checkActivities(true);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + id);
        Uri store = Uri.parse("market://details?id=" + id);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), handler("browser"));
        rate(main);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), handler("store"));
        rate(main);
        assertEquals(store, shadowOf(main).getNextStartedActivity().getData());

        assertEquals(vault, opened(main, R.id.action_info, InfoActivity.class).getStringExtra("IMAGE_COMPLETE_PATH"));
        opened(main, R.id.action_privacy, PolicyActivity.class);
        assertEquals(vault, opened(main, R.id.action_settings, SettingsActivity.class).getStringExtra("IMAGE_COMPLETE_PATH"));
        opened(main, R.id.action_pro, GetPROVersionActivity.class);
        new ProPreferences().setProEnabled(app, true);
        menu(main, R.id.action_pro);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.pro_version_already_got), dialogText(android.R.id.message));

        assertEquals(2, opened(main, R.id.action_logout, AuthenticationActivity.class).getIntExtra("command", 0));
        assertTrue(main.isFinishing());
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        TestData.idle();
        return main;
    }

    /** A photo as ImportTask leaves it: encrypted files in the vault, a row in the active database. */
    private void photo(long albumId, long dateAdded, int rotation, int top, int bottom) {
        Bitmap picture = Bitmap.createBitmap(new int[] {top, top, bottom, bottom}, 2, 2, Bitmap.Config.ARGB_8888);
        BitmapLoader loader = new BitmapLoader();
        String name = loader.randomString(16), key = loader.randomString(16);
        loader.createFolder(vault);
        assertTrue(loader.saveEncryptedPhoto(picture, vault, name, key) > 0);
        PhotoDatabase db = new PhotoDatabase(app, FakeDbPrefs.isFakeDbActive(app)).open();
        db.insertPhoto(new Photo("p.jpg", "JPEG", name, vault, key, 1, 200, 200, dateAdded, 1, rotation, albumId), true);
        db.close();
    }

    private Map<Long, String> stored() {
        Map<Long, String> albums = new TreeMap<>();
        PhotoDatabase db = new PhotoDatabase(app, false).open();
        for (Cursor c = db.queryAlbums(0); !c.isAfterLast(); c.moveToNext())
            albums.put(c.getLong(0), c.getString(1));
        db.close();
        return albums;
    }

    private static MenuItem menu(MainActivity main, int id) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        TestData.idle();
        return menu.findItem(id);
    }

    private static Intent opened(MainActivity main, int id, Class<?> screen) {
        menu(main, id);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void rate(MainActivity main) {
        menu(main, R.id.action_spread);
        pick(1);
        ok();
    }

    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = name;
        return info;
    }

    private static void createAlbum(MainActivity main, String name) {
        main.findViewById(R.id.fab).performClick();
        TestData.idle();
        pick(3);
        answer(name);
    }

    private static void albumMenu(AbsListView list, String name) {
        row(list, name).findViewById(R.id.imgAlbumAction).performClick();
        TestData.idle();
    }

    private static void answer(String name) {
        ((EditText) dialog().findViewById(R.id.txtInsertAlbumName)).setText(name);
        ok();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    private void assertToast(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** Taps an entry of the latest list dialog. */
    private static void pick(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        TestData.idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> shown(AbsListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(text(list.getChildAt(i), textId));
        return texts;
    }

    private static List<String> names(AbsListView list) {
        return shown(list, R.id.txtAlbumName);
    }

    private static View row(AbsListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.txtAlbumName).equals(name)) return list.getChildAt(i);
        throw new AssertionError(name + " not shown");
    }

    private static Drawable image(View row) {
        return ((ImageView) row.findViewById(R.id.imgAlbumImage)).getDrawable();
    }

    private static String dialogText(int id) {
        return text(dialog().getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
