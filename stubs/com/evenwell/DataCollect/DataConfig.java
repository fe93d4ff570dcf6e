/*
 * Stand-in for the vendor's com.evenwell.DataCollect analytics settings (not served by any
 * registry): only the members the splash-ad SDK calls; it keeps the values it is given.
 */
package com.evenwell.DataCollect;

import android.content.Context;

public class DataConfig {
    static DataConst.SendStrategy strategy;
    static int strategyValue;
    static boolean debug;
    static int appKey;

    public static void setSendStrategy(DataConst.SendStrategy sendStrategy, int value) {
        strategy = sendStrategy;
        strategyValue = value;
    }

    public static void setDebug(Context context, boolean on) {
        debug = on;
    }

    public static void setAppKey(Context context, int key) {
        appKey = key;
    }
}
