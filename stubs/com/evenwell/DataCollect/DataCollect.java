/*
 * Stand-in for the vendor's com.evenwell.DataCollect analytics API (not served by any registry):
 * only the members the splash-ad SDK calls. It logs each call; nothing is sent anywhere.
 */
package com.evenwell.DataCollect;

import android.content.Context;
import android.util.Log;

public class DataCollect {
    static final String TAG = "DataCollect";

    public static void sendEvent(Context context, int category, int eventType, String data) {
        Log.i(TAG, "event " + category + "/" + eventType + " " + data);
    }

    public static void handleLowFrequceny(Context context) {
        Log.i(TAG, "low-frequency collection, app key " + DataConfig.appKey);
    }

    public static void onResume(Context context, int category) {
        Log.d(TAG, "resume " + category + " " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context, int category) {
        Log.d(TAG, "pause " + category + " " + context.getClass().getSimpleName());
    }
}
