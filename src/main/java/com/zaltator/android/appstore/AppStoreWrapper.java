/*
 * Acts as the process-wide hub that starts the app store: a lazily created singleton holds the
 * application context, device info and runtime flags, and init wires receivers, then defers SDK
 * and data setup to the main thread and a background pool. A self-upgrade path runs on its own
 * thread: backgroundUpdateTask checks prompt state, install permission and isSilentUpgradeAllowed,
 * asks SelfUpgradeChecker for a newer build, and handleAppStoreBackgroundUpgrade downloads,
 * verifies by MD5 and installs it silently. A main-looper handler repeats the upgrade check every
 * 15 minutes once started. The prompt flag gates much of this work, so init must run before the
 * background update paths behave as intended.
 */
package com.zaltator.android.appstore;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.datacollect.DataCollector;
import com.zaltator.android.appstore.datacollect.umeng.UMWrapper;
import com.zaltator.android.appstore.download.DownloadDbProvider;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.download.DownloadService;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.GeneralActionManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.ReceiverCenterDynamic;
import com.zaltator.android.appstore.manager.RequestManager2;
import com.zaltator.android.appstore.manager.SelfUpgradeChecker;
import com.zaltator.android.appstore.manager.SettingsManager;
import com.zaltator.android.appstore.manager.StartupInitializer;
import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.manager.WdjSearchEngine;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DeviceInfo;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.push.PushRegistrar;
import com.zaltator.android.appstore.server.behavior.BehaviorDeviceInfo;
import com.zaltator.android.appstore.behavior.BehaviorLogManager;
import com.zaltator.android.appstore.behavior.EventInfo;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.FileUtils;
import com.zaltator.android.appstore.utils.PathConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public  class AppStoreWrapper {
    private static final String TAG = "AppStoreWrapperImpl";

    /**
     * Bound to the main looper so suppression resets run on the UI thread whichever thread
     * schedules them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context applicationContext;
    private DeviceInfo deviceInfo;

    private Configuration configuration;
    private List<PackageInfo> installedPackages;
    /**
     * Public lists that other classes may read or mutate directly; this class itself only adds to
     * and removes from countCallbacks.
     */
    public ArrayList<GiftListenerConfig.OnNeedGiftWoDouListener> updateListeners = new ArrayList<>();
    public ArrayList<GiftListenerConfig.GiftCountListener> countCallbacks = new ArrayList<>();
    public ArrayList<Runnable> pendingRunnables = new ArrayList<>();
    private boolean suppressed = false;
    private String storedString;
    private boolean tmpFlag = false;
    private static AppStoreWrapper instance = null;
    /**
     * Posted by scheduleSuppressionReset and cancelled by suppress, so a new suppress call cancels
     * any reset still pending.
     */
    private Runnable resetSuppressionTask = () -> {
        AppStoreWrapper.this.suppressed = false;
    };

    /**
     * Guard flags for backgroundUpdateTask: the first marks a run in progress, the second marks
     * that an upgrade attempt has finished, after which later runs do nothing.
     */
    private boolean mUpdatingInBackground;
    private boolean mUpdatedInBackground;
    private Runnable backgroundUpdateTask = () -> {
        Log.e(TAG, "Execute UpdateBackgroundTask, mUpdatingInBackground = "
                + mUpdatingInBackground + ", mUpdatedInBackground = " + mUpdatedInBackground);
        if (!mUpdatingInBackground && !mUpdatedInBackground) {
            mUpdatingInBackground = true;
            int proValue = Process.THREAD_PRIORITY_BACKGROUND;
            // Lowers the priority of the worker thread created in startBackgroundUpdate, not of
            // the main thread.
            Process.setThreadPriority(proValue);

            Log.e(TAG, "isUserTmpAllowAccess = " + AppStoreWrapper.getInstance().isPromptEnabled());
            // Nothing is checked or downloaded until the user has passed the prompt; the
            // in-progress flag is cleared so a later run can retry.
            if (!AppStoreWrapper.getInstance().isPromptEnabled()) {
                Log.e(TAG, "interrupt, prompt not pass!!!");
                mUpdatingInBackground = false;
                return;
            }

            int perm = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.INSTALL_PACKAGES);
            // Zero is PackageManager.PERMISSION_GRANTED; without INSTALL_PACKAGES the silent
            // install at the end could not succeed, so the run stops early.
            if (perm != 0) {
                Log.e(TAG, "Didn't Have Silent Install Permission, Ignore Background Update!!!");
                mUpdatingInBackground = false;
                return;
            }

            if (isSilentUpgradeAllowed()) {
                Log.e(TAG, "start self upgrade in background, settings = " + SettingsManager.getInstance().isAppstoreAutoUpgrade());
                if (isSilentUpgradeAllowed()) {
                    Log.e(TAG, "settings open and in wifi network");
                    SelfUpgradeChecker.getInstance().checkUpdate(new SelfUpgradeChecker.UpgradeCallback() {
                        @Override
                        public void onSuccess(AppInfo appInfo) {
                            // A null result means no newer build, so the attempt counts as done
                            // and no later run retries it.
                            if (appInfo == null) {
                                mUpdatedInBackground = true;
                            }
                            Log.e(TAG, "Check Self Upgrade Success : appInfo = " + appInfo);
                            // Conditions are re-checked because the server reply arrives later and
                            // the user may have opened the UI or left Wi-Fi meanwhile.
                            if (isSilentUpgradeAllowed()) {
                                handleAppStoreBackgroundUpgrade(appInfo);
                                mUpdatedInBackground = true;
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            Log.e(TAG, "onFailure, MSG = " + strMsg);
                            mUpdatedInBackground = true;
                        }
                    }, true);
                }
            }
            // Cleared as soon as checkUpdate is started, before its callback fires;
            // mUpdatedInBackground is what stops repeat attempts.
            mUpdatingInBackground = false;
        }
    };

    /**
     * Loaded from the "prompt" preference in init; gates the post-init stage, background upgrades
     * and the periodic badge check.
     */
    private boolean promptEnabled;

    private AppStoreWrapper() {
        Log.e("AppStoreWrapperImpl", "Construct AppStoreWrapperImpl");
    }

    /**
     * Creates the instance on first use and attaches the application object as its context at that
     * moment.
     */
    public static AppStoreWrapper getInstance() {
        if (instance == null) {
            synchronized (AppStoreWrapper.class) {
                if (instance == null) {
                    instance = new AppStoreWrapper();
                    instance.setApplicationContext(AppStoreApplication.getInstance());
                }
            }
        }
        return instance;
    }

    public void setApplicationContext(Context context) {
        Log.e(TAG, "setApplicationContext, applicationContext = "
                + context + ", mApplicationContext = " + this.applicationContext);
        // Only the first non-null context is kept; later calls are ignored, so the stored context
        // cannot be swapped after startup.
        if (this.applicationContext == null && context != null) {
            this.applicationContext = context;
            AppInfoManager.getInstance();
        }
    }

    /**
     * The guard makes this run once: deviceInfo is assigned inside the block, so a second call
     * finds it non-null and does nothing.
     */
    public void init() {
        Log.e(TAG, "init, mApplicationContext = " + applicationContext + ", mDeviceInfo = " + deviceInfo);
        if (applicationContext != null && deviceInfo == null) {
            Log.d("AppStore", "initLogger(), debug=false");
            Logger.init("AppStore").logLevel(LogLevel.NONE);
            // Copied so onConfigurationChanged can diff against the configuration seen at startup.
            configuration = new Configuration(applicationContext.getResources().getConfiguration());
            // Maps the stored preference to 1 (allowed, the default) or -1 (refused);
            // isSilentUninstallAllowed compares against -1.
            silentUninstallState = PreferencesCenter.getInstance().getPreferences().getBoolean("allow_silent_uninstall", true) ? 1 : -1;
            promptEnabled = PreferencesCenter.getInstance().getPreferences().getBoolean("prompt", false);
            deviceInfo = new DeviceInfo(applicationContext);
            registerGlobalReceivers();
            // SDK setup runs on the main thread 200 ms later, and only then is the heavier disk
            // and network setup handed to the pool, so the two stages always run in that order.
            mainHandler.postDelayed(() -> {
                initSdkComponents();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> initDeferredComponents());
            }, 200);
            // Runs synchronously, before the delayed stages above, when the prompt was already
            // accepted in an earlier session.
            if (AppStoreWrapper.getInstance().isPromptEnabled()) {
                postInitStage();
            }
        }
    }

    /**
     * Second startup stage that needs prompt consent; callers run it from init or once the user
     * accepts the prompt.
     */
    public void postInitStage() {
        Log.e(TAG, "postInitStage");
        PushRegistrar.resetState();
        DataCollector.uploadAll();
        UMWrapper.init(applicationContext);
        GeneralActionManager.getInstance().loadAllActions();
        StartupInitializer.initialize(applicationContext);
    }

    public static void initSdk(Context context) {
        CrashHandler.install(context);
    }

    public void initBackgroundTaskWithoutUI(Context context) {
        Log.e(TAG, "initBackgroundTaskWithoutUI");
        startBackgroundUpdate(false);
    }

    /**
     * The delay is 0 ms when immediately is true and 5000 ms otherwise; after it, a fresh thread
     * runs backgroundUpdateTask so the main thread is not blocked.
     */
    public void startBackgroundUpdate(boolean immediately) {
        AppStoreUtils.postToMainThreadDelayed(() -> {
            new Thread(backgroundUpdateTask).start();
        }, immediately ? 0 : 5000);
        // This check runs right away, independent of the delay above.
        if (isPromptEnabled()) {
            AppManager.getInstance().checkUpgrade();
        }
    }

    private void handleAppStoreBackgroundUpgrade(AppInfo appInfo) {
        Log.e(TAG, "handleAppStoreBackgroundUpgrade, AppInfo : " + appInfo);
        // Silent downloads are only done on Wi-Fi; a null AppInfo means nothing to install.
        if (!NetworkMonitor.getInstance().isWifiConnected() || appInfo == null) {
            return;
        }

        final File apkFile = DownloadInfo.getDownloadFile(appInfo);
        // Three outcomes: no APK on disk and a URL present downloads first; an APK already on disk
        // is verified and installed if still allowed; otherwise nothing happens.
        if (!apkFile.exists() && NetworkMonitor.getInstance().isWifiConnected() && !TextUtils.isEmpty(appInfo.file_url)) {
            Log.e(TAG, "download in background silently with wifi network");
            final File targetFile = DownloadInfo.getDownloadFile(appInfo);
            // Downloads go to a ".tmp" sibling and are renamed only on success, so a partial file
            // never sits at the path the exists() check above looks at.
            final File tmpFile = new File(targetFile.getAbsolutePath() + ".tmp");
            RequestManager2.getInstance().download(appInfo.vername, appInfo.file_url, tmpFile.getAbsolutePath(), new RequestManager2.DownloadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(long currentSize, long totalSize) {

                }

                @Override
                public void onSuccess(File file) {
                    Log.e(TAG, "download apk success, file : " + targetFile);
                    if (!tmpFile.exists()) {
                        return;
                    }
                    // The old target is removed first so the rename onto it can take place.
                    targetFile.delete();
                    tmpFile.renameTo(targetFile);
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                        // Checked again because the download may have taken long enough for the
                        // user to return or a download to start.
                        if (!isSilentUpgradeAllowed()) {
                            return;
                        }
                        Log.e(TAG, "check file good : " + targetFile);
                        // With no server hash there is no way to verify the file, so install is
                        // skipped but the file is kept.
                        if (TextUtils.isEmpty(appInfo.md5)) {
                            Log.e(TAG, "no remote md5, skip silent install : " + targetFile);
                            return;
                        }
                        String fileMd5 = AppStoreUtils.getFileMd5(targetFile);
                        // Comparison ignores case, so "ABC123" and "abc123" both match; a mismatch
                        // deletes the file so the next run downloads it again.
                        if (!appInfo.md5.equalsIgnoreCase(fileMd5)) {
                            targetFile.delete();
                            Log.e(TAG, "file broken,  local_md5 = " + fileMd5 + ", remote_md5 = " + appInfo.md5);
                            return;
                        }

                        Log.e(TAG, "Begin silent install apk : " + targetFile);
                        AppStoreUtils.installAppSilently(applicationContext, apkFile.getAbsolutePath(), applicationContext.getPackageName());
                    });
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {

                }
            }).start();
        } else if (apkFile.exists() && isSilentUpgradeAllowed()) {
            // Hashing and install run on the pool because reading a whole APK is too slow for the
            // calling thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                Log.e(TAG, "check file good : " + apkFile);
                if (TextUtils.isEmpty(appInfo.md5)) {
                    Log.e(TAG, "no remote md5, skip silent install : " + apkFile);
                    return;
                }
                String fileMd5 = AppStoreUtils.getFileMd5(apkFile);
                if (!appInfo.md5.equalsIgnoreCase(fileMd5)) {
                    apkFile.delete();
                    Log.e(TAG, "file broken,  local_md5 = " + fileMd5 + ", remote_md5 = " + appInfo.md5);
                    return;
                }

                Log.e(TAG, "Begin silent install apk : " + apkFile);
                AppStoreUtils.installAppSilently(applicationContext, apkFile.getAbsolutePath(), applicationContext.getPackageName());
            });
        }
    }

    /**
     * All five must hold: auto-upgrade setting on, Wi-Fi connected, no tracked top activity, zero
     * running downloads, and the UI not visible; a single running download is enough to block.
     */
    public boolean isSilentUpgradeAllowed() {
        return SettingsManager.getInstance().isAppstoreAutoUpgrade()
                && NetworkMonitor.getInstance().isWifiConnected()
                && ActivityTracker.getTopActivity() == null
                && DownloadManager.getInstance().dbProvider.countRunning() == 0
                && !ActivityTracker.isVisible();
    }

    /**
     * Runs on the main thread 200 ms after init; getDeviceInfo returns the instance init created,
     * so both calls below report the same device values.
     */
    private void initSdkComponents() {
        Log.e(TAG, "app version:" + getAppVersionCode() + "," + getAppVersionName());
        Log.e(TAG, "sdk version:" + getSdkVersionCode() + "," + getSdkVersionName());

        // init server protocol
        ServerProtocol.getInstance();

        // init behavior log
        BehaviorLogManager.getInstance().setContext(applicationContext);
        // Sets the defaults before the first events are logged so those events carry device
        // fields.
        BehaviorDeviceInfo.setDefaults(getInstance().getDeviceInfo().getImei(), getInstance().getDeviceInfo().getSdkVersion(),
                getInstance().getDeviceInfo().getPhoneModel(), getInstance().getDeviceInfo().getOperatorName(), getInstance().getDeviceInfo().getNetworkType());

        // 第一次统计日志
        BehaviorLogManager.getInstance().logEvent(new EventInfo(0, ""));
        BehaviorLogManager.getInstance().logDeviceInfo(new BehaviorDeviceInfo(
                getInstance().getDeviceInfo().getImei(), getInstance().getDeviceInfo().getSdkVersion(),
                getInstance().getDeviceInfo().getPhoneModel(), getInstance().getDeviceInfo().getOperatorName(),
                getInstance().getDeviceInfo().getNetworkType())
        );
    }

    /**
     * Runs on a pool thread; the directories are created first because the loaders and the
     * download service below write into them.
     */
    private void initDeferredComponents() {
        FileUtils.mkdirs(PathConstants.cacheDir);
        FileUtils.mkdirs(PathConstants.downloadDir);
        FileUtils.mkdirs(PathConstants.logDir);

        // preload data
        DataCollector.getInstance();
        AppManager.getInstance().loadLocalAppFiles();
        AppManager.getInstance().loadInstalledApps();

        // account
        CloudAccountManager.getInstance().init();

        // init file downloader service
        DownloadService.initialize();
        // Database init gets its own pool task so the search-engine call below does not wait on
        // it.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            DownloadManager.getInstance().dbProvider.initialize();
            // The 15-minute badge check is only started once the user has accepted the prompt.
            if (!AppStoreWrapper.getInstance().isPromptEnabled()) {
                return;
            }
            periodicHandler.sendEmptyMessage(REFRESH_BADGE_NUMBER);
        });
        WdjSearchEngine.getInstance().ensureNetIp();
    }

    /**
     * Removing the pending message breaks the reschedule chain, since each handled message posts
     * the next one.
     */
    public void cancelPeriodicTask() {
        periodicHandler.removeMessages(REFRESH_BADGE_NUMBER);
    }

    private final static int REFRESH_BADGE_NUMBER = 1;

    /**
     * Each REFRESH_BADGE_NUMBER message runs an upgrade check and reschedules itself 15 × 60000 =
     * 900000 ms later.
     */
    private Handler periodicHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_BADGE_NUMBER) {
                // check app upgrade
                AppManager.getInstance().checkUpgrade();
                // Clearing queued copies first keeps at most one pending message even if several
                // starts were sent.
                periodicHandler.removeMessages(REFRESH_BADGE_NUMBER);
                periodicHandler.sendEmptyMessageDelayed(REFRESH_BADGE_NUMBER, DateUtils.MINUTE_IN_MILLIS * 15);
            }
        }
    };

    /**
     * Falls back to the application object when init never ran, so callers always get a context.
     */
    public Context getApplicationContext() {
        if (applicationContext == null) {
            applicationContext = AppStoreApplication.getInstance();
        }
        return applicationContext;
    }

    /**
     * Only the instance made by init is cached; before init each call builds a new, uncached
     * DeviceInfo.
     */
    public DeviceInfo getDeviceInfo() {
        if (deviceInfo != null) {
            return deviceInfo;
        }
        if (applicationContext == null) {
            applicationContext = AppStoreApplication.getInstance();
        }
        return new DeviceInfo(applicationContext);
    }

    /**
     * Returns -1 if the package lookup throws.
     */
    public int getAppVersionCode() {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("AppStoreWrapperImpl", "AppStoreWrapperImpl", e);
        }
        return -1;
    }

    /**
     * Returns null if the package lookup throws, unlike the version code which returns -1.
     */
    public String getAppVersionName() {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("AppStoreWrapperImpl", "AppStoreWrapperImpl", e);
        }
        return null;
    }

    public int getSdkVersionCode() {
        return GiftListenerConfig.versionCode;
    }

    public String getSdkVersionName() {
        return GiftListenerConfig.versionName;
    }

    /**
     * Reads the current configuration each call rather than the copy saved in init; returns an
     * empty string on failure.
     */
    public String getLanguage() {
        try {
            return applicationContext.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            Log.e("AppStoreWrapperImpl", "AppStoreWrapperImpl", e);
        }
        return "";
    }

    /**
     * Never returns null: a missing value is replaced by an empty string and kept.
     */
    public String getStoredString() {
        if (storedString == null) {
            storedString = "";
        }
        return storedString;
    }

    /**
     * Resumes are staggered by 500 ms from a 1000 ms start: the first at 1000 ms, the second at
     * 1500 ms, the third at 2000 ms.
     */
    public void resumeDownloads() {
        Log.e(TAG, "resumeDownloads");
        List<DownloadInfo> downloads = DownloadDbProvider.toList(DownloadManager.getInstance().dbProvider.activeDownloads);
        for (int i = 0; i < downloads.size(); i++) {
            final DownloadInfo info = downloads.get(i);
            AppStoreUtils.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // Status is read when each runnable fires, not when it is queued, so a
                    // download that changes to 2 or 200 in the meantime is not resumed.
                    if (info.downloadStatus != 2 && info.downloadStatus != 200) {
                        DownloadManager.getInstance().resumeDownload(info.uid);
                    }
                }
            }, 500 * i + 1000);
        }
    }

    /**
     * Loads lazily and returns the same shared list object until refreshInstalledPackages replaces
     * it; synchronized with that method so callers never see it half-set.
     */
    public synchronized List<PackageInfo> getInstalledPackages2() {
        if (this.installedPackages == null) {
            // GET_UNINSTALLED_PACKAGES also lists packages removed while keeping their data.
            this.installedPackages = applicationContext.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        return this.installedPackages;
    }

    /**
     * Reloads eagerly rather than clearing, so the next getInstalledPackages2 call does not pay
     * the lookup cost.
     */
    public synchronized void refreshInstalledPackages() {
        Log.e(TAG, "updateInstalledPackages");
        this.installedPackages = null;
        this.installedPackages = applicationContext.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        return;
    }

    /**
     * The listener is told the current count at once, before it is stored; a zero count also
     * triggers an upgrade check so the count can be filled in.
     */
    public static void addCountCallback(GiftListenerConfig.GiftCountListener countListener) {
        int count;
        ArrayList<AppInfo> gifts = AppInfoManager.getInstance().getAppInfos("900");
        if (gifts != null) {
            count = gifts.size();
        } else {
            count = 0;
        }
        countListener.onGiftCountChanged(count);
        if (count == 0) {
            AppManager.getInstance().checkUpgrade();
        }

        // Duplicate registrations are ignored, so a listener is notified once per change.
        if (getInstance().countCallbacks.contains(countListener)) {
            return;
        }
        getInstance().countCallbacks.add(countListener);
    }

    /**
     * A listener that was never registered is ignored.
     */
    public static void removeCountCallback(GiftListenerConfig.GiftCountListener giftCountListener) {
        if (getInstance().countCallbacks.contains(giftCountListener)) {
            getInstance().countCallbacks.remove(giftCountListener);
        }
    }

    private void registerGlobalReceivers() {
        Log.e(TAG, "registerGlobalReceivers");
        ReceiverCenterDynamic dynamicReceiver = ReceiverCenterDynamic.getInstance();
        // Network actions carry no data URI, so they need a filter without a scheme; a filter with
        // a data scheme would not match them.
        IntentFilter autoUpdateIntentFilter = new IntentFilter();
        autoUpdateIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        autoUpdateIntentFilter.addAction("com.hmdglobal.appstore.receiver.action.INSTALL_SILENT_FAIL");
        autoUpdateIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        packageIntentFilter.addAction(Intent.ACTION_QUERY_PACKAGE_RESTART);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        packageIntentFilter.addAction("com.hmdglobal.appstore.FIRST_LAUNCH_APP");
        packageIntentFilter.addAction("com.hmdglobal.appstore.ACTION_INSTALL_SESSION_COMPLETED");
        // Package broadcasts carry a "package:" URI, so this filter only matches with the scheme
        // declared.
        packageIntentFilter.addDataScheme("package");
        // One receiver instance is registered for both filters and has to tell the actions apart
        // itself.
        applicationContext.registerReceiver(dynamicReceiver, packageIntentFilter);
        applicationContext.registerReceiver(dynamicReceiver, autoUpdateIntentFilter);
        TimerManager.getInstance();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Ignored before init, when no startup copy exists yet.
        if (configuration != null) {
            // The diff is a bitmask of changed fields, logged in hex; the stored copy is then
            // replaced so the next diff is against this configuration.
            int change = configuration.diff(newConfig);
            Log.e(TAG, "onConfigurationChanged, change : 0x" + Integer.toHexString(change) + ", newConfig : " + newConfig);
            configuration = new Configuration(newConfig);
        }
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Cancels any pending reset, so the flag stays set until scheduleSuppressionReset is called
     * again.
     */
    public void suppress() {
        suppressed = true;
        mainHandler.removeCallbacks(resetSuppressionTask);
    }


    public void scheduleSuppressionReset() {
        // The delay comes from an integer resource; each call posts another reset, and the flag
        // clears when the first one fires.
        mainHandler.postDelayed(resetSuppressionTask, applicationContext.getResources().getInteger(R.integer.athena_reset_timeout));
    }

    /**
     * A null argument leaves the flag unchanged and returns its current value; otherwise the flag
     * takes the argument and that value is returned.
     */
    public boolean updateTmpFlag(Boolean h5GuideFlag) {
        // h5GuideFlag not null, so use it as default
        if (h5GuideFlag != null) {
            tmpFlag = h5GuideFlag;
            return tmpFlag;
        }

        return tmpFlag;
    }

    public void onContextReleased(Context context) {
    }

    /**
     * 1 means allowed, -1 means refused; before init it is 0, which isSilentUninstallAllowed also
     * treats as allowed.
     */
    private int silentUninstallState;

    public void onSilentUninstallFailed() {
        Log.e(TAG, "appNotAllowSilentUninstall");
        silentUninstallState = -1;
        // Persisted so the next init loads -1 instead of the default, keeping the refusal across
        // restarts.
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("allow_silent_uninstall", false).apply();
        // Sent only through the in-process LocalBroadcastManager, so other apps do not receive it.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent("com.hmdglobal.appstore.lite.SILENT_UNINSTALL_FAILED"));
    }

    public boolean isSilentUninstallAllowed() {
        return silentUninstallState > -1;
    }

    public boolean isPromptEnabled() {
        return promptEnabled;
    }

    /**
     * Sets the in-memory flag only; the value init reads at the next start comes from the "prompt"
     * preference.
     */
    public void enablePrompt() {
        promptEnabled = true;
    }
}
