package com.zaltator.android.appstore;

import com.zaltator.android.appstore.model.DeviceInfo;

/**
 * Store-wide switches read by the data collection: it runs only once the user accepted the
 * consent prompt.
 */
public class AppStoreConfig {

    private static AppStoreConfig instance;

    public static synchronized AppStoreConfig getInstance() {
        if (instance == null) {
            instance = new AppStoreConfig();
        }
        return instance;
    }

    public boolean isDataCollectEnabled() {
        return AppStoreWrapper.getInstance().isPromptEnabled();
    }

    public DeviceInfo getDeviceInfo() {
        return AppStoreWrapper.getInstance().getDeviceInfo();
    }
}
