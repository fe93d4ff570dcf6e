/*
 * Publishes the running Application as a static singleton and passes its context, startup
 * initialisation and configuration changes to the AppStoreWrapper singleton. In onCreate the SDK
 * is initialised first, then the wrapper gets the context and runs init, then background work
 * starts.
 */
package com.zaltator.android.appstore;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

public class AppStoreApplication extends Application {

    private static AppStoreApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // 初始化
        AppStoreWrapper.initSdk(this);
        AppStoreWrapper.getInstance().setApplicationContext(this);
        AppStoreWrapper.getInstance().init();

        AppStoreWrapper.getInstance().initBackgroundTaskWithoutUI(this);

        Log.e("AppStoreApplication", "BUILD_TIMESTAMP : 9.0000.39_2019_06_24_15.55");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the wrapper is reached here before initSdk
        // and init have run.
        AppStoreWrapper.getInstance().onContextReleased(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppStoreWrapper.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Returns null until onCreate has assigned the field.
     */
    public static final AppStoreApplication getInstance() {
        return instance;
    }
}
