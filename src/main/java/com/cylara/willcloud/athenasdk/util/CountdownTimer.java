package com.cylara.willcloud.athenasdk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on a given looper that can be paused and resumed. onTick gets the time left, at
 * start and then every interval; onFinish runs when it reaches 0.
 */
public abstract class CountdownTimer {
    private final long millisInFuture;
    private final long interval;
    private final Handler handler;
    /** Uptime at which the count reaches 0, while running. */
    private long stopTime;
    private long remaining;
    private boolean running;
    private boolean paused;

    public CountdownTimer(long millisInFuture, long interval, Looper looper) {
        this.millisInFuture = millisInFuture;
        this.interval = interval;
        this.remaining = millisInFuture;
        this.handler = new Handler(looper);
    }

    public abstract void onTick(long remainMillis);

    public abstract void onFinish();

    public void reset() {
        handler.removeCallbacks(tick);
        running = false;
        paused = false;
        remaining = millisInFuture;
    }

    public void start() {
        if (running) return;
        running = true;
        paused = false;
        stopTime = SystemClock.uptimeMillis() + remaining;
        handler.post(tick);
    }

    public void pause() {
        if (!running) return;
        handler.removeCallbacks(tick);
        remaining = Math.max(0, stopTime - SystemClock.uptimeMillis());
        running = false;
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Goes on after delayMs from where pause left it.
     *
     * @return the milliseconds already counted before the pause
     */
    public long resume(long delayMs) {
        if (paused) {
            paused = false;
            running = true;
            stopTime = SystemClock.uptimeMillis() + delayMs + remaining;
            handler.postDelayed(tick, delayMs);
        }
        return millisInFuture - remaining;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = stopTime - SystemClock.uptimeMillis();
            if (left <= 0) {
                running = false;
                remaining = 0;
                onFinish();
                return;
            }
            onTick(left);
            handler.postDelayed(this, Math.min(interval, left));
        }
    };
}
