/*
 * Feeds a ViewPager with one page per Photo. Each page is inflated from a layout, filled with a
 * bitmap decrypted from folderPath, and wired so that a tap shows or hides the activity's control
 * bars. Items of media type 1 decrypt the full image and rotate it by the stored angle. Any other
 * type decrypts a thumbnail and shows a play icon that starts PlayVideoActivity with the file
 * path, key and settings names. Every page shares the control views looked up once in the
 * constructor, and the share button's visibility stands for the state of all of them.
 */
package com.dalleto.secretphotos.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.dalleto.secretphotos.PlayVideoActivity;
import com.dalleto.secretphotos.R;
import com.dalleto.secretphotos.SinglePhotoActivity;
import com.dalleto.secretphotos.model.Photo;

import java.io.File;
import java.util.ArrayList;

/**
 * PagerAdapter class for the ViewPager in SinglePhotoActivity.
 * It is in charge of instantiating the view of each photo inside the viewpager.
 */

public class PhotoPagerAdapter extends PagerAdapter {

    //General variables
    private SinglePhotoActivity activity;

    /**
     * The list is kept by reference, so getCount and instantiateItem read its current contents;
     * after the caller changes it, the pager needs notifyDataSetChanged.
     */
    private ArrayList<Photo> photos; //Photos shown in the pager

    private LayoutInflater inflater; //Single Photo Layer Inflater

    //UI elements
    private ImageView photoView;
    /**
     * photoView and playIcon are reassigned by each instantiateItem call, so they refer to the
     * most recently built page, which need not be the one on screen.
     */
    private ImageView playIcon;

    private LinearLayout bottomLayout;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private ImageButton moveButton;
    private ImageButton infoButton;
    private ImageButton renameButton;
    private ImageButton exportButton;
    private ImageButton rotateButton;

    private LinearLayout topLayout;
    private TextView titleLabel;
    private ImageButton backButton;

    //Other variables
    private String folderPath = ""; //Use to make File objects encrypting/decrypting
    /**
     * tempPath and prefsName are used only as extras for the video player.
     */
    private String tempPath = ""; //Path where the temp files are stored
    private String prefsName = ""; //Name of the shared preferences

    //Public Constructor
    public PhotoPagerAdapter(SinglePhotoActivity activity, ArrayList<Photo> photos, String folderPath, String tempPath, String prefsName) {
        this.activity = activity;

        this.photos = photos;
        this.folderPath = folderPath;
        this.tempPath = tempPath;
        this.prefsName = prefsName;

        //UI elements of the activity
        bottomLayout = activity.findViewById(R.id.layoutBottom);
        // These lookups search the activity's current layout, so its content view must already
        // hold these ids; otherwise the fields stay null and hideControls or showControls would
        // fail.
        rotateButton = activity.findViewById(R.id.rotateFab);
        renameButton = activity.findViewById(R.id.renameFab);
        shareButton = activity.findViewById(R.id.shareFab);
        moveButton = activity.findViewById(R.id.moveFab);
        exportButton = activity.findViewById(R.id.exportFab);
        deleteButton = activity.findViewById(R.id.deleteFab);
        infoButton = activity.findViewById(R.id.infoFab);


        topLayout = activity.findViewById(R.id.layoutTop);
        titleLabel = activity.findViewById(R.id.lblTitle);
        backButton = activity.findViewById(R.id.backFab);
    }

    /**
     * hideControls and showControls change all controls together, so the share button alone tells
     * which state the bars are in.
     */
    private boolean isControlsVisible(){
        return shareButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflating with attachToRoot false and adding the view by hand lets the method return the
        // exact View that the pager then uses as this page's key.
        this.inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layersinglephoto, container,
                false);

        photoView = viewLayout.findViewById(R.id.imgPhoto);
        playIcon = viewLayout.findViewById(R.id.imgPlay);

        // For example, folderPath "/a/SecretPhotos" and encrypted name "abc" give
        // "/a/SecretPhotos/abc". The values are final locals because the click listener below
        // captures them.
        final String encFilePath = folderPath + File.separator + photos.get(position).getEncryptedName();
        final String encryptionKey = photos.get(position).getEncryptionKey();
        final String encryptedName = photos.get(position).getEncryptedName();

        // Tapping the photo toggles the controls
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isControlsVisible()){
                    hideControls();
                }
                else {
                    showControls();
                }
            }
        });

        BitmapLoader photoLoader = new BitmapLoader();
        Bitmap photoBitmap;

        int mediaType;
        mediaType = photos.get(position).getMediaType();

        // The rotation is applied to the decoded bitmap only when the page is built, so the
        // encrypted file is left as it is.
        if (mediaType == 1) {
            Bitmap decryptedBitmap;
            decryptedBitmap = photoLoader.decryptToBitmap(encFilePath, encryptionKey);

            int rotation = photos.get(position).getRotation();

            BitmapTransformer photoTransformer = new BitmapTransformer();
            photoBitmap = photoTransformer.rotateBitmap(decryptedBitmap, rotation);

            playIcon.setVisibility(View.GONE);
            playIcon.setOnClickListener(null);
        } else {
            // A non-photo page shows the thumbnail stored beside the encrypted file with "th"
            // appended, e.g. ".../abc" becomes ".../abcth".
            String thumbPath = encFilePath + "th";
            photoBitmap = photoLoader.decryptToBitmap(thumbPath, encryptionKey);

            playIcon.setVisibility(View.VISIBLE);
            playIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The extra keys are plain strings, including "encriptionKey" as spelled, so
                    // renaming one here changes what the started activity receives under that key.
                    activity.getProgressIndicator().show();
                    Intent videoIntent = new Intent(activity, PlayVideoActivity.class);
                    videoIntent.putExtra("encFile", encFilePath);
                    videoIntent.putExtra("encriptionKey", encryptionKey);
                    videoIntent.putExtra("TEMP_COMPLETE_PATH", tempPath);
                    videoIntent.putExtra("encryptedName", encryptedName);
                    videoIntent.putExtra("PREFS_NAME", prefsName);
                    activity.startActivity(videoIntent);
                }
            });
        }

        photoView.setImageBitmap(photoBitmap);

        // The pager expects instantiateItem to add the page to the container itself; destroyItem
        // later removes this same View.
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the View that instantiateItem returned, so the cast holds.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page View itself as the
        // key.
        return view == object;
    }

    public void hideControls(){
        // FLAG_FULLSCREEN hides the status bar. INVISIBLE, unlike GONE, keeps each view's space,
        // so the layout and the photo do not shift when the bars toggle.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Action Bar
        bottomLayout.setVisibility(View.INVISIBLE);
        rotateButton.setVisibility(View.INVISIBLE);
        renameButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        moveButton.setVisibility(View.INVISIBLE);
        exportButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        infoButton.setVisibility(View.INVISIBLE);

        //Title Bar
        topLayout.setVisibility(View.INVISIBLE);
        titleLabel.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
    }

    public void showControls(){
        // Mirrors hideControls; a control added to one method must be added to the other, or the
        // two states drift apart.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bottomLayout.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.VISIBLE);
        renameButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        moveButton.setVisibility(View.VISIBLE);
        exportButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        titleLabel.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
    }
}
