package com.zaltator.android.appstore.manager;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Starts the third-party SDKs once the user has accepted the consent prompt; holds the splash
 * ad SDK's manager.
 */
public class StartupInitializer {

    private static TTAdManager adManager;

    public static synchronized void initialize(Context context) {
        if (adManager == null) {
            adManager = new TTAdManager();
        }
    }

    public static synchronized TTAdManager getAdManager() {
        if (adManager == null) {
            adManager = new TTAdManager();
        }
        return adManager;
    }
}
