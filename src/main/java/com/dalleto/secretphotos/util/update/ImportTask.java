/*
 * Imports a list of content URIs in the background, treating them all as images or all as videos
 * according to isVideo. For each item it queries MediaStore for the original's file path and row
 * id and reads its size. It then writes an encrypted copy under destDir with a random key and file
 * name. Next it inserts a Photo row through PhotoDatabase, passing FakeDbPrefs.isFakeDbActive, and
 * may delete the original. A failing item only sets hasError, folderError or deleteFailed and the
 * loop goes on, so the final callback tells whether anything failed, not which item. onPostExecute
 * then removes a folder built from a saved path preference and folderName.
 */
package com.dalleto.secretphotos.util.update;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.dalleto.secretphotos.R;
import com.dalleto.secretphotos.model.Photo;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.util.BitmapLoader;

import java.io.File;
import java.util.ArrayList;

public class ImportTask extends AsyncTask<Integer, String, String> {

    /**
     * Asynchronous encryption/insertion task for importing multiple photos or videos
     */

    private boolean hasError = false;
    private boolean folderError = false;
    private boolean deleteFailed = false;

    private Context context;
    private ArrayList<Uri> uris;
    private int mode;
    private String destDir;
    /**
     * Assigned only in onPostExecute, from the saved path and folderName.
     */
    private String targetFolder;
    private String folderName;
    private String prefsName;
    private boolean isVideo;
    private boolean deleteOriginal;
    /**
     * Passed into each inserted Photo.
     */
    private long albumId;

    private EncryptionListener listener;

    public ImportTask(Context context, ArrayList<Uri> uris, int mode, String destDir, String folderName, String prefsName, boolean isVideo, boolean deleteOriginal, long albumId) {
        this.context = context;
        this.uris = uris;
        this.mode = mode;
        this.destDir = destDir;
        this.folderName = folderName;
        this.prefsName = prefsName;
        this.isVideo = isVideo;
        this.deleteOriginal = deleteOriginal;

        listener = null;

        this.albumId = albumId;
    }

    /**
     * Any exception in the lookup, metadata, encryption or database steps is caught at the end and
     * sets hasError for this video alone.
     */
    private void importVideo(Uri uri) {
        try {

            String origName = "";
            String mimeType = "";
            String selectedItemPath = "";

            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA};
            Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
            long origIdLong;
            int idColumn;
            int mimeColumn;
            int dataColumn;
            BitmapLoader videoLoader = new BitmapLoader();
            // A null cursor leaves the path empty and the id at 0.
            if (cur != null) {
                idColumn = cur.getColumnIndex(MediaStore.Video.Media._ID);
                mimeColumn = cur.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
                dataColumn = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                // Only the first row is read; a URI for a single item yields one row.
                cur.moveToFirst();
                origIdLong = cur.getLong(idColumn);
                if ((origIdLong == 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                    try {
                        //On Android 4.4 and up the id may be missing,
                        //so it is taken from the document id instead
                        String documentId = DocumentsContract.getDocumentId(uri);
                        String resourceType = documentId.split(":")[0];
                        if (resourceType.equals("video")) {
                            // For example, document id "video:42" splits into "video" and "42" and
                            // gives id 42; a different prefix or a parse error leaves the id at 0.
                            origIdLong = Long.parseLong(documentId.split(":")[1]);
                        }
                    } catch (Exception e) {

                    }
                }
                selectedItemPath = cur.getString(dataColumn);
                mimeType = cur.getString(mimeColumn);
                if (selectedItemPath != null) {
                    // The name is the last path segment, e.g. "/storage/DCIM/clip.mp4" gives
                    // "clip.mp4"; with no path, a timestamped name is built from the app's photo
                    // prefix.
                    origName = selectedItemPath.substring(selectedItemPath.lastIndexOf(File.separator) + 1);
                } else {
                    origName = videoLoader.createTimestampedPath(context.getString(R.string.prefix_for_photos));
                }
                cur.close();
            } else {
                origIdLong = 0;
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(selectedItemPath);

            int width = 0;
            int height = 0;
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            try {
                // Missing metadata comes back null, and parseInt(null) throws
                // NumberFormatException, so both sizes fall back to 0 instead of failing the
                // import.
                width = Integer.parseInt(widthStr);
                height = Integer.parseInt(heightStr);
            } catch (NumberFormatException e) {
                width = 0;
                height = 0;
            }
            retriever.release();

            long timeInMillis = System.currentTimeMillis();

            String encryptionKey = videoLoader.randomString(16);

            String encryptedName = videoLoader.randomString(16);
            String encFilePath = destDir + File.separator + encryptedName;

            boolean result = videoLoader.createFolder(destDir);
            if (result) {
                long filesize = videoLoader.saveEncryptedVideo(selectedItemPath, destDir, encryptedName, encryptionKey);
                // The size is stored in whole KB by integer division, e.g. 1,500 bytes gives 1; a
                // negative filesize is treated as a failed save.
                long finalSize = filesize / 1024;
                if (filesize >= 0) {
                    // The database is opened and closed for each item, and the FakeDbPrefs flag is
                    // read again each time.
                    PhotoDatabase db = new PhotoDatabase(context, FakeDbPrefs.isFakeDbActive(context));
                    db.open();
                    db.insertPhoto(new Photo(origName, mimeType, encryptedName, destDir, encryptionKey, finalSize, width, height, timeInMillis, 2, 0, albumId), true);
                    db.close();

                    // Deletion runs only after the encrypted copy and its row exist; zero deleted
                    // rows sets deleteFailed but keeps the imported copy.
                    if (deleteOriginal) {
                        Uri origUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, origIdLong);
                        int deletedRows;

                        deletedRows = context.getContentResolver().delete(origUri, null, null);
                        if (deletedRows <= 0) {
                            deleteFailed = true;
                        }
                    }
                } else {
                    hasError = true;
                }
            } else {
                folderError = true;
            }
        } catch (Exception e) {
            hasError = true;
        }
    }

    private void importImage(Uri uri, int mode) {
        try {
            long origIdLong = 0;
            String selectedItemPath = "";
            String origName = "";
            BitmapLoader photoLoader = new BitmapLoader();

            // Mode 1 takes the bitmap straight from the URI without a MediaStore lookup, so the id
            // stays 0 and the name is timestamped. Only mode 2 deletes the original; any other
            // mode looks the original up but keeps it.
            if (mode == 1) {
                //No media store lookup in this mode
                selectedItemPath = "";
                origName = photoLoader.createTimestampedPath(context.getString(R.string.prefix_for_photos));
            } else {
                String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
                int idColumn;
                int dataColumn;
                if (cur != null) {
                    idColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
                    dataColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                    cur.moveToFirst();
                    origIdLong = cur.getLong(idColumn);
                    if ((origIdLong == 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                        try {
                            //On Android 4.4 and up the id may be missing,
                            //so it is taken from the document id instead
                            String documentId = DocumentsContract.getDocumentId(uri);
                            String resourceType = documentId.split(":")[0];
                            if (resourceType.equals("image")) {
                                origIdLong = Long.parseLong(documentId.split(":")[1]);
                            }
                        } catch (Exception e) {

                        }
                    }
                    selectedItemPath = cur.getString(dataColumn);
                    if (selectedItemPath != null) {
                        origName = selectedItemPath.substring(selectedItemPath.lastIndexOf(File.separator) + 1);
                    } else {
                        origName = photoLoader.createTimestampedPath(context.getString(R.string.prefix_for_photos));
                    }
                    cur.close();
                }
            }

            // The whole image is decoded here, both to measure it and because saveEncryptedPhoto
            // receives this bitmap rather than the original file.
            Bitmap mBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();

            long timeInMillis = System.currentTimeMillis();

            String encryptionKey = photoLoader.randomString(16);

            String encryptedName = photoLoader.randomString(16);
            String encryptionPath = destDir;

            boolean result = photoLoader.createFolder(destDir);
            if (result) {
                long filesize = photoLoader.saveEncryptedPhoto(mBitmap, destDir, encryptedName, encryptionKey);
                long finalSize = filesize / 1024;
                if (filesize >= 0) {
                    PhotoDatabase db = new PhotoDatabase(context, FakeDbPrefs.isFakeDbActive(context));
                    db.open();
                    db.insertPhoto(new Photo(origName, "JPEG", encryptedName, encryptionPath, encryptionKey, finalSize, width, height, timeInMillis, 1, 0, albumId), true);
                    db.close();

                    if ((mode == 2) && (deleteOriginal)) {
                        Uri origUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, origIdLong);
                        int deletedRows;

                        deletedRows = context.getContentResolver().delete(origUri, null, null);
                        if (deletedRows <= 0) {
                            deleteFailed = true;
                        }
                    }
                } else {
                    hasError = true;
                }
            } else {
                folderError = true;
            }
        } catch (Exception e) {
            hasError = true;
        }

    }

    @Override
    protected String doInBackground(Integer... integers) {
        int i = 0;
        int n;

        n = uris.size();
        // Items are processed one after another. The progress text is sent before each item with a
        // zero-based count, so three items show 0/3, 1/3 and 2/3.
        for (Uri uri : uris) {
            publishProgress(context.getString(R.string.singlealbum_importing) + i + "/" + n);
            if (!isVideo) {
                importImage(uri, mode);
            } else {
                importVideo(uri);
            }
            i ++;
        }

        return null;
    }

    /**
     * Must be called before execute, since onPreExecute, onProgressUpdate and onPostExecute use
     * the listener without a null check.
     */
    public void setListener(EncryptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        BitmapLoader photoLoader = new BitmapLoader();

        //get covert path
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The saved "selectedFilePath" overrides destDir, which is also the default when the key
        // is absent; a blank value leaves targetFolder unassigned.
        String filePath = settings.getString("selectedFilePath", destDir);
        if (filePath.trim().length() > 0) {
            destDir = filePath;
            targetFolder = filePath + File.separator + folderName;
        }

        // Runs on the UI thread after all items, whatever the flags say.
        photoLoader.deleteFolder(targetFolder);

        listener.onFinished(hasError, folderError, deleteFailed);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }
}
