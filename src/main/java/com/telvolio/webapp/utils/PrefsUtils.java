/*
 * Reads, writes and removes string values in one private SharedPreferences file, which is looked
 * up again on each call through the given Context.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences. Every value the app keeps is text.
 */
public class PrefsUtils {

    private static final String FILE_NAME = "app_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        // apply writes to disk in the background, while the in-memory value is visible to the next
        // get at once.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
