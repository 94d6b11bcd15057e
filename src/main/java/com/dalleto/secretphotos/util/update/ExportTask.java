/*
 * Exports one stored item to the device gallery in the background. The encrypted file under
 * sourcePath is decrypted into destPath. A photo then goes into MediaStore.Images through
 * insertImage. A video gets a MediaStore.Video row whose output stream receives the file bytes.
 * Failures only set hasError or folderMissing. onPostExecute then deletes destPath, however far
 * the export got, and reports both flags. setListener must be called before execute, because the
 * three callbacks use the listener without a null check.
 */
package com.dalleto.secretphotos.util.update;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.dalleto.secretphotos.R;
import com.dalleto.secretphotos.ui.PhotoItem;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.BitmapTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExportTask extends AsyncTask<Integer, String, String> {

    /**
     * Asynchronous decryption/insertion task for exporting a single item
     */

    private boolean hasError = false;
    private boolean folderMissing = false;

    private Context context;
    private PhotoItem item;
    private String sourcePath;
    private String destPath;

    private ExportCallback listener;

    public ExportTask(Context context, PhotoItem item, String sourcePath, String destPath, String prefsName ) {
        this.context = context;
        this.item = item;
        this.sourcePath = sourcePath;
        this.destPath = destPath;

        listener = null;
    }

    /**
     * If createFolder fails, folderMissing is set and nothing else runs; a decrypt failure, or any
     * IOException while inserting, sets hasError.
     */
    private void exportPhoto() {
        BitmapLoader photoLoader = new BitmapLoader();

        boolean result = photoLoader.createFolder(destPath);
        if (result) {
            String encryptedFile = sourcePath + File.separator + item.getEncryptedName();
            String originalFile;
            if (item.getMediaType() == 1) {
                // Photos get ".jpg" appended, e.g. "beach" becomes "beach.jpg"; videos keep their
                // stored name unchanged.
                originalFile = destPath + File.separator + item.getName() + ".jpg";
            } else {
                originalFile = destPath + File.separator + item.getName();
            }
            String encryptionKey = item.getEncryptionKey();
            result = photoLoader.decryptFile(encryptedFile, originalFile, encryptionKey);

            if (result) {
                try {
                    if (item.getMediaType() == 1) {
                        //Rotated photos are inserted from the rotated bitmap
                        int rotation = item.getRotation();
                        // With rotation 0 the decrypted file is passed as is, so it is not decoded
                        // and re-encoded.
                        if (rotation == 0) {
                            MediaStore.Images.Media.insertImage(context.getContentResolver(), originalFile, item.getName() + ".jpg", item.getName() + ".jpg");
                        } else {
                            Bitmap origBitmap = BitmapFactory.decodeFile(originalFile);
                            BitmapTransformer transformerForSave = new BitmapTransformer();
                            Bitmap transBitmap = transformerForSave.rotateBitmap(origBitmap, rotation);
                            MediaStore.Images.Media.insertImage(context.getContentResolver(), transBitmap, item.getName() + ".jpg", item.getName() + ".jpg");
                        }
                    } else {
                        // Three values, matching the capacity: the title and display name are both
                        // the item name, and the MIME type is the one recorded for the original.
                        ContentValues values = new ContentValues(3);
                            values.put(MediaStore.Video.Media.TITLE, item.getName());
                            values.put(MediaStore.Video.Media.MIME_TYPE, item.getOriginalType());
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, item.getName());
                        Uri videoUri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        //The decrypted file goes with the temp folder, so the gallery gets its own copy
                        InputStream in = new FileInputStream(originalFile);
                        // openOutputStream can throw FileNotFoundException, which is an
                        // IOException and so is caught below.
                        OutputStream out = context.getContentResolver().openOutputStream(videoUri);
                        // Copies in 8 KB chunks until read returns -1.
                        byte[] d = new byte[8192];
                        int b;
                        while ((b = in.read(d)) != -1) {
                            out.write(d, 0, b);
                        }
                        out.close();
                        in.close();
                    }
                } catch (IOException e) {
                    hasError = true;
                }
            } else {
                hasError = true;
            }
        } else {
            folderMissing = true;
        }
    }

    @Override
    protected String doInBackground(Integer... integers) {
        // Only this one progress message is sent, before the work starts.
        publishProgress(context.getString(R.string.singlealbum_exporting));

        exportPhoto();

        return null;
    }

    public void setListener(ExportCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        BitmapLoader photoLoader = new BitmapLoader();

        // Runs on the UI thread once the export ends, whatever its outcome.
        photoLoader.deleteFolder(destPath);

        listener.onFinished(hasError, folderMissing);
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
