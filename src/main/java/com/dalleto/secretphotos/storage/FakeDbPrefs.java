/*
 * Keeps two boolean flags in the private SharedPreferences file "SecretPrefs": whether the fake
 * database is active and whether it is being used for the first time. Each method opens the file
 * by name. Each write edits one key and saves it with apply(), which updates the in-memory values
 * at once and writes to disk in the background.
 */
package com.dalleto.secretphotos.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class FakeDbPrefs {

	private static String prefsName = "SecretPrefs";
	private static final String activeDbFlag = "currentlyFakeDB";
	private static final String firstTimeFlag = "firstTimeUsingFakeDB";
	
	public static boolean isFakeDbActive(Context cx) {
		
		SharedPreferences settings = cx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Defaults to false when the key was never written, so the real database is active on a
		// fresh install.
		return settings.getBoolean(activeDbFlag, false);
	}
	
	public static void activateFakeDb(Context cx) {
		
		SharedPreferences settings = cx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(activeDbFlag, true);
		editor.apply();
	}
	
	public static void deactivateFakeDb(Context cx) {
		
		SharedPreferences settings = cx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(activeDbFlag, false);
		editor.apply();
	}
	
	public static boolean isFirstTimeUsingFakeDb(Context cx) {
		
		SharedPreferences settings = cx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Defaults to true until clearFirstTimeFlag has stored false.
		return settings.getBoolean(firstTimeFlag, true);
	}
	
	public static void clearFirstTimeFlag(Context cx) {
		
		SharedPreferences settings = cx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(firstTimeFlag, false);
		editor.apply();
	}	
	
	public static void setFirstTimeFlag(Context cx) {
		
		SharedPreferences settings = cx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(firstTimeFlag, true);
		editor.apply();
	}
}
