package com.cylara.willcloud.athenasdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Device values the ad request carries, and the host's settings from its manifest meta-data.
 */
public class DeviceInfo {

    /** Network types sent to the seat server: none, wifi, 2G, 3G, 4G and unknown. */
    public static final int NET_NONE = 0, NET_WIFI = 1, NET_2G = 2, NET_3G = 3, NET_4G = 4, NET_UNKNOWN = 5;

    /** An int <meta-data> of the host's application, or -1 when it has none. */
    public static int getIntValue(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) return ai.metaData.getInt(key, -1);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("No Application Info: " + e.getMessage());
        }
        return -1;
    }

    /** Empty when the device id can't be read (no READ_PHONE_STATE, or API 29+). */
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getMcc(Context context) {
        String op = getOperator(context);
        return op.length() >= 3 ? op.substring(0, 3) : "460";
    }

    public static String getMnc(Context context) {
        String op = getOperator(context);
        return op.length() > 3 ? op.substring(3) : "-1";
    }

    private static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        return op == null ? "" : op;
    }

    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        try {
            info = cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return NET_UNKNOWN;
        }
        if (info == null || !info.isConnected()) return NET_NONE;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return NET_WIFI;
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return NET_UNKNOWN;
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NET_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NET_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NET_4G;
            default:
                return NET_UNKNOWN;
        }
    }
}
