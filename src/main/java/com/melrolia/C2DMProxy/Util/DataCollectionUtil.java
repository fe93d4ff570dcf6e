/*
 * doDataCollectSendEvent returns right after isDataCollectionSupported, which yields false for
 * null and non-null contexts alike, so calls to it have no effect.
 */
package com.melrolia.C2DMProxy.Util;

import android.content.Context;

public class DataCollectionUtil {
    public static final String TAG = "[DataCollection]";

    public static void doDataCollectSendEvent(String tag, Context context, 
        int FuncId, int PageId, String extra) {
        if (!isDataCollectionSupported(context)) {
            return;
        }

    }

    public static boolean isDataCollectionSupported(Context context) {
        if (context == null) {
            return false;
        }
        return false;
    }
}
