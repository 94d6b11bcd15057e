/*
 * Builds a backup archive in the background. The spds database file is always copied into the
 * source folder, and spdsf too when it exists. Each copy is encrypted with AES into a .bak file
 * and the plain copy is deleted. Then every file under the source folder is zipped into the
 * targetDir file. performBackup returns 0 or a negative step code, which onPostExecute hands to
 * the listener, and each zipped file raises an "i/n" progress string. The listener must be set
 * before execute, because all three callbacks use it without a null check.
 */
package com.dalleto.secretphotos.util.update;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BackupTask extends AsyncTask<Integer, String, String> {

    private String sourceDir;
    private String targetDir;

    private BackupRestoreListener listener;

    /**
     * Written in doInBackground on the worker thread and read in onPostExecute, which AsyncTask
     * runs on the UI thread after the work ends.
     */
    private int result;

    public BackupTask(String sourceDir, String targetDir) {
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;

        listener = null;
    }

    /**
     * Returns 0 on success, -1 if the spds copy failed, -2 if its encryption failed or wrote
     * nothing, -3 if the plain copy was not deleted, -4 if zipping failed, and -5 if spds.bak was
     * not deleted afterwards; the first failing step ends the run.
     */
    private int performBackup(String sourceDir, String targetDir) {
        File sourceFolder = new File(sourceDir);

        //STEP 0: Delete previous temp files from the source folder
        deleteRecursive(sourceDir + File.separator + "tmp");

        //STEP 1: Copy (and encrypt) fake database if it exists; its errors are ignored
        File fDb = new File(Environment.getDataDirectory(), "/data/com.dalleto.secretphotos/databases/spdsf");
        // The results of the spdsf copy, encryption and temp delete are ignored, so a failure here
        // never changes the return code.
        if (fDb.exists()) {
            copyDatabase(sourceDir, true);
            String tmpPath = sourceDir + File.separator + "spdsf.tmp";
            String encPath = sourceDir + File.separator + "spdsf.bak";
            String key = "PLACEHOLDER_KEY_";
            encryptFile(tmpPath, encPath, key);

            new File(tmpPath).delete();
        }

        //STEP 2: Copy (and encrypt) real database
        if (copyDatabase(sourceDir, false) != 0) {
            return -1;
        }

        String tmpPath = sourceDir + File.separator + "spds.tmp";
        String encPath = sourceDir + File.separator + "spds.bak";
        String key = "PLACEHOLDER_KEY_";
        // encryptFile returns the plain file's length or a negative code, so an empty database of
        // length 0 also ends as -2.
        long filesize = encryptFile(tmpPath, encPath, key);
        if (filesize <= 0) {
            return -2;
        }

        // The plain .tmp copy must be gone before step 3 lists the folder, or the unencrypted
        // database would be zipped as well.
        boolean deleted = new File(tmpPath).delete();
        if (!deleted) {
            return -3;
        }

        //STEP 3: Zip all files of the source folder
        ArrayList<String> filesToZip = listFilesRecursive(sourceFolder);
        if (zipFiles(sourceDir, filesToZip, targetDir) != 0) {
            return -4;
        }

        // The zip already holds spds.bak, so only that file is removed here.
        deleted = new File(encPath).delete();
        if (!deleted) {
            return -5;
        }

        return 0;
    }

    private int zipFiles(String sourceDir, ArrayList<String> filesToZip, String targetDir) {
        int errorCode = 0;
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(targetDir);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[6 * 1024];

            for (int i = 0; i < filesToZip.size(); i++) {
                FileInputStream fi = new FileInputStream(filesToZip.get(i));
                origin = new BufferedInputStream(fi, 6 * 1024);

                // An entry name is the path after the last "SecretPhotos" and the separator that
                // follows it, e.g. "/sd/SecretPhotos/album/x" gives "album/x", so the archive
                // mirrors the folder tree.
                String fileName = filesToZip.get(i).substring(
                        filesToZip.get(i).lastIndexOf("SecretPhotos")
                                + "SecretPhotos".length() + 1);

                out.putNextEntry(new ZipEntry(fileName));

                int count;

                while ((count = origin.read(data, 0, 6 * 1024)) != -1) {
                    out.write(data, 0, count);
                }

                origin.close();
                // i is zero-based and is sent after each file is written, so three files report
                // "0/3", "1/3" and "2/3".
                publishProgress(i + "/" + filesToZip.size());
            }
            out.close();
        } catch (Exception e) {
            // Any failure, from opening the target to reading a source file, gives -1.
            errorCode = -1;
        }

        return errorCode;
    }

    private static int copyDatabase(String destinationFolder, boolean fakeDb) {
        int errorCode = 0;
        String dbName;
        if (!fakeDb) {
            dbName = "spds";
        } else {
            dbName = "spdsf";
        }
        // The source is the named file in the app's databases folder under the data directory; the
        // copy is named "<name>.tmp" in destinationFolder, the path performBackup then encrypts.
        File currentDB = new File(Environment.getDataDirectory(), "/data/com.dalleto.secretphotos/databases/" + dbName);
        File backupDB = new File(destinationFolder + File.separator + dbName + ".tmp");

        try {
            FileChannel src = new FileInputStream(currentDB).getChannel();
            FileChannel dst = new FileOutputStream(backupDB).getChannel();
            // Copies src.size() bytes into the new file, starting at its position 0.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        } catch (IOException e) {
            errorCode = -1;
        }

        return errorCode;
    }

    /**
     * Returns the plain source length on success, or -1 for a missing file, -2 for an I/O error,
     * -3 or -4 if the cipher is unavailable, and -5 if the key is rejected. The key is the
     * string's bytes, so their count must be a valid AES key length.
     */
    private static long encryptFile(String sourcePath, String destPath, String key) {
        long fileLength;
        long errorCode;

        try {
            FileInputStream fis = new FileInputStream(sourcePath);
            FileOutputStream fos = new FileOutputStream(destPath);
            fileLength = fis.getChannel().size();
            SecretKeySpec sks = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);

            int b;
            // Reads at most 8 bytes per pass; CipherOutputStream holds partial blocks, and close()
            // writes the final padded block.
            byte[] d = new byte[8];
            while ((b = fis.read(d)) != -1) {
                cos.write(d, 0, b);
            }
            cos.flush();
            cos.close();
            fis.close();

            return fileLength;
        } catch (FileNotFoundException e) {
            errorCode = -1;
        } catch (IOException e) {
            errorCode = -2;
        } catch (NoSuchAlgorithmException e) {
            errorCode = -3;
        } catch (NoSuchPaddingException e) {
            errorCode = -4;
        } catch (InvalidKeyException e) {
            errorCode = -5;
        }

        return errorCode;
    }

    /**
     * Walks subfolders depth first and collects absolute paths of files only, so an empty folder
     * never reaches the zip.
     */
    private static ArrayList<String> listFilesRecursive(File directory) {
        ArrayList<String> fileNames = new ArrayList<String>();
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                fileNames.addAll(listFilesRecursive(file));
            } else {
                fileNames.add(file.getAbsolutePath());
            }
        }

        return fileNames;
    }

    /**
     * Deletes each direct child of a folder and then the folder itself; a plain file is just
     * deleted.
     */
    public static void deleteRecursive(String fileOrDirectory) {
        File fileOrDirToDelete = new File(fileOrDirectory);
        if (fileOrDirToDelete.isDirectory()) {
            for (File child : fileOrDirToDelete.listFiles()) {
                child.delete();
            }
        }

        fileOrDirToDelete.delete();
    }


    @Override
    protected String doInBackground(Integer... integers) {
        // Runs on the worker thread; the integers argument is not read.
        result = performBackup(sourceDir, targetDir);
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
