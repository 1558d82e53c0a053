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

    public static Object get(Context context, String key, Object defaultValue) {
        return prefs(context).getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        prefs(context).edit().putString(key, String.valueOf(value)).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
