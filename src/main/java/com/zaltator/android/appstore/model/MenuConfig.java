/*
 * Serializable menu description: an ordered list of MenuItem2 entries, plus int constants for item
 * ids and divider kinds. Each item carries a title, summary, icon, a dotNum count, an Intent,
 * divider choices before and after it, and checkbox state tied to a preferences key.
 */
package com.zaltator.android.appstore.model;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuConfig implements Serializable {

    public static final int DIVIDER_NONE = 0;
    public static final int DIVIDER_SMALL = 1;
    public static final int DIVIDER_LARGE = 2;
    public static final String EMPTY_ITEM = "placeholder";

    /**
     * Ids 0 to 16 are consecutive; ID_DOWNLOAD_NOTIFY sits apart at 61.
     */
    public static final int ID_UPGRADE = 0;
    public static final int ID_DOWNLOAD = 1;
    public static final int ID_UNINSTALL = 2;
    public static final int ID_SETTINGS_ENTER = 3;
    public static final int ID_DELETE_APK = 4;
    public static final int ID_CLEAN_CACHE = 5;
    public static final int ID_ABOUT = 6;
    public static final int ID_RECOMMEND = 7;
    public static final int ID_EXT_SEARCH = 8;
    public static final int ID_ACCOUNT = 9;

    public static final int ID_WIFI_UPGRADE = 10;
    public static final int ID_DEV_SERVICE = 11;

    public static final int ID_APPSTORE_AUTO_UPGRADE = 12;
    public static final int ID_APPSTORE_VERSION = 13;
    public static final int ID_APPSTORE_CHECK_VERSION = 14;
    public static final int ID_INSTALL_RECORD = 15;
    public static final int ID_NOKIA_PREF = 16;


    public static final int ID_DOWNLOAD_NOTIFY = 61;


    public List<MenuItem2> mMenuInfos = new ArrayList<>();

    public static class MenuItem2 extends BaseModule {
        /**
         * This int id hides the String id inherited from BaseModule. Through a MenuItem2
         * reference, id reads the int; the inherited field is reached only through a BaseModule
         * reference or super.
         */
        public volatile int id;
        public volatile String title;
        public volatile String summary;
        public volatile String icon;
        public volatile int dotNum;
        public volatile int prevDivider;
        public volatile int postDivider;
        public volatile Intent intent;

        public volatile boolean checkbox;
        public volatile boolean arrow;

        public volatile String prefsKey;
        public volatile boolean checkValue;

    }


}
