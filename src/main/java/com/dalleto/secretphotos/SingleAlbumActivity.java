/*
 * Shows the items of one album from PhotoDatabase as a list or a grid and runs the album's
 * actions. Adding goes through requestMediaPermissionsAndPick to the camera or a picker, and
 * onActivityResult hands the returned URIs to ImportTask, whose callbacks lock the screen until
 * onEncryptionFinished reloads the album. The photos list backs both adapters and is indexed by
 * tap positions, while selectedPhoto, set when an item's action icon is tapped, is read by each
 * action in the per-photo menu. The progress overlay and the isEncrypting and isExporting flags
 * let onPostResume hide the overlay only when no task runs. A lock listener registered in onCreate
 * and removed in onDestroy can send the user back to authentication.
 */
package com.dalleto.secretphotos;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.model.Album;
import com.dalleto.secretphotos.model.Photo;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.ui.AlbumItem;
import com.dalleto.secretphotos.ui.DialogMenuItem;
import com.dalleto.secretphotos.ui.MenuAdapter;
import com.dalleto.secretphotos.ui.OptionAdapter;
import com.dalleto.secretphotos.ui.PhotoGridAdapter;
import com.dalleto.secretphotos.ui.PhotoItem;
import com.dalleto.secretphotos.ui.PhotoListAdapter;
import com.dalleto.secretphotos.util.ActivityLock;
import com.dalleto.secretphotos.util.AppLockManager;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.DialogPresenter;
import com.dalleto.secretphotos.util.LockState;
import com.dalleto.secretphotos.util.update.ExportCallback;
import com.dalleto.secretphotos.util.update.ExportTask;
import com.dalleto.secretphotos.util.update.ImportTask;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;

//activity to show a single album (from the grid/list shown on the principal screen)

public class SingleAlbumActivity extends AppCompatActivity {

    /**
     * Both views are found in the layout and both get fresh adapters over photos on every reload;
     * only their visibility decides which one the user sees.
     */
    private GridView gridView;
    private ListView listView;
    /**
     * Set from the "albumid" extra, 0 if absent. It filters queryPhotos, is left out of the move
     * targets and is passed on to the viewer and to every ImportTask.
     */
    private long albumId = 0;
    private String albumName = "";
    /**
     * Folder holding the encrypted files. Share, delete and export each build a path as
     * imageDirectory, the separator, then the photo's encrypted name.
     */
    private String imageDirectory = "";
    /**
     * Scratch folder for camera output and decrypted share copies; onDestroy deletes the whole
     * folder, so nothing placed here outlives the activity.
     */
    private String tempDirectory = "";
    /**
     * Passed only to ImportTask, next to imageDirectory.
     */
    private String imageDirectoryTemp = "";
    /**
     * Backing list for both adapters. reloadPhotos clears and refills this same instance, and
     * click positions index straight into it, so its order must stay the adapters' order.
     */
    private ArrayList<PhotoItem> photos = new ArrayList<>();
    private FloatingActionButton fab;

    /**
     * Request codes for startActivityForResult. onActivityResult branches on camera, gallery and
     * video; viewer results match no branch and only lead to onPostResume hiding the overlay.
     */
    private int REQUEST_CAMERA = 1;
    private int REQUEST_GALLERY = 2;
    private int REQUEST_VIEW_PHOTO = 3;
    private int REQUEST_PICK_VIDEO = 4;

    //info for camera
    private String cameraFileUri = "";

    //info about the photo that is clicked
    private PhotoItem selectedPhoto;

    /**
     * Read from "usegridview" and flipped by the toggle menu item. Besides visibility it picks the
     * operations icon each PhotoItem carries, so any change must be followed by reloadPhotos.
     */
    private boolean useGridView = false;

    /**
     * Persisted under "ordertype" and handed to both queryPhotos and queryAlbums; the toggle turns
     * 0 into 1 and any other value back into 0.
     */
    private int orderType = 0; //0 by date, 1 by name

    /**
     * Name of the SharedPreferences file, from the "PREFS_NAME" extra. Every preference read and
     * write here uses it, and it is forwarded to the viewer, ImportTask and ExportTask.
     */
    private String prefsName = "";

    /**
     * Set while an import or export runs so onPostResume leaves the progress overlay up; each flag
     * is cleared only by its own finished handler.
     */
    private boolean isEncrypting = false;
    private boolean isExporting = false;

    /**
     * Read from "usealbumthumbnails" and passed to both adapters on every reload.
     */
    private boolean useAlbumThumbnails = true; //by default try to use thumbnails for the photos in a album
    private boolean useAlternativePicker = false; //by default use the standard gallery picker

    /**
     * Read from "removeoriginalfile", default true, and forwarded unchanged to every ImportTask
     * this activity starts.
     */
    private boolean removeOriginalFile = true;

    /**
     * Overlay shown before opening the viewer or sharing and during import or export; onPostResume
     * hides it when neither task is running.
     */
    private ActivityLock progressDialog;

    private AnalyticsHelper tracker;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registers.
     */
    private AppLockManager.LockListener lockListener;

    /**
     * Reads the album identity and folder paths from the launching intent, then the display
     * preferences, before building views. reloadPhotos needs albumId, orderType, useGridView and
     * the folders already set, so these reads must come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_album);

        tracker = new AnalyticsHelper(this);


        //data passed from previous activity
        Intent currentIntent = getIntent();
        // These extra keys must match the caller's; the same keys are reused when this activity
        // launches SinglePhotoActivity below.
        albumId = currentIntent.getLongExtra("albumid", 0);
        albumName = currentIntent.getStringExtra("albumname");
        imageDirectory = currentIntent.getStringExtra("IMAGE_COMPLETE_PATH");
        tempDirectory = currentIntent.getStringExtra("TEMP_COMPLETE_PATH");
        imageDirectoryTemp = currentIntent.getStringExtra("IMAGE_DIRECTORY_TEMP");
        prefsName = currentIntent.getStringExtra("PREFS_NAME");

        //load preferences
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Defaults apply when a key is absent: list view, thumbnails on, originals removed after
        // import, standard gallery picker.
        useGridView = prefs.getBoolean("usegridview", false);
        useAlbumThumbnails = prefs.getBoolean("usealbumthumbnails", true);
        removeOriginalFile = prefs.getBoolean("removeoriginalfile", true);
        useAlternativePicker = prefs.getBoolean("usealternativepicker", false);

        orderType = prefs.getInt("ordertype", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.fab);
        // The floating button opens the three-row add menu; showEncryptingProgress and
        // showExportingProgress hide it while a task runs.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddItemDialog();
            }
        });

        // getSupportActionBar returns the toolbar set just above, so the up arrow is enabled on
        // it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(albumName);

        listView = findViewById(R.id.lstPhotos);
        gridView = findViewById(R.id.grdPhotos);

        //reload the photos that will be shown
        reloadPhotos();

        // The overlay is created hidden; the click handlers and the share action show it before
        // work that leaves this screen.
        progressDialog = new ActivityLock(this);
        progressDialog.hide();

        // Only one of the two views is visible at a time, chosen by the stored mode.
        if (!useGridView) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // A tap whose view has the action icon id stores the item as selectedPhoto and opens the
        // per-photo menu; any other tap shows the overlay and opens the viewer at that position.
        // Both paths log a list event.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getId() == R.id.imgPhotoAction) {
                    selectedPhoto = photos.get(position);
                    showPhotoActionsDialog();
                } else {
                    //show the photo
                    progressDialog.show();
                    // The viewer gets the photo id plus album, folders, position and preferences
                    // name; its result comes back under REQUEST_VIEW_PHOTO.
                    Intent viewPhotoIntent = new Intent(SingleAlbumActivity.this, SinglePhotoActivity.class);
                    viewPhotoIntent.putExtra("photoid", photos.get(position).getId());
                    viewPhotoIntent.putExtra("albumid", albumId);
                    viewPhotoIntent.putExtra("IMAGE_COMPLETE_PATH", imageDirectory);
                    viewPhotoIntent.putExtra("TEMP_COMPLETE_PATH", tempDirectory);
                    viewPhotoIntent.putExtra("position", position);
                    viewPhotoIntent.putExtra("PREFS_NAME", prefsName);
                    startActivityForResult(viewPhotoIntent, REQUEST_VIEW_PHOTO);
                }

                tracker.logEventWithDetails("choosed_photo", "from_list");

            }
        });

        // Same behaviour as the list listener; only the logged detail differs, so a change to one
        // must be copied to the other.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getId() == R.id.imgPhotoAction) {
                    selectedPhoto = photos.get(position);
                    showPhotoActionsDialog();
                } else {
                    //show the photo
                    progressDialog.show();
                    Intent viewPhotoIntent = new Intent(SingleAlbumActivity.this, SinglePhotoActivity.class);
                    viewPhotoIntent.putExtra("photoid", photos.get(position).getId());
                    viewPhotoIntent.putExtra("albumid", albumId);
                    viewPhotoIntent.putExtra("IMAGE_COMPLETE_PATH", imageDirectory);
                    viewPhotoIntent.putExtra("TEMP_COMPLETE_PATH", tempDirectory);
                    viewPhotoIntent.putExtra("position", position);
                    viewPhotoIntent.putExtra("PREFS_NAME", prefsName);
                    startActivityForResult(viewPhotoIntent, REQUEST_VIEW_PHOTO);
                }

                tracker.logEventWithDetails("choosed_photo", "from_grid");

            }
        });

        // Records the time when the app goes to the background and, on return, may send the user
        // to authentication based on that time.
        lockListener = new AppLockManager.LockListener() {
            @Override
            public void onBecameBackground() {
                LockState.recordAuthTime();
            }

            @Override
            public void onBecameForeground() {
                SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                boolean useLock = prefs.getBoolean("uselocktimeout", true);
                boolean useFingerPrint = prefs.getBoolean("usefingerprint", false);
                // This listener only relocks when the lock timeout option is on (default true) and
                // LockState reports that enough has passed since recordAuthTime. On relock this activity
                // finishes and the album must be opened again.
                if (useLock && LockState.isExpired()) {
                    Intent i;
                    // From Android M the authentication screen gets command 3 when fingerprint use
                    // is enabled and 2 otherwise; older versions always open the activity without
                    // fingerprint with command 2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        i = new Intent(SingleAlbumActivity.this, AuthenticationActivity.class);
                        if (useFingerPrint)
                            i.putExtra("command", 3);
                        else
                            i.putExtra("command", 2);
                    } else {
                        i = new Intent(SingleAlbumActivity.this, AuthenticationNoFingerprintActivity.class);
                        i.putExtra("command", 2);
                    }
                    startActivity(i);
                    // finish follows startActivity so this album screen does not stay beneath the
                    // authentication screen.
                    finish();
                }
            }
        };

        // Registered once per activity instance; onDestroy removes it again.
        AppLockManager.getInstance().addListener(lockListener);

    }

    // ========================================================================
    // ACCIONES PRINCIPALES
    // ========================================================================

    private void shareSelectedPhoto() {

        //first check if the temp directory exists
        if (new BitmapLoader().createFolder(tempDirectory)) {
            // The stored file is named by its encrypted name under imageDirectory. The decrypted
            // copy goes to tempDirectory with the photo's display name, with ".jpg" appended when
            // mediaType is 1, because that name is what receivers see.
            String filePathToDecrypt = imageDirectory + File.separator + selectedPhoto.getEncryptedName();
            // For a photo named "beach" with mediaType 1 the copy is tempDirectory/beach.jpg; for
            // any other type the name is used unchanged. The copy stays until onDestroy deletes
            // tempDirectory.
            String filePathToExport = tempDirectory + File.separator + ((selectedPhoto.getMediaType() == 1) ? selectedPhoto.getName() + ".jpg" : selectedPhoto.getName());
            String encryptionKey = selectedPhoto.getEncryptionKey();
            //decrypt the image and put it in the temp dir

            boolean result = new BitmapLoader().decryptFile(filePathToDecrypt, filePathToExport, encryptionKey);
            // If decryption fails, the error is shown and the overlay opened before sharing is
            // cleared here, since no chooser opens and onPostResume does not run.
            if (result) {
                //now share the photo
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType((selectedPhoto.getMediaType() == 1) ? "image/*" : "video/*");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.action_export_photo_object));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n" + getString(R.string.action_export_photo_body));

                // setFlags replaces all flags, so it must come before the read grant, which is
                // added later with addFlags; reversing them would drop the grant.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(filePathToExport));
                else
                    imageUri = Uri.fromFile(new File(filePathToExport));

                // Lets the receiving app read the content URI without holding storage permission
                // itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);

                // When the chooser opens, the overlay stays up until onPostResume hides it on
                // return.
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.action_share_photo_title)));
                    tracker.logEvent("share_photo_chooser_launched");
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), getString(R.string.action_share_photo_error), Toast.LENGTH_LONG).show();
                    // Error text longer than 100 characters is cut to its first 99 before logging;
                    // a 140-character text logs 99 characters, a 100-character text is logged
                    // whole.
                    int len = ex.toString().length();
                    String stacktrace = ex.toString();
                    if (len > 100)
                        stacktrace = stacktrace.substring(0, 99);
                    tracker.logEventWithDetails("share_photo_chooser_error", stacktrace);
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.action_share_photo_error), Toast.LENGTH_LONG).show();
                progressDialog.hide();
            }
        } else {
            // Reached when the temp folder cannot be created; the overlay the menu showed is
            // cleared here too.
            Toast.makeText(getApplicationContext(), getString(R.string.action_share_photo_error), Toast.LENGTH_LONG).show();
            progressDialog.hide();
        }
    }

    /**
     * Locks the screen for an import: FLAG_NOT_TOUCHABLE stops touches reaching the window, the
     * overlay shows, the add button hides and isEncrypting keeps onPostResume from hiding the
     * overlay. onEncryptionFinished undoes each step.
     */
    private void showEncryptingProgress() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressDialog.show();

        fab.hide();

        isEncrypting = true;
    }

    /**
     * Same screen lock as for imports, but sets isExporting; onExportFinished undoes it.
     */
    private void showExportingProgress() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressDialog.show();

        fab.hide();

        isExporting = true;
    }

    /**
     * Creates a timestamped .lck target in tempDirectory, asks the camera app to write there and
     * keeps the path in cameraFileUri for onActivityResult to import.
     */
    private void launchCameraCapture() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //first check if the temp directory exists
        BitmapLoader bitmapLoader = new BitmapLoader();
        if (bitmapLoader.createFolder(tempDirectory)) {

            //create the file that will be saved.Must have the .lck extension
            String filePath = tempDirectory + File.separator + bitmapLoader.createTimestampedPath(getString(R.string.prefix_for_photos)) + ".lck";
            File file = new File(filePath);

            // Stored as a file: URI string of the absolute path, because onActivityResult rebuilds
            // the import URI with Uri.parse from this field.
            cameraFileUri = "file:" + file.getAbsolutePath();
            Uri fileUri = null;
            // On N and later the camera gets a FileProvider content URI for the same file;
            // cameraFileUri keeps the file: form either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            else
                fileUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            // If the temp folder cannot be created, no camera starts and only a toast is shown.
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.unable_to_create_temp_directory), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Undoes showExportingProgress and reports the outcome. The success toast appears only when
     * neither flag is set; each set flag adds its own toast and event, so both errors give two
     * toasts.
     */
    private void onExportFinished(boolean errorDuringExport, boolean errorDuringCreateDirectory) {
        progressDialog.setMessage("");
        progressDialog.hide();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        fab.show();

        //show and log events
        if (!errorDuringExport && !errorDuringCreateDirectory) {
            Toast.makeText(this, getString(R.string.action_export_photo_alert_confirmation), Toast.LENGTH_LONG).show();
            tracker.logEvent("export_photo_ok");
        }

        if (errorDuringExport) {
            Toast.makeText(this, getString(R.string.action_export_photo_alert_error), Toast.LENGTH_LONG).show();
            tracker.logEvent("export_photo_error");
        }

        if (errorDuringCreateDirectory) {
            Toast.makeText(this, getString(R.string.singlealbum_error_during_creation_directory_photo), Toast.LENGTH_SHORT).show();
            tracker.logEvent("export_photo_error_directory");
        }

        isExporting = false;
    }

    /**
     * Called when ImportTask completes. It reloads first so imported items appear, then lifts the
     * overlay and the touch block. usesGallery is true only for the video pick and selects the
     * video wording; the original-media warning can appear next to the success toast.
     */
    private void onEncryptionFinished(boolean usesGallery, boolean errorDuringEncryption, boolean errorDuringCreateDirectory, boolean warningOriginalMediaNotDeleted) {
        reloadPhotos();

        progressDialog.setMessage("");
        progressDialog.hide();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        fab.show();

        //show messages
        if (!usesGallery) {

            if (!errorDuringEncryption && !errorDuringCreateDirectory) {
                Toast.makeText(this, getString(R.string.singlealbum_photo_succesfully_encrypted), Toast.LENGTH_SHORT).show();
            }
            if (errorDuringCreateDirectory) {
                Toast.makeText(this, getString(R.string.singlealbum_error_during_creation_directory_photo), Toast.LENGTH_SHORT).show();
            }
            if (errorDuringEncryption) {
                Toast.makeText(this, getString(R.string.singlealbum_error_during_encryption_photo), Toast.LENGTH_SHORT).show();
            }
            if (warningOriginalMediaNotDeleted) {
                Toast.makeText(this, getString(R.string.singlealbum_warning_original_media_not_deleted), Toast.LENGTH_SHORT).show();
            }

        } else {
            if (!errorDuringEncryption && !errorDuringCreateDirectory) {
                Toast.makeText(this, getString(R.string.singlealbum_video_succesfully_encrypted), Toast.LENGTH_SHORT).show();
            }
            if (errorDuringCreateDirectory) {
                Toast.makeText(this, getString(R.string.singlealbum_error_during_creation_directory_video), Toast.LENGTH_SHORT).show();
            }
            if (errorDuringEncryption) {
                Toast.makeText(this, getString(R.string.singlealbum_error_during_encryption_video), Toast.LENGTH_SHORT).show();
            }
            if (warningOriginalMediaNotDeleted) {
                Toast.makeText(this, getString(R.string.singlealbum_warning_original_media_not_deleted), Toast.LENGTH_SHORT).show();
            }
        }

        isEncrypting = false;
    }

    /**
     * Forwards task progress text to the overlay; both finish handlers reset the text to empty
     * before hiding it.
     */
    private void setEncryptionProgressText(String text) {
        progressDialog.setMessage(text);
    }

    /**
     * Export counterpart of setEncryptionProgressText, writing to the same overlay.
     */
    private void setExportProgressText(String text) {
        progressDialog.setMessage(text);
    }

    // ========================================================================
    // OPCIONES SOBRE UNA FOTO
    // ========================================================================

    private void confirmDeletePhoto() {
        // Asks for confirmation; every exit, yes, cancel or dismissal, sets selectedPhoto to null,
        // so the next action needs a new selection.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
        builder.setTitle(getString(R.string.action_delete_photo_alert_title));

        String items = getString(R.string.action_delete_photo_alert_message) + " " + selectedPhoto.getName() + "?";

        builder.setMessage(items);


        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                //delete the photo info in the database
                PhotoDatabase datasource = new PhotoDatabase(SingleAlbumActivity.this, FakeDbPrefs.isFakeDbActive(SingleAlbumActivity.this));
                // The database row goes first, then the files; reloadPhotos afterwards rebuilds
                // the list without the photo.
                datasource.open();
                datasource.deletePhoto(selectedPhoto.getId());
                datasource.close();

                //delete the files
                new BitmapLoader().deleteFile(imageDirectory + File.separator + selectedPhoto.getEncryptedName());
                // Also removes the file named by the encrypted name plus "th", stored next to the
                // main file.
                new BitmapLoader().deleteFile(imageDirectory + File.separator + selectedPhoto.getEncryptedName() + "th");

                reloadPhotos();

                //reset variables
                selectedPhoto = null;
                Toast.makeText(getApplicationContext(), getString(R.string.action_delete_photo_alert_confirmation), Toast.LENGTH_LONG).show();
                tracker.logEvent("delete_photo_ok");
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                selectedPhoto = null;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                selectedPhoto = null;
            }
        });

        AlertDialog alert = builder.show();

        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
    }

    /**
     * On yes, ExportTask receives selectedPhoto when constructed, and its callbacks drive
     * showExportingProgress, the progress text and onExportFinished. selectedPhoto is cleared only
     * on cancel or dismissal.
     */
    private void confirmExportPhoto() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
        builder.setTitle(getString(R.string.action_export_photo_title));

        String items = getString(R.string.action_export_photo_message) + " " + selectedPhoto.getName() + "?";

        builder.setMessage(items);

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ExportTask task = new ExportTask(SingleAlbumActivity.this, selectedPhoto, imageDirectory, tempDirectory, prefsName);
                task.setListener(new ExportCallback() {
                    @Override public void onStart() { showExportingProgress(); }
                    @Override public void onProgress(String msg) { setExportProgressText(msg); }
                    @Override public void onFinished(boolean err, boolean errDir) { onExportFinished(err, errDir); }
                });
                // The task runs on its own; the dialog's yes handler returns at once and the
                // screen lock comes from the task's onStart.
                task.execute();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                selectedPhoto = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                selectedPhoto = null;
            }
        });

        AlertDialog alert = builder.show();

        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);

    }

    /**
     * Builds a multi-line message with name, size, resolution and date added. getDateAdded is read
     * as epoch milliseconds by java.util.Date and formatted in the default locale's date-time
     * style; size uses the DecimalFormat pattern from photo_size_format and the kb label.
     */
    private void showPhotoInfo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);

        String dateAdded = DateFormat.getDateTimeInstance().format(new java.util.Date(selectedPhoto.getDateAdded()));

        String items = "\n" + getString(R.string.action_info_photo_message_name) + " " + selectedPhoto.getName() + "\n\n" +
                       getString(R.string.action_info_photo_message_size) + " " + new DecimalFormat(getString(R.string.photo_size_format)).format(selectedPhoto.getSize()) + " " + getString(R.string.action_info_photo_message_kb) + "\n\n" +
                       getString(R.string.action_info_photo_message_resolution) + " " + selectedPhoto.getWidth() + "x" + selectedPhoto.getHeight() + "\n\n" +
                       getString(R.string.action_info_photo_message_dateadded) + " " + dateAdded;

        builder.setTitle(getString(R.string.action_info_photo_title));

        builder.setMessage(items);

        // Only the OK button clears selectedPhoto here.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                selectedPhoto = null;
            }
        });

        AlertDialog alert = builder.show();

        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
    }

    /**
     * Lists every album except the current one as move targets, in the current orderType order.
     * The tapped index reads from albums, which matches the adapter's rows because OptionAdapter
     * is built from the same list.
     */
    private void showMoveToAlbumDialog() {

        final ArrayList<AlbumItem> albums = new ArrayList<>();

        PhotoDatabase db = new PhotoDatabase(this, FakeDbPrefs.isFakeDbActive(this));
        db.open();
        albums.clear();
        Cursor cursor = db.queryAlbums(orderType);
        if (cursor.moveToFirst()) {
            do {
                //only show the albums that is not the current album
                if (albumId != cursor.getLong(cursor.getColumnIndex("albumid"))) {
                    albums.add(new AlbumItem(cursor.getLong(cursor.getColumnIndex("albumid")), R.drawable.ic_folder_white, cursor.getString(cursor.getColumnIndex("albumname"))));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        OptionAdapter photoActionAdapter = new OptionAdapter(this, albums);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);

        builder.setTitle(getString(R.string.action_move_photo_title));

        builder.setSingleChoiceItems(photoActionAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                AlbumItem selectedAlbum = albums.get(which);
                if (selectedAlbum != null) {

                    PhotoDatabase db = new PhotoDatabase(SingleAlbumActivity.this, FakeDbPrefs.isFakeDbActive(SingleAlbumActivity.this));
                    db.open();
                    // After the move, reloadPhotos queries this album again, so the photo drops
                    // out of the list.
                    db.movePhotos(selectedPhoto.getId(), selectedAlbum.getAlbumId());
                    db.close();

                    reloadPhotos();

                    selectedPhoto = null; //this will force to choose a photo again
                }

            }
        });

        AlertDialog alert = builder.show();

        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
    }

    /**
     * Opens the selected photo with the same extras a row tap sends, except position, which is
     * fixed at 0; the menu shows the overlay before calling it.
     */
    private void openPhotoViewer() {
        Intent intent = new Intent(SingleAlbumActivity.this, SinglePhotoActivity.class);
        intent.putExtra("photoid", selectedPhoto.getId());
        intent.putExtra("albumid", albumId);
        intent.putExtra("IMAGE_COMPLETE_PATH", imageDirectory);
        intent.putExtra("TEMP_COMPLETE_PATH", tempDirectory);
        intent.putExtra("position", 0);
        intent.putExtra("PREFS_NAME", prefsName);
        startActivityForResult(intent, REQUEST_VIEW_PHOTO);
    }

    /**
     * Prefills the field with the current name. On OK the input is checked by isValidName and
     * written with updatePhoto on a Photo holding only the id and the new name; the list reloads
     * only when the update reports success.
     */
    private void showRenamePhotoDialog() {

        // get alertdialog_askphotoname.xml view
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.alertdialog_askphotoname, null, false);

        final EditText nameField = promptsView.findViewById(R.id.txtInsertPhotoName);
        nameField.setText(selectedPhoto.getName());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(getString(R.string.action_rename_photo_alert_title));

        // set dialog message
        alertDialogBuilder
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // get user input and set it to photo
                                String input = nameField.getText().toString();

                                if (isValidName(input)) {

                                    PhotoDatabase db = new PhotoDatabase(SingleAlbumActivity.this, FakeDbPrefs.isFakeDbActive(SingleAlbumActivity.this));
                                    db.open();
                                    boolean result = db.updatePhoto(new Photo(selectedPhoto.getId(), input));
                                    db.close();

                                    if (result) {

                                        reloadPhotos();

                                        Toast.makeText(getApplicationContext(), getString(R.string.action_rename_photo_alert_confirmation), Toast.LENGTH_LONG).show();
                                        tracker.logEvent("rename_photo_ok");
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.action_rename_photo_alert_error), Toast.LENGTH_LONG).show();
                                        tracker.logEvent("rename_photo_error");
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.insert_valid_photo_name), Toast.LENGTH_LONG).show();
                                    tracker.logEvent("rename_photo_change_invalid_name");
                                }

                                // The dialog is closed on every outcome, valid or not, so an
                                // invalid name means reopening the rename option.
                                dialog.cancel();
                            }
                        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = alertDialogBuilder.show();

        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
    }

    // ========================================================================
    // GENERAL METHODS
    // ========================================================================

    boolean isValidName(String name) {
        // Rejects empty or blank input through trim, then requires the whole string to match:
        // ASCII letters, characters from À to ÿ, digits, dot, space, underscore and hyphen.
        // "Beach_day-1.jpg" passes; "a/b" and "   " fail.
        if (name.trim().length() > 0) {
            return name.matches("[a-zA-ZÀ-ÿ0-9. _-]+");
        }
        return false;
    }

    /**
     * typeMedia 1 starts the camera, 2 the photo picker and 3 the video picker, the last two in
     * chooser form when useAlternativePicker is set; other values do nothing. If camera, read and
     * write are not all granted, a dialog explains and its OK requests them with code 1.
     */
    public void requestMediaPermissionsAndPick(final int typeMedia) {

        //check if permission is granted
        int hasCamPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Starts at 0, equal to PackageManager.PERMISSION_GRANTED, so below Jelly Bean the read
        // check counts as granted and only camera and write are requested.
        int hasReadPermission = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasCamPermission == PackageManager.PERMISSION_GRANTED &&
            hasReadPermission == PackageManager.PERMISSION_GRANTED &&
            hasWritePermission == PackageManager.PERMISSION_GRANTED) {

            if (typeMedia == 1)
                this.launchCameraCapture();

            if (typeMedia == 2) {
                if (!useAlternativePicker)
                    this.pickFromGallery();
                else
                    this.pickFromGalleryChooser();
            }

            if (typeMedia == 3) {
                if (!useAlternativePicker)
                    this.pickVideoFromGallery();
                else
                    this.pickVideoFromGalleryChooser();
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);

            builder.setTitle(getString(R.string.ask_for_permissions_title));

            builder.setMessage(getString(R.string.ask_for_permissions_message));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The read permission is only requested where the read check above ran.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        ActivityCompat.requestPermissions(SingleAlbumActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    else
                        ActivityCompat.requestPermissions(SingleAlbumActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            AlertDialog alert = builder.show();

            new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
        }
    }

    /**
     * Refills photos from queryPhotos for this album in orderType order, then recomputes the grid
     * columns and sets new list and grid adapters over the refreshed list. Deletes, moves,
     * renames, imports, order changes and view switches all call it.
     */
    void reloadPhotos() {

        //load the photos from the database
        PhotoDatabase db = new PhotoDatabase(SingleAlbumActivity.this, FakeDbPrefs.isFakeDbActive(SingleAlbumActivity.this));
        db.open();
        photos.clear();
        Cursor cursor = db.queryPhotos(albumId, orderType);
        if (cursor.moveToFirst()) {
            do {
                // Both branches build the same PhotoItem from the cursor columns; only the last
                // argument, the operations icon, differs between list and grid mode.
                PhotoItem item = (!useGridView) ? new PhotoItem(cursor.getLong(cursor.getColumnIndex("photoid")), R.drawable.ic_photo_without_thumbnail, cursor.getString(cursor.getColumnIndex("originalname")), cursor.getString(cursor.getColumnIndex("originaltype")), cursor.getString(cursor.getColumnIndex("encryptedname")), cursor.getString(cursor.getColumnIndex("encryptionpath")), cursor.getString(cursor.getColumnIndex("encryptionkey")), cursor.getLong(cursor.getColumnIndex("size")), cursor.getInt(cursor.getColumnIndex("width")), cursor.getInt(cursor.getColumnIndex("height")), cursor.getLong(cursor.getColumnIndex("dateadded")), cursor.getInt(cursor.getColumnIndex("mediatype")), cursor.getInt(cursor.getColumnIndex("rotation")), cursor.getLong(cursor.getColumnIndex("photoalbumid")), R.drawable.ic_list_operations_blue)
                        : new PhotoItem(cursor.getLong(cursor.getColumnIndex("photoid")), R.drawable.ic_photo_without_thumbnail, cursor.getString(cursor.getColumnIndex("originalname")), cursor.getString(cursor.getColumnIndex("originaltype")), cursor.getString(cursor.getColumnIndex("encryptedname")), cursor.getString(cursor.getColumnIndex("encryptionpath")), cursor.getString(cursor.getColumnIndex("encryptionkey")), cursor.getLong(cursor.getColumnIndex("size")), cursor.getInt(cursor.getColumnIndex("width")), cursor.getInt(cursor.getColumnIndex("height")), cursor.getLong(cursor.getColumnIndex("dateadded")), cursor.getInt(cursor.getColumnIndex("mediatype")), cursor.getInt(cursor.getColumnIndex("rotation")), cursor.getLong(cursor.getColumnIndex("photoalbumid")), R.drawable.ic_grid_operations_blue);
                photos.add(item);
            } while (cursor.moveToNext());
        }
        // Cursor and database are closed before the adapters are built, since items hold plain
        // values copied out of the cursor.
        cursor.close();
        db.close();

        //determine how many columns we must use in the grid, depending on the density
        int numColumns;

        //screen width in dp divided by the column width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float logicalDensity = displayMetrics.density;

        // Columns are screen width in dp divided by 159, both steps truncating: a 1080-pixel
        // screen at density 3.0 is 360 dp, and 360 / 159 gives 2 columns.
        numColumns = (int) (displayMetrics.widthPixels / logicalDensity) / 159;
        gridView.setNumColumns(numColumns);

        // New adapters are made on every reload, both reading the same photos list and
        // imageDirectory, with useAlbumThumbnails passed to each.
        PhotoListAdapter photoAdapter = new PhotoListAdapter(this, photos, imageDirectory, useAlbumThumbnails);
        listView.setAdapter(photoAdapter);

        PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(this, photos, imageDirectory, useAlbumThumbnails);
        gridView.setAdapter(photoGridAdapter);
    }

    /**
     * Menu rows 0, 1 and 2 map to typeMedia 1, 2 and 3; adding or reordering rows means changing
     * the switch below to match.
     */
    void showAddItemDialog() {

        ArrayList<DialogMenuItem> menuItems = new ArrayList<>();
        menuItems.clear();
        menuItems.add(new DialogMenuItem(R.drawable.ic_add_photo_from_camera_white, getString(R.string.additem_fromcamera)));
        menuItems.add(new DialogMenuItem(R.drawable.ic_add_photo_from_gallery_white, getString(R.string.additem_fromgallery)));
        menuItems.add(new DialogMenuItem(R.drawable.ic_add_video_from_gallery_white, getString(R.string.additem_videofromgallery)));

        MenuAdapter mAdapter = new MenuAdapter(this, menuItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);

        builder.setSingleChoiceItems(mAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The menu closes before the chosen action, so a permission dialog or picker opens
                // on its own.
                dialog.dismiss();

                switch (which) {
                    case 0:
                        requestMediaPermissionsAndPick(1);
                        break;
                    case 1:
                        requestMediaPermissionsAndPick(2);
                        break;
                    case 2:
                        requestMediaPermissionsAndPick(3);
                        break;
                }
            }
        });

        AlertDialog alert = builder.show();

        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), true);
    }

    // ========================================================================
    // ACTIVITY RESULT
    // ========================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results return at once, including a cancelled camera capture. Each import
        // branch builds a list of URIs and starts an ImportTask whose callbacks run the progress
        // and finish handlers.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        //launched from camera
        if (requestCode == REQUEST_CAMERA) {
            ArrayList<Uri> photosToImport = new ArrayList<>();
            // The camera's result intent is not read; the import uses the file: URI saved in
            // launchCameraCapture.
            photosToImport.add(Uri.parse(cameraFileUri));

            // The camera import passes 1 and false where the gallery photo branch passes 2 and
            // false.
            ImportTask task = new ImportTask(this, photosToImport, 1, imageDirectory, imageDirectoryTemp, prefsName, false, removeOriginalFile, albumId);
            task.setListener(new com.dalleto.secretphotos.util.update.EncryptionListener() {
                @Override public void onStart() { showEncryptingProgress(); }
                @Override public void onProgress(String msg) { setEncryptionProgressText(msg); }
                @Override public void onFinished(boolean err, boolean errDir, boolean warn) { onEncryptionFinished(false, err, errDir, warn); }
            });
            task.execute();
        }

        //launched from gallery
        else if (requestCode == REQUEST_GALLERY) {

            // Gallery and video results carry their choice in the intent, so a null intent ends
            // handling here.
            if (data == null) {
                return;
            }

            ArrayList<Uri> photosToImport = new ArrayList<>();

            // With multiple selection (API 18 and later) items come in ClipData; otherwise the
            // single choice is in getData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (data.getClipData() != null)) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    photosToImport.add(clipData.getItemAt(i).getUri());
                }
            } else {
                photosToImport.add(data.getData());
            }

            // The task starts only when at least one URI was collected.
            if (photosToImport.size() > 0) {
                ImportTask task = new ImportTask(this, photosToImport, 2, imageDirectory, imageDirectoryTemp, prefsName, false, removeOriginalFile, albumId);
                task.setListener(new com.dalleto.secretphotos.util.update.EncryptionListener() {
                    @Override public void onStart() { showEncryptingProgress(); }
                    @Override public void onProgress(String msg) { setEncryptionProgressText(msg); }
                    @Override public void onFinished(boolean err, boolean errDir, boolean warn) { onEncryptionFinished(false, err, errDir, warn); }
                });
                task.execute();
            }
        }

        //pick video from gallery
        else if (requestCode == REQUEST_PICK_VIDEO) {

            if (data == null) {
                return;
            }

            ArrayList<Uri> photosToImport = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (data.getClipData() != null)) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    photosToImport.add(clipData.getItemAt(i).getUri());
                }
            } else {
                photosToImport.add(data.getData());
            }

            if (photosToImport.size() > 0) {
                // The video pick passes true as the seventh ImportTask argument. Its
                // completion is reported with usesGallery = true, which picks the video wording in
                // the messages.
                ImportTask task = new ImportTask(this, photosToImport, 2, imageDirectory, imageDirectoryTemp, prefsName, true, removeOriginalFile, albumId);
                task.setListener(new com.dalleto.secretphotos.util.update.EncryptionListener() {
                    @Override public void onStart() { showEncryptingProgress(); }
                    @Override public void onProgress(String msg) { setEncryptionProgressText(msg); }
                    @Override public void onFinished(boolean err, boolean errDir, boolean warn) { onEncryptionFinished(true, err, errDir, warn); }
                });
                task.execute();
            }
        }
    }

    // ========================================================================
    // LIFECYCLE METHODS
    // ========================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the album menu; onPrepareOptionsMenu then adjusts its items.
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return true;
    }

    /**
     * Deletes tempDirectory with any camera files and decrypted share copies left in it, and
     * unregisters the lock listener added in onCreate.
     */
    @Override
    protected void onDestroy() {
        //clear the temporary directory
        new BitmapLoader().deleteFolder(tempDirectory);
        AppLockManager.getInstance().removeListener(lockListener);
        super.onDestroy();
    }

    /**
     * Handles order toggling, album rename, album delete and list/grid switching. The menu ids
     * differ, so at most one branch runs, and every path then returns the superclass result. The
     * editor is opened on each call but applied only by the order and view branches.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_change_order) {
            String message = "";
            // Order flips between 0 and 1 and is saved so the next opening of any album uses it.
            if (orderType == 0) {
                orderType = 1;
                message = getString(R.string.photos_ordered_by_name);
                tracker.logEventWithDetails("order_photos", "by_name");
            } else {
                orderType = 0;
                message = getString(R.string.photos_ordered_by_default);
                tracker.logEventWithDetails("order_photos", "by_date");
            }

            ed.putInt("ordertype", orderType);
            ed.apply();

            // reloadPhotos queries again with the new orderType.
            reloadPhotos();

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }

        if (id == R.id.action_menu_album_rename) {

            // get alertdialog_askalbumname.xml view
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View promptsView = li.inflate(R.layout.alertdialog_askalbumname, null, false);

            final EditText nameField = promptsView.findViewById(R.id.txtInsertAlbumName);
            nameField.setText(albumName);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setTitle(getString(R.string.action_rename_album_alert_title));

            // set dialog message
            alertDialogBuilder
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // get user input and set it to album
                                    String input = nameField.getText().toString();

                                    // The same isValidName rule used for photo names applies to
                                    // album names.
                                    if (isValidName(input)) {
                                        PhotoDatabase db = new PhotoDatabase(SingleAlbumActivity.this, FakeDbPrefs.isFakeDbActive(SingleAlbumActivity.this));
                                        db.open();
                                        boolean result = db.updateAlbum(new Album(albumId, input));
                                        db.close();
                                        if (result) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.action_rename_album_alert_confirmation), Toast.LENGTH_LONG).show();
                                            // albumName is updated too, so the delete confirmation
                                            // and a later rename show the new name.
                                            setTitle(input);
                                            albumName = input;
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.action_rename_album_alert_error), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.insert_valid_album_name), Toast.LENGTH_LONG).show();
                                    }

                                    dialog.cancel();
                                }
                            });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = alertDialogBuilder.show();

            new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);

            tracker.logEvent("menu_album_rename");

        }

        if (id == R.id.action_menu_album_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
            builder.setTitle(getString(R.string.action_delete_album_alert_title));

            String items = getString(R.string.action_delete_album_alert_message) + " " + albumName + "?";

            builder.setMessage(items);

            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    //delete the album in the database
                    PhotoDatabase datasource = new PhotoDatabase(SingleAlbumActivity.this, FakeDbPrefs.isFakeDbActive(SingleAlbumActivity.this));
                    datasource.open();
                    // Only the album row is deleted through deleteAlbum here; the screen then
                    // returns to its parent.
                    datasource.deleteAlbum(albumId);
                    datasource.close();

                    //go to the main activity
                    NavUtils.navigateUpFromSameTask(SingleAlbumActivity.this);

                    Toast.makeText(getApplicationContext(), getString(R.string.action_delete_album_alert_confirmation), Toast.LENGTH_LONG).show();
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

            AlertDialog alert = builder.show();

            new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);

            tracker.logEvent("menu_album_delete");
        }

        if (id == R.id.action_toggle_list_grid) {
            // Each branch flips the field, swaps visibility, reloads, updates the icon and saves
            // the new mode.
            if (useGridView) {
                useGridView = false;
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                // reloadPhotos rebuilds the items because their operations icon depends on
                // useGridView.
                reloadPhotos();

                item.setIcon(R.drawable.ic_gridlist_white);

                ed.putBoolean("usegridview", false);
                ed.apply();
                tracker.logEventWithDetails("use_grid_view", "false");

            } else {
                useGridView = true;
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                reloadPhotos();

                item.setIcon(R.drawable.ic_listview_white);

                ed.putBoolean("usegridview", true);
                ed.apply();
                tracker.logEventWithDetails("use_grid_view", "true");
            }
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the overlay shown before opening the viewer or sharing once this screen resumes, but
     * leaves it while an import or export is running.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (progressDialog != null && (!isEncrypting) && (!isExporting))
            progressDialog.hide();
    }

    /**
     * Album id 1 has rename and delete disabled. The toggle icon is set the same way the toggle
     * branch sets it for the current mode, so menu and state agree whenever the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (albumId == 1) {
            MenuItem menuItem = menu.findItem(R.id.action_menu_album_rename);
            menuItem.setEnabled(false);
            MenuItem menuItem2 = menu.findItem(R.id.action_menu_album_delete);
            menuItem2.setEnabled(false);
        }

        if (!useGridView) {
            MenuItem menuItem = menu.findItem(R.id.action_toggle_list_grid);
            menuItem.setIcon(R.drawable.ic_gridlist_white);
        } else {
            MenuItem menuItem = menu.findItem(R.id.action_toggle_list_grid);
            menuItem.setIcon(R.drawable.ic_listview_white);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * tracker.start here pairs with tracker.stop in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        tracker.start(this);
    }

    /**
     * Stops the tracker started in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        tracker.stop(this);
    }

    /**
     * Seven rows whose indices 0 to 6 map to the switch cases, so menuItems and cases must keep
     * the same order. Each case relies on selectedPhoto set by the item tap that opened this menu.
     */
    void showPhotoActionsDialog() {

        ArrayList<DialogMenuItem> menuItems = new ArrayList<>();
        menuItems.clear();
        menuItems.add(new DialogMenuItem(R.drawable.ic_openphoto_white, getString(R.string.action_open_photo)));
        menuItems.add(new DialogMenuItem(R.drawable.ic_rename_white, getString(R.string.action_rename_photo)));
        menuItems.add(new DialogMenuItem(R.drawable.ic_share_white, getString(R.string.action_share_photo)));
        menuItems.add(new DialogMenuItem(R.drawable.ic_move_photo_to_album_white, getString(R.string.action_move_photo)));
        menuItems.add(new DialogMenuItem(R.drawable.ic_export_to_gallery_white, getString(R.string.action_export_photo)));
        menuItems.add(new DialogMenuItem(R.drawable.ic_delete_white, getString(R.string.action_delete_photo)));
        menuItems.add(new DialogMenuItem(R.drawable.ic_info_white, getString(R.string.action_info_photo)));

        MenuAdapter mAdapter = new MenuAdapter(this, menuItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);

        builder.setSingleChoiceItems(mAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                switch (which) {
                    case 0:
                        // The overlay goes up before the viewer starts and is hidden by
                        // onPostResume on return.
                        progressDialog.show();
                        openPhotoViewer();
                        tracker.logEventWithDetails("do_on_photo", "open");
                        break;
                    case 1:
                        showRenamePhotoDialog();
                        tracker.logEventWithDetails("do_on_photo", "rename");
                        break;
                    case 2:
                        // The overlay goes up before decryption; shareSelectedPhoto hides it
                        // itself on failure.
                        progressDialog.show();
                        shareSelectedPhoto();
                        tracker.logEventWithDetails("do_on_photo", "share");
                        break;
                    case 3:
                        showMoveToAlbumDialog();
                        tracker.logEventWithDetails("do_on_photo", "move_to_album");
                        break;
                    case 4:
                        confirmExportPhoto();
                        tracker.logEventWithDetails("do_on_photo", "export");
                        break;
                    case 5:
                        confirmDeletePhoto();
                        tracker.logEventWithDetails("do_on_photo", "delete");
                        break;
                    case 6:
                        showPhotoInfo();
                        tracker.logEventWithDetails("do_on_photo", "info");
                        break;
                }

            }
        });

        AlertDialog alert = builder.show();

        new DialogPresenter().applyDialogTheme(alert, getApplicationContext(), false);
    }

    // ========================================================================
    // MEDIA PICKERS
    // ========================================================================

    //picker for pictures
    public void pickFromGallery() {
        // ACTION_PICK on the MediaStore images collection; multiple selection is requested from
        // API 18, matching the ClipData check in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    public void pickFromGalleryChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.additem_fromgallery)), REQUEST_GALLERY);
    }

    //picker launched from the video option, filtered on videos
    public void pickVideoFromGallery() {
        // Video version of pickFromGallery, using the MediaStore video collection and
        // REQUEST_PICK_VIDEO so the import is reported as video.
        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setDataAndType(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(intent, REQUEST_PICK_VIDEO);
    }

    //only videos
    public void pickVideoFromGalleryChooser() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Videos are delivered under REQUEST_PICK_VIDEO, not REQUEST_GALLERY, so they are
        // imported as videos and reported with video messages.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.additem_videofromgallery)), REQUEST_PICK_VIDEO);
    }

}
