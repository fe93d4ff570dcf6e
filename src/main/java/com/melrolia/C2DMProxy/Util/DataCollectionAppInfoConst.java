/*
 * Holds identifiers for data-collection events and the current sender name. setSender keeps the
 * static CURRENT_SENDER in step with the SENDER_NAME extra of incoming intents.
 */
package com.melrolia.C2DMProxy.Util;

import android.content.Intent;

public class DataCollectionAppInfoConst {
    public static final int APPID = 31;

    /**
     * Mutable and shared by every caller; it starts as an empty string.
     */
    public static String CURRENT_SENDER = "";
    public static final String INTENT_EXTRA_SENDER = "SENDER_NAME";

    public static final String EVENT_VALUE_NOTIFICATION = "notification";
    public static final String EVENT_VALUE_SETUPWIZARD = "setupwizard";
    public static final String EVENT_VALUE_SETTING = "setting";
    public static final String EVENT_VALUE_SETTING_PROFILE = "setting_profile";
    public static final String EVENT_VALUE_UNKNOWN = "unknown";
    public static final String FEVENT_VALUE_IQIYI = "iqiyi";

    public static final int FUNC_USER_LOGIN = 31013;
    public static final int FUNC_USER_LOGOUT = 31014;
    public static final int FUNC_VIEW_IQIYI_SERVICE = 31016;
    public static final int FUNC_VIEW_USER_PROFILE = 31017;
    public static final int FUNC_CREATE_ACCOUNT = 31018;
    public static final int FUNC_CONNECT_VOD_SERVICES = 31023;
    public static final int FUNC_DISCONNECT_VOD_SERVICES = 31024;

    public static final int PAGE_ACCOUNT_CREATED_PAGE = 3131;    //Account_Created_Page
    public static final int PAGE_USER_PROFILE_PAGE = 3134;    //User_Profile_Page

	public static void setSender(String tag, Intent intent) {
	    String sender = intent.getStringExtra(INTENT_EXTRA_SENDER);
	    // Keeps the previous sender when the intent lacks the extra, so the value carries over to
	    // intents that omit it. The intent itself must be non-null.
	    CURRENT_SENDER = (sender == null) ? CURRENT_SENDER: sender;
	    // Falls back to "unknown" only when the field holds null, which the empty initial value
	    // does not.
	    CURRENT_SENDER = (CURRENT_SENDER == null) ? EVENT_VALUE_UNKNOWN : CURRENT_SENDER;
        LogTool.d(tag,"CURRENT_SENDER = " + CURRENT_SENDER);
	}

}
