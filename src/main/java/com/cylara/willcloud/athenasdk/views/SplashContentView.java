/*
 * Builds a splash ad view. The constructor inflates the layout, applies the host app's optional
 * logo drawable and text, looks up the ad for the seat, and fills the content zone with one of
 * three things: an image background, a GIF shown in a web view, or a video. Which one is chosen
 * from the resource URL's extension, and a countdown is then prepared. The host must call
 * setShowCallBack before onStart, then drive onStart, onPause, onResume and onDestroy from its own
 * lifecycle. Setup failures only set initFailed, which onStart and onResume report through
 * onError. GIF and video data is copied to a per-ad file that onDestroy deletes.
 */
package com.cylara.willcloud.athenasdk.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cylara.willcloud.athenasdk.AthenaMain;
import com.cylara.willcloud.athenasdk.R;
import com.cylara.willcloud.athenasdk.util.CountdownTimer;
import com.cylara.willcloud.athenasdk.util.ImageDecoder;
import com.cylara.willcloud.athenasdk.util.Logger;
import com.cylara.willcloud.athenasdk.util.ScreenUtil;
import com.cylara.willcloud.athenasdk.util.StreamUtils;
import com.cylara.willcloud.athenasdk.module.AdInfo;
import com.cylara.willcloud.athenasdk.module.AdSizeMode;

import java.io.File;
import java.io.InputStream;

public class SplashContentView extends FrameLayout{
    /**
     * Set when the seat has no ad, the type is unknown, the resource stream or bitmap is missing,
     * or filling throws; nothing clears it again.
     */
    private boolean initFailed = false;
    private FrameLayout contentZone;
    private VideoView videoView;
    private AthenaGifWebView gifWebView;
    private ImageView logoImage;
    private TextView logoText;
    private Button skipButton;
    private SplashCallback callback;
    private CountdownTimer countdownTimer = null;
    private File cacheFile = null;
    private AdInfo adInfo;

    public SplashContentView(Context context, int seatId) {
        this(context, null, seatId);
    }

    public SplashContentView(Context context, AttributeSet attrs, int seatId) {
        super(context, attrs);

        if (!(context instanceof Activity)) {
            Logger.warn("SplashAdView:: context not instanceof Activity.");
        }

        inflate(context, R.layout.splash_view_layout, this);
        skipButton = (Button) findViewById(R.id.btn_skip);
        logoImage = (ImageView) findViewById(R.id.app_load_logo);
        if (null != logoImage) {
            // getIdentifier returns 0 when the host package defines no such resource, so the
            // layout's default logo stays.
            int id = getResources().getIdentifier("athena_splash_logo", "drawable", getContext().getPackageName());
            if (id != 0) {
                logoImage.setImageResource(id);
            }
        }

        logoText = (TextView) findViewById(R.id.app_load_logo_text);
        if (null != logoText) {
            int id = getResources().getIdentifier("athena_splash_logo_text", "string", getContext().getPackageName());
            if (id != 0) {
                logoText.setText(id);
            }
        }

        contentZone = (FrameLayout) findViewById(R.id.ad_content_zone);

        adInfo = AthenaMain.getSDKManager(context).getSeatResponse(seatId);
        // With no ad, both the skip-button setup and the content fill are skipped, so
        // countdownTimer stays null and onStart reports the failure.
        if(adInfo == null) {
            initFailed = true;
            return;
        }

        updateSkipButton(adInfo.isSkippable());
        fillAdContent(adInfo);
    }



    public boolean isInitFailed() {
        return initFailed;
    }

    //in case of (not skippable), replace skipbutton
    private void updateSkipButton(boolean isSkippable){
        // The replacement goes into the same parent but is appended at its end, and the field is
        // reassigned so the countdown later writes into the new button.
        if(!isSkippable) {
            ViewGroup parent = (ViewGroup) skipButton.getParent();
            parent.removeView(skipButton);
            skipButton = (Button) LayoutInflater.from(getContext()).inflate(R.layout.non_skip_btn,parent, false);
            parent.addView(skipButton);
        }

        // This local shadows the field and is looked up again by id; a click handler is attached
        // only when the ad is skippable.
        Button skipButton = (Button) findViewById(R.id.btn_skip);
        if(skipButton != null && isSkippable) {
            skipButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onSkip("","User Force Skip.");
                }
            });
        }
    }

    private void fillAdContent(AdInfo adInfo) {
        String adTypeName = adInfo.getTypeName();
        int durationSeconds = adInfo.getDisplayDuration();
        boolean isSkippable = adInfo.isSkippable();

        // The extension overrides the server type name, case-insensitively. For example,
        // ".../a.png" becomes "PNG" and is treated as "image"; any other ending keeps
        // getTypeName().
        String resName = adInfo.getResourceUrl().toUpperCase();
        if (resName.endsWith("JPG") || resName.endsWith("JPEG") || resName.endsWith("PNG")) {
            adTypeName = "image";
        } else if (resName.endsWith("GIF")) {
            adTypeName = "gif";
        } else if (resName.endsWith("MP4"))  {
            adTypeName = "video";
        }

        Logger.debug("Start Filling AdContent.  TYPE = " + adTypeName + " | DisplayDuration =" +durationSeconds);
        try {
            // A null type name makes the String switch throw NullPointerException, which the catch
            // below turns into a failure.
            switch (adTypeName) {
                case "image":
                    fillImage();
                    // The countdown is created even if the fill returned early with initFailed
                    // set; onStart reports the error before any timer is started.
                    startCountdown(durationSeconds, isSkippable);
                    break;
                case "gif":
                    fillGif();
                    startCountdown(durationSeconds, isSkippable);
                    break;
                case "video":
                    fillVideo();
                    startCountdown(durationSeconds, isSkippable);
                    break;
                default:
                    // fillAdContent runs only from the constructor, before setShowCallBack can be
                    // called, so callback is null here and this branch only marks the failure.
                    initFailed = true;
                    if (callback != null) {
                        callback.onError("","No Matched Ad View");
                    }
            }
        } catch (Exception e) {
            initFailed = true;
            Logger.error("Fill Ad Content Failed: " + e.getMessage());
        }
    }

    private void fillGif() {
        gifWebView = new AthenaGifWebView(getContext());
        WebSettings webSetting = gifWebView.getSettings();
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLoadsImagesAutomatically(true);

        // The web view is attached before the stream is opened, so a missing resource leaves an
        // empty web view in the zone.
        contentZone.removeAllViews();
        contentZone.addView(gifWebView);
        gifWebView.setOnClickListener(clickListener);

        InputStream inputStream = AthenaMain.getSDKManager(getContext()).openResource(adInfo.getResourceUrl());
        if (inputStream == null) {
            initFailed = true;
            return;
        }

        // The file name is the ad id, so showing the same ad again overwrites the earlier copy.
        cacheFile = getCacheFile(adInfo.getAdId());
        StreamUtils.copyToFile(inputStream, cacheFile);
        StreamUtils.closeQuietly(inputStream);

        Logger.debug("Fill Video From Disk Lru Cache");
        // The file: URL relies on setAllowFileAccess(true) above.
        gifWebView.loadUrl("file:" + cacheFile.getAbsolutePath());
    }

    private void fillVideo() {
        videoView = new VideoView(getContext());
        contentZone.removeAllViews();
        contentZone.addView(videoView);
        InputStream inputStream = AthenaMain.getSDKManager(getContext()).openResource(adInfo.getResourceUrl());
        if (inputStream == null) {
            initFailed = true;
            return;
        }

        cacheFile = getCacheFile(adInfo.getAdId());
        StreamUtils.copyToFile(inputStream, cacheFile);
        StreamUtils.closeQuietly(inputStream);

        Logger.debug("FillVideo From Disk Lru Cache");
        // The video is only prepared here; playback begins in onStart.
        videoView.setVideoURI(Uri.fromFile(cacheFile));

        videoView.setOnClickListener(clickListener);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                callback.onError("0", "VideoView Play Error what:" + what + ", extra:" + extra);
                // Returning true tells the player the error is handled, so VideoView shows no
                // error dialog of its own.
                return true;
            }
        });
    }

    private void fillImage() {
        InputStream inputStream = AthenaMain.getSDKManager(getContext()).openResource(adInfo.getResourceUrl());
        if (inputStream == null) {
            initFailed = true;
            return;
        }

        // The bitmap is decoded for the target size, and the content zone is later resized to that
        // same size so the background matches it.
        Point displaySize = getDisplaySize(adInfo.getSizeMode());
        Bitmap cachedBitmap = ImageDecoder.decode(inputStream, adInfo.getSizeMode().getScaleType(), displaySize);
        StreamUtils.closeQuietly(inputStream);

        if (cachedBitmap == null) {
            Logger.error("NULL Cached Bitmap.");
            initFailed = true;
            return;
        }

        if (contentZone == null) {
            Logger.error("Null Content View.");
            initFailed = true;
            return;
        }

        applyViewSize(contentZone, displaySize);

        contentZone.setBackground(new BitmapDrawable(getResources(), cachedBitmap));
        contentZone.setOnClickListener(clickListener);
    }

    private int getLogoViewHeight() {
        // Returns the logo panel's dimension only when the layout contains logo_layout, otherwise
        // 0.
        int logoPanelHeight = 0;
        if (findViewById(R.id.logo_layout) != null) {
            logoPanelHeight = getResources().getDimensionPixelSize(R.dimen.splash_logo_height);
        }
        return logoPanelHeight;
    }

    private Point getDisplaySize(@NonNull AdSizeMode type) {
        String typeName = "";
        Point size = ScreenUtil.getScreenSize(getContext());
        int mode = type.getMode();
        // Mode 1 leaves room for the logo panel: with a 1920px-high screen and a 300px panel, the
        // height becomes 1620. Modes 0 and -1, and any other value, keep the full screen size.
        if (mode == 1) {
            typeName = "FLAG_TWO_THIRD_SCREEN";
            size.y = size.y - getLogoViewHeight();
        } else if (mode == 0) {
            typeName = "FLAG_FULLSCREEN";
        } else if (mode == -1) {
            typeName = "FLAG_OTHER_TYPE_SCREEN";
        }

        Logger.info("Size Mode["+typeName+"], Corrected W " + size.x + ", H " + size.y);
        return size;
    }

    private void applyViewSize(View view, Point size) {
        // Needs existing layout params, which contentZone has because it was inflated into this
        // layout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size.x;
        params.height = size.y;
        view.setLayoutParams(params);
    }

    @SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
    private File getCacheFile(int adId) {
        File dir = new File(getContext().getFilesDir(), "tmp");
        // A plain file named "tmp" would block mkdir, so it is deleted first.
        if (dir.isFile()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdir();
        }

        return new File(dir, String.valueOf(adId));
    }

    /**
     * The same listener is shared by the image zone, the GIF view and the video. It reports the
     * click, launches the ad's intent if there is one (logging start failures instead of
     * throwing), then stops the video and destroys the GIF view. The countdown is not stopped
     * here.
     */
    private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("Content Clicked "+ adInfo.getClickUrl());
                callback.onClick("");
                Intent intent = adInfo.createClickIntent(getContext());

                if (intent != null) {
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        Logger.error("Fail to start explicit activity:" + e.getMessage());
                    }

                }

                releaseVideo();
                releaseGifWebView();
            }
        };

    private void startCountdown(int durationSeconds, final boolean isSkipable) {
        final String skipHint = getResources().getString(R.string.skipHint);

        // Both spans cover only the digits, from 0 to seconds.length(), so the skip hint keeps the
        // button's own style.
        final ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ccffffff"));
        final StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);

        // The duration is given in milliseconds and the callbacks run on the main looper, so they
        // can update skipButton. The timer is only built here and started in onStart.
        countdownTimer = new CountdownTimer(durationSeconds * 1000, 500, Looper.getMainLooper()) {
            @Override
            public void onTick(long remainMillis) {
                // The cast applies before the division, and the +1 rounds the display up: 4300 ms
                // gives 4 + 1 = 5, and anything between 1 and 999 ms shows 1.
                int remain = (int) remainMillis / 1000;
                remain += 1;
                String seconds = Integer.toString(remain);
                SpannableString ss = new SpannableString(seconds + (isSkipable ? " " + skipHint : ""));
                ss.setSpan(colorSpan, 0, seconds.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(styleSpan, 0, seconds.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                skipButton.setText(ss);
            }

            @Override
            public void onFinish() {
                String seconds = "0";
                SpannableString ss = new SpannableString(seconds + (isSkipable ? " " + skipHint : ""));
                ss.setSpan(colorSpan, 0, seconds.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(styleSpan, 0, seconds.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                skipButton.setText(ss);

                // Unlike the other callbacks, which receive "", finish passes a null id.
                callback.onFinish(null);
            }
        };
    }

    public final void setAdDetailShowOnLockScreen(boolean onLockScreen) {

    }

    public final void setAutoDismiss(boolean autoDismiss) {

    }

    public final void setShowCallBack(SplashCallback listener) {
        // onStart, onResume and the click, skip and video-error listeners all call callback
        // without a null check.
        this.callback = listener;
    }

    public final String getAdTitle() {
        return null;
    }

    public final String getAdDescription() {
        return null;
    }


    public final void onStart() {
        Logger.info("Splash Content View OnStart");
        // The fade-in is set before the failure check, so it applies even when only an error is
        // reported.
        setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        if (isInitFailed()) {
            Logger.error("Splash Content View init Failed");
            callback.onError("", "init Failed");
            return;
        }

        callback.onShow("");
        if (videoView != null) {
            // A video that is already playing is paused before start is called.
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            Logger.info("Video View onStart ");
            videoView.start();
        }
        if (countdownTimer != null) {
            // Resetting before starting makes each onStart count the full display duration again.
            countdownTimer.reset();
            countdownTimer.start();
        }

    }

    public final void onResume() {
        Logger.info("Splash Content View OnResume");
        if (isInitFailed()) {
            Logger.error("Splash Content View init Failed");
            callback.onError("", "initFailed");
            return;
        }
        // If the timer was not paused, position stays 0 and the video seeks to its start.
        long position = 0L;
        if (countdownTimer != null && countdownTimer.isPaused()) {
            position = countdownTimer.resume(500);
        }

        if (videoView != null) {
            Logger.debug("Video View seek to " + (position > 500 ? position - 500 : 0));
            // The video is placed 500 ms behind the resumed position: 3200 gives 2700, and
            // anything up to 500 gives 0.
            videoView.seekTo((int) (position > 500 ? position - 500 : 0));
            // Playback resumes 500 ms later. The null check is needed because a click or onDestroy
            // may release the video in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoView != null) {
                        videoView.start();
                    }
                }
            }, 500);
        }
    }

    public final void onPause() {
        Logger.info("Splash Content View Paused");
        if (videoView != null) {
            Logger.debug("Video View onPause ");
            videoView.pause();
        }

        if (countdownTimer != null) {
            // The timer is paused rather than dropped so onResume can continue it.
            countdownTimer.pause();
        }
    }

    public final void onDestroy() {
        Logger.info("Splash Content View Destroy");
        Drawable background = contentZone.getBackground();
        // Detaching the drawable's callback stops it from holding a reference to the zone after
        // removal.
        if (background != null) {
            contentZone.setBackground(null);
            background.setCallback(null);
        }

        if (countdownTimer != null) {
            countdownTimer.pause();
            // Nulling the timer makes later onStart and onResume calls skip it.
            countdownTimer = null;
        }

        releaseGifWebView();
        releaseVideo();
        // Only the GIF and video paths set cacheFile; images are decoded straight from the stream.
        if (cacheFile != null) {
            cacheFile.delete();
        }
    }

    private void releaseVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    private void releaseGifWebView() {
        if (gifWebView != null) {
            // A blank page replaces the GIF before the view is removed and destroyed. The
            // getParent cast expects the view to be attached, and a second call does nothing
            // because the field is nulled.
            gifWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            gifWebView.clearHistory();
            ViewGroup parent = (ViewGroup)gifWebView.getParent();
            parent.removeView(gifWebView);
            gifWebView.destroy();
            gifWebView = null;
        }
    }

    public interface SplashCallback {
        void onShow(String id);
        void onError(String id, String errorMsg);
        void onFinish(String id);
        void onSkip(String id, String errorMsg);
        void onClick(String id);
    }
}
