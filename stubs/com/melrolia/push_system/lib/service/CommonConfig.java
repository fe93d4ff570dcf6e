// Stand-in for the push SDK's CommonConfig (com.melrolia.push_system.lib, not served). The stand-in
// SDK connects to no push server, so the address is a label the caller only logs.
package com.melrolia.push_system.lib.service;

import android.content.Context;

public class CommonConfig {
    public static String getDefaultPushServerAddr(Context context) {
        return "push server: none (stand-in)";
    }
}
