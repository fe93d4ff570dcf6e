package com.zaltator.android.appstore.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.SettingsManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.FileUtils;
import com.zaltator.android.appstore.view.LargeInstallButton;
import com.zaltator.android.appstore.view.activity.DownloadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download engine. Tasks are rows of DownloadDbProvider keyed by uid (pkg_vercode); two run at
 * a time over HTTP, resuming a partial ".tmp" file with a Range request. A finished file is
 * checked against its md5 and handed to DownloadDbProvider.onDownloadFinished, which moves it in
 * place and starts the install.
 */
public class DownloadManager {

    private static DownloadManager instance;

    public final DownloadDbProvider dbProvider = new DownloadDbProvider(this);
    /** Running and waiting tasks by uid. */
    public final HashMap<String, Task> downloads = new HashMap<>();
    public boolean autoUpgradeEnabled = true;

    private final ArrayList<DownloadListener> listeners = new ArrayList<>();
    private final HashMap<String, Integer> retryCounts = new HashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean trafficDownloadAllowed;
    private NotificationSender notification;

    public interface DownloadListener {
        void onDownloadInfoChanged(DownloadInfo info);
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    /** Saves the task as waiting and queues it; a task already queued or running is left alone. */
    public void enqueue(DownloadInfo info) {
        synchronized (downloads) {
            if (downloads.containsKey(info.uid)) {
                return;
            }
            if (info.totalSize <= 0 && info.size != null) {
                info.setTotalSize(info.size, false);
            }
            info.downloadStatus = 4;
            dbProvider.save(info);
            submit(info);
        }
    }

    public void resumeDownload(String uid) {
        DownloadInfo info = find(uid);
        if (info == null || info.downloadStatus == 200) {
            return;
        }
        synchronized (downloads) {
            if (downloads.containsKey(uid)) {
                return;
            }
            setStatus(info, 4);
            submit(info);
        }
    }

    public void pauseDownload(String uid) {
        stop(uid, 2);
    }

    /** Stops the task and drops its row and partial file. */
    public void cancelDownload(String uid) {
        DownloadInfo info = find(uid);
        stop(uid, 3);
        if (info != null) {
            info.downloadStatus = 3;
            dbProvider.cancel(info);
        }
    }

    public void removeDownload(AppInfo appInfo) {
        DownloadInfo info = find(appInfo.pkg + "_" + appInfo.vercode);
        if (info == null) {
            info = dbProvider.findByPackage(appInfo.pkg);
        }
        if (info != null) {
            cancelDownload(info.uid);
        }
    }

    /** Deletes a downloaded file that can't be installed, with its row, and shows the app as online again. */
    public void removeDownloadedFile(String pkg, String path) {
        FileUtils.deleteFile(path);
        AppInfo appInfo = AppInfoManager.getInstance().getAppInfo(pkg);
        if (appInfo != null) {
            AppInfoManager.getInstance().restoreToOnlineFlag(appInfo);
            AppInfoManager.getInstance().removeAppInfo("9998", appInfo);
        }
        DownloadInfo info = dbProvider.findByPackage(pkg);
        if (info != null) {
            dbProvider.removeByUid(info.uid);
            onDownloadChanged(info);
        }
    }

    /**
     * Runs the callback's onInstall at once, unless only mobile data is connected and traffic
     * downloads are not allowed: then the user is asked first, and declining calls onReset.
     */
    public void requestInstall(final LargeInstallButton.InstallCallback callback) {
        Activity top = ActivityTracker.getTopActivity();
        if (!onMobileOnly() || trafficDownloadAllowed) {
            callback.onInstall();
        } else if (top == null) {
            callback.onReset();
        } else {
            new AlertDialog.Builder(top).setMessage(R.string.as_download_traffic_prompt)
                    .setPositiveButton(R.string.as_download_traffic_continue, (dialog, which) -> {
                        setTrafficDownloadAllowed(true);
                        callback.onInstall();
                    })
                    .setNegativeButton(R.string.as_download_traffic_cancel, (dialog, which) -> callback.onReset())
                    .show();
        }
    }

    public boolean isTrafficDownloadAllowed() {
        return trafficDownloadAllowed;
    }

    public void setTrafficDownloadAllowed(boolean allowed) {
        trafficDownloadAllowed = allowed;
    }

    public int getRetryCount(String pkg) {
        Integer count = retryCounts.get(pkg);
        return count == null ? 0 : count;
    }

    public void setRetryCount(String pkg, int count) {
        retryCounts.put(pkg, count);
    }

    public void addDownloadListener(DownloadListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeDownloadListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Called by DownloadDbProvider and the tasks on every change of a download. */
    public void onDownloadChanged(DownloadInfo info) {
        ArrayList<DownloadListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (DownloadListener listener : copy) {
            listener.onDownloadInfoChanged(info);
        }
        if (info.downloadStatus != 1) {
            refreshNotification();
        }
    }

    /** The app went to the background: the running downloads show in a notification. */
    public void onAppBackground() {
        refreshNotification();
    }

    private synchronized void refreshNotification() {
        Context context = AppStoreWrapper.getInstance().getApplicationContext();
        int running = dbProvider.countRunning() + countWaiting();
        if (running == 0 || !SettingsManager.getInstance().isDownloadNotification()) {
            if (notification != null) {
                notification.cancel(context);
            }
            return;
        }
        if (notification == null) {
            notification = new NotificationSender(0x444c);
            notification.setIcon(android.R.drawable.stat_sys_download);
            notification.setOngoing(true);
        }
        notification.setTitle(context.getString(R.string.app_name));
        notification.setText(context.getString(R.string.settings_have_download, running));
        Intent intent = new Intent(context, DownloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.showWithIntent(context, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    private int countWaiting() {
        int count = 0;
        for (DownloadInfo info : dbProvider.getAll()) {
            if (info.downloadStatus == 4) {
                count++;
            }
        }
        return count;
    }

    private DownloadInfo find(String uid) {
        DownloadInfo info = dbProvider.activeDownloads.get(uid);
        return info != null ? info : dbProvider.finishedDownloads.get(uid);
    }

    private boolean onMobileOnly() {
        return NetworkMonitor.getInstance().isMobileConnected() && !NetworkMonitor.getInstance().isWifiConnected();
    }

    private void submit(DownloadInfo info) {
        Task task = new Task(info);
        downloads.put(info.uid, task);
        executor.execute(task);
    }

    private void stop(String uid, int status) {
        Task task;
        synchronized (downloads) {
            task = downloads.remove(uid);
            if (task != null) {
                task.stopStatus = status;
            }
        }
        DownloadInfo info = find(uid);
        if (info != null && status != 3) {
            setStatus(info, status);
        }
    }

    private void setStatus(DownloadInfo info, int status) {
        info.downloadStatus = status;
        dbProvider.updateStatus(info);
        onDownloadChanged(info);
    }

    public class Task implements Runnable {
        final DownloadInfo info;
        volatile int stopStatus;

        Task(DownloadInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            // One task per download at a time: a resumed task waits for the paused one to let go
            // of the file.
            synchronized (info) {
                if (stopStatus != 0) {
                    return;
                }
                try {
                    setStatus(info, 1);
                    download();
                } catch (Throwable e) {
                    Log.e("DownloadManager", "download failed: " + info.uid, e);
                    // A download thread must not take the store down (CrashHandler ends the
                    // process on any uncaught exception).
                    try {
                        if (stopStatus == 0) {
                            finish(301);
                        }
                    } catch (Throwable t) {
                        Log.e("DownloadManager", "DownloadManager", t);
                    }
                }
            }
        }

        private void download() throws Exception {
            File tmp = new File(info.tmpPath);
            tmp.getParentFile().mkdirs();
            long done = tmp.exists() ? tmp.length() : 0;
            HttpURLConnection conn = (HttpURLConnection) new URL(UrlResolver.resolve(info.downloadUrl)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                conn.disconnect();
                throw new IOException("HTTP " + code);
            }
            long length = conn.getContentLengthLong();
            if (length > 0) {
                info.setTotalSize(done + length, true);
            }
            if (!TextUtils.isEmpty(conn.getHeaderField("ETag"))) {
                info.entityTag = conn.getHeaderField("ETag");
                dbProvider.updateEntityTag(info, info.entityTag);
            }
            long lastReport = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp, done > 0)) {
                byte[] buffer = new byte[8192];
                int n;
                while (stopStatus == 0 && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    info.setDownloadSize(done, false);
                    if (System.currentTimeMillis() - lastReport > 500) {
                        lastReport = System.currentTimeMillis();
                        dbProvider.updateDownloadSize(info, done);
                        onDownloadChanged(info);
                        // Mobile data without the user's consent: wait for Wi-Fi or consent.
                        if (!trafficDownloadAllowed && onMobileOnly()) {
                            stop(info.uid, 4);
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
            if (stopStatus != 0) {
                if (stopStatus != 3) {
                    info.setDownloadSize(done, true);
                }
                return;
            }
            if (info.totalSize <= 0) {
                info.setTotalSize(done, true);
            }
            info.setDownloadSize(done, true);
            if (!TextUtils.isEmpty(info.md5) && !info.md5.equalsIgnoreCase(AppStoreUtils.getFileMd5(tmp))) {
                Log.e("DownloadManager", "file broken, md5 differs: " + info.uid);
                tmp.delete();
                info.setDownloadSize(0, true);
                finish(302);
                return;
            }
            finish(200);
        }

        private void finish(int status) {
            synchronized (downloads) {
                if (downloads.get(info.uid) == this) {
                    downloads.remove(info.uid);
                }
            }
            info.downloadStatus = status;
            if (status != 200) {
                dbProvider.updateStatus(info);
            }
            dbProvider.onDownloadFinished(info);
        }
    }
}
