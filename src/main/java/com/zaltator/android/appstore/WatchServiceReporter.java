/*
 * Sends a broadcast announcing the given package and class name once on start, then a heartbeat
 * broadcast every 600000 ms through a main-looper handler until stop removes the pending message.
 * Each heartbeat carries a time extra of 601000, which is 1000 more than the resend delay, and the
 * next heartbeat is scheduled only after the current one has been sent.
 */
package com.zaltator.android.appstore;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 向YLUIWatchService上报Activity事件，并定时发送心跳
 */
public class WatchServiceReporter {
    private Context context;
    private String packageName;
    private String className;

    public WatchServiceReporter(Context context, String packageName, String className) {
        this.context = context;
        this.packageName = packageName;
        this.className = className;
    }

    public void start() {
        Intent intent = new Intent();
        intent.setAction("com.yulong.action.YLUIWatchService");
        intent.putExtra("event", 4);
        intent.putExtra("type", 1);
        intent.putExtra("packageName", packageName);
        intent.putExtra("className", className);
        context.sendBroadcast(intent);
        sendHeartbeat();
    }

    private void sendHeartbeat() {
        // Removing first keeps only one heartbeat pending, even if start is called more than once.
        handler.removeMessages(0);
        Intent intent = new Intent();
        intent.setAction("com.yulong.action.YLUIWatchService");
        intent.putExtra("event", 2);
        intent.putExtra("type", 1);
        intent.putExtra("time", 601000);
        intent.putExtra("packageName", packageName);
        intent.putExtra("className", className);
        context.sendBroadcast(intent);
        handler.sendEmptyMessageDelayed(0, 600000);
    }

    /**
     * Stops the heartbeat loop; call when the owning screen is destroyed.
     */
    public void stop() {
        handler.removeMessages(0);
    }

    /**
     * Uses the main looper, so heartbeats run on the UI thread even though MainActivity calls
     * start from a pool thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            sendHeartbeat();
        }
    };

}
