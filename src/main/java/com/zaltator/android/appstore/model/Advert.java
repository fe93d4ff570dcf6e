/*
 * Serializable record for one advert: string fields for title, image URL, time window, location
 * and types, plus a data-collection object and a RedirectInfo. Both nested objects are created
 * with the advert, so they start out non-null.
 */
package com.zaltator.android.appstore.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Advert implements Serializable {

    public static final String REDIRECT_PAGE = "Page";
    public static final String REDIRECT_APPS = "Apps";
    public static final String REDIRECT_APPDETAIL = "AppDetail";
    public static final String REDIRECT_DOWNLOAD = "Download";
    public static final String REDIRECT_H5 = "H5";

    public volatile String id;
    public volatile String start_time;
    public volatile String end_time;
    public volatile String image_url;
    public volatile String plugin_type;
    public volatile String redirect_type;
    public volatile String title;
    public volatile String location;
    public volatile String location_type;
    public volatile DataCollectionInfo dataCollectionInfo = new DataCollectionInfo();
    public volatile RedirectInfo redirectInfo = new RedirectInfo();

    /**
     * Declared as an inner class, not a static one, so each RedirectInfo holds a reference to its
     * Advert. Serializing a RedirectInfo therefore serializes the enclosing advert as well.
     */
    public class RedirectInfo implements Serializable {
        public volatile String PageID;
        public volatile ArrayList<AppInfo> AppInfoList;
        public volatile String AppIDforDetail;
        public volatile String RedirectURL;
    }
}
