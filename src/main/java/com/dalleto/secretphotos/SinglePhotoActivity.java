/*
 * Shows the photos and videos of one album full screen, one per page, with rotate, rename, share,
 * move, export, delete and info actions on the page in view. onCreate reads the album, the photo
 * to open, the storage folders and the preferences name from the launching intent. loadPhotos then
 * fills the photos list from the database, and that list instance is handed to a
 * PhotoPagerAdapter. Each action button reads the pager's current item and works on the photo at
 * that index; delete and move then call removePhoto to shrink the list and rebuild the pager. A
 * lock listener, added in onCreate and removed in onDestroy, sends the user to an authentication
 * screen when the app returns to the foreground after the lock time has run out.
 */
package com.dalleto.secretphotos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.model.Photo;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.ui.AlbumItem;
import com.dalleto.secretphotos.ui.OptionAdapter;
import com.dalleto.secretphotos.ui.PhotoItem;
import com.dalleto.secretphotos.util.ActivityLock;
import com.dalleto.secretphotos.util.AppLockManager;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.DialogPresenter;
import com.dalleto.secretphotos.util.LockState;
import com.dalleto.secretphotos.util.PhotoPagerAdapter;
import com.dalleto.secretphotos.util.update.ExportCallback;
import com.dalleto.secretphotos.util.update.ExportTask;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The activity owns the photos list and keeps the pager, the title label and that list in step;
 * every database change opens its own PhotoDatabase, chosen through FakeDbPrefs.isFakeDbActive,
 * and closes it right after.
 */
public class SinglePhotoActivity extends AppCompatActivity {
    private TextView titleLabel;
    private LinearLayout layoutTop;
    private ImageButton backButton;
    private ViewPager photoPager;
    private LinearLayout layoutBottom;
    private ImageButton rotateButton;
    private ImageButton renameButton;
    private ImageButton shareButton;
    private ImageButton moveButton;
    private ImageButton exportButton;
    private ImageButton deleteButton;
    private ImageButton infoButton;

    /**
     * Id of the photo to open first, taken from the intent; loadPhotos compares each loaded row
     * against it to find the starting index.
     */
    private long photoId = 0;
    /**
     * Album whose photos are listed; it defaults to 1 when the intent has no "albumid", and the
     * move dialog leaves it out of the target list.
     */
    private long albumId = 0;
    /**
     * Folder holding the encrypted files; a photo is stored as its encrypted name, with a
     * companion file of that name plus "th".
     */
    private String imagePath = "";
    /**
     * Scratch folder for decrypted copies; sharePhoto writes into it, and onDestroy deletes the
     * whole folder.
     */
    private String tempPath = "";

    /**
     * Stays null if building it runs out of memory in onCreate.
     */
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Index of the photo to show first; it is read from the intent and then overwritten by
     * loadPhotos when the requested photo id is found.
     */
    private int position = 0;
    /**
     * Shared by all actions and handed to the pager adapter, so it must be changed in step with
     * the pager, as removePhoto does.
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    /**
     * Name of the SharedPreferences file, read for the sort order and the lock settings and passed
     * on to the adapter and the export task.
     */
    private String prefsName = "";

    private AnalyticsHelper analytics;

    /**
     * Sort order from the "ordertype" preference, passed to both the photo query and the album
     * query.
     */
    private int orderType = 0;
    /**
     * Created in onCreate after the first load; showProgress and hideProgress must not run before
     * that.
     */
    private ActivityLock progressIndicator;
    /**
     * Kept in a field so that onDestroy can remove the same instance it added.
     */
    private AppLockManager.LockListener lockListener;

    /**
     * Forwards progress text from the export task to the indicator.
     */
    private void setLoadingMessage(String message) {
        progressIndicator.setMessage(message);
    }

    /**
     * Asks for confirmation, then removes the database row, the encrypted file and its "th"
     * companion, and finally takes the photo out of the pager through removePhoto.
     */
    private void confirmDelete(int position) {
        // Copied into a final local so the anonymous click listener can read it.
        final int currentPosition = position;

        final Photo photo = photos.get(position);
        if (photo != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
            builder.setTitle(getString(R.string.action_delete_photo_alert_title));
            builder.setMessage(getString(R.string.action_delete_photo_alert_message) + " " + photo.getOriginalName() + "?");
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The row is deleted before the files, and removePhoto runs only after both
                    // deletions were requested, so the list drops the photo only once the storage
                    // steps have been issued.
                    PhotoDatabase db = new PhotoDatabase(SinglePhotoActivity.this, FakeDbPrefs.isFakeDbActive(SinglePhotoActivity.this));
                    db.open();
                    db.deletePhoto(photo.getPhotoId());
                    db.close();

                    new BitmapLoader().deleteFile(imagePath + File.separator + photo.getEncryptedName());
                    new BitmapLoader().deleteFile(imagePath + File.separator + photo.getEncryptedName() + "th");

                    removePhoto(currentPosition);

                    Toast.makeText(getApplicationContext(), getString(R.string.action_delete_photo_alert_confirmation), Toast.LENGTH_LONG).show();

                    return;
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    return;
                }
            });

            // The built dialog is handed to DialogPresenter.applyDialogTheme rather than shown
            // here, and the same pattern is used by every dialog in this class.
            AlertDialog alert = builder.create();

            DialogPresenter presenter = new DialogPresenter();
            presenter.applyDialogTheme(alert, getApplicationContext(), false);

        }
    }

    /**
     * Asks for confirmation and then runs an ExportTask on the selected photo, with the progress
     * indicator covering the screen while it works.
     */
    private void confirmExport(int position) {

        final Photo photo = photos.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
        builder.setTitle(getString(R.string.action_export_photo_title));
        builder.setMessage(getString(R.string.action_export_photo_message) + " " + photo.getOriginalName() + "?");
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (photo != null) {

                    // Only the name, type, encryption fields, media type and rotation are copied
                    // from the photo; the other numeric fields of the PhotoItem are passed as 0.
                    PhotoItem photoItem = new PhotoItem(0, 0, photo.getOriginalName(),
                            photo.getOriginalType(), photo.getEncryptedName(), photo.getEncryptionPath(),
                            photo.getEncryptionKey(), 0, 0, 0, 0, photo.getMediaType(), photo.getRotation(), 0, 0);


                    ExportTask task = new ExportTask(SinglePhotoActivity.this, photoItem, imagePath, tempPath, prefsName);
                    // The callback drives the UI: onStart blocks touches and shows the indicator,
                    // onProgress updates its text, and onFinished hides it and clears the touch
                    // block.
                    task.setListener(new ExportCallback() {
                        @Override
                        public void onStart() {
                            showProgress();
                        }

                        @Override
                        public void onProgress(String message) {
                            setLoadingMessage(message);
                        }

                        @Override
                        public void onFinished(boolean hasError, boolean hasDirectoryError) {
                            hideProgress();

                            // The two error flags are checked separately, so a run with both set
                            // shows both error toasts and logs both events, while success needs
                            // both to be false.
                            if (!(hasError) && !(hasDirectoryError)) {
                                Toast.makeText(SinglePhotoActivity.this, getString(R.string.action_export_photo_alert_confirmation), Toast.LENGTH_LONG).show();
                                analytics.logEvent("export_photo_ok");

                            }
                            if (hasError) {
                                Toast.makeText(SinglePhotoActivity.this, getString(R.string.action_export_photo_alert_error), Toast.LENGTH_LONG).show();
                                analytics.logEvent("export_photo_error");

                            }

                            if (hasDirectoryError) {
                                Toast.makeText(SinglePhotoActivity.this, getString(R.string.singlealbum_error_during_creation_directory_photo), Toast.LENGTH_SHORT).show();
                                analytics.logEvent("export_photo_error_directory");

                            }

                        }
                    });

                    task.execute();

                }
                return;
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                return;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                return;
            }
        });

        AlertDialog alert = builder.create();

        DialogPresenter presenter = new DialogPresenter();
        presenter.applyDialogTheme(alert, getApplicationContext(), false);
    }

    /**
     * Builds a read-only dialog with the name, size, resolution and date added of the selected
     * photo.
     */
    private void showInfo(int position) {

        final Photo photo = photos.get(position);

        if (photo != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);

            // The date uses the default locale's date-time style, and getDateAdded is formatted as
            // a date value.
            String date = DateFormat.getDateTimeInstance().format(photo.getDateAdded());

            // The pattern comes from a string resource, so the number of decimals for the size is
            // set there, and the value is labelled with the kilobyte string.
            DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.photo_size_format));

            String message = "\n" + getString(R.string.action_info_photo_message_name) + " " + photo.getOriginalName() + "\n\n" +
                    getString(R.string.action_info_photo_message_size) + " " + decimalFormat.format(photo.getSize()) + " " + getString(R.string.action_info_photo_message_kb) + "\n\n" +
                    getString(R.string.action_info_photo_message_resolution) + " " + photo.getWidth() + "x" + photo.getHeight() + "\n\n" +
                    getString(R.string.action_info_photo_message_dateadded) + " " + date;

            builder.setTitle(getString(R.string.action_info_photo_title));
            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            });

            AlertDialog alert = builder.create();

            DialogPresenter presenter = new DialogPresenter();
            presenter.applyDialogTheme(alert, getApplicationContext(), false);

        }
    }


    /**
     * Offers every album except the current one as a move target; choosing one reassigns the photo
     * in the database and removes it from this pager.
     */
    private void showMoveDialog(int position) {

        final Photo photo = photos.get(position);
        final int currentPosition = position;

        if (photo != null) {

            // Carico la lista dei gruppi disponibli da lista

            final ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();

            // The database is opened only to read the album list and is closed before the dialog
            // appears; the click handler opens its own connection.
            PhotoDatabase db = new PhotoDatabase(this, FakeDbPrefs.isFakeDbActive(this));
            db.open();
            Cursor albumsRecord;

            albums.clear();
            // Albums come in the same orderType order used for photos, and the row whose id equals
            // albumId is skipped, so with a single album the list is empty.
            albumsRecord = db.queryAlbums(orderType);
            if (albumsRecord.moveToFirst()) {
                do {
                    if (albumId != albumsRecord.getLong(albumsRecord.getColumnIndex("albumid"))) {
                        AlbumItem albumItem = new AlbumItem(albumsRecord.getLong(albumsRecord.getColumnIndex("albumid")),
                                R.drawable.ic_folder_white,
                                albumsRecord.getString(albumsRecord.getColumnIndex("albumname")));
                        albums.add(albumItem);
                    }
                } while (albumsRecord.moveToNext());
            }

            albumsRecord.close();
            db.close();

            // Creo la lista a comparsa per scegliere tra i gruppi

            final OptionAdapter adapter = new OptionAdapter(this, albums);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
            builder.setTitle(getString(R.string.action_move_photo_title));

            // -1 leaves no item checked, so the first tap is always a real choice.
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    // The dialog is dismissed first, so it is gone before the pager is rebuilt.
                    dialog.dismiss();

                    AlbumItem albumItem = albums.get(item);
                    if (albumItem != null) {
                        PhotoDatabase db = new PhotoDatabase(SinglePhotoActivity.this, FakeDbPrefs.isFakeDbActive(SinglePhotoActivity.this));
                        db.open();

                        // Aggiorno il database porto la foto nel gruppo selezionato

                        db.movePhotos(photo.getPhotoId(), albumItem.getAlbumId());
                        // After the photo is reassigned to the chosen album it no longer belongs
                        // to this album's list, so it is removed from the pager below.
                        db.close();

                        removePhoto(currentPosition);
                    }

                    return;
                }
            });

            AlertDialog alert = builder.create();

            DialogPresenter presenter = new DialogPresenter();
            presenter.applyDialogTheme(alert, getApplicationContext(), false);

        }
    }


    /**
     * Removes one photo from the list and the pager and picks the neighbour to show; if it was the
     * only photo, the activity finishes and the list is left as it was. Example with three photos:
     * removing index 2 shows index 1, removing index 1 also shows index 1 (the old index 2 moves
     * down), and removing index 0 shows index 0.
     */
    private void removePhoto(int positionToRemove) {

        int count = photos.size() - 1; // Notare la sottrazione di un'unit√† per centrare con l'index di ArrayList

        // True only when the removed photo is the last one: positionToRemove + 1 > size - 1 means
        // positionToRemove >= size - 1.
        if (positionToRemove + 1 > count) {

            // La foto che viene rimossa era l'ultima dell'elenco
            // Devo dunque impostare la nuova foto in cima all'elenco, che
            // ho supposto essere quella una posizione indietro rispetto a quella
            // che viene rimossa

            count = positionToRemove - 1;

            // count here is positionToRemove - 1, which is negative only when the last photo was
            // also the first one, leaving nothing to show.
            if (count < 0) {
                // Non ci sono altre foto dopo aver rimosso quella in position count
                // Posso dunque chiudere il viewer
                finish();

                return;
            } else {
                // The adapter is detached so the pager does not build pages for a list that is
                // about to shrink; the current item is set once it is attached again.
                photoPager.setAdapter(null);
                photoPager.setCurrentItem(count);
            }
        } else {

            // La foto che viene rimossa NON era l'ultima dell'elenco
            // Devo dunque impostare la nuova foto in cima all'elenco, che
            // ho supposto essere quella una posizine dopo rispetto a quella
            // che viene rimossa

            count = positionToRemove;

            // The same detach as in the other branch, for the same reason.
            photoPager.setAdapter(null);
            photoPager.setCurrentItem(count);

        }

        // Called while positionToRemove still points at the removed photo, which is why it comes
        // before the list removal.
        pagerAdapter.destroyItem(photoPager, positionToRemove, null);

        photos.remove(positionToRemove);

        // Ricarico l'adapter senza la photo rimossa

        photoPager.setAdapter(pagerAdapter);
        // count is valid in the shortened list: the removed index when a later photo shifted into
        // it, or one less when the last photo went.
        photoPager.setCurrentItem(count);
        // The title is set directly because reattaching the adapter is not relied on to raise
        // onPageSelected.
        titleLabel.setText(photos.get(count).getOriginalName());

    }


    /**
     * Prefills an input with the current name and, on OK, stores a valid new name in the database
     * and reloads the list so that it carries the new name.
     */
    private void showRenameDialog(int position) {

        final Photo photo = photos.get(position);

        // The dialog uses the custom layout alertdialog_askphotoname, and its txtInsertPhotoName
        // field holds the name.
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View alertLayout = inflater.inflate(R.layout.alertdialog_askphotoname, null, false);
        final EditText input = alertLayout.findViewById(R.id.txtInsertPhotoName);

        input.setText(photo.getOriginalName());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);
        builder.setTitle(getString(R.string.action_rename_photo_alert_title));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString();
                // An invalid name only shows a toast, and the database is not touched.
                if (isValidPhotoName(newName)) {
                    PhotoDatabase db = new PhotoDatabase(SinglePhotoActivity.this, FakeDbPrefs.isFakeDbActive(SinglePhotoActivity.this));
                    db.open();

                    // Update database photo name

                    boolean result = db.updatePhoto(new Photo(photo.getPhotoId(), newName));

                    db.close();

                    // The title and list change only when updatePhoto reports success.
                    if (result) {

                        titleLabel.setText(newName);
                        // A full reload from the database replaces every Photo object in the list.
                        loadPhotos();

                        Toast.makeText(getApplicationContext(), getString(R.string.action_rename_photo_alert_confirmation), Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.action_rename_photo_alert_error), Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(getApplicationContext(), getString(R.string.insert_valid_photo_name), Toast.LENGTH_LONG).show();

                }

                // Called on both outcomes, so the dialog also closes after an invalid name.
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        DialogPresenter presenter = new DialogPresenter();
        presenter.applyDialogTheme(alert, getApplicationContext(), false);

    }

    /**
     * Rotates only images, media type 1, by a further 90 degrees counter-clockwise, saves the new
     * angle and redraws the pager at the same page.
     */
    private void rotatePhoto(int position) {

        final Photo photo = photos.get(position);
        final int currentPosition = position;

        // Media type 1: image
        if (photo.getMediaType() == 1) {

            // The stored angle steps 0, -90, -180, -270, and the next step, -360, is below -270
            // and resets to 0, so the value always stays in that four-step range.
            int rotation = photo.getRotation() - 90;
            if (rotation < -270) {
                rotation = 0;
            }
            // The Photo object is the one inside the list, so the change is visible through the
            // list without a reload.
            photo.setRotation(rotation);


            PhotoDatabase db = new PhotoDatabase(this, FakeDbPrefs.isFakeDbActive(this));
            db.open();
            db.updatePhotoRotation(photo);
            db.close();

            // Setting the same adapter again makes the pager rebuild its pages so that the new
            // angle is drawn, and the current item is then restored.
            PhotoPagerAdapter adapter = (PhotoPagerAdapter) photoPager.getAdapter();
            if (adapter != null) {
                photoPager.setAdapter(adapter);
                photoPager.setCurrentItem(currentPosition);
            }


        } else {
            // Any media type other than 1 is refused with a toast.
            Toast.makeText(getApplicationContext(), getString(R.string.action_rotate_photo_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decrypts the selected file into the temp folder and offers it to other apps through the
     * system share chooser.
     */
    private void sharePhoto(int position) {

        final Photo photo = photos.get(position);

        if (photo != null) {

            // Nothing happens if the temp folder cannot be created.
            if (new BitmapLoader().createFolder(tempPath)) {

                String encryptBitmapTempPath = imagePath + File.separator + photo.getEncryptedName();
                String decryptBitmapTempPath;

                // Images get a ".jpg" suffix so the copy has an image extension; other media keep
                // the original name as it is.
                if (photo.getMediaType() == 1) {
                    decryptBitmapTempPath = tempPath + File.separator + photo.getOriginalName() + ".jpg";
                } else {
                    decryptBitmapTempPath = tempPath + File.separator + photo.getOriginalName();
                }

                String encryptionKey = photo.getEncryptionKey();
                boolean result = new BitmapLoader().decryptFile(encryptBitmapTempPath, decryptBitmapTempPath, encryptionKey);
                // A failed decryption returns silently, with no toast.
                if (!result) {
                    return;
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                if (photo.getMediaType() == 1) {
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_SUBJECT, "Secret photo shared with you");
                } else {
                    share.setType("video/*");
                    share.putExtra(Intent.EXTRA_SUBJECT, "Secret video shared with you");
                }
                share.putExtra(Intent.EXTRA_TEXT, "\n\n\nShared with Secret Photos for Android");
                // The intent is sent with the new-task flag, and its subject line depends on the
                // media type.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Content URI via FileProvider on Android N and later

                Uri photoFile;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoFile = FileProvider.getUriForFile(SinglePhotoActivity.this, getApplicationContext().getPackageName() +
                            ".provider", new File(decryptBitmapTempPath));

                } else {
                    photoFile = Uri.fromFile(new File(decryptBitmapTempPath));
                }

                // Lets the receiving app read the content URI; the decrypted copy stays in the
                // temp folder until onDestroy deletes that folder.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, photoFile);
                // With no app able to handle the share, the chooser start throws
                // ActivityNotFoundException, which becomes a toast.
                try {
                    startActivity(Intent.createChooser(share, getString(R.string.action_share_photo_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), getString(R.string.action_share_photo_error), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Switches the window to full screen and hides both bars and all their buttons; INVISIBLE
     * keeps the space they take in the layout.
     */
    private void hideControls() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        layoutBottom.setVisibility(View.INVISIBLE);
        rotateButton.setVisibility(View.INVISIBLE);
        renameButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        moveButton.setVisibility(View.INVISIBLE);
        exportButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        infoButton.setVisibility(View.INVISIBLE);

        layoutTop.setVisibility(View.INVISIBLE);
        titleLabel.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);

    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches, so the user cannot start another action
     * while an export runs.
     */
    private void showProgress() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressIndicator.show();
    }

    /**
     * Clears the message first, so the next showProgress does not start with stale text.
     */
    private void hideProgress() {
        progressIndicator.setMessage("");
        progressIndicator.hide();
        // Must always pair with showProgress, or the screen stays untouchable.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Accepts a name only when it is not blank after trimming and every character is an ASCII
     * letter, a letter in the range U+00C0 to U+00FF, a digit, a dot, a space, an underscore or a
     * hyphen. Example: "Beach 2.1" passes, "a/b" fails on the slash, and "   " matches the pattern
     * but fails the trim check.
     */
    boolean isValidPhotoName(String newPhotoName) {

        if (newPhotoName.trim().length() > 0 && newPhotoName.matches("[a-zA-ZÀ-ÿ0-9. _-]+")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Lets other classes reach the same indicator this activity shows and hides.
     */
    public ActivityLock getProgressIndicator() {
        return progressIndicator;
    }

    /**
     * Refills the shared list from the database for albumId in orderType order and records in
     * position the index of the photo whose id equals photoId.
     */
    void loadPhotos() {

        PhotoDatabase db = new PhotoDatabase(SinglePhotoActivity.this, FakeDbPrefs.isFakeDbActive(SinglePhotoActivity.this));
        db.open();

        // The list is cleared in place rather than replaced, because the adapter holds this same
        // instance.
        photos.clear();

        Photo photo;
        Cursor photosRecord = db.queryPhotos(albumId, orderType);
        if (photosRecord.moveToFirst()) {
            do {
                photo = new Photo(photosRecord.getLong(photosRecord.getColumnIndex("photoid")),
                        photosRecord.getString(photosRecord.getColumnIndex("originalname")),
                        photosRecord.getString(photosRecord.getColumnIndex("originaltype")),
                        photosRecord.getString(photosRecord.getColumnIndex("encryptedname")),
                        photosRecord.getString(photosRecord.getColumnIndex("encryptionpath")),
                        photosRecord.getString(photosRecord.getColumnIndex("encryptionkey")),
                        photosRecord.getLong(photosRecord.getColumnIndex("size")),
                        photosRecord.getInt(photosRecord.getColumnIndex("width")),
                        photosRecord.getInt(photosRecord.getColumnIndex("height")),
                        photosRecord.getLong(photosRecord.getColumnIndex("dateadded")),
                        photosRecord.getInt(photosRecord.getColumnIndex("mediatype")),
                        photosRecord.getInt(photosRecord.getColumnIndex("rotation")),
                        photosRecord.getLong(photosRecord.getColumnIndex("photoalbumid")));
                photos.add(photo);

                // The index is taken right after the add, so it is the photo's place in the list;
                // if no row matches, position keeps its earlier value, such as the one from the
                // intent.
                if (photo.getPhotoId() == photoId) {

                    position = photos.size() - 1;

                    if (position < 0) {
                        position = 0;
                    }
                }

            } while (photosRecord.moveToNext());
        }

        photosRecord.close();
        db.close();

    }

    /**
     * Wires the views and buttons, reads the intent and preferences, loads the photos, builds the
     * pager and registers the lock listener, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_photo);

        analytics = new AnalyticsHelper(this);

        // Handlers set below read photoPager only when clicked, so it can be looked up after them.
        layoutTop = findViewById(R.id.layoutTop);
        titleLabel = findViewById(R.id.lblTitle);
        backButton = findViewById(R.id.backFab);
        layoutBottom = findViewById(R.id.layoutBottom);
        rotateButton = findViewById(R.id.rotateFab);
        renameButton = findViewById(R.id.renameFab);
        shareButton = findViewById(R.id.shareFab);
        moveButton = findViewById(R.id.moveFab);
        exportButton = findViewById(R.id.exportFab);
        deleteButton = findViewById(R.id.deleteFab);
        infoButton = findViewById(R.id.infoFab);


        // navigateUpFromSameTask goes to the parent activity declared for this one in the
        // manifest.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavUtils.navigateUpFromSameTask(SinglePhotoActivity.this);
            }
        });

        // Each action button works on the pager's current item and then logs a "single_photo_fab"
        // event with the action's name.
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = photoPager.getCurrentItem();
                rotatePhoto(position);
                analytics.logEventWithDetails("single_photo_fab", "rotate");

            }
        });

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = photoPager.getCurrentItem();
                showRenameDialog(position);
                analytics.logEventWithDetails("single_photo_fab", "rename");

            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = photoPager.getCurrentItem();
                sharePhoto(position);
                analytics.logEventWithDetails("single_photo_fab", "share");

            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = photoPager.getCurrentItem();
                showMoveDialog(position);
                analytics.logEventWithDetails("single_photo_fab", "move_to_album");

            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = photoPager.getCurrentItem();
                confirmExport(position);
                analytics.logEventWithDetails("single_photo_fab", "export");

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = photoPager.getCurrentItem();
                confirmDelete(position);
                analytics.logEventWithDetails("single_photo_fab", "delete");

            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = photoPager.getCurrentItem();
                showInfo(position);
                analytics.logEventWithDetails("single_photo_fab", "info");

            }
        });


        photoPager = findViewById(R.id.photoViewPager);

        // Carico i parametri inseriti via intent

        Intent i = getIntent();
        // photoId falls back to 0 and position to 0 when the extras are missing; albumId falls
        // back to 1.
        photoId = i.getLongExtra("photoid", 0);
        albumId = i.getLongExtra("albumid", 1);
        imagePath = i.getStringExtra("IMAGE_COMPLETE_PATH");
        tempPath = i.getStringExtra("TEMP_COMPLETE_PATH");
        position = i.getIntExtra("position", 0);
        prefsName = i.getStringExtra("PREFS_NAME");

        // The sort order must be read before loadPhotos, which uses it.
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        orderType = prefs.getInt("ordertype", 0);

        // Runs before the adapter is built, so the pager starts with a filled list.
        loadPhotos();

        // Viene creata una progress view personalizzata
        progressIndicator = new ActivityLock(SinglePhotoActivity.this);

        // The indicator starts hidden; it is shown only by showProgress during an export.
        progressIndicator.hide();

        // OutOfMemoryError is caught so the activity still opens, with a toast and without an
        // adapter.
        try {
            pagerAdapter = new PhotoPagerAdapter(SinglePhotoActivity.this, photos, imagePath, tempPath, prefsName);
            photoPager.setAdapter(pagerAdapter);
        } catch (OutOfMemoryError e) {
            Toast.makeText(SinglePhotoActivity.this.getApplicationContext(), getString(R.string.error_outofmemory), Toast.LENGTH_SHORT).show();

            String message = "";

            // Keeps the logged detail short: an error text longer than 100 characters is cut to
            // its first 99.
            if (e.toString().length() > 100) {
                message = e.toString().substring(0, 99);
            } else {
                message = e.toString();
            }

            analytics.logEventWithDetails("rotate_photo_outofmemory", message);
        }

        // A requested index that is out of range falls back to 0 for the title lookup below.
        try {
            photoPager.setCurrentItem(position);
        } catch (IndexOutOfBoundsException e) {
            position = 0;
        }

        // Carico il nome della foto visualizzata
        // Carico il nome della foto da lista e lo alloco nella textview di titolo

        try {
            // An empty list throws here, which leaves the title blank.
            Photo photo = photos.get(position);
            if (photo != null) {
                titleLabel.setText(photo.getOriginalName());
            }
        } catch (IndexOutOfBoundsException e) {
            titleLabel.setText("");

        }

        // The viewer opens in full-screen mode, with the controls hidden.
        hideControls();

        // Definisco cosa fare quando una pagina viene visualizzata
        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

                // Any swipe or scroll hides the controls again.
                hideControls();

            }

            @Override
            public void onPageSelected(int i) {

                // Keeps the title in step with whichever page the user lands on.
                final Photo photo = photos.get(i);
                if (photo != null) {
                    titleLabel.setText(photo.getOriginalName());
                }


            }
        });


        // Records the time when the app goes to the background and checks it when the app comes
        // back.
        lockListener = new AppLockManager.LockListener() {

            @Override
            public void onBecameBackground() {
                LockState.recordAuthTime();
            }

            @Override
            public void onBecameForeground() {
                // The settings are read on every return, so changes made elsewhere take effect at
                // once.
                SharedPreferences prefs = SinglePhotoActivity.this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

                // The timeout lock is on by default; fingerprint is off by default.
                boolean useLockTimeout = prefs.getBoolean("uselocktimeout", true);
                boolean useFingerprint = prefs.getBoolean("usefingerprint", false);

                // Check for lock

                if (useLockTimeout && LockState.isExpired()) {

                    Intent intent;

                    // From Android M on, the fingerprint-capable screen is used, with command 3
                    // when fingerprint is on and 2 when it is off; older versions always get the
                    // no-fingerprint screen with command 2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        intent = new Intent(SinglePhotoActivity.this, AuthenticationActivity.class);

                        if (useFingerprint) {
                            intent.putExtra("command", 3);
                        } else {
                            intent.putExtra("command", 2);
                        }

                    } else {
                        intent = new Intent(SinglePhotoActivity.this, AuthenticationNoFingerprintActivity.class);
                        intent.putExtra("command", 2);

                    }

                    // This viewer finishes after starting authentication, so it is not left behind
                    // it.
                    startActivity(intent);
                    finish();
                }
            }
        };

        // The listener is registered on the shared AppLockManager instance and must be removed in
        // onDestroy.
        AppLockManager.getInstance().addListener(lockListener);
    }


    @Override
    protected void onDestroy() {
        // Deletes any decrypted copies that sharing left in the temp folder.
        new BitmapLoader().deleteFolder(tempPath);
        // Without this, the shared manager would keep a reference to this finished activity.
        AppLockManager.getInstance().removeListener(lockListener);
        super.onDestroy();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Clears any leftover progress overlay and touch block when the activity comes back into
        // view.
        hideProgress();
    }


    /**
     * Starts analytics tracking for this screen; onStop stops it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        analytics.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        analytics.stop(this);
    }

}
