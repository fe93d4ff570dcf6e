// Stand-in for the push SDK's receiving service (com.melrolia.push_system.lib, not served): no push
// server connection. A message arrives as an intent with action ACTION_MESSAGE whose extras are the
// message bundle; it goes to newPushMessage, and a message the app does not handle itself is shown
// as a plain notification (extras "title" and "content") with the app's default icons; tapping it
// starts the app's activity for ACTION_CLICK with the message as its extras.
package com.melrolia.push_system.lib.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FihPushReceiveService extends Service {
    public static final String ACTION_MESSAGE = "com.melrolia.push_system.lib.action.MESSAGE";
    public static final String ACTION_CLICK = "com.melrolia.push_system.lib.action.CLICK";
    private static final String CHANNEL = "push";
    private static int notificationId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGE.equals(intent.getAction()) && intent.getExtras() != null) {
            Bundle message = intent.getExtras();
            if (!newPushMessage(message)) {
                notify(message);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void notify(Bundle message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getDefaultNotificationSmallIcon()).setLargeIcon(getDefaultNotificationBigIcon())
                .setContentTitle(message.getString("title")).setContentText(message.getString("content"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, notificationId + 1,
                        new Intent(ACTION_CLICK).setPackage(getPackageName()).putExtras(message),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(++notificationId, builder.build());
    }

    public abstract Bundle getPushInfos();

    public abstract boolean newPushMessage(Bundle message);

    public abstract int getDefaultNotificationSmallIcon();

    public abstract Bitmap getDefaultNotificationBigIcon();

    public abstract String getAccessId();

    public abstract String getAccessKey();

    public abstract String getSecretKey();
}
