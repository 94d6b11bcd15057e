package com.dalleto.secretphotos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/** What the tests share: the app's preferences, a signed-in vault, pictures made in the run. */
public class TestData {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("SecretPrefs", Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    /** The state after jobs 3, 7 and 8: a master password, the default vault folder, the walkthrough seen. */
    public static String signedIn(String password) throws Exception {
        String vault = app().getExternalFilesDir(null).getAbsolutePath() + File.separator + "SecretPhotos";
        prefs().edit().putString("pwd", md5(password)).putBoolean("pwd_set", true)
                .putString("selectedFilePath", vault).putBoolean("isfirsttimelaunch", false).commit();
        return vault;
    }

    /** A JPEG of one colour, as a camera or the gallery would hand it over. */
    public static File jpeg(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
