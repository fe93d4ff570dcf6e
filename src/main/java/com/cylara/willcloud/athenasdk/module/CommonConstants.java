/*
 * Holds the SDK's shared constants: the permissions the loading screen checks, which of them count
 * as critical, the negative request error codes with their log names, and the option values passed
 * with an ad seat request.
 */
package com.cylara.willcloud.athenasdk.module;

import android.Manifest;

import java.util.HashMap;

public class CommonConstants {
    public static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.READ_PHONE_STATE,
    };
    
    /**
     * Maps a permission to whether its denial sends the loading screen straight to the main
     * screen. READ_PHONE_STATE maps to false, so lacking it still lets the ad request go ahead.
     */
    public static final HashMap<String, Boolean> CRITICAL_PERMISSIONS;
    
    static {
        CRITICAL_PERMISSIONS = new HashMap<>();
        CRITICAL_PERMISSIONS.put(REQUIRED_PERMISSIONS[0], false);
    }
    
    /**
     * Filled by the static block below, which must stay after the code fields. Static initializers
     * run in text order, so moving that block above them would key every message under 0.
     */
    public static final HashMap<Integer, String> ERROR_MESSAGES = new HashMap<>();
    
    public static int REQUEST_ERR_NETWORK_INVALID = -3001;
    public static int REQUEST_ERR_STORAGE_INVALID = -3002;
    public static int REQUEST_ERR_NULL_RESPONSE = -3003;
    public static int REQUEST_ERR_SEAT_SHUT_DOWN = -3004;
    public static int REQUEST_ERR_DOWNLOAD_EXCEPTION = -3005;
    public static int REQUEST_ERR_CONNECT_EXCEPTION = -3006;
    public static int REQUEST_ERR_AD_PARAMS_NOT_MATCHED = -3007;
    public static int ERR_LIMIT_POLICY_FREQ = -3008;
    public static int ERR_LIMIT_POLICY_DATA = -3009;
    
    static {
        ERROR_MESSAGES.put(REQUEST_ERR_NETWORK_INVALID, "REQUEST_ERR_NETWORK_INVALID.");
        ERROR_MESSAGES.put(REQUEST_ERR_STORAGE_INVALID, "REQUEST_ERR_STORAGE_INVALID");
        ERROR_MESSAGES.put(REQUEST_ERR_NULL_RESPONSE, "REQUEST_ERR_NULL_RESPONSE");
        ERROR_MESSAGES.put(REQUEST_ERR_SEAT_SHUT_DOWN, "REQUEST_ERR_SEAT_SHUT_DOWN");
        ERROR_MESSAGES.put(REQUEST_ERR_DOWNLOAD_EXCEPTION, "REQUEST_ERR_DOWNLOAD_EXCEPTION");
        ERROR_MESSAGES.put(REQUEST_ERR_CONNECT_EXCEPTION, "REQUEST_ERR_CONNECT_EXCEPTION");
        ERROR_MESSAGES.put(REQUEST_ERR_AD_PARAMS_NOT_MATCHED, "REQUEST_ERR_PARAMS_NOT_MATCHED");
        ERROR_MESSAGES.put(ERR_LIMIT_POLICY_FREQ, "LIMIT_POLICY_FREQ");
        ERROR_MESSAGES.put(ERR_LIMIT_POLICY_DATA, "LIMIT_POLICY_DATA");
    }
    
    public static int OPTION_DEFAULT = 1;
    public static int OPTION_REQUEST_ONLY = 2;
}
