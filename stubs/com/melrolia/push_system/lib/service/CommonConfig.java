// Stand-in for the push SDK's CommonConfig (the push service is not rebuilt): the push server
// address, which is the store server's base host on this machine.
package com.melrolia.push_system.lib.service;

import android.content.Context;

import com.zaltator.android.appstore.R;

public class CommonConfig {
    public static String getDefaultPushServerAddr(Context context) {
        return context.getString(R.string.appstore_url_host_base);
    }
}
