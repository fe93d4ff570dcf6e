package com.zaltator.android.appstore.datacollect;

import android.app.Activity;

import com.zaltator.android.appstore.behavior.BehaviorLogManager;
import com.zaltator.android.appstore.behavior.EventInfo;
import com.zaltator.android.appstore.manager.TimerManager;

/**
 * Records how long a screen was open: start when it is created, stop when it is destroyed; the
 * stay is written to the behaviour log as "screen@seconds".
 */
public class ActivityDataCollector {

    private final Activity activity;
    private long startTime;

    public ActivityDataCollector(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        startTime = TimerManager.getInstance().getCurrentTime();
    }

    public void stop() {
        if (startTime <= 0) {
            return;
        }
        long seconds = (TimerManager.getInstance().getCurrentTime() - startTime) / 1000;
        startTime = 0;
        BehaviorLogManager.getInstance().logEvent(new EventInfo(1, activity.getClass().getSimpleName() + "@" + seconds));
    }
}
