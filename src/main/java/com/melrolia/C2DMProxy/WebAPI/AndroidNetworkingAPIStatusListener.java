package com.melrolia.C2DMProxy.WebAPI;

/**
 * Receives the outcome of uploadFile: success, or failure with error text.
 */
public interface AndroidNetworkingAPIStatusListener {
    void onSuccess();
    void onFail(String msg);
}
