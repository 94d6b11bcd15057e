package com.dalleto.secretphotos.util.update;

import android.os.AsyncTask;
import android.os.Environment;

import com.dalleto.secretphotos.util.BitmapLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores a backup written by BackupTask: unzips it into the vault folder, decrypts the
 * database copies and puts them back where BackupTask took them from.
 */
public class DatabaseUpdateTask extends AsyncTask<Integer, String, String> {

    private String backupZipPath;
    private String vaultPath;

    private BackupRestoreListener listener;

    private int result;

    public DatabaseUpdateTask(String backupZipPath, String vaultPath) {
        this.backupZipPath = backupZipPath;
        this.vaultPath = vaultPath;

        listener = null;
    }

    private int performRestore(String backupZipPath, String vaultPath) {
        //STEP 1: Unzip all files into the vault folder
        if (unzipFiles(backupZipPath, vaultPath) != 0) {
            return -2;
        }

        //The key BackupTask encrypts with
        String key = "PLACEHOLDER_KEY_";

        //STEP 2: Decrypt and put back the fake database if the backup holds it; its errors are
        //ignored, as in BackupTask
        String encPath = vaultPath + File.separator + "spdsf.bak";
        if (new File(encPath).exists()) {
            String tmpPath = vaultPath + File.separator + "spdsf.tmp";
            if (new BitmapLoader().decryptFile(encPath, tmpPath, key)) {
                importDatabase(vaultPath, true);
            }

            new File(tmpPath).delete();
            new File(encPath).delete();
        }

        //STEP 3: Decrypt and put back the real database
        encPath = vaultPath + File.separator + "spds.bak";
        String tmpPath = vaultPath + File.separator + "spds.tmp";
        if (!new BitmapLoader().decryptFile(encPath, tmpPath, key)) {
            return -3;
        }

        if (importDatabase(vaultPath, false) != 0) {
            return -4;
        }

        //STEP 4: Delete the database copies from the vault folder
        boolean tmpDeleted = new File(tmpPath).delete();
        boolean encDeleted = new File(encPath).delete();
        if (!tmpDeleted || !encDeleted) {
            return -5;
        }

        return 0;
    }

    private int unzipFiles(String zipPath, String targetDir) {
        int errorCode = 0;
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte data[] = new byte[6 * 1024];

            int i = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                //Entry names are relative to the vault folder (see BackupTask.zipFiles)
                File targetFile = new File(targetDir + File.separator + entry.getName());
                targetFile.getParentFile().mkdirs();

                BufferedInputStream origin = new BufferedInputStream(zipFile.getInputStream(entry), 6 * 1024);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));

                int count;

                while ((count = origin.read(data, 0, 6 * 1024)) != -1) {
                    out.write(data, 0, count);
                }

                out.close();
                origin.close();
                publishProgress(i + "/" + zipFile.size());
                i++;
            }
            zipFile.close();
        } catch (Exception e) {
            errorCode = -1;
        }

        return errorCode;
    }

    private static int importDatabase(String sourceFolder, boolean fakeDb) {
        int errorCode = 0;
        String dbName;
        if (!fakeDb) {
            dbName = "spds";
        } else {
            dbName = "spdsf";
        }
        File backupDB = new File(sourceFolder + File.separator + dbName + ".tmp");
        File currentDB = new File(Environment.getDataDirectory(), "/data/com.dalleto.secretphotos/databases/" + dbName);

        try {
            FileChannel src = new FileInputStream(backupDB).getChannel();
            FileChannel dst = new FileOutputStream(currentDB).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        } catch (IOException e) {
            errorCode = -1;
        }

        return errorCode;
    }

    @Override
    protected String doInBackground(Integer... integers) {
        try {
            result = performRestore(backupZipPath, vaultPath);
        } catch (Exception e) {
            result = -1;
        }
        return null;
    }

    public void setListener(BackupRestoreListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        listener.onFinished(result);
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
