// Stand-in for the Tencent GDT ad SDK's splash ad (an ad service, not rebuilt). It serves no ads:
// each request answers onNoAD on the main thread, so the caller's no-ad path runs.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    /** The code the SDK gives when it has no ad to fill the request. */
    public static final int NO_AD = 5004;

    public SplashAD(Activity activity, ViewGroup container, View skipView, String appId, String posId,
                    final SplashADListener listener, int fetchDelay) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onNoAD(new AdError(NO_AD, "no ad for placement " + posId)));
    }
}
