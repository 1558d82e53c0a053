package com.telvolio.webapp.browser.x5;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;

public class X5Browser {

    /**
     * Deletes the browser's cache files that are older than the given number of days; 0 deletes
     * them all.
     */
    public static void clearCacheFolder(Context context, int days) {
        clearCacheFolder(context.getCacheDir(), System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS);
    }

    private static void clearCacheFolder(File dir, long before) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearCacheFolder(file, before);
            }
            if (file.lastModified() <= before) {
                file.delete();
            }
        }
    }
}
