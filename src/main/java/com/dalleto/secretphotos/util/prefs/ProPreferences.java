package com.dalleto.secretphotos.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PRO flag kept in the app's private preferences file; only the purchase answer sets it.
 */
public class ProPreferences {

    private static final String prefsName = "SecretPrefs";
    private static final String proFlag = "proVersionEnabled";

    public boolean isProEnabled(Context cx) {
        SharedPreferences settings = cx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to false, so the app is free until a purchase is reported.
        return settings.getBoolean(proFlag, false);
    }

    public void setProEnabled(Context cx, boolean enabled) {
        SharedPreferences settings = cx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(proFlag, enabled);
        editor.apply();
    }
}
