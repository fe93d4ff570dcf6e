package com.cylara.willcloud.athenasdk.module;

import android.content.Context;
import android.graphics.Point;
import android.os.SystemClock;

import com.cylara.willcloud.athenasdk.util.DeviceInfo;
import com.cylara.willcloud.athenasdk.utils.SeatStorage;

/**
 * One request for a seat: its ad info, its limits, the splash's show flags, and the bridge to
 * the caller's LoadListener.
 */
public class SeatState {
    /** Time a seat may take from the request until its resource is ready. */
    public static final long LOAD_TIMEOUT_MS = 1200;

    public final Object listenerLock = new Object();
    private final Context context;
    private final int seatId;
    private final Point componentSize;
    private LoadListener listener;
    private volatile AdInfo adInfo;
    private long updateTime;
    private final TimeOutChecker timeOutChecker = new TimeOutChecker();

    private boolean dialogCanceled;
    private boolean weakInternet;
    private boolean playComplete;
    private boolean halt;
    private boolean destroyed;
    private long startPlayTime;

    public SeatState(Context context, int seatId, LoadListener listener, Point componentSize) {
        this.context = context;
        this.seatId = seatId;
        this.listener = listener;
        this.componentSize = componentSize;
    }

    /** Tells whether a request has outlived LOAD_TIMEOUT_MS without an outcome. */
    public class TimeOutChecker {
        private final long startTime = SystemClock.uptimeMillis();
        private volatile boolean finished;

        public boolean isTimeOut() {
            return !finished && SystemClock.uptimeMillis() - startTime >= LOAD_TIMEOUT_MS;
        }
    }

    public TimeOutChecker getTimeOutChecker() {
        return timeOutChecker;
    }

    public int getSeatId() {
        return seatId;
    }

    public Point getComponentSize() {
        return componentSize;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /** Parses seat JSON and keeps it as this seat's info; null (and the old info kept) if it is none. */
    public AdInfo parseAdInfo(String json) {
        AdInfo info = AdInfo.fromJson(json);
        if (info != null) adInfo = info;
        return info;
    }

    public void clearLoadListener() {
        listener = null;
    }

    public void onInfoLoaded() {
        synchronized (listenerLock) {
            if (listener != null) listener.onRequestComplete();
        }
    }

    public void onResourceReady() {
        timeOutChecker.finished = true;
        synchronized (listenerLock) {
            if (listener != null) listener.onLoadComplete();
        }
    }

    public void onRequestFailure(int errorCode, String errorMessage) {
        timeOutChecker.finished = true;
        synchronized (listenerLock) {
            if (listener != null) listener.onRequestFailure(errorCode, errorMessage);
        }
    }

    public void onLoadFailure(int errorCode, String errorMessage) {
        timeOutChecker.finished = true;
        synchronized (listenerLock) {
            if (listener != null) listener.onLoadFailure(errorCode, errorMessage);
        }
    }

    public void onTimeOut() {
        timeOutChecker.finished = true;
        synchronized (listenerLock) {
            if (listener != null) listener.onLoadTimeOut();
        }
    }

    /** The ad may be fetched on wifi only and the device is on another network. */
    public boolean isDataLimited() {
        return adInfo != null && adInfo.isWifiOnly()
                && DeviceInfo.getNetworkType(context) != DeviceInfo.NET_WIFI;
    }

    /** The seat was shown less than its interval ago. */
    public boolean isFreqLimited() {
        if (adInfo == null || adInfo.getInterval() <= 0) return false;
        long last = (Long) SeatStorage.get(context, lastShowKey(), 0L);
        return System.currentTimeMillis() - last < adInfo.getInterval() * 1000L;
    }

    public boolean isShowing() {
        return startPlayTime > 0 && !playComplete && !destroyed;
    }

    public void setDialogCanceled(boolean dialogCanceled) {
        this.dialogCanceled = dialogCanceled;
    }

    public void setWeakInternet(boolean weakInternet) {
        this.weakInternet = weakInternet;
    }

    public void setPlayComplete(boolean playComplete) {
        this.playComplete = playComplete;
    }

    public void setHalt(boolean halt) {
        this.halt = halt;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /** The splash went up: counts for the frequency limit and tells the listener. */
    public void setStartPlayTime(long startPlayTime) {
        this.startPlayTime = startPlayTime;
        SeatStorage.put(context, lastShowKey(), startPlayTime);
        synchronized (listenerLock) {
            if (listener != null) listener.onShowing();
        }
    }

    private String lastShowKey() {
        return seatId + "_lastShow";
    }
}
