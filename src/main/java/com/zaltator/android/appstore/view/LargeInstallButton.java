/*
 * Shows one app's download, install and open state on a ProgressButton and turns clicks into the
 * matching action. The label and progress come from appInfo.flag together with the matching
 * DownloadInfo in DownloadManager's dbProvider. Clicks lead to a download request, a pause or
 * resume, an install of the downloaded file, or opening the app. While attached it listens to
 * AppManager install and uninstall events, and it listens for downloads only while one is pending;
 * detaching removes all of these listeners. setAppInfo redraws at once only when attached;
 * otherwise onAttachedToWindow draws from the stored appInfo.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.utils.AppStoreUtils;

import java.io.File;

public class LargeInstallButton extends FrameLayout implements View.OnClickListener,
        DownloadManager.DownloadListener,
        AppManager.InstallStatusListener,
        AppManager.UninstallStatusListener {
    /**
     * App whose state is shown; it is replaced by the AppInfoManager copy after a finished
     * download, install or uninstall.
     */
    private AppInfo appInfo;
    private ProgressButton progressButton;
    /**
     * Data collection context passed to reporting and tracked downloads; stays null if setDc is
     * never called.
     */
    private DataCollectionInfo collectInfo;

    /**
     * Set and cleared by the window attach callbacks; setAppInfo checks it before redrawing at
     * once.
     */
    private boolean attached = false;

    /**
     * Source tag passed to reporting, to startDownloadAppWithTrack and to appInfo.setFrom before a
     * download request.
     */
    private String from;

    /**
     * Given to requestInstall by startDownload. Once the download is allowed it reports the click
     * and starts a tracked download, tagged "m-upt" when flag is 3 and "p" otherwise; on reset it
     * clears the button.
     */
    private InstallCallback installCallback = new InstallCallback() {

        @Override
        public void onInstall() {
            DataCollectHelper.reportDownloadClick(appInfo, from, collectInfo);
            AppManager.getInstance().startDownloadAppWithTrack(appInfo, from, appInfo.flag == 3 ? "m-upt" : "p",collectInfo);
        }

        @Override
        public void onReset() {
            resetButton();
        }
    };

    /**
     * Two-outcome callback for DownloadManager.requestInstall: onInstall when the download may go
     * ahead, onReset when the button should go back to its idle look.
     */
    public interface InstallCallback {
        void onInstall();

        void onReset();
    }

    /**
     * Resolved when the view is constructed; every label lookup goes through it.
     */
    private Resources resources = getResources();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every later progressButton call relies on this lookup finding a ProgressButton with id
        // progress_btn in the inflated layout.
        progressButton = (ProgressButton) findViewById(R.id.progress_btn);
        // updateButtonState installs this same listener again on each redraw.
        progressButton.setOnClickListener(LargeInstallButton.this);

    }

    public void setDc(DataCollectionInfo info){
        collectInfo = info;
    }


    public LargeInstallButton(Context context) {
        this(context, null);
    }

    public LargeInstallButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LargeInstallButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null argument is ignored, so the previous app stays shown. When detached, only the field
     * is stored and drawing waits for onAttachedToWindow.
     */
    public void setAppInfo(AppInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        this.appInfo = appInfo;
        if (isAttached() && this.appInfo != null) {
            resetButton();
            updateButtonState();
        }
    }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    /**
     * Only the plain install label gets the app size appended in full-width parentheses, as the
     * label followed by "（", the formatted size and "）". Any other text, or a null appInfo, is
     * shown unchanged.
     */
    public void setProgressButtonString(String text) {
        if (appInfo != null && getResources().getString(R.string.as_listitem_download_button_install).equals(text)) {
            this.progressButton.setText(text + "（" + ListMainItemView.formatSize(appInfo.size)
                    + "）");
        } else {
            this.progressButton.setText(text);
        }
    }

    public void setProgressButtonProgress(int progress) {
        this.progressButton.setProgress(progress);
    }

    public void setProgressButtonMax(int max) {
        this.progressButton.setMax(max);
    }

    public void setProgressButtonOnClickListener(OnClickListener listener) {
        this.progressButton.setOnClickListener(listener);
    }

    public void resetButton() {
        this.progressButton.reset();
    }

    /**
     * Finds the stored AppInfo for the package to reach the downloaded file. An existing file goes
     * to AppManager.onDownloadFinished to start installing; a missing file makes cancelDownload
     * discard the download. A package unknown to AppInfoManager does nothing.
     */
    private void installApk() {
        AppInfo realAppInfo = AppInfoManager.getInstance().getAppInfo(appInfo.pkg);
        if (realAppInfo == null) {
            return;
        }
        File file = realAppInfo.file;
        if (file != null && file.exists()) {
            AppManager.getInstance().onDownloadFinished(appInfo, file);
        } else {
            cancelDownload();

        }
    }

    /**
     * Removes every trace of this download: flag 0, the download, its database row keyed by
     * pkg_vercode, and the entries in the lists keyed "9998" and "9999", and it restores the
     * online flag. It then redraws and calls toggleDownload, which falls to startDownload once no
     * matching DownloadInfo remains. Last, it broadcasts a list refresh.
     */
    private void cancelDownload() {
        appInfo.flag = 0;
        DownloadManager.getInstance().removeDownload(appInfo);
        AppInfoManager.getInstance().updateAppInfo(appInfo);
        AppInfoManager.getInstance().restoreToOnlineFlag(appInfo);
        AppInfoManager.getInstance().removeAppInfo("9998", appInfo);
        AppInfoManager.getInstance().removeAppInfo("9999", appInfo);
        DownloadManager.getInstance().dbProvider.removeByUid(appInfo.pkg + "_" + appInfo.vercode);
        updateButtonState();
        toggleDownload();
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(new Intent("com.hmdglobal.appstore.receivier.action.EVEN_REFRESH_LIST_DATA"));
    }

    /**
     * Tries to open the app first; only when startOpenApp returns false and flag is 1 is the
     * downloaded file installed instead.
     */
    private void installIfReady() {
        if (!AppManager.getInstance().startOpenApp(appInfo)) {
            if (appInfo.flag == 1) {
                installApk();
            }
        }
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Registration here pairs with removal in onDetachedFromWindow. Applying the stored appInfo
     * again draws any state that changed while the view was detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        AppManager.getInstance().addInstallStatusListener(this);
        AppManager.getInstance().addUninstallStatusListener(this);
        if (appInfo != null) {
            setAppInfo(appInfo);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The download listener is removed whether or not it was ever added, so a detached view
        // gets no callbacks from these managers.
        super.onDetachedFromWindow();
        attached = false;
        AppManager.getInstance().removeInstallStatusListener(this);
        AppManager.getInstance().removeUninstallStatusListener(this);
        unregisterDownloadListener();
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Redraws from appInfo.flag, so appInfo must not be null. Flags 0 and 3 take label and
     * progress from the stored download and keep listening until it is complete. Flag 2 shows
     * open, 4 shows installing, and 1 or any unknown flag shows install.
     */
    private void updateButtonState() {
        resetButton();
        setProgressButtonOnClickListener(this);
        if (appInfo.flag == 0) {
            updateDownloadProgress(getDownloadInfo());
            if (!isDownloadComplete()) {
                registerDownloadListener();
            }
        } else if (appInfo.flag == 3) {
            updateDownloadProgress(getDownloadInfo());
            if (!isDownloadComplete()) {
                registerDownloadListener();
            }
        } else if (appInfo.flag == 2) {
            setProgressButtonString(resources.getString(R.string.as_listitem_download_button_open));
        } else if (appInfo.flag == 1) {
            setProgressButtonString(resources.getString(R.string.as_listitem_download_button_install));
        } else if (appInfo.flag == 4) {
            setProgressButtonString(resources.getString(R.string.as_listitem_download_button_installing));
        } else {
            setProgressButtonString(resources.getString(R.string.as_listitem_download_button_install));
        }
    }

    /**
     * Maps a download status to the button on a 0 to 100 scale: 1 shows the percent, 2 the resume
     * label and 4 the waiting label; 200 syncs appInfo from AppInfoManager. With no download, flag
     * 3 shows update and flag 0 shows install; any other flag keeps the current label.
     */
    private void updateDownloadProgress(final DownloadInfo info) {
        if (appInfo == null) {
            return;
        }
        if (info != null) {
            int pos = info.progress;
            int status = info.downloadStatus;
            switch (status) {
                case 1:
                    setProgressButtonMax(100);
                    setProgressButtonProgress(pos);
                    // The percent is held at 99 until status 200 arrives: progress 100 still shows
                    // "99%", and progress 42 shows "42%".
                    setProgressButtonString((pos >= 100 ? 99 : pos) + "%");
                    break;
                case 2:
                    setProgressButtonMax(100);
                    setProgressButtonProgress(pos);
                    setProgressButtonString(resources.getString(R.string.as_listitem_download_button_resume));
                    break;
                case 4:
                    setProgressButtonMax(100);
                    setProgressButtonProgress(pos);
                    setProgressButtonString(resources.getString(R.string.as_listitem_download_button_waiting));
                    break;
                case 200:
                    syncAppInfoState();
                default:
                    break;
            }
            // Upper limit on automatic resumes for each package; the install path in onClick sets
            // the count back to 0.
            int MAX_RETRY = 3;
            if (DownloadInfo.isStopped(info.downloadStatus)) {
                setProgressButtonMax(100);
                setProgressButtonProgress(0);
                setProgressButtonString(resources
                        .getString(R.string.as_listitem_download_button_waiting));

                // a stopped download is resumed again a limited number of times
                synchronized (DownloadManager.class) {
                    int retry = DownloadManager.getInstance().getRetryCount(appInfo.pkg);
                    if (retry + 1 <= MAX_RETRY) {
                        retry++;
                        DownloadManager.getInstance().setRetryCount(appInfo.pkg, retry);
                        DownloadManager.getInstance().getHandler()
                                .postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Resumes by the uid of the stopped download captured in
                                        // info, not by this app's key.
                                        DownloadManager.getInstance().resumeDownload(info.uid);
                                    }
                                }, 300L);
                    } else {
                        setProgressButtonString(resources
                                .getString(R.string.as_listitem_download_button_waiting));
                    }
                }
            }

        } else {
            if (appInfo.flag == 3) {
                setProgressButtonString(resources
                        .getString(R.string.as_listitem_download_button_update));
            } else if (appInfo.flag == 0) {
                setProgressButtonString(resources
                        .getString(R.string.as_listitem_download_button_install));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (AppStoreUtils.isRapidClick()) {
            return;
        }
        if (v == progressButton && appInfo != null) {
            if (appInfo.flag == 0 || appInfo.flag == 3) {
                DownloadManager.getInstance().requestInstall(new InstallCallback() {

                    @Override
                    public void onInstall() {
                        // A download the user starts gets the full three automatic resumes again.
                        DownloadManager.getInstance().setRetryCount(appInfo.pkg, 0);
                        setProgressButtonMax(100);
                        toggleDownload();
                    }

                    @Override
                    public void onReset() {
                    }
                });
            } else if (appInfo.flag == 1) {
                DataCollectHelper.reportDownload(mContext, appInfo, from, collectInfo);
                installApk();
            } else if (appInfo.flag == 2) {
                installIfReady();
            } else if (appInfo.flag == 4) {
                File file = AppInfoManager.getInstance().getAppInfo(appInfo.pkg).file;
                if (file == null || !file.exists()) {
                    cancelDownload();
                }
            }
        }
    }

    @Override
    public void onDownloadInfoChanged(final DownloadInfo info) {
        if (!DownloadManager.getInstance().dbProvider.contains2(info)) {
            post(new Runnable() {

                @Override
                public void run() {
                    resetButton();
                    updateButtonState();
                }
            });
            return;
        }

        if (isMatchingDownload(info)) {
            post(new Runnable() {

                @Override
                public void run() {
                    updateDownloadProgress(info);
                }
            });
        }
    }

    /**
     * Matches apk downloads whose uid equals pkg_vercode or that AppStoreUtils.isSamePackage pairs
     * with this app.
     */
    private boolean isMatchingDownload(DownloadInfo info) {
        return info != null && "apk".equals(info.type) && (info.uid.equals(getRemoteId()) || AppStoreUtils.isSamePackage(info.uid, appInfo));
    }

    private void registerDownloadListener() {
        DownloadManager.getInstance().addDownloadListener(this);
    }

    private void unregisterDownloadListener() {
        DownloadManager.getInstance().removeDownloadListener(this);
    }

    /**
     * Returns the first stored download whose uid equals pkg_vercode or that isSamePackage pairs
     * with this app, checking no type; null when none matches.
     */
    private DownloadInfo getDownloadInfo() {
        for (DownloadInfo info : DownloadManager.getInstance().dbProvider.getAll()) {
            if (info.uid.equals(getRemoteId()) || AppStoreUtils.isSamePackage(info.uid, appInfo)) {
                return info;
            }
        }

        return null;
    }

    /**
     * A download counts as complete at status 200. Without any download, flag 1 alone counts as
     * complete, so no listener is added for it.
     */
    private boolean isDownloadComplete() {
        boolean ret = false;
        DownloadInfo info = getDownloadInfo();
        if (info != null) {
            ret = info.downloadStatus == 200;
        } else {
            ret = appInfo.flag == 1;
        }
        return ret;
    }

    /**
     * A running download (1) is paused and shows the resume label; a waiting (4), paused (2) or
     * stopped one is resumed. Without a download, or with any other status, a new install request
     * is made.
     */
    private void toggleDownload() {
        DownloadInfo info = getDownloadInfo();
        if (info != null && info.downloadStatus == 1) {
            setProgressButtonString(resources
                    .getString(R.string.as_listitem_download_button_resume));
            DownloadManager.getInstance().pauseDownload(info.uid);

        } else if (info != null && (info.downloadStatus == 4
                || info.downloadStatus == 2
                || DownloadInfo.isStopped(info.downloadStatus))) {
            DownloadManager.getInstance().resumeDownload(info.uid);

        } else {
            startDownload();
        }
    }

    private void startDownload() {
        appInfo.setFrom(from);
        DownloadManager.getInstance().requestInstall(installCallback);
    }

    /**
     * Key for this version's download: package "a.b" with vercode 7 gives "a.b_7". cancelDownload
     * removes the database row by the same format.
     */
    private String getRemoteId() {
        return appInfo.pkg + "_" + appInfo.vercode;
    }

    /**
     * Runs on status 200. It asks AppInfoManager to set the download flag, then takes the stored
     * copy so that flag is read back. If the package is not found, appInfo becomes null and the
     * label is left as it is.
     */
    private void syncAppInfoState() {
        if (appInfo != null) {
            AppInfoManager.getInstance().setDownloadFlag(appInfo);
            appInfo = AppInfoManager.getInstance().getAppInfo(appInfo.pkg);
        }
        if (appInfo != null) {
            if (appInfo.flag == 4) {
                setProgressButtonString(resources
                        .getString(R.string.as_listitem_download_button_installing));
            } else if (appInfo.flag == 2) {
                setProgressButtonString(resources
                        .getString(R.string.as_listitem_download_button_open));
            } else {
                setProgressButtonString(resources
                        .getString(R.string.as_listitem_download_button_install));
            }
        }
    }

    @Override
    public void onStartInstallApp(String pkg) {
        if (appInfo == null || pkg == null) {
            return;
        }
        if (pkg.equals(appInfo.pkg)) {
            resetButton();
            setProgressButtonString(resources.getString(R.string.as_listitem_download_button_installing));
            appInfo.flag = 4;
        }
    }

    @Override
    public void onEndInstallApp(String pkg, boolean success) {
        if (appInfo == null || pkg == null) {
            return;
        }

        if (pkg.equals(appInfo.pkg)) {
            appInfo = AppInfoManager.getInstance().getAppInfo(appInfo.pkg);

            setProgressButtonString(resources.getString(R.string.as_listitem_download_button_open));
            AppInfoManager.getInstance().setInstallFlag(appInfo);
            AppManager.getInstance().addUninstallStatusListener(this);
            unregisterDownloadListener();
        }
    }

    @Override
    public void onInstallAppFail(String pkg) {
        if (appInfo == null || pkg == null) {
            return;
        }
        if (pkg.equals(appInfo.pkg)) {
            setProgressButtonString(resources.getString(R.string.as_listitem_download_button_install));
            appInfo.flag = 1;
        }
    }

    @Override
    public void onFirstLaunchApp(String pkg) {
    }

    public void onUninstallStart(String pkg) {
    }

    @Override
    public void onEndUninstallApp(String pkg) {
        if (appInfo == null || pkg == null) {
            return;
        }
        if (pkg.equals(appInfo.pkg)) {

            appInfo = AppInfoManager.getInstance().getAppInfo(appInfo.pkg);
            registerDownloadListener();
            setProgressButtonString(resources.getString(R.string.as_listitem_download_button_install));
            updateButtonState();
            AppManager.getInstance().removeUninstallStatusListener(this);
        }
    }

}
