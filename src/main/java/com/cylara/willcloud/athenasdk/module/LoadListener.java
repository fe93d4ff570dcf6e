package com.cylara.willcloud.athenasdk.module;

public interface LoadListener {

    /**
     * Called when the request itself finishes. LoadingActivity ignores it and waits for a load or
     * failure callback.
     */
    void onRequestComplete();
    /**
     * no error occurred while loading the request
     */
    void onLoadComplete();

    /**
     * request fails
     */
    void onRequestFailure(int errorCode, String errorMessage);
    
    /**
     * error occurred while loading the request
     */
    void onLoadFailure(int errorCode, String errorMessage);

    /**
     * time out while loading the request
     */
    void onLoadTimeOut();


    /**
     * It means user have seen me.
     */
    void onShowing();


    /**
     * When file clicked.
     */
    void onClicked();
}
