package com.zaltator.android.appstore.server.behavior;

import com.zaltator.android.appstore.behavior.DeviceInfo2;

/**
 * The device info the app logs at start-up; setDefaults makes those values the start of every
 * later DeviceInfo2.
 */
public class BehaviorDeviceInfo extends DeviceInfo2 {

    public BehaviorDeviceInfo(String imei, int sdk, String model, String operator, int netType) {
        this.imei = imei;
        this.sdk = sdk;
        this.model = model;
        this.operator = operator;
        this.netType = netType;
    }

    public static void setDefaults(String imei, int sdk, String model, String operator, int netType) {
        defaultImei = imei;
        defaultSdk = sdk;
        defaultModel = model;
        defaultOperator = operator;
        defaultNetType = netType;
    }
}
