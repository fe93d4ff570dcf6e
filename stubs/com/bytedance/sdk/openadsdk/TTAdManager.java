// Stand-in for the ByteDance (Pangle) ad SDK's TTAdManager (an ad service, not rebuilt). The loaders
// it makes serve no ads: each splash request answers onError on the main thread, so the caller's
// no-ad path runs.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdManager {
    /** The code the SDK gives when it has no ad to fill the request. */
    public static final int NO_AD = 20001;

    public TTAdNative createAdNative(Context context) {
        return (adSlot, listener, timeoutMillis) -> new Handler(Looper.getMainLooper()).post(
                () -> listener.onError(NO_AD, "no ad for code " + adSlot.getCodeId()));
    }
}
