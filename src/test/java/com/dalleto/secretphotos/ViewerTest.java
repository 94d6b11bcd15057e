package com.dalleto.secretphotos;

import static com.dalleto.secretphotos.MediaHost.dialog;
import static com.dalleto.secretphotos.MediaHost.pick;
import static com.dalleto.secretphotos.MediaHost.press;
import static com.dalleto.secretphotos.MediaHost.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;

/** Jobs 13 and 14: the photo viewer and the video player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MediaHost.FrameworkGetBitmap.class)
public class ViewerTest {

    private final Context app = TestData.app();
    private String vault;
    private MediaHost gallery;
    private byte[] clip;

    @Before
    public void twoPhotosAndAVideoInMyLove() throws Exception {
        vault = TestData.signedIn("Tulip2024");
        gallery = MediaHost.install();
        MediaHost.holdBackground();
        gallery.imported(2, false,
                gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TestData.jpeg(new File(MediaHost.dcim(), "beach.jpg"), 120, 80, Color.RED), "image/jpeg"),
                gallery.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TestData.jpeg(new File(MediaHost.dcim(), "alps.jpg"), 60, 90, Color.BLUE), "image/jpeg"));
        File video = MediaHost.video("clip.mp4", 64, 48, Color.GREEN);
        clip = Files.readAllBytes(video.toPath());
        gallery.imported(2, true, gallery.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4"));
    }

    @Test
    public void pagerShowsTheTappedPhotoTogglesControlsFollowsPagesRotatesRenamesAndInforms() throws Exception {
        SinglePhotoActivity viewer = viewer(1);
        ViewPager pager = viewer.findViewById(R.id.photoViewPager);
        TextView title = viewer.findViewById(R.id.lblTitle);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("alps.jpg", title.getText().toString());
        assertPicture(pager, 60, 90, Color.BLUE);
        assertEquals(View.GONE, page(pager).findViewById(R.id.imgPlay).getVisibility());

        View share = viewer.findViewById(R.id.shareFab);
        assertEquals(View.INVISIBLE, share.getVisibility());
        page(pager).findViewById(R.id.imgPhoto).performClick();
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        Screens.show(viewer, "viewer");
        page(pager).findViewById(R.id.imgPhoto).performClick();
        assertEquals(View.INVISIBLE, share.getVisibility());

        pager.setCurrentItem(0);
        TestData.idle();
        assertEquals("beach.jpg", title.getText().toString());
        viewer.findViewById(R.id.rotateFab).performClick();
        TestData.idle();
        assertEquals(-90, (int) rows(2).get(0).getAsInteger("rotation"));
        assertPicture(pager, 80, 120, Color.RED);

        viewer.findViewById(R.id.renameFab).performClick();
        answer("beach?");
        assertEquals(app.getString(R.string.insert_valid_photo_name), ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.renameFab).performClick();
        answer("Beach 2019");
        assertEquals("Beach 2019", title.getText().toString());
        assertEquals("Beach 2019", rows(2).get(0).getAsString("originalname"));

        viewer.findViewById(R.id.infoFab).performClick();
        TestData.idle();
        ContentValues beach = rows(2).get(0);
        assertEquals("\nName: Beach 2019\n\nSize: " + beach.getAsString("size") + ".00 KB\n\nResolution: 120x80\n\nAdded on: "
                        + DateFormat.getDateTimeInstance().format(beach.getAsLong("dateadded")),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        // deleting the middle photo shows the one after it
        pager.setCurrentItem(1);
        viewer.findViewById(R.id.deleteFab).performClick();
        TestData.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("clip.mp4", title.getText().toString());

        viewer.findViewById(R.id.backFab).performClick();
        // NavUtils goes up to the parent the manifest names (Robolectric records no up navigation)
        assertEquals(SingleAlbumActivity.class.getName(), viewer.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void viewerSharesExportsRotatedMovesAndDeletesUntilItCloses() throws Exception {
        SinglePhotoActivity viewer = viewer(0);
        ViewPager pager = viewer.findViewById(R.id.photoViewPager);
        TextView title = viewer.findViewById(R.id.lblTitle);
        ContentValues beach = rows(2).get(0), alps = rows(2).get(1);

        viewer.findViewById(R.id.shareFab).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.dalleto.secretphotos.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertEquals(120, MediaHost.decode(new File(vault + "/tmp/beach.jpg.jpg")).getWidth());

        viewer.findViewById(R.id.rotateFab).performClick();
        Bitmap exported = MediaHost.decode(export(viewer));
        assertEquals(80 + "x" + 120, exported.getWidth() + "x" + exported.getHeight());

        viewer.findViewById(R.id.moveFab).performClick();
        TestData.idle();
        pick(1);
        assertEquals(beach.getAsString("encryptedname"), rows(3).get(0).getAsString("encryptedname"));
        assertEquals(2, pager.getAdapter().getCount());
        assertPicture(pager, 60, 90, Color.BLUE);
        assertEquals("alps.jpg", title.getText().toString());

        viewer.findViewById(R.id.deleteFab).performClick();
        TestData.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.action_delete_photo_alert_confirmation), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(new File(vault, alps.getAsString("encryptedname")).exists());
        assertFalse(new File(vault, alps.getAsString("encryptedname") + "th").exists());
        assertFalse(viewer.isFinishing());
        assertEquals("clip.mp4", title.getText().toString());

        viewer.findViewById(R.id.deleteFab).performClick();
        TestData.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
        assertEquals(0, rows(2).size());
    }

    @Test
    public void playIconPlaysADecryptedCopyThatGoesWhenThePlayerCloses() throws Exception {
        SinglePhotoActivity viewer = viewer(2);
        ViewPager pager = viewer.findViewById(R.id.photoViewPager);
        assertPicture(pager, 64, 48, Color.GREEN);

        // exported, the video stays in the gallery after the decrypted copy goes with the temp folder
        File exported = export(viewer);
        assertFalse(new File(vault, "tmp").exists());
        assertArrayEquals(clip, Files.readAllBytes(exported.toPath()));
        page(pager).findViewById(R.id.imgPlay).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());

        ActivityController<PlayVideoActivity> player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup();
        File copy = new File(vault + "/tmp/" + rows(2).get(2).getAsString("encryptedname"));
        assertArrayEquals(clip, Files.readAllBytes(copy.toPath()));
        ShadowVideoView video = shadowOf((VideoView) player.get().findViewById(R.id.videoView1));
        assertEquals(copy.getPath(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        player.pause().stop().destroy();
        assertFalse(copy.exists());

        play.putExtra("encFile", vault + "/gone");
        PlayVideoActivity failed = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        assertEquals(app.getString(R.string.error_unable_to_access_video), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((VideoView) failed.findViewById(R.id.videoView1)).getVideoURIString());
    }

    /** The viewer as the album screen opens it when the photo's row is tapped. */
    private static SinglePhotoActivity viewer(int position) {
        SingleAlbumActivity album = MediaHost.albumScreen(1);
        ListView photos = album.findViewById(R.id.lstPhotos);
        photos.performItemClick(photos.getChildAt(position), position, 0);
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(position, open.getIntExtra("position", -1));
        SinglePhotoActivity viewer = Robolectric.buildActivity(SinglePhotoActivity.class, open).setup().get();
        TestData.idle();
        return viewer;
    }

    /** Exports what the viewer shows; returns the gallery's file of it. */
    private File export(SinglePhotoActivity viewer) {
        viewer.findViewById(R.id.exportFab).performClick();
        TestData.idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(MediaHost.runBackground());
        TestData.idle();
        assertEquals(app.getString(R.string.action_export_photo_alert_confirmation), ShadowToast.getTextOfLatestToast());
        return new File(gallery.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
    }

    /** The page on screen. */
    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        throw new AssertionError("no page on screen");
    }

    private static void assertPicture(ViewPager pager, int width, int height, int color) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) page(pager).findViewById(R.id.imgPhoto)).getDrawable()).getBitmap();
        assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
        MediaHost.assertColor(color, shown.getPixel(width / 2, height / 2));
    }

    private static void answer(String name) {
        TestData.idle();
        ((EditText) dialog().findViewById(R.id.txtInsertPhotoName)).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }
}
