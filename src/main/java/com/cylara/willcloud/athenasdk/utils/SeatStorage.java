package com.cylara.willcloud.athenasdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The seats' stored info (and show times), in the SDK's own SharedPreferences file.
 */
public class SeatStorage {
    private static final String PREFS = "athena_seat_info";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /** The stored value, or defaultValue when the key has none. */
    public static Object get(Context context, String key, Object defaultValue) {
        Object value = prefs(context).getAll().get(key);
        return value == null ? defaultValue : value;
    }
}
