package com.cylara.willcloud.athenasdk.util;

import android.util.Log;

/**
 * The SDK's log, one tag for every message.
 */
public class Logger {
    private static final String TAG = "AthenaSDK";

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /** Things the host asked for, logged at warning level so they show in a release log. */
    public static void notice(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
