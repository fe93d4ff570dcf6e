package com.cylara.willcloud.athenasdk.AppInfoCollection;

/**
 * Names of the SDK's DataCollect event types (category 8131).
 */
public class EventNames {

    public static String getName(int eventType) {
        switch (eventType) {
            case 8101:
                return "AD_CLICK";
            case 8102:
                return "AD_SHOWN";
            case 8103:
                return "AD_SKIP";
            case 8104:
                return "AD_REQUEST";
            case 8105:
                return "AD_PULL_SUCCESS";
            default:
                return "UNKNOWN";
        }
    }
}
