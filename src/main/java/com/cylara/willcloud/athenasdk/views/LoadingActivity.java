/*
 * Runs the SDK's splash screen for one ad seat. It resolves the seat id, leaves at once if the
 * seat is marked to skip once, and checks permissions. It then asks the SDK manager to load the
 * seat's ad and, when the ad loads, swaps its layout for a SplashContentView. Failures, time-outs,
 * a critical denial and every end of the splash go through navigateTo(), which starts this
 * package's athena.intent.action.MAIN activity and finishes. The shared navigatedToMain flag makes
 * that hand-off happen once and stops a late load from showing the splash. startTime holds the
 * screen up for at least 500 ms.
 */
package com.cylara.willcloud.athenasdk.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evenwell.DataCollect.DataCollect;
import com.cylara.willcloud.athenasdk.AthenaMain;
import com.cylara.willcloud.athenasdk.R;
import com.cylara.willcloud.athenasdk.util.DeviceInfo;
import com.cylara.willcloud.athenasdk.util.Logger;
import com.cylara.willcloud.athenasdk.util.ScreenUtil;
import com.cylara.willcloud.athenasdk.module.CommonConstants;
import com.cylara.willcloud.athenasdk.module.DebugMode;
import com.cylara.willcloud.athenasdk.module.LoadListener;

import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends Activity {

    /**
     * Created only in showSplash() and null until an ad has loaded, which is why the lifecycle
     * methods check it before forwarding.
     */
    private SplashContentView splashView;
    /**
     * The seat this screen serves. It is resolved in onCreate() and is the key for every SDK
     * manager call and data-collect event here.
     */
    private int seatId;

    /**
     * Set by navigateTo() after its hand-off. onLoadComplete() reads it to drop a load that
     * finishes after the screen has left.
     */
    private boolean navigatedToMain = false;
    
    /**
     * Assigned only at the end of onCreate(). A navigateTo() called from the skip or permission
     * paths still sees 0 here, so it computes a negative wait and leaves at once.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        setTransparentStatusBar(this);
        Logger.info("LoadingActivity.onCreate()");
        
        // A value at or below 0 falls back to the SDK manager's splash seat, and an enabled debug
        // mode overrides both.
        seatId = DeviceInfo.getIntValue(getApplicationContext(), "ATHENA_SPLASH_SEAT_ID");
        if (seatId <= 0){
            seatId = AthenaMain.getSDKManager(getApplicationContext()).getSpecificSplashId();
        }
        DebugMode debugMode = DebugMode.getInstance();
        if (null != debugMode && debugMode.isEnabled()) {
            seatId = debugMode.getSeatId();
            Logger.warn("Sys Debug Mode, reset Seat ID " + seatId);
        }

        // Logos are set before the skip check, so they are set on the skip path too; navigateTo()
        // clears them again before leaving.
        setLogoResources();
        if (shouldSkipSplash()){
            Logger.notice("App Requests Skip Splash.");
            navigateTo("athena.intent.action.MAIN");
            return;
        }
        
        checkAndRequestPermissions(CommonConstants.REQUIRED_PERMISSIONS);

        startTime = System.currentTimeMillis();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info("Loading Activity onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Asks AthenaMain whether this seat is flagged to skip its splash once. navigateTo() checks
     * the same flag to decide whether to save seat info.
     */
    private boolean shouldSkipSplash(){
        return AthenaMain.isSkipOnce(seatId);
    }

    /**
     * Undoes setLogoResources(); setImageResource(0) removes the drawable. It touches views, so
     * callers must run it on the main thread.
     */
    private void resetLogo(){
        ImageView logoView = (ImageView) this.findViewById(R.id.app_load_logo);
        if (null != logoView) {
            logoView.setImageResource(0);
        }
        TextView logoTextView = (TextView) this.findViewById(R.id.app_load_logo_text);
        if (null != logoTextView) {
            logoTextView.setText(null);
        }
    }
    /**
     * Looks up the host app's drawable athena_splash_logo and string athena_splash_logo_text by
     * name in this package. getIdentifier() returns 0 when a resource is absent, so the layout's
     * defaults stay in place.
     */
    private void setLogoResources() {
        ImageView logoView = (ImageView) this.findViewById(R.id.app_load_logo);
        if (null != logoView) {
            int logoId = this.getResources().getIdentifier("athena_splash_logo", "drawable", this.getPackageName());
            if (logoId != 0) {
                logoView.setImageResource(logoId);
            }
        }
        TextView logoTextView = (TextView) this.findViewById(R.id.app_load_logo_text);
        if (null != logoTextView) {
            int resId = this.getResources().getIdentifier("athena_splash_logo_text", "string", this.getPackageName());
            if (resId != 0) {
                logoTextView.setText(resId);
            }
        }
    }

    /**
     * On API 21 and up, it clears the translucent bar flags and lets the layout extend under the
     * status bar. It also hides the navigation bar in sticky immersive mode, asks for dark status
     * bar icons and paints both bars transparent. On API 19 and 20 only the status bar turns
     * translucent, and older versions are left alone. onResume() applies it again.
     */
    private void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );

            // Needed for setStatusBarColor() and setNavigationBarColor() to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
        }
    }

    /**
     * Sends the seat id with the screen size and OPTION_DEFAULT; the outcome arrives on
     * loadListener below.
     */
    private void requestSplashAd(){
        Point screenSize = ScreenUtil.getScreenSize(getApplicationContext());
        AthenaMain.getSDKManager(getApplicationContext()).requestForAdSeat(seatId, loadListener, screenSize, CommonConstants.OPTION_DEFAULT);
    }

    /**
     * Receives the ad request's outcome. Request failure, load failure and time-out all go to the
     * main screen. A completed load shows the splash unless the screen has already left, and the
     * other callbacks do nothing here.
     */
    private LoadListener loadListener = new LoadListener() {
        @Override
        public void onRequestComplete() {
        }

        @Override
        public void onRequestFailure(int errCode, String errMessage) {
            Logger.info("LoadingActivity onRequestFailure. Result Code " + errCode + ", Detail " + errMessage);
            // 已请求，但失败，跳首页
            navigateTo("athena.intent.action.MAIN");
        }

        @Override
        public void onLoadComplete() {
            if (!navigatedToMain) {
                // 确认未跳首页，页面还在，否则，什么都不做
                Logger.info("LoadingActivity onLoadComplete");
                // showSplash() replaces the content view, so it is posted to the main looper
                // instead of running on the calling thread.
                new Handler(LoadingActivity.this.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showSplash();
                    }
                });
            }else {
                Logger.info("LoadingActivity onLoadComplete But Expired, Do Nothing");
            }

            // Seat info is saved on every load completion, including one that arrives after the
            // screen has left.
            AthenaMain.getSDKManager(getApplicationContext()).saveSeatInfo(seatId, "Loading Activity LoadComplete");
        }

        @Override
        public void onLoadFailure(int errCode, String errMessage) {
            Logger.info("LoadingActivity onLoadFailure. Result Code " + errCode + ", Detail " + errMessage);
            navigateTo("athena.intent.action.MAIN");
        }

        @Override
        public void onLoadTimeOut() {
            Logger.info("LoadingActivity onLoadTimeOut");
            navigateTo("athena.intent.action.MAIN");
        }

        @Override
        public void onShowing() {

        }

        @Override
        public void onClicked() {

        }
    };

    /**
     * Handles only request code 3346, whose case falls through to the default break. Empty results
     * leave the screen as it is. Otherwise it requests the ad when nothing was denied or only
     * non-critical permissions were, and it leaves for the main screen at the first denied
     * critical one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        switch (requestCode){
            case 3346:{
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();

                    for(int index = 0; index < grantResults.length; index ++){
                        if (grantResults[index] != PackageManager.PERMISSION_GRANTED){
                            deniedPermissions.add(permissions[index]);
                        }
                    }

                    if (deniedPermissions.isEmpty()) {
                        Logger.info("All Permission Granted.");
                        requestSplashAd();

                        return;
                    }else{
                        for (String deniedPermission : deniedPermissions) {
                            if (CommonConstants.CRITICAL_PERMISSIONS.get(deniedPermission)) {
                                Logger.info("Critical Permission Have Been Denied:" + deniedPermission);
                                navigateTo("athena.intent.action.MAIN");
                                return;
                            }
                        }
                    }
                    
                    // all critical permissions have been approved.
                    Logger.info("All Critical Permissions Granted.");
                    requestSplashAd();
                }
            }
            default:
                break;
        }
    }

    /**
     * Checks each permission with ContextCompat, collects those not granted and ORs their
     * CRITICAL_PERMISSIONS flags together. With nothing missing, or only non-critical ones, the ad
     * is requested; any missing critical permission sends the screen to main instead. For example,
     * a missing READ_PHONE_STATE maps to false, so the ad is still requested.
     */
    private void checkAndRequestPermissions(@NonNull final String[] permissions){
        List<String> failedPermissions = new ArrayList<>();
        boolean hasCriticalPermission = false;
        for (String permission : permissions){
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, permission)){
                failedPermissions.add(permission);
                hasCriticalPermission |= (CommonConstants.CRITICAL_PERMISSIONS.get(permission));
            }
        }

        if (failedPermissions.isEmpty()){
            // all permissions have been approved.
            Logger.info("All Permissions Granted.");
            requestSplashAd();
            return;
        }

        if (hasCriticalPermission){
            Logger.info("Lack Critical Permissions, to Main...");
            navigateTo("athena.intent.action.MAIN");
        }else{
            Logger.info("Lack some non-cri Permissions, load still...");
            requestSplashAd();
        }
    }

    private void showSplash(){
        // The splash view replaces the loading layout. Every path except onShow leaves for the
        // main screen.
        splashView = new SplashContentView(this, seatId);
        setContentView(splashView);
        splashView.setShowCallBack(new SplashContentView.SplashCallback() {
            @Override
            public void onShow(String id) {
                Logger.debug("Splash View onPresent");
                AthenaMain athenaMain = AthenaMain.getSDKManager(getApplicationContext());
                // onShow sets property 1 to true and records the show time in property 6. Skip
                // and dismiss later set 1 to false and 2 to true.
                athenaMain.setSeatProperty(seatId, 1, Boolean.valueOf(true));
                athenaMain.setSeatProperty(seatId, 6, Long.valueOf(System.currentTimeMillis()));
                // Show, skip and click each send one event under 8131, with codes 8102, 8103 and
                // 8101; dismissal and error send none.
                athenaMain.sendDataCollectEvent(
                    8131,
                    8102,
                    seatId
                );
            }

            @Override
            public void onError(String id, String errorMsg) {
                Logger.debug("Splash View onFailed");
                navigateTo("athena.intent.action.MAIN");
            }

            @Override
            public void onSkip(String id, String errorMsg) {
                Logger.debug("Splash View onSkip");
                // navigateTo() returns either after starting main and calling finish() or after
                // posting a delayed retry, so the property updates and event below still run.
                navigateTo("athena.intent.action.MAIN");

                AthenaMain athenaMain = AthenaMain.getSDKManager(getApplicationContext());
                athenaMain.setSeatProperty(seatId, 1, Boolean.valueOf(false));
                athenaMain.setSeatProperty(seatId, 2, Boolean.valueOf(true));

                athenaMain.sendDataCollectEvent(
                    8131,
                    8103,
                    seatId
                );
            }

            @Override
            public void onFinish(String id) {
                Logger.debug("Splash View onDismissed");
                navigateTo("athena.intent.action.MAIN");

                AthenaMain.getSDKManager(getApplicationContext()).setSeatProperty(seatId, 1, Boolean.valueOf(false));
                AthenaMain.getSDKManager(getApplicationContext()).setSeatProperty(seatId, 2, Boolean.valueOf(true));
            }

            @Override
            public void onClick(String id) {
                navigateTo("athena.intent.action.MAIN");
                
                AthenaMain.getSDKManager(getApplicationContext()).sendDataCollectEvent(
                    8131,
                    8101,
                    seatId
                );
                
            }
        });
        splashView.onStart();
    }

    /**
     * Keeps the screen up at least 500 ms after startTime by reposting itself. The first call to
     * get past the wait resets the logo and starts this package's activity for the given action.
     * Unless the seat is skip-once, it then saves seat info and removes the seat's load listener,
     * and it finishes the activity. Later calls only set the flag again.
     */
    private void navigateTo(final String activityAction){
        // keep the loading screen up for at least 500 ms
        long waitMillis = 500 - (System.currentTimeMillis() - startTime);
        if (waitMillis > 0){
            // Caps the wait at 500 when the clock reads earlier than startTime.
            waitMillis = waitMillis > 500? 500 : waitMillis;
            Logger.info("Wait to Main: " + waitMillis);
            new Handler(LoadingActivity.this.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateTo(activityAction);
                }
            }, waitMillis);
            return;
        }

        if (!navigatedToMain) {
            Intent intent = new Intent(activityAction);
            // Limits the implicit intent to activities in this app's own package.
            intent.setPackage(this.getPackageName());

            // Views may only be touched on the main thread. Off that thread, the reset is posted
            // to the front of the main queue so it runs ahead of other pending messages.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                resetLogo();
            }else{
                new Handler(LoadingActivity.this.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        resetLogo();
                    }
                });
            }



            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing target activity is only logged, and finish() below still runs.
                Logger.warn("ActivityNotFoundException " + e.getMessage());
            }

            if (!AthenaMain.isSkipOnce(seatId)){
                AthenaMain.getSDKManager(getApplicationContext()).saveSeatInfo(seatId, "Loading Activity To Main");
                AthenaMain.getSDKManager(getApplicationContext()).removeLoadListener(seatId);
            }
            
            finish();
            
        }
        // Not reached on the waiting path, so a load that completes during the wait can still show
        // the splash before the delayed retry leaves.
        navigatedToMain = true;
    }

    /**
     * super is not called, so the back key only logs and cannot leave the splash.
     */
    @Override
    public void onBackPressed() {
        Logger.debug("LoadingActivity.onBackPressed()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("LoadingActivity.onStart()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("LoadingActivity.onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("LoadingActivity.onResume()");
        setTransparentStatusBar(this);
        if(null != splashView){
            splashView.onResume();            
        }
        
        //若系统支持com.evenwell.DataCollect特性，则调用
        if(getPackageManager().hasSystemFeature("com.evenwell.DataCollect")) {
			// Reports resume, and pause below, to DataCollect under 8131, the same id used for the
			// splash events.
			DataCollect.onResume(this, 8131);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("LoadingActivity.onPause()");
        if(null != splashView){
            splashView.onPause();
        }
        
        //若系统支持com.evenwell.DataCollect特性，则调用
        if(getPackageManager().hasSystemFeature("com.evenwell.DataCollect")) {
			DataCollect.onPause(this, 8131);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("LoadingActivity.onStop()");
    }

    @Override
    protected void onDestroy() {
        Logger.debug("LoadingActivity.onDestroy()");
        if(null != splashView){
            splashView.onDestroy();  
            splashView = null;
        }
        super.onDestroy();
    }
}
