package com.zaltator.android.appstore.manager;

/**
 * The clock the store reads for time stamps, expiry and daily limits (milliseconds).
 */
public class TimerManager {

    private static TimerManager instance;

    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
