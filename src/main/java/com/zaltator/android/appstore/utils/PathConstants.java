package com.zaltator.android.appstore.utils;

import android.content.Context;

import com.zaltator.android.appstore.AppStoreWrapper;

import java.io.File;

/**
 * The store's folders in its external files folder: cache (images, pages), download (apks) and
 * log (crash logs).
 */
public class PathConstants {

    public static final String BASE_DIR = baseDir();
    public static final String CACHE_DIR = BASE_DIR + File.separator + "cache";
    public static final String DOWNLOAD_DIR = BASE_DIR + File.separator + "download";
    public static final String LOG_DIR = BASE_DIR + File.separator + "log";

    public static final String cacheDir = CACHE_DIR;
    public static final String downloadDir = DOWNLOAD_DIR;
    public static final String logDir = LOG_DIR;

    private static String baseDir() {
        Context context = AppStoreWrapper.getInstance().getApplicationContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
