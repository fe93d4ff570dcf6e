/*
 * Shows a full-screen splash ad at startup and closes itself when the ad ends, fails or has hit
 * its daily limit. onCreate reads the advertising config from GeneralActionManager and checks a
 * per-day show counter kept as JSON in preferences. It then requests a GDT splash through
 * SplashAD, or goes straight to the TTAdNative splash when the config source is "toutiao". A GDT
 * no-ad result also falls back to TTAdNative if it arrives within 2000 ms of the request.
 * Callbacks from both SDKs report exposures and clicks through UMWrapper and DataCollectHelper and
 * bump the counter, while finishing is driven by the dismissReady flag across pause and resume, by
 * tasks on mainHandler and by the TT listener callbacks.
 */
package com.zaltator.android.appstore.view.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.datacollect.umeng.UMWrapper;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.GeneralActionManager;
import com.zaltator.android.appstore.manager.SelfUpgradeChecker;
import com.zaltator.android.appstore.manager.StartupInitializer;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Acts as the GDT SplashADListener itself and as a GeneralActionManager listener, so a config that
 * loads after onCreate still reaches adEngineConfig.
 */
public class GDTSplashActivity extends Activity
        implements SplashADListener, GeneralActionManager.ActionListener {

    /**
     * Two-step finish flag: onResume sets it, onPause clears it, and finishIfReady finishes only
     * when it is already set, so a dismissal that arrives while the activity is paused is held
     * until the next onResume.
     */
    public boolean dismissReady = false;
    // container that hosts the splash ad view
    private ViewGroup splashContainer;
    // skip button shown over the splash ad
    private TextView skipView;
    private View appLogo;
    private SplashAD splashAd;
    // minimum time the splash stays before finishing when no ad is available
    private int splashTimeoutMillis = 1000;
    /**
     * Advertising config from GeneralActionManager and may be null; its source field picks the ad
     * engine and its display field the daily cap. It is read in onCreate before
     * shouldShowGdtSplash and refreshed by onActionsLoaded.
     */
    private GeneralActionManager.GeneralAction adEngineConfig;
    /**
     * Time the current ad request began, set before either engine is asked; onNoAD and
     * startToutiaoAdEngine measure elapsed time from it.
     */
    private long requestStartTime = 0L;

    /**
     * Interaction flags passed to UMWrapper.reportSplashExposure; gdtSkipped is set only by
     * skipTouchListener.
     */
    private boolean gdtClicked = false;
    private boolean gdtSkipped = false;
    /**
     * Set in onADExposure and decides which callback reports a click.
     */
    private boolean gdtExposed = false;
    /**
     * Sent with every TT exposure report, so a skip or time-over report also says whether a click
     * came first.
     */
    private boolean ttAdClicked;
    private boolean ttAdSkipped;
    // flag in onAdShow
    private boolean adShown;
    private TTAdNative ttAdNative;
    private boolean ttAdResponded;
    /**
     * Marks a skip on ACTION_UP and returns false, so the touch is not consumed and the skip view
     * still handles the press as usual.
     */
    private View.OnTouchListener skipTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Log.e("GDTSplashActivity", "mSkipTouchListener, event = " + MotionEvent.actionToString(event.getAction()));
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    gdtSkipped = true;
                    break;
                case MotionEvent.ACTION_DOWN:
                default:
                    break;
            }

            return false;
        }
    };
    /**
     * Runs delayedFinishTask and timeoutFinishTask; onDestroy clears all its callbacks so neither
     * fires after the activity is gone.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts a TT splash in the same daily counter that shouldShowGdtSplash reads.
     */
    static void recordSplash() {
        updateShowCounter();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.addActivity(this);
        setContentView(R.layout.activity_gdt_splash);
        applyImmersiveWindow(this);
        // Set to true here and back to false in onDestroy, so the pair brackets the splash's
        // lifetime.
        SelfUpgradeChecker.getInstance().setPromptDisplayed(true);

        splashContainer = findViewById(R.id.splash_container);
        skipView = findViewById(R.id.skip_view);
        appLogo = findViewById(R.id.app_logo);
        skipView.setOnTouchListener(skipTouchListener);

        // Registered before getAdvertising is read, so a config that loads later still arrives
        // through onActionsLoaded.
        GeneralActionManager.getInstance().addListener(this);
        adEngineConfig = GeneralActionManager.getInstance().getAdvertising();
        if (adEngineConfig != null) {
            Log.e("GDTSplashActivity", "SOURCE = " + adEngineConfig.source + ", mDisplay = " + adEngineConfig.display);
        } else {
            Log.e("GDTSplashActivity", "mAdEngineConfig IS NULL!~");
        }
        // The counter check depends on adEngineConfig having been read just above; when the check
        // says no, the activity closes after 1000 ms without requesting any ad.
        if (shouldShowGdtSplash()) {
            // A null config or any source other than "toutiao" uses GDT with no fetch delay.
            // Otherwise the clock starts here, so startToutiaoAdEngine sees almost no elapsed time
            // and goes on to load.
            if (adEngineConfig == null || !adEngineConfig.source.equals("toutiao")) {
                loadGdtSplash(this, splashContainer, skipView, "YOUR_GDT_APP_ID", getPosId(), this, 0);
            } else {
                requestStartTime = System.currentTimeMillis();
                startToutiaoAdEngine();
            }
        } else {
            splashContainer.postDelayed(() -> finish(), 1000);
            Log.e("GDTSplashActivity", "shouldShowGDTSplash return false, Skip GDTSplash!");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onPause(this);
    }

    private String getPosId() {
        String posId = getIntent().getStringExtra("pos_id");
        // A missing or empty pos_id extra falls back to the built-in position id.
        return TextUtils.isEmpty(posId) ? "YOUR_GDT_POS_ID" : posId;
    }

    /**
     * Stamps requestStartTime before constructing SplashAD, which is the only step taken here to
     * start the GDT request; the instance is kept in splashAd.
     */
    private void loadGdtSplash(Activity activity, ViewGroup container, View skip, String appId, String posId, SplashADListener listener, int fetchDelay) {
        requestStartTime = System.currentTimeMillis();
        splashAd = new SplashAD(activity, container, skip, appId, posId, listener, fetchDelay);
    }

    @Override
    public void onADPresent() {
        Log.e("GDTSplashActivity", "SplashADPresent");
        // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR switches the status-bar icons back to light
        // ones over the ad image. The counter update runs on the AsyncTask pool so the preference
        // parsing stays off the main thread.
        skipView.setVisibility(View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> updateShowCounter());
        hideSmallAdChildren();
    }

    /**
     * Posted to the main thread because it touches views and reads measured sizes. It treats the
     * container's first child as the ad's ViewGroup and hides each child whose measured size is
     * non-zero and below half the screen width and a quarter of its height. On a 1080x1920 screen
     * a 400x100 child is hidden and a 600x100 one is not. A first child that is missing or not a
     * ViewGroup throws, and the catch only logs it.
     */
    private void hideSmallAdChildren() {
        AppStoreUtils.postToMainThread(() -> {
            try {
                ViewGroup adWidget = (ViewGroup) splashContainer.getChildAt(0);
                Log.e("GDTSplashActivity", "SplashAdWidget : " + adWidget);
                int childCount = adWidget.getChildCount();
                for (int index = 0; index < childCount; ++index) {
                    View child = adWidget.getChildAt(index);
                    Log.e("GDTSplashActivity", "SplashAdWidget Child : " + child);
                    int width = child.getMeasuredWidth();
                    int height = child.getMeasuredHeight();
                    if (width > 0 && width < getResources().getDisplayMetrics().widthPixels / 2 && height > 0 && height < getResources().getDisplayMetrics().heightPixels / 4) {
                        child.setVisibility(View.GONE);
                    }
                }
            } catch (Throwable e) {
                Log.e("GDTSplashActivity", "GDTSplashActivity", e);
            }
        });
    }

    @Override
    public void onADClicked() {
        Log.e("GDTSplashActivity", "SplashADClicked");
        gdtClicked = true;
        // A click after the exposure callback is reported here.
        if (gdtExposed) {
            DataCollectHelper.reportGdtClick();
        }
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.e("GDTSplashActivity", "SplashADTick " + millisUntilFinished + "ms");
        // Sets the same fixed label on every tick; the remaining time is only logged.
        skipView.setText("\u8df3\u8fc7");
    }

    @Override
    public void onADExposure() {
        Log.e("GDTSplashActivity", "SplashADExposure, mUserClicked = " + gdtClicked + ", mUserSkiped = " + gdtSkipped);
        // Reports the click and skip flags as they stand at exposure, so any later interaction is
        // not part of this report.
        UMWrapper.reportSplashExposure(gdtClicked, gdtSkipped);
        DataCollectHelper.reportGdtExposure();
        gdtExposed = true;
        // A click that came before the exposure callback is reported here; later clicks are
        // reported in onADClicked.
        if (gdtClicked) {
            DataCollectHelper.reportGdtClick();
        }
    }

    @Override
    public void onADDismissed() {
        Log.e("GDTSplashActivity", "SplashADDismissed");
        // Finishes at once only while the activity is resumed; otherwise finishIfReady just sets
        // dismissReady and the next onResume finishes.
        finishIfReady();
    }

    @Override
    public void onNoAD(AdError error) {
        Log.e("GDTSplashActivity",
            String.format("onNoAD: LoadSplashADFail, eCode=%d, errorMsg=%s", error.getErrorCode(), error.getErrorMsg()));
        // Keeps the splash up for at least splashTimeoutMillis from the request. With 300 ms
        // elapsed the delay is 700 ms; with 1500 ms elapsed it is 0.
        long elapsed = System.currentTimeMillis() - requestStartTime;
        long delayMillis;
        if (elapsed > splashTimeoutMillis) {
            delayMillis = 0L;
        } else {
            delayMillis = splashTimeoutMillis - elapsed;
        }
        Log.e("GDTSplashActivity", "onNoAD: shouldDelayMills = " + delayMillis);
        // startToutiaoAdEngine below removes this task again when it falls back within 2000 ms, so
        // the task only stays pending on the path where that method finishes directly.
        mainHandler.postDelayed(delayedFinishTask, delayMillis);
        UMWrapper.reportGdtSplashNoAd(error);
        startToutiaoAdEngine();
    }

    /**
     * Falls back to TT only while no more than 2000 ms have passed since requestStartTime; a GDT
     * failure 2500 ms in finishes instead. Removing delayedFinishTask first stops the GDT no-ad
     * finish from closing the screen during the TT load.
     */
    private void startToutiaoAdEngine() {
        Log.e("GDTSplashActivity", "startTouTiaoAdEngine");
        if (System.currentTimeMillis() - requestStartTime > 2000L) {
            Log.e("GDTSplashActivity", "startTouTiaoAdEngine , timeout");
            finish();
        } else {
            mainHandler.removeCallbacks(delayedFinishTask);
            setupToutiao();
        }
    }

    /**
     * Called from onADDismissed and onResume. A call while not ready only sets the flag; a call
     * when it is already set releases and finishes.
     */
    private void finishIfReady() {
        if (dismissReady) {
            releaseResources();
            finish();
        } else {
            dismissReady = true;
        }
    }

    private void releaseResources() {
        // do nothing
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here means a dismissal that arrives while another screen is in front,
        // such as after an ad click, does not finish the activity right away.
        dismissReady = false;
        UMWrapper.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onResume(this);
        // dismissReady can only be true on entry if onADDismissed set it while the activity was
        // paused, since onPause always clears it; the held dismissal then finishes here. Setting
        // it afterwards lets the next dismissal finish directly.
        if (dismissReady) {
            finishIfReady();
        }
        dismissReady = true;
        UMWrapper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.removeActivity(this);
        SelfUpgradeChecker.getInstance().setPromptDisplayed(false);
        // Drops every pending finish task posted on mainHandler.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Consumes back and home so these keys do not leave the splash; other keys keep default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    /**
     * Lets the activity draw behind transparent system bars.
     */
    private void applyImmersiveWindow(Activity activity) {
        // On API 21 and up the content is laid out full screen behind transparent bars, with the
        // navigation bar hidden and dark status icons. API 19 and 20 only get a translucent status
        // bar; older versions are left as they are.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Daily cap check on the stored JSON counter {"timestamp": last show in ms, "times": shows
     * that day}. An empty or unreadable value shows the splash; a different calendar day resets
     * the counter and shows.
     */
    public boolean shouldShowGdtSplash() {
        String counter = PreferencesCenter.getInstance().getPreferences().getString("gdtsplash_show_counter", "");
        Log.e("GDTSplashActivity", "shouldShowGDTSplash, KEY_SHOW_COUNTER = " + counter);
        if (TextUtils.isEmpty(counter)) {
            return true;
        } else {
            try {
                JSONObject counterJson = new JSONObject(counter);
                long timestamp = counterJson.getLong("timestamp");
                int times = counterJson.getInt("times");
                Calendar now = Calendar.getInstance();
                Calendar lastShown = Calendar.getInstance();
                lastShown.setTimeInMillis(timestamp);
                // Both the day of year and the year must match for the same day; the cleared value
                // makes the next updateShowCounter start again at 1.
                if (now.get(Calendar.DAY_OF_YEAR) != lastShown.get(Calendar.DAY_OF_YEAR)
                        || now.get(Calendar.YEAR) != lastShown.get(Calendar.YEAR)) {
                    // a new day resets the counter
                    PreferencesCenter.getInstance().getPreferences().edit().putString("gdtsplash_show_counter", "").apply();
                    Log.e("GDTSplashActivity", "Span Day, Show Splash");
                    return true;
                } else {
                    // With a config and a positive display value, that value is the daily cap:
                    // display 3 and times 3 skips. A zero or negative display means no cap and
                    // leads on to the interval check.
                    if (adEngineConfig != null && adEngineConfig.display > 0 && times >= adEngineConfig.display) {
                        Log.e("GDTSplashActivity", "Day Times More Than Is " + adEngineConfig.display + ", Skip Splash!");
                        return false;
                    } else if (adEngineConfig == null && times >= 2) {
                        Log.e("GDTSplashActivity", "Day Times More Than Is 2, Skip Splash!");
                        return false;
                    } else {
                        long interval = System.currentTimeMillis() - timestamp;
                        // A last-show time in the future, for example after the clock was set
                        // back, clears the counter and skips this launch.
                        if (interval < 0L) {
                            Log.e("GDTSplashActivity", "Time Interval Is Negative, Skip Splash!");
                            PreferencesCenter.getInstance().getPreferences().edit().putString("gdtsplash_show_counter", "").apply();
                            return false;
                        } else if (interval > 0L && adEngineConfig == null && interval < 21600000L) {
                            Log.e("GDTSplashActivity", "Time Interval Too Short, Skip Splash!");
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("GDTSplashActivity", "GDTSplashActivity", e);
                PreferencesCenter.getInstance().getPreferences().edit().putString("gdtsplash_show_counter", "").apply();
                return true;  // on error, show the splash
            }
        }
    }

    /**
     * Records one show. An empty value starts {timestamp: now, times: 1}; otherwise the count goes
     * up by one, or restarts at 1 when the day of year differs, and the timestamp always moves to
     * now. Only DAY_OF_YEAR is compared here. It runs off the main thread from onADPresent and on
     * the main thread through recordSplash, and writes with apply().
     */
    private static void updateShowCounter() {
        String counter = PreferencesCenter.getInstance().getPreferences().getString("gdtsplash_show_counter", "");
        Log.e("GDTSplashActivity", "showSplashIncreaser : " + counter);
        if (TextUtils.isEmpty(counter)) {
            JSONObject counterJson;
            try {
                counterJson = new JSONObject();
                counterJson.put("timestamp", System.currentTimeMillis());
                counterJson.put("times", 1);
                PreferencesCenter.getInstance().getPreferences().edit().
                        putString("gdtsplash_show_counter", counterJson.toString()).apply();
            } catch (Exception e) {
                Log.e("GDTSplashActivity", "GDTSplashActivity", e);
                // A failed write clears the value, which shouldShowGdtSplash treats as no show yet
                // today.
                PreferencesCenter.getInstance().getPreferences().edit().putString("gdtsplash_show_counter", "").apply();
            }
        } else {
            try {
                JSONObject counterJson = new JSONObject(counter);
                long timestamp = counterJson.getLong("timestamp");
                int times = counterJson.getInt("times");
                Calendar now = Calendar.getInstance();
                Calendar lastShown = Calendar.getInstance();
                lastShown.setTimeInMillis(timestamp);
                boolean newDay;
                if (now.get(Calendar.DAY_OF_YEAR) != lastShown.get(Calendar.DAY_OF_YEAR)) {
                    newDay = true;
                } else {
                    newDay = false;
                }
                JSONObject updatedJson = new JSONObject();
                if (newDay) {
                    // a new day restarts the count at 1
                    updatedJson.put("timestamp", System.currentTimeMillis());
                    updatedJson.put("times", 1);
                } else {
                    updatedJson.put("timestamp", System.currentTimeMillis());
                    updatedJson.put("times", times + 1);
                }
                PreferencesCenter.getInstance().getPreferences().edit().
                        putString("gdtsplash_show_counter", updatedJson.toString()).apply();
            } catch (Exception e) {
                Log.e("GDTSplashActivity", "GDTSplashActivity", e);
                // Unreadable stored JSON is cleared, so this show goes uncounted and the next one
                // starts at 1.
                PreferencesCenter.getInstance().getPreferences().edit().putString("gdtsplash_show_counter", "").apply();
            }
        }
    }

    /**
     * Posted by onNoAD; releaseResources does nothing, so running this amounts to finish().
     */
    Runnable delayedFinishTask = new Runnable() {
        @Override
        public void run() {
            releaseResources();
            finish();
        }
    };
    @Override
    public void onActionsLoaded() {
        // Refreshes the config after a late load; this affects only later reads of adEngineConfig,
        // not the engine already chosen in onCreate.
        adEngineConfig = GeneralActionManager.getInstance().getAdvertising();
        if (adEngineConfig != null) {
            Log.e("GDTSplashActivity", "SOURCE = " + adEngineConfig.source + ", mDisplay = " + adEngineConfig.display);
        }
    }

    // Toutiao splash ad
    private void setupToutiao() {
        Log.e("GDTSplashActivity", "setupTouTiao");
        // The fullscreen flag is set for the TT view. timeoutFinishTask is posted before the load
        // so the screen closes after 3000 ms unless onSplashAdLoad cancels it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ttAdNative = StartupInitializer.getAdManager().createAdNative(this);

        mainHandler.postDelayed(timeoutFinishTask, 3000);

        loadToutiaoSplash();
    }

    private void loadToutiaoSplash() {
        // Asks for the TT splash with deep links allowed and a 1080x1920 image size. The 3000
        // passed to loadSplashAd is the SDK's own load timeout, separate from timeoutFinishTask.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_TOUTIAO_CODE_ID")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @MainThread
            @Override
            public void onError(int code, String message) {
                // An error reports no ad with the SDK's code and message, then finishes.
                Log.e("GDTSplashActivity", message);
                ttAdResponded = true;
                Log.e("GDTSplashActivity", message);
                UMWrapper.reportToutiaoSplashNoAd(code, message);
                finish();
            }

            @MainThread
            @Override
            public void onTimeout() {
                ttAdResponded = true;
                // The SDK timeout is reported as a no-ad result with code -100, then the activity
                // finishes.
                UMWrapper.reportToutiaoSplashNoAd(-100, "\u5f00\u5c4f\u5e7f\u544a\u52a0\u8f7d\u8d85\u65f6");
                Log.e("GDTSplashActivity", "\u5f00\u5c4f\u5e7f\u544a\u52a0\u8f7d\u8d85\u65f6");
                finish();
            }

            @MainThread
            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.e("GDTSplashActivity", "\u5f00\u5c4f\u5e7f\u544a\u8bf7\u6c42\u6210\u529f");
                ttAdResponded = true;
                // Any load response cancels the 3000 ms fallback finish; a response without an
                // ad finishes at once, otherwise the interaction callbacks decide when to finish.
                mainHandler.removeCallbacks(timeoutFinishTask);
                if (ad == null) {
                    finish();
                    return;
                }
                // The TT view replaces anything already in the container, and the show is counted
                // as soon as the view is attached, before onAdShow fires.
                View view = ad.getSplashView();
                splashContainer.removeAllViews();
                splashContainer.addView(view);
                recordSplash();
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d("GDTSplashActivity", "onAdClicked");
                        Log.e("GDTSplashActivity", "\u5f00\u5c4f\u5e7f\u544a\u70b9\u51fb");
                        ttAdClicked = true;
                        UMWrapper.reportToutiaoSplashExposure(ttAdClicked, ttAdSkipped);
                        DataCollectHelper.reportToutiaoClick();
                        DataCollectHelper.reportToutiaoExposure();
                        finish();
                    }

                    @Override
                    public void onAdShow(View view, int type) {

                        Log.d("GDTSplashActivity", "onAdShow");
                        Log.e("GDTSplashActivity", "\u5f00\u5c4f\u5e7f\u544a\u5c55\u793a");
                        adShown = true;
                    }

                    @Override
                    public void onAdSkip() {
                        // A skip sends the exposure report with ttAdSkipped set and finishes; no
                        // click event is sent here.
                        Log.d("GDTSplashActivity", "onAdSkip");
                        Log.e("GDTSplashActivity", "\u5f00\u5c4f\u5e7f\u544a\u8df3\u8fc7");
                        ttAdSkipped = true;
                        UMWrapper.reportToutiaoSplashExposure(ttAdClicked, ttAdSkipped);
                        DataCollectHelper.reportToutiaoExposure();
                        finish();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("GDTSplashActivity", "onAdTimeOver");
                        Log.e("GDTSplashActivity", "\u5f00\u5c4f\u5e7f\u544a\u5012\u8ba1\u65f6\u7ed3\u675f");
                        // finish() only schedules the close, so the reports after it still run.
                        finish();
                        UMWrapper.reportToutiaoSplashExposure(ttAdClicked, ttAdSkipped);
                        DataCollectHelper.reportToutiaoExposure();
                    }
                });

            }
        }, 3000);
    }

    /**
     * Fallback close posted by setupToutiao at 3000 ms; onSplashAdLoad removes it and onDestroy
     * clears it.
     */
    private Runnable timeoutFinishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
}
