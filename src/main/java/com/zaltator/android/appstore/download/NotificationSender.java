/*
 * Wraps a NotificationCompat builder tied to one notification id, so callers can set title, text,
 * icon, progress and flags and then post or cancel it through the system NotificationManager. The
 * constructor makes sure the shared channel exists on API 26 and later and points the builder at
 * that channel before any setter runs. Show, post and cancel use the id given at construction
 * unless a caller passes another id.
 */
package com.zaltator.android.appstore.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.AppStoreWrapper;

public class NotificationSender {

    /**
     * Shared by all instances; once it is set, createChannel skips building a channel again.
     */
    private static NotificationChannel channel;
    private NotificationCompat.Builder builder;
    /**
     * Reposting with the same id replaces the notification already shown instead of adding a
     * second one.
     */
    private int id;
    private Notification notification;

    public NotificationSender(int id) {
        this.id = id;
        builder = new NotificationCompat.Builder(AppStoreWrapper.getInstance().getApplicationContext());
        // Passing false selects the "AppStoreNotification" id, which matches the channel id set on
        // the next line; on API 26 and later a notification whose channel does not exist is not
        // shown.
        createChannel(false);
        builder.setChannelId("AppStoreNotification");
    }

    public void setTitle(String title) {
        builder.setContentTitle(title);
    }

    public void setText(String text) {
        builder.setContentText(text);
    }

    public void setIcon(int iconRes) {
        builder.setSmallIcon(iconRes);
    }

    // Shows the progress when the flag is set, and removes the progress bar otherwise.
    public void setProgress(int progress, boolean show) {
        if (show) {
            // The maximum is fixed at 100, so progress acts as a percentage. The bar is always
            // indeterminate, so it animates and does not show progress.
            builder.setProgress(100, progress, true);
        } else {
            // A maximum and progress of 0 with indeterminate off tells the builder to remove the
            // progress bar.
            builder.setProgress(0, 0, false);
        }
    }

    public void resetProgress(int progress) {
        // False makes setProgress remove the progress bar from the builder.
        setProgress(progress, false);
    }

    public void setAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
    }

    public void setOngoing(boolean ongoing) {
        builder.setOngoing(ongoing);
    }

    public int getId() {
        return id;
    }

    public void showWithIntent(Context context, PendingIntent pendingIntent) {
        // The intent must be set before building, because the Notification captures the builder
        // state at that moment.
        builder.setContentIntent(pendingIntent);
        notification = builder.getNotification();
        post(context, notification);
    }

    public void show(Context context) {
        // Builds a fresh notification on each call, so setters used since the last show take
        // effect.
        postWithId(context, id, builder.getNotification());
    }

    public void post(Context context, Notification notification) {
        postWithId(context, id, notification);
    }

    public void postWithId(Context context, int notificationId, Notification notification) {
        ((NotificationManager) context.getSystemService("notification")).notify(notificationId, notification);
    }

    public void cancel(Context context) {
        cancelById(context, id);
    }

    public void cancelById(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService("notification")).cancel(notificationId);
    }

    // Creates the shared notification channel once on Android O and later.
    private static void createChannel(boolean isPush) {
        // Below API 26 channels do not exist, so nothing is created.
        if (Build.VERSION.SDK_INT >= 26) {
            if (channel == null) {
                try {
                    NotificationManager mNotificationManager = (NotificationManager) AppStoreApplication.getInstance()
                            .getSystemService("notification");
                    String channelIds = isPush ? "AppStorePushNoti" : "AppStoreNotification";
                    String channelNames;
                    if (isPush) {
                        channelNames = "通知";
                    } else {
                        // For non-push channels the user-visible name comes from the app_name
                        // string resource.
                        channelNames = AppStoreApplication.getInstance().getResources()
                                .getString(R.string.app_name);
                    }
                    channel = new NotificationChannel(channelIds, channelNames, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription(channelNames);
                    // Channel behaviour is fixed once the channel is created, so lights, vibration
                    // and sound are turned off here before registration.
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setVibrationPattern(new long[]{0L});
                    channel.setSound(null, null);
                    mNotificationManager.createNotificationChannel(channel);
                } catch (Exception e) {
                    Log.e("NotificationSender", "NotificationSender", e);
                }
            }
            return;
        }
    }
}
