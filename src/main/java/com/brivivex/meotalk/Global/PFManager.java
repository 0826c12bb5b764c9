/*
 * Wraps one SharedPreferences file in static typed getters and setters, so any class can read or
 * write settings without a Context once initializePreferenceManager has been called.
 * LoginActivity, for example, stores API_TOKEN and API_USERID here.
 */
package com.brivivex.meotalk.Global;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. Until initializePreferenceManager has run, getters return their default
 * and setters do nothing, so code that runs without SplashActivity (the service) does not crash.
 */
public class PFManager {

    private static final String PREFS_NAME = "MeoTalk";

    private static SharedPreferences sPrefs = null;

    public static void initializePreferenceManager(Context context) {
        // The application context is used, so the stored instance does not hold the passed
        // activity. A second call replaces the instance with one for the same file.
        sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return sPrefs == null ? def : sPrefs.getString(key, def);
    }

    public static void setString(String key, String value) {
        // commit writes synchronously on the calling thread, and its success result is discarded.
        // Each setter opens its own editor, so several values are written one commit at a time.
        if (sPrefs != null) sPrefs.edit().putString(key, value).commit();
    }

    public static int getInt(String key, int def) {
        return sPrefs == null ? def : sPrefs.getInt(key, def);
    }

    public static void setInt(String key, int value) {
        if (sPrefs != null) sPrefs.edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean def) {
        return sPrefs == null ? def : sPrefs.getBoolean(key, def);
    }

    public static void setBoolean(String key, boolean value) {
        if (sPrefs != null) sPrefs.edit().putBoolean(key, value).commit();
    }

    public static float getFloat(String key, float def) {
        return sPrefs == null ? def : sPrefs.getFloat(key, def);
    }

    public static void setFloat(String key, float value) {
        if (sPrefs != null) sPrefs.edit().putFloat(key, value).commit();
    }

    public static long getLong(String key, long def) {
        return sPrefs == null ? def : sPrefs.getLong(key, def);
    }

    public static void setLong(String key, long value) {
        if (sPrefs != null) sPrefs.edit().putLong(key, value).commit();
    }
}
