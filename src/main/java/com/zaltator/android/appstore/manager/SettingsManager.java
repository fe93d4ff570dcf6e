package com.zaltator.android.appstore.manager;

import android.content.SharedPreferences;

import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.FileUtils;
import com.zaltator.android.appstore.utils.PathConstants;

/**
 * The user's store settings (the switches of the settings screen), kept in the store's
 * preferences under each item's prefsKey. Every switch is on until the user turns it off.
 */
public class SettingsManager {

    public static final String DELETE_INSTALLED_APK = "delete_installed_apk";
    public static final String WLAN_AUTO_UPGRADE = "wlan_auto_upgrade";
    public static final String DOWNLOAD_NOTIFICATION = "download_notification";
    public static final String APPSTORE_AUTO_UPGRADE = "appstore_auto_upgrade";

    private static SettingsManager instance;

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferencesCenter.getInstance().getPreferences();
    }

    public boolean isSettingEnabled(String key) {
        return key != null && prefs().getBoolean(key, true);
    }

    public void putSetting(String key, boolean enabled) {
        if (key != null) {
            prefs().edit().putBoolean(key, enabled).apply();
        }
    }

    public boolean isAppstoreAutoUpgrade() {
        return isSettingEnabled(APPSTORE_AUTO_UPGRADE);
    }

    public boolean isWlanAutoUpgrade() {
        return isSettingEnabled(WLAN_AUTO_UPGRADE);
    }

    public boolean isDeleteInstalledApk() {
        return isSettingEnabled(DELETE_INSTALLED_APK);
    }

    public boolean isDownloadNotification() {
        return isSettingEnabled(DOWNLOAD_NOTIFICATION);
    }

    /** Empties the store's cache folder (images and cached pages). */
    public void clearCache() {
        FileUtils.clearDirectory(PathConstants.cacheDir);
    }
}
