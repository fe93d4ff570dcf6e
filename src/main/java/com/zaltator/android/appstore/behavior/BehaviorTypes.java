package com.zaltator.android.appstore.behavior;

/**
 * Names of the behaviour record types that BehaviorFactory reads.
 */
public class BehaviorTypes {

    public static String getName(int type) {
        switch (type) {
            case -1:
                return "launch";
            case 0:
                return "text";
            case 10:
                return "location";
            case 11:
                return "device";
            case 12:
                return "intent";
            default:
                return "type" + type;
        }
    }
}
