/*
 * Stores photos and videos as AES-encrypted files and reads them back, along with folder helpers
 * for that storage. Save methods first write plain JPEGs ending in .lck, then run encryptFile on
 * them (and on the video source) into files named by id. They then delete the plain thumbnail and,
 * for photos, the plain full image. decryptToBitmap and decryptFile must get the same key string
 * to read files back. Other methods move, copy or delete folders, create a folder with a .nomedia
 * marker, and build random names or timestamped paths; no fields are kept, so calls share no
 * state.
 */
package com.dalleto.secretphotos.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BitmapLoader {

    /**
     * Depth-first: children go before their directory, since File.delete fails on a non-empty
     * directory. Individual delete failures are ignored.
     */
    private static void deleteRecursively(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * The target is created before the checks run, so a missing source still leaves an empty
     * target directory. Recursion through copyDirectoryContents walks the whole tree.
     */
    private static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

        if (!targetLocation.exists()) {
            targetLocation.mkdirs();
        }

        if (!sourceLocation.exists()) {
            throw new IllegalArgumentException("sourceDir does not exist");
        }
        if (sourceLocation.isFile() || targetLocation.isFile()) {
            throw new IllegalArgumentException("Either sourceDir or destDir is not a directory");
        }

        copyDirectoryContents(sourceLocation, targetLocation);
    }

    /**
     * Returns 0 when moved, -1 on an IOException while copying, -2 for identical paths, and -3
     * when the destination lies inside the source. For example, /a to /a/b matches the prefix /a/,
     * while /a to /ab does not. The source is deleted only after the full copy; a missing source
     * throws IllegalArgumentException from copyDirectory, which reaches the caller.
     */
    public static int moveFolder(String sourceFolder, String destFolder) {

        if (sourceFolder.equals(destFolder)) {
            return -2;
        }

        if (destFolder.startsWith(sourceFolder + File.separator)) {
            return -3;
        }

        File sourceLocation = new File(sourceFolder);

        File targetLocation = new File(destFolder);

        try {
            copyDirectory(sourceLocation, targetLocation);
            deleteRecursively(sourceLocation);
        } catch (IOException e) {
            return -1;
        }

        return 0;
    }

    /**
     * Streams the source through the cipher in reads of up to 8 bytes; closing cos finishes the
     * cipher and closes fos. The key is the password's bytes in the default charset, so its byte
     * length must be 16, 24 or 32, or init throws and -5 is returned. The return value is the
     * plain size measured before encryption, so an empty source returns 0, which the save methods
     * treat as failure.
     */
    private long encryptFile(String sourcePath, String destPath, String password) {

        try {
            FileInputStream fis = new FileInputStream(sourcePath);
            FileOutputStream fos = new FileOutputStream(destPath);
            long fileSize = fis.getChannel().size();

            SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            int b;
            byte[] d = new byte[8];
            while((b = fis.read(d)) != -1) {
                cos.write(d, 0, b);
            }
            cos.flush();
            cos.close();
            fis.close();
            return fileSize;
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            return -2;
        } catch (NoSuchAlgorithmException e) {
            return -3;
        } catch (NoSuchPaddingException e) {
            return -4;
        } catch (InvalidKeyException e) {
            return -5;
        }
    }

    /**
     * A null or empty listing copies nothing. Subdirectories are created here and then filled by
     * copyDirectory; files are copied under the same name, overwriting any existing target file.
     */
    private static void copyDirectoryContents(File sourceLocation, File targetLocation) throws IOException {

        File[] srcList = sourceLocation.listFiles();
        if (srcList != null && srcList.length > 0) {

            for (File srcFile : srcList) {
                if (srcFile.isDirectory()) {
                    File destFile = new File(targetLocation, srcFile.getName());
                    destFile.mkdir();
                    copyDirectory(srcFile, destFile);
                } else {
                    copyFile(srcFile, new File(targetLocation, srcFile.getName()));
                }
            }
        }
    }

    /**
     * Both channels are closed in finally, even when the transfer throws.
     */
    private static void copyFile(File sourceLocation, File targetLocation) throws IOException {

        if (!targetLocation.exists()) {
            targetLocation.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceLocation).getChannel();
            destination = new FileOutputStream(targetLocation).getChannel();
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Writes a one-byte .nomedia marker, which makes the Android media scanner skip the folder. An
     * existing marker counts as success, and only a write failure returns false.
     */
    private boolean createNoMediaFile(String destination) {

        File noMediaFile = new File(destination, ".nomedia");

        if (!noMediaFile.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(noMediaFile);
                fos.write(0);
                fos.close();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * For id x in folder F, writes F/x.lck and F/xth.lck, encrypts them into F/x and F/xth, and
     * returns the plain full-size byte count. Failures return -1 if the plain thumbnail was not
     * deleted, -2 if the plain photo was not deleted, -3 if either encryption failed (after
     * removing both plain files), and -4 or -5 for open or write errors.
     */
    public long saveEncryptedPhoto(Bitmap bitmap, String folder, String id, String key) {

        String photoPath = "";

        try {
            File fullsizeFile = new File(folder, id + ".lck");
            FileOutputStream fosFullsize = new FileOutputStream(fullsizeFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosFullsize);
            fosFullsize.flush();
            fosFullsize.close();

            // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the caller's bitmap, so the
            // full-size JPEG must be written before this step.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 96, 96,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            File thumbnailFile = new File(folder, id + "th.lck");
            FileOutputStream fosThumb = new FileOutputStream(thumbnailFile);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fosThumb);
            fosThumb.flush();
            fosThumb.close();
            photoPath = folder + File.separator + id + ".lck";
            long fullsize = encryptFile(photoPath, folder + File.separator + id, key);
            String thumbPath = folder + File.separator + id + "th.lck";
            long thumb = encryptFile(thumbPath, folder + File.separator + id + "th", key);

        if (fullsize > 0 && thumb > 0) {
            if (deleteFile(photoPath)) {
                if (deleteFile(thumbPath)) {
                    return fullsize;
                } else {
                    return -1;
                }
            }  else {
                    return -2;
                }
            } else {
                deleteFile(photoPath);
                deleteFile(thumbPath);
                return -3;
            }
        } catch (FileNotFoundException e) {
            return -4;
        } catch (IOException e) {
            return -5;
        }
    }

    /**
     * The video is encrypted straight from sourcePath, and that source file is left in place; only
     * the plain thumbnail name+th.lck is deleted. The return codes follow saveEncryptedPhoto: -1
     * if the plain thumbnail was not deleted, -3 if an encryption failed.
     */
    public long saveEncryptedVideo(String sourcePath, String destination, String name, String key) {

        try {
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(sourcePath,
                MediaStore.Video.Thumbnails.MICRO_KIND);
        File thumbnailFile = new File(destination, name + "th.lck");
        FileOutputStream fosThumb = new FileOutputStream(thumbnailFile);
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fosThumb);
        fosThumb.flush();
        fosThumb.close();
        long size = encryptFile(sourcePath, destination + File.separator + name, key);
        String thumbPath = destination + File.separator + name + "th.lck";
        long thumb = encryptFile(thumbPath, destination + File.separator + name + "th", key);

            if (size > 0 && thumb > 0) {
                if (deleteFile(thumbPath)) {
                    return size;
                } else {
                    return -1;
                }
            } else {
            return -3;
            }
        } catch (FileNotFoundException e) {
            return -4;
        } catch (IOException e) {
            return -5;
        }
    }

    /**
     * Decodes from the decrypting stream, so no plaintext is written to disk. Returns null on IO
     * or cipher setup errors, and BitmapFactory also yields null when the decrypted bytes do not
     * decode as an image.
     */
    public Bitmap decryptToBitmap(String sourcePath, String key) {

        try {
            FileInputStream fin = new FileInputStream(sourcePath);

            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            CipherInputStream cis = new CipherInputStream(fin, cipher);
            Bitmap bitmap = BitmapFactory.decodeStream(cis);
            cis.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (NoSuchPaddingException e) {
            return null;
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    /**
     * Each character is drawn from 62 letters and digits; nextFloat is below 1.0, so the index
     * stays within 0..61. A len of 0 or less returns an empty string.
     */
    public String randomString(int len){
        String charString="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

        StringBuilder sb = new StringBuilder();

        Random rnd= new Random();

        while (sb.length() < len) {

            int index=(int) (rnd.nextFloat()* charString.length());
            sb.append(charString.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Returns true once the folder exists with a .nomedia marker, whether it was just made or
     * already there. Returns false if mkdirs fails or the marker cannot be written, which also
     * happens when the path is an existing plain file.
     */
    public boolean createFolder(String destination) {

        File destFolder = new File(destination);

        if (!destFolder.exists()) {
            if (destFolder.mkdirs()) {
                if (!createNoMediaFile(destination)) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            if (!createNoMediaFile(destination)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes plaintext to destination in reads of up to 8 bytes. On any IO or cipher setup error
     * it returns false, and destination may then be left empty or partly written.
     */
    public boolean decryptFile(String sourcePath, String destination, String key) {

        try {
            FileInputStream fin = new FileInputStream(sourcePath);
            FileOutputStream fous = new FileOutputStream(destination);

            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            CipherInputStream cis = new CipherInputStream(fin, cipher);

            byte[] d = new byte[8];
            int b;
            while((b = cis.read(d)) != -1) {
                fous.write(d, 0, b);
            }
            fous.flush();
            fous.close();
            cis.close();
            return true;
        } catch (IOException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (NoSuchPaddingException e) {
            return false;
        } catch (InvalidKeyException e) {
            return false;
        }
    }

    /**
     * Only direct children are deleted, so a non-empty subdirectory stays, and the folder itself
     * then stays because its delete fails too.
     */
    public void deleteFolder(String name) {

        File folder = new File(name);
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    /**
     * Returns false when nothing was deleted, such as a missing file; the save methods map this
     * result to their -1 and -2 codes.
     */
    public boolean deleteFile(String sourcePath) {

        File file = new File(sourcePath);
        return file.delete();
    }

    /**
     * Uses local time at one-second resolution, so two calls in the same second give the same
     * path. destination is joined without a separator and needs its own trailing one.
     */
    public String createTimestampedPath(String destination) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        return destination + currentDateandTime + ".jpg";
    }
}
