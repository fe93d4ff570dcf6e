package com.zaltator.android.appstore.datacollect.umeng;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.qq.e.comm.util.AdError;
import com.zaltator.android.appstore.model.AppInfo;

/**
 * The store's analytics events (page resume/pause, app open, third-party ad beacons, failed
 * installs, splash-ad results). The analytics service behind it can't be had, so the events are
 * written to the log only.
 */
public class UMWrapper {

    private static final String TAG = "UMWrapper";
    private static boolean initialized;

    public static void init(Context context) {
        initialized = true;
        Log.d(TAG, "init");
    }

    public static void onResume(Activity activity) {
        event("resume", activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        event("pause", activity.getClass().getSimpleName());
    }

    public static void onAppOpen() {
        event("app_open", "");
    }

    /** action: 1 shown, 2 clicked, 3 installed, 4 ... as ExtSearchTracker reports. */
    public static void report360Ad(String spaceId, int action, AppInfo info) {
        event("360_ad", spaceId + " " + action + " " + (info == null ? "" : info.pkg));
    }

    public static void reportInstallFailed(String apk, String pkg, int code, String message) {
        event("install_failed", apk + " " + pkg + " " + code + " " + message);
    }

    public static void reportSplashExposure(boolean clicked, boolean skipped) {
        event("gdt_splash", "clicked=" + clicked + " skipped=" + skipped);
    }

    public static void reportGdtSplashNoAd(AdError error) {
        event("gdt_splash_no_ad", error == null ? "" : error.getErrorCode() + " " + error.getErrorMsg());
    }

    public static void reportToutiaoSplashExposure(boolean clicked, boolean skipped) {
        event("toutiao_splash", "clicked=" + clicked + " skipped=" + skipped);
    }

    public static void reportToutiaoSplashNoAd(int code, String message) {
        event("toutiao_splash_no_ad", code + " " + message);
    }

    private static void event(String name, String value) {
        if (initialized) {
            Log.d(TAG, name + ": " + value);
        }
    }
}
