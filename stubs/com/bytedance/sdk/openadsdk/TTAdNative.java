// Stand-in for the ByteDance (Pangle) ad SDK's ad loader (an ad service, not rebuilt): the members
// GDTSplashActivity calls.
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {
    void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeoutMillis);

    interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
