package com.zaltator.android.appstore.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zaltator.android.appstore.AppStoreWrapper;

/**
 * Keeps the process up for the download engine: started at start-up, and restarted by the
 * system after the process was killed, when it loads the stored downloads again.
 */
public class DownloadService extends Service {

    public static void initialize() {
        Context context = AppStoreWrapper.getInstance().getApplicationContext();
        context.startService(new Intent(context, DownloadService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> DownloadManager.getInstance().dbProvider.initialize(), "DownloadService").start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
