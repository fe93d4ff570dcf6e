// Stand-in for the push SDK's PushUtil (the push service is not rebuilt): the device id the
// store registers with its push endpoint, here the device's Android id.
package com.melrolia.push_system.lib.common;

import android.content.Context;
import android.provider.Settings;

public class PushUtil {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
