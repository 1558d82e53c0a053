package com.telvolio.webapp.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * The file at the root of external storage named after the URL's last path segment.
     */
    public static File getFileFromUrl(String url) {
        return new File(Environment.getExternalStorageDirectory(), Uri.parse(url).getLastPathSegment());
    }
}
