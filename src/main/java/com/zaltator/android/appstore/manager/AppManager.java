/*
 * Central singleton for the store's app lifecycle: it fetches list, detail, review, category and
 * account data from the server, finds available upgrades, starts downloads, and drives install,
 * uninstall and launch of packages. Network methods build a URL through ServerProtocol and send it
 * with RequestManager2. The response is parsed, often on an AsyncTask worker, and the outcome goes
 * back on the main thread through a StatusCallback. Parsed data lands in AppInfoManager lists
 * keyed by type strings, such as "900" for pending upgrades, "9999" for installed apps and "9998"
 * for downloaded files. Downloads go from startDownloadAppWithTrack into DownloadManager;
 * onDownloadFinished hands the file to startInstallApp, and the result comes back through
 * onInstallFinished or notifyInstallFail. Install and uninstall listeners live in lists guarded by
 * the instance lock, and the constructor registers one default pair that feeds the data-collection
 * reports.
 */
package com.zaltator.android.appstore.manager;

import android.app.AppGlobals;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.GiftListenerConfig;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.api.ApiRegistry;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.model.LocalApp;
import com.zaltator.android.appstore.model.MenuConfig;
import com.zaltator.android.appstore.behavior.ExtSearchTracker;
import com.zaltator.android.appstore.behavior.SearchTrackStat;
import com.zaltator.android.appstore.http.ResponseHandler;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.PackageUtils;
import com.zaltator.android.appstore.utils.PathConstants;
import com.zaltator.android.appstore.view.ListMainItemView;
import com.zaltator.android.appstore.view.activity.DownloadActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks are moved onto the main thread through mainHandler. That handler is not declared in
 * this class, so it is inherited from the BaseManager hierarchy.
 */
public class AppManager extends BaseManager {
    /**
     * Created lazily by getInstance and then shared by every caller, including the static helpers
     * and the install path, which calls getInstance() again from a worker thread.
     */
    private static AppManager instance = null;

    /**
     * Read and changed only inside synchronized(this) blocks, so registering a listener cannot
     * overlap with a notification loop. The constructor seeds it with one default listener, so the
     * list is never empty.
     */
    private ArrayList<InstallStatusListener> installStatusListeners = new ArrayList<>();
    private ArrayList<UninstallStatusListener> uninstallStatusListeners = new ArrayList<>();
    /**
     * Captured once in the constructor. It is used both to enqueue new downloads and to reach
     * dbProvider, where download records are keyed by the "pkg_vercode" uid.
     */
    private DownloadManager downloadManager;

    /**
     * Becomes true after the first checkNeedUpgradeApps run, even when parsing fails. The stored
     * ignore list is therefore read into AppInfoManager at most once per process.
     */
    private boolean ignoreUpgradeLoaded;
    /**
     * Time of the last server upgrade check, in SystemClock.elapsedRealtime milliseconds. Zero
     * means no check has run yet, and ignoreAppUpgrade sets it back to zero to lift the throttle.
     */
    private long lastUpgradeCheckTime;
    /**
     * Number of non-system, non-self packages counted at the last check. Together with
     * lastUpgradeCheckTime it decides whether a non-forced check may be skipped.
     */
    private int packageCount;

    /**
     * Guard that stops checkNeedUpgradeByI360 from starting a second worker while one is running.
     * The caller sets it before the worker starts, and the worker clears it at the end of its run.
     */
    private boolean is360UpgradeChecking = false;
    /**
     * Results of the per-package secondary upgrade lookup. It is filled only when empty, and
     * nothing in this class clears it, so later checks in the same process reuse the first batch
     * of lookups.
     */
    private final ArrayList<AppInfo> m360UpgradeCache = new ArrayList<>();
    // package name -> launcher label
    private final HashMap<String, String> launcherLabels = new HashMap<>();

    /**
     * Protected so that instances come from getInstance. Registering the default listeners here
     * means that every install event from the first one on reaches the data-collection reports.
     */
    protected AppManager() {
        downloadManager = DownloadManager.getInstance();
        initStatusListeners();
    }

    /**
     * Double-checked creation: the unsynchronized test skips the lock once the instance exists,
     * and the second test inside the lock stops two threads from each building an instance.
     */
    public static AppManager getInstance() {
        if (null == instance) {
            synchronized (AppManager.class) {
                if (null == instance) {
                    instance = new AppManager();
                }
            }
        }

        return instance;
    }

    /**
     * Registers the default install and uninstall listeners. Each callback logs. On first launch
     * the install listener sends an active report, a first-launch report and an ad track for the
     * package's stored AppInfo. The uninstall listener sends an uninstall report.
     */
    private void initStatusListeners() {
        addInstallStatusListener(new InstallStatusListener() {

            @Override
            public void onStartInstallApp(String pkg) {
                Log.e("AppManager", "InstallStatusListener-onStartInstallApp, packageName : " + pkg);
            }

            @Override
            public void onInstallAppFail(String pkg) {
                Log.e("AppManager", "InstallStatusListener-onInstallAppFail, packageName : " + pkg);
            }

            @Override
            public void onEndInstallApp(String pkg, boolean success) {
                Log.e("AppManager", "InstallStatusListener-onEndInstallApp, packageName : " + pkg);
                if (success) {
                    return;
                }
                // install report
                DataCollectHelper.reportInstall(pkg);
            }

            @Override
            public void onFirstLaunchApp(String pkg) {
                Log.e("AppManager", "InstallStatusListener-onFirstLaunchApp, packageName : " + pkg);
                // active report
                DataCollectHelper.reportActive(pkg);
                // active track
                ExtSearchTracker.getInstance().reportFirstLaunch(pkg);
                // active-ad track
                ExtSearchTracker.getInstance().trackAd(AppInfoManager.getInstance().getAppInfo(pkg),
                        4, 0, 0, null);
            }
        });

        addUninstallStatusListener(new UninstallStatusListener() {
            @Override
            public void onEndUninstallApp(String pkg) {
                Log.e("AppManager", "UninstallStatusListener-onEndUninstallApp, packageName : " + pkg);
                // uninstall report
                DataCollectHelper.reportUninstall(pkg);
            }
        });
    }

    /**
     * 同开发者推荐
     */
    public void loadSameDeveloperApps(String appId, String packageName, StatusCallback callback) {
        String dataType = "SameDeveloperApps";
        // The request pattern used by most loaders here starts on the network callback. The body
        // is parsed on an AsyncTask worker so that JSON work stays off the main thread. The result
        // string is then checked on the main thread, where callback.reportStatus or reportFailure
        // is called.
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getOtherAppUrl(appId, packageName),
                new ResponseHandler<String>() {
                    @Override
                    public void onSuccess(final String response) {
                        AsyncTask.execute(() -> {
                            // parseModuleData returns a status string rather than throwing.
                            // ServerProtocol.TRUE_STRING and "HasModeContent" count as success,
                            // and any other value is passed on as the failure message.
                            String result = ServerProtocol.getInstance().parseModuleData(response, dataType, true);
                            mainHandler.post(() -> {
                                if (callback == null)
                                    return;
                                if (ServerProtocol.TRUE_STRING.equals(result)
                                        || "HasModeContent".equals(result)) {
                                    // The last argument is true for TRUE_STRING and false for
                                    // "HasModeContent". The same mapping is repeated in the other
                                    // loaders.
                                    callback.reportStatus("Page", dataType, 0, 0,
                                            !"HasModeContent".equals(result));
                                } else {
                                    callback.reportFailure("Page", dataType, null, -1, result);
                                }
                            });
                        });
                        // Runs right after the worker is scheduled, so the base handler's success
                        // handling can finish before parsing and the callback do.
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        // A transport failure reports with the "AppGroup" label, while a parse
                        // failure above reports with "Page". A caller that switches on the first
                        // argument sees both labels for this data type.
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback == null)
                                    return;
                                callback.reportFailure("AppGroup", dataType, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    /**
     * 安装记录
     */
    public void loadInstallRecords(StatusCallback callback) {
        // Install history needs all three account values. If any is null, no request is sent and
        // the callback gets an empty failure, posted to the main thread so that it never runs
        // synchronously inside this call.
        String accessToken = CloudAccountManager.getInstance().getAccessToken();
        String accountId = CloudAccountManager.getInstance().getAccountId();
        String account = CloudAccountManager.getInstance().getAccount();
        if (accessToken == null || accountId == null || account == null) {
            AppStoreUtils.postToMainThread(() -> reportEmptyResult(callback));
            return;
        }
        // The account name is added to the data type, so page counters and cached results are kept
        // apart for each signed-in account.
        String dataType = "InstallRecords" + account;
        // The page number is read before the request and captured by the handler. The request asks
        // for 10 entries per page.
        int page = AppInfoManager.getInstance().getTypePage(dataType);
        Log.e("AppManager", "loadInstallRecords, dataType : " + dataType + ", pageNumber : " + page);
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getAppInstallHistoryUrl(accessToken,
                accountId, account, page, 10),
                new ResponseHandler<String>() {

                    @Override
                    public void onSuccess(final String response) {
                        AsyncTask.execute(() -> {
                            String result = ServerProtocol.getInstance().parseInstallHistory(response, dataType);
                            mainHandler.post(() -> {
                                if (callback == null)
                                    return;
                                if (ServerProtocol.TRUE_STRING.equals(result)
                                        || "HasModeContent".equals(result)) {
                                    // The page counter moves forward only after a successful
                                    // parse. A failed or empty result leaves it unchanged, so the
                                    // next call asks for the same page again.
                                    AppInfoManager.getInstance().addTypePage(dataType, page + 1);
                                    callback.reportStatus("Page", dataType,
                                            0, 0, !"HasModeContent".equals(result));
                                } else {
                                    callback.reportFailure("Page", dataType, null, -1, result);
                                }
                            });
                        });
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback == null)
                                    return;
                                callback.reportFailure("AppGroup", dataType, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    /**
     * Rebuilds the menu modules for one of three settings screens. The old modules for the type
     * are cleared first, so an unknown type ends up with an empty module list. Items are added to
     * AppInfoManager in the order they are built here.
     */
    private void generateSettingsData(String type) {
        Log.e("AppManager", "generateSettingsData : dataType = " + type);
        AppInfoManager.getInstance().clearModules(type);
        if (type == "UserSettings") {
            Resources r = AppStoreApplication.getInstance().getResources();
            MenuConfig config = new MenuConfig();

            // placeholder
            MenuConfig.MenuItem2 placeholder = new MenuConfig.MenuItem2();
            placeholder.title = "placeholder";
            placeholder.summary = "placeholder";
            config.mMenuInfos.add(placeholder);

            // account module
            if (CloudAccountManager.getInstance().isAvailable()) {
                // The account item is added only when the account service reports itself
                // available. Its intent comes from CloudAccountManager rather than being built
                // here.
                MenuConfig.MenuItem2 account = new MenuConfig.MenuItem2();
                account.id = 9;
                account.summary = "";
                account.title = "";
                account.arrow = true;
                account.dotNum = 0;
                account.intent = CloudAccountManager.getInstance().getLoginIntent();
                config.mMenuInfos.add(account);
            }

            // The pending-upgrade list is read once here. Its size drives both the badge count and
            // the summary text of the upgrade item.
            ArrayList<AppInfo> upgrades = AppInfoManager.getInstance().getAppInfos("900");

            // Upgrade module
            MenuConfig.MenuItem2 upgrade = new MenuConfig.MenuItem2();
            upgrade.id = 0;
            upgrade.title = r.getString(R.string.settings_upgrade);
            upgrade.icon = "2131230874";
            upgrade.arrow = true;
            CloudAccountManager.getInstance().isAvailable();
            // A missing list counts as zero. For example, three pending upgrades give dotNum 3 and
            // the settings_num_upgrade text formatted with 3, while zero gives
            // settings_none_upgrade.
            upgrade.dotNum = upgrades != null ? upgrades.size() : 0;
            upgrade.summary = (upgrade.dotNum == 0 ? r.getString(R.string.settings_none_upgrade) : r.getString(R
                    .string.settings_num_upgrade, upgrade.dotNum));
            upgrade.intent = new Intent(AppStoreApplication.getInstance(), GroupActivity.class);
            upgrade.intent.putExtra("type", "upgrade");
            upgrade.intent.putExtra("title", r.getString(R.string.settings_upgrade));
            config.mMenuInfos.add(upgrade);

            // download module
            MenuConfig.MenuItem2 download = new MenuConfig.MenuItem2();
            download.id = 1;
            download.title = r.getString(R.string.settings_download);
            download.icon = "2131230861";
            download.arrow = true;
            // Active downloads are counted from the download database, not from AppInfoManager.
            // The count picks between the none and have-download summaries, and the item never
            // shows a badge because dotNum stays 0.
            int downloadings = DownloadManager.getInstance().dbProvider.getActiveCount();
            Log.e("AppManager", "downloadings : " + downloadings);
            download.summary = (downloadings == 0 ? r.getString(R.string.settings_none_download) : r.getString(R
                    .string.settings_have_download, downloadings));
            download.dotNum = 0;
            download.intent = new Intent(AppStoreApplication.getInstance(), DownloadActivity.class);
            config.mMenuInfos.add(download);

            if (CloudAccountManager.getInstance().isAvailable()) {
                // 安装记录
                MenuConfig.MenuItem2 recommend = new MenuConfig.MenuItem2();
                // The install-record entry appears only with an available account, matching
                // loadInstallRecords, which needs account credentials to fetch anything.
                recommend.id = 15;
                recommend.title = r.getString(R.string.settings_install_record);
                recommend.icon = "2131230862";
                recommend.arrow = true;
                recommend.summary = r.getString(R.string.settings_install_record_summary);
                recommend.intent = new Intent(AppStoreApplication.getInstance(), GroupActivity.class);
                recommend.intent.putExtra("type", "install_record");
                recommend.intent.putExtra("title", r.getString(R.string.settings_install_record));
                config.mMenuInfos.add(recommend);
            }

            // This entry appears only when AppStoreUtils allows it. It opens GroupActivity as a
            // page whose "id" extra is the one-element array {"N"}.
            if (AppStoreUtils.isNokiaPrefectureSupported()) {
                // Nokia专区
                MenuConfig.MenuItem2 nokiaPref = new MenuConfig.MenuItem2();
                nokiaPref.id = 15;
                nokiaPref.title = r.getString(R.string.settings_nokia_pref);
                nokiaPref.icon = "2131230868";
                nokiaPref.arrow = true;
                nokiaPref.intent = new Intent(AppStoreApplication.getInstance(), GroupActivity.class);
                nokiaPref.intent.putExtra("type", "page");
                nokiaPref.intent.putExtra("title", r.getString(R.string.settings_nokia_pref));
                nokiaPref.intent.putExtra("id", new String[]{"N"});
                config.mMenuInfos.add(nokiaPref);
            }

            // uninstall module
            MenuConfig.MenuItem2 uninstall = new MenuConfig.MenuItem2();
            uninstall.id = 2;
            uninstall.title = r.getString(R.string.settings_uninstall);
            uninstall.icon = "2131230873";
            uninstall.arrow = true;
            uninstall.summary = r.getString(R.string.settings_subtitle_uninstall);
            uninstall.intent = new Intent(AppStoreApplication.getInstance(), GroupActivity.class);
            uninstall.intent.putExtra("type", "uninstall");
            uninstall.intent.putExtra("title", r.getString(R.string.settings_uninstall));
            config.mMenuInfos.add(uninstall);

            // settings module
            MenuConfig.MenuItem2 settings = new MenuConfig.MenuItem2();
            settings.id = 3;
            settings.title = r.getString(R.string.settings_settings);
            settings.icon = "2131230872";
            settings.arrow = true;
            settings.intent = new Intent(AppStoreApplication.getInstance(), GroupActivity.class);
            settings.intent.putExtra("type", "settings");
            settings.intent.putExtra("title", r.getString(R.string.settings_settings));
            config.mMenuInfos.add(settings);

            // The modules are pushed one at a time to AppInfoManager under the screen's type, in
            // the order they were added to the config.
            for (MenuConfig.MenuItem2 info : config.mMenuInfos) {
                AppInfoManager.getInstance().addModule(type, info);
            }
        } else if (type == "AppSettings") {
            Resources r = AppStoreApplication.getInstance().getResources();
            MenuConfig config = new MenuConfig();

            // 删除已安装APP
            MenuConfig.MenuItem2 deleteApk = new MenuConfig.MenuItem2();
            // The prefsKey names the stored boolean that the checkbox toggles.
            // "delete_installed_apk" pairs with SettingsManager.isDeleteInstalledApk, which
            // onInstallFinished checks before removing the downloaded APK.
            deleteApk.id = 4;
            deleteApk.prefsKey = "delete_installed_apk";
            deleteApk.title = r.getString(R.string.settings_delete_apk);
            deleteApk.summary = r.getString(R.string.settings_delete_apk_summary);
            deleteApk.checkbox = true;
            config.mMenuInfos.add(deleteApk);

            // WLAN自动更新APP
            MenuConfig.MenuItem2 wifiAutoUpgrade = new MenuConfig.MenuItem2();
            wifiAutoUpgrade.id = 10;
            wifiAutoUpgrade.title = r.getString(R.string.settings_wifi_auto_upgrade);
            wifiAutoUpgrade.checkbox = true;
            // "wlan_auto_upgrade" pairs with SettingsManager.isWlanAutoUpgrade. Both upgrade
            // passes check that setting before starting automatic downloads.
            wifiAutoUpgrade.prefsKey = "wlan_auto_upgrade";
            config.mMenuInfos.add(wifiAutoUpgrade);

            MenuConfig.MenuItem2 downloadNotify = new MenuConfig.MenuItem2();
            downloadNotify.id = 61;
            downloadNotify.title = r.getString(R.string.settings_allow_download_notify);
            downloadNotify.checkbox = true;
            downloadNotify.prefsKey = "download_notification";
            config.mMenuInfos.add(downloadNotify);

            // 清理缓存
            MenuConfig.MenuItem2 cleanCache = new MenuConfig.MenuItem2();
            cleanCache.id = 5;
            cleanCache.title = r.getString(R.string.settings_clean_cache);
            config.mMenuInfos.add(cleanCache);

            // The recommend entry depends on the account service, in the same way as the account
            // and install-record items on the user screen.
            if (CloudAccountManager.getInstance().isAvailable()) {
                // 向应用商店推荐
                MenuConfig.MenuItem2 recommend = new MenuConfig.MenuItem2();
                recommend.id = 7;
                recommend.title = AppStoreApplication.getInstance().getResources().getString(R.string.settings_recommend);
                recommend.arrow = true;
                recommend.intent = new Intent(AppStoreApplication.getInstance(), GroupActivity.class);
                recommend.intent.putExtra("type", "feedback");
                recommend.intent.putExtra("title", recommend.title);
                config.mMenuInfos.add(recommend);
            }

            // 关于应用商店
            MenuConfig.MenuItem2 about = new MenuConfig.MenuItem2();
            about.id = 6;
            about.title = r.getString(R.string.settings_abount);
            about.arrow = true;
            about.intent = new Intent(AppStoreApplication.getInstance(), GroupActivity.class);
            about.intent.putExtra("type", "about");
            about.intent.putExtra("title", about.title);
            config.mMenuInfos.add(about);

            for (MenuConfig.MenuItem2 info : config.mMenuInfos) {
                AppInfoManager.getInstance().addModule(type, info);
            }
        } else if (type == "AboutSettings") {
            Resources r = AppStoreApplication.getInstance().getResources();
            MenuConfig config = new MenuConfig();

            // Store auto-upgrade is a checkbox backed by "appstore_auto_upgrade". The
            // check-version item has no intent, so its action is handled wherever the item id is
            // read.
            MenuConfig.MenuItem2 appstoreAutoUpgrade = new MenuConfig.MenuItem2();
            appstoreAutoUpgrade.id = 12;
            appstoreAutoUpgrade.title = r.getString(R.string.settings_appstore_auto_upgrade);
            appstoreAutoUpgrade.summary = r.getString(R.string.settings_appstore_auto_upgrade_summary);
            appstoreAutoUpgrade.checkbox = true;
            appstoreAutoUpgrade.prefsKey = "appstore_auto_upgrade";
            config.mMenuInfos.add(appstoreAutoUpgrade);
            // 检查更新
            MenuConfig.MenuItem2 checkVersion = new MenuConfig.MenuItem2();
            checkVersion.id = 14;
            checkVersion.title = r.getString(R.string.settings_check_version);
            config.mMenuInfos.add(checkVersion);

            MenuConfig.MenuItem2 version = new MenuConfig.MenuItem2();
            version.id = 13;
            version.title = r.getString(R.string.appstore_version);
            // The version text is built from a fixed literal passed into the
            // appstore_version_value format. When ServerProtocol reports a non-official server, a
            // test-server label is appended to the title.
            version.summary = "" + r.getString(R.string.appstore_version_value, "9.0000.39");
            if (!ServerProtocol.getInstance().isOfficialServer()) {
                version.title += AppStoreApplication.getInstance().getResources().getString(R.string.as_test_server_label);
            }
            config.mMenuInfos.add(version);

            for (MenuConfig.MenuItem2 info : config.mMenuInfos) {
                AppInfoManager.getInstance().addModule(type, info);
            }
        }
    }

    /**
     * Settings screens are built locally with no network request. A page counter per data type
     * serves as a request token, so that only the most recent load of a screen reaches the
     * callback.
     */
    public void loadSettings(String dataType, StatusCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            private int pageNumber;

            @Override
            protected Void doInBackground(Void... params) {
                generateSettingsData(dataType);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // A newer loadSettings call for the same type has already raised the counter, so
                // this result is dropped. For example, call A takes token 1 and call B takes token
                // 2; when A finishes, 2 > 1 and A returns without reporting.
                if (AppInfoManager.getInstance().getTypePage(dataType) > pageNumber) {
                    Log.e("AppManager", "loading settings request expired");
                    return;
                }
                if (callback != null) {
                    callback.reportStatus("settings", dataType, 0, 0, true);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground. It reads the counter, adds one
                // and stores the sum as both this task's token and the new counter value. The
                // first load of a type therefore gets token 1 when the counter starts at 0.
                pageNumber = AppInfoManager.getInstance().getTypePage(dataType) + 1;
                AppInfoManager.getInstance().addTypePage(dataType, pageNumber);
            }

        }.execute();
    }

    /**
     * 分类列表
     */
    public void loadCategoryList(String objectId, final StatusCallback callback) {
        // The category id picks the cache bucket: "A-05" maps to "600", "B-05" to "602" and "C-04"
        // to "601". Any other id falls back to "600" and shares that bucket.
        String dataType = "600";
        if ("A-05".equals(objectId)) {
            dataType = "600";
        } else if ("B-05".equals(objectId)) {
            dataType = "602";
        } else if ("C-04".equals(objectId)) {
            dataType = "601";
        }
        final String finalDataType = dataType;
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getCategoryUrl(objectId),
                new ResponseHandler<String>() {

                    @Override
                    public void onSuccess(final String response) {
                        // Unlike the paged loaders, this one parses the category response inside
                        // the main-thread runnable itself, so large responses are parsed on the UI
                        // thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String result = ServerProtocol.getInstance().parseCategories(response, finalDataType);
                                if (null == callback)
                                    return;
                                if (ServerProtocol.TRUE_STRING.equals(result)
                                        || "HasModeContent".equals(result)) {
                                    callback.reportStatus("Category", finalDataType, 0, 0,
                                            !"HasModeContent".equals(result));
                                } else {
                                    callback.reportFailure("Category", finalDataType, null, -1, result);
                                }
                            }
                        });

                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback)
                                    return;
                                callback.reportFailure("AppGroup", finalDataType, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    /**
     * 分类内容
     */
    public void loadCategoryContent(String objectId, final String categoryId, StatusCallback callback) {
        Log.e("AppManager", "loadCategoryContent, parentId : " + objectId + ", subId : " + categoryId);
        // The data type joins the parent and sub category ids, for example "CategoryContent_A_7".
        // Each category pair keeps its own page counter and result list.
        final String dataType = "CategoryContent_" + objectId + "_" + categoryId;
        final int pageNumber = AppInfoManager.getInstance().getTypePage(dataType);
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getCategoryObjectListUrl(objectId,
                categoryId, pageNumber),
                new ResponseHandler<String>() {

                    @Override
                    public void onSuccess(final String response) {
                        AsyncTask.execute(() -> {
                            String result = ServerProtocol.getInstance().parseModuleContent(response, dataType);
                            mainHandler.post(() -> {
                                if (ServerProtocol.TRUE_STRING.equals(result)
                                        || "HasModeContent".equals(result)) {
                                    // A successful page moves the counter to pageNumber + 1. The
                                    // callback gets the page that was just loaded and the page
                                    // size 10, so the UI can tell which slice arrived.
                                    AppInfoManager.getInstance().addTypePage(dataType, pageNumber + 1);
                                    if (callback != null)
                                        callback.reportStatus("Category", dataType, pageNumber, 10,
                                                !"HasModeContent".equals(result));
                                } else {
                                    if (callback != null)
                                        callback.reportFailure("Category", dataType, null, -1, result);
                                }
                            });
                        });
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback)
                                    return;
                                callback.reportFailure("Category", dataType, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });

    }

    /**
     * 详情页
     */
    public void loadAppDetail(final String appId, final String packageName, final StatusCallback callback) {
        // With neither an id nor a package there is nothing to ask for. The method returns without
        // touching the callback, so a waiting UI gets no status at all.
        if (appId == null && packageName == null) {
            return;
        }

        // The app id is preferred as the key. For example, appId "123" gives "10001_123", and an
        // empty appId with package "com.a" gives "10001_com.a".
        final String dataType = "10001_" + (TextUtils.isEmpty(appId) ? packageName : appId);
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getAppDetailUrl(appId, packageName),
                new ResponseHandler<String>() {

                    @Override
                    public void onSuccess(final String response) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                String result = ServerProtocol.getInstance().parseAppDetail(response, appId, dataType);
                                if (callback == null)
                                    return;
                                // Here only TRUE_STRING counts as success. A "HasModeContent"
                                // result from parseAppDetail goes to reportFailure, unlike in the
                                // list loaders.
                                if (ServerProtocol.TRUE_STRING.equals(result)) {
                                    callback.reportStatus("AppDetail", dataType, 0, 0, true);
                                } else {
                                    callback.reportFailure("AppDetail", dataType, null, -1, result);
                                }
                            }
                        });

                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback)
                                    return;
                                // Transport failures report an empty data type. A caller matching
                                // on "10001_..." keys will not match this failure to its request.
                                callback.reportFailure("AppDetail", "", e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    public void loadRecommendApps(final AppInfo appInfo, final String prefix, final StatusCallback callback) {
        // Needs an AppInfo with an id, because the id is both sent to the server and part of the
        // cache key. Otherwise the method returns without a callback.
        if (appInfo == null || appInfo.id == null)
            return;
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getRecommandAppUrl(appInfo.id,
                appInfo.type), new ResponseHandler<String>() {

            @Override
            public void onSuccess(final String response) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The data type joins the caller's prefix and the app id. For example,
                        // prefix "rel" and id "55" give "rel-55", which the callback sees as
                        // "700rel-55".
                        String dataType = prefix + "-" + appInfo.id;
                        String result = ServerProtocol.getInstance().parseCategoryAppList(response, dataType);
                        if (callback == null)
                            return;
                        if (ServerProtocol.TRUE_STRING.equals(result)
                                || "HasModeContent".equals(result)) {
                            callback.reportStatus("AppDetail", "700" + dataType,
                                    0, 0, !"HasModeContent".equals(result));
                        } else {
                            callback.reportFailure("AppDetail",
                                    "700" + dataType, null, -1, result);
                        }
                    }
                });

                super.onSuccess(response);
            }

            @Override
            public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == callback)
                            return;
                        callback.reportFailure("AppDetail",
                                "700" + prefix, e, errorNo, strMsg);
                    }
                });
                super.onFailure(e, errorNo, strMsg);
            }
        });
    }

    public void loadUserEvaluationList(final AppInfo appInfo, final StatusCallback callback) {
        if (appInfo == null)
            return;
        // Reviews are paged per app id. The captured pageNumber both selects the server page and
        // acts as a staleness token against later calls.
        final String dataType = "eval-" + appInfo.id;
        final int pageNumber = AppInfoManager.getInstance().getTypePage(dataType);
        Log.e("AppManager", "loadUserEvaluationList, datatype : " + dataType + ", pageNumber : " + pageNumber);
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getUserEvaluationUrl(appInfo.id,
                appInfo.pkg, String.valueOf(appInfo.vercode), pageNumber),
                new ResponseHandler<String>() {

                    @Override
                    public void onSuccess(final String response) {
                        AsyncTask.execute(() -> {
                            // If another call has already advanced this app's review counter past
                            // the captured page, the response is dropped before parsing. An older
                            // page therefore cannot overwrite newer results or move the counter
                            // back.
                            if (AppInfoManager.getInstance().getTypePage(dataType) > pageNumber) {
                                return;
                            }
                            String result = ServerProtocol.getInstance().parseUserEvaluation(response, dataType);
                            mainHandler.post(() -> {
                                if (callback == null)
                                    return;
                                if (ServerProtocol.TRUE_STRING.equals(result)
                                        || "HasModeContent".equals(result)) {
                                    // The counter moves forward only after a good parse. The
                                    // callback gets the loaded page and the page size 10.
                                    AppInfoManager.getInstance().addTypePage(dataType, pageNumber + 1);
                                    if (callback != null)
                                        callback.reportStatus("Page", dataType,
                                                pageNumber, 10, !"HasModeContent".equals(result));
                                } else {
                                    if (callback != null)
                                        callback.reportFailure("Page", dataType, null, -1, result);
                                }
                            });
                        });
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        // The same staleness check is made on failure, so an outdated request that
                        // fails does not report an error over a newer successful page.
                        if (AppInfoManager.getInstance().getTypePage(dataType) > pageNumber) {
                            return;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback)
                                    return;
                                callback.reportFailure("Page", dataType, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    /**
     * 已安装
     */
    public void loadInstalledPage(final StatusCallback callback) {
        // Fetches the plugin list for the installed page. The callback gets null category and
        // type, the flag false on success, and the raw parse result as the message on failure.
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getPluginUrl(),
                new ResponseHandler<String>() {
                    @Override
                    public void onSuccess(final String response) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                String result = ServerProtocol.getInstance().parsePluginList(response);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null == callback) return;
                                        if (ServerProtocol.TRUE_STRING.equals(result)) {
                                            callback.reportStatus(null, null, 0, 0, false);
                                        } else {
                                            callback.reportFailure(null, null, null, 0, result);
                                        }
                                    }
                                });
                            }
                        });
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable e, int errorNo, String strMsg) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback) return;
                                callback.reportFailure(null, null, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    public void loadOkiPage(final StatusCallback callback) {
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getOneKeyInstallUrl(),
                new ResponseHandler<String>() {

                    @Override
                    public void onSuccess(final String response) {
                        // One-key install data is parsed on a worker and reported under the fixed
                        // type "OKI". Success uses the "Page" label and transport failure uses
                        // "AppDetail".
                        AsyncTask.execute(() -> {
                            String result = ServerProtocol.getInstance().parseOneKeyInstall(response);
                            mainHandler.post(() -> {
                                if (null == callback)
                                    return;
                                if (ServerProtocol.TRUE_STRING.equals(result)
                                        || "HasModeContent".equals(result)) {
                                    callback.reportStatus("Page", "OKI", 0, 0,
                                            !"HasModeContent".equals(result));
                                } else {
                                    callback.reportFailure("Page", "OKI", null, -1, result);
                                }
                            });
                        });
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback)
                                    return;
                                callback.reportFailure("AppDetail", "OKI", e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    /**
     * A non-forced check, so the package-count and 15-minute throttle in checkNeedUpgradeApps can
     * skip it.
     */
    public synchronized void checkUpgrade() {
        checkUpgradeAsync(false);
    }

    /**
     * The boolean is passed on as the force flag, not as a threading choice. Every call starts a
     * new thread, and the method lock covers only starting that thread.
     */
    public synchronized void checkUpgradeAsync(boolean async) {
        new Thread() {
            @Override
            public void run() {
                checkNeedUpgradeApps(async);
            }
        }.start();
    }

    /**
     * A synchronized instance method, so only one check runs at a time and it shares the lock with
     * the install and listener code. It loads the stored ignore list once, collects non-system
     * apps other than this store, applies the throttle, and sends package, version and signature
     * data to the server. The success path continues into the secondary per-package check.
     */
    private synchronized void checkNeedUpgradeApps(boolean force) {
        Log.e("AppManager", "checkNeedUpgradeApps, mIgnoreUpgradeLoaded = " + ignoreUpgradeLoaded);
        // No check runs while prompts are disabled in AppStoreWrapper. ignoreUpgradeLoaded and the
        // throttle fields are left unchanged in that case.
        if (!AppStoreWrapper.getInstance().isPromptEnabled())
            return;
        if (!ignoreUpgradeLoaded) {
            // The stored list is a JSON array of {"packageName", "versionCode"} objects, written
            // by ignoreAppUpgrade. Each entry is registered with AppInfoManager so that the
            // matching upgrade is hidden.
            String ignoreString = PreferencesCenter.getInstance().getPreferences().getString
                    ("ignore_upgrade_apps", null);
            try {
                JSONArray ignoreApps = new JSONArray(ignoreString);
                for (int i = 0; i < ignoreApps.length(); i++) {
                    JSONObject obj = ignoreApps.getJSONObject(i);
                    AppInfoManager.getInstance().addIgnoreList(obj.getString("packageName"),
                            obj.getInt("versionCode"));
                }
                AppInfoManager.getInstance().sendObserver("900");
            } catch (Exception e) {
                // If the stored value cannot be parsed, the key is overwritten with null, so later
                // runs start from an empty ignore list instead of failing again.
                PreferencesCenter.getInstance().getPreferences().edit().putString("ignore_upgrade_apps", null).apply();
            }
        }
        ignoreUpgradeLoaded = true;
        List<PackageInfo> pkgInfos = AppStoreWrapper.getInstance().getInstalledPackages2();
        final List<PackageInfo> userApps = new ArrayList<>();
        for (PackageInfo info : pkgInfos) {
            // System apps and this store's own package are never sent for upgrade checks. The same
            // filter is used in loadLocalAppEntries.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || info.packageName.equals(AppStoreApplication.getInstance().getPackageName()))
                continue;
            userApps.add(info);
        }

        // Skips the request unless forced, the package count changed, or 15 minutes (900,000 ms)
        // have passed. For example, with the same count, a last check at 1,000,000 ms and now
        // 1,500,000 ms, the gap of 500,000 is under 900,000, so the check returns.
        if (!force && packageCount == userApps.size() && SystemClock.elapsedRealtime() - lastUpgradeCheckTime < 15 * 60 * 1000) {
            Log.e("AppManager", "checkNeedUpgradeApps, package num didn't change, ignore the upgrade check, " +
                    "size = " + userApps.size());
            return;
        }
        // Both throttle fields are updated before the request is sent. A request that then fails
        // still holds off the next non-forced check for 15 minutes.
        packageCount = userApps.size();
        lastUpgradeCheckTime = SystemClock.elapsedRealtime();

        // Builds one JSON object per user app. A failure in signature lookup is swallowed, so that
        // app is still sent, just without the "Sig" field.
        final JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = null;
        for (PackageInfo packageInfo : userApps) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("PackageName", packageInfo.packageName);
                jsonObject.put("VersionCode", packageInfo.versionCode);
                PackageUtils.SignInfo signInfo = PackageUtils.getSignInfo(packageInfo.packageName);
                if (signInfo != null && signInfo.signature != null)
                    jsonObject.put("Sig", signInfo.signature.replace(":", "").toLowerCase());
            } catch (Exception e) {
            }
            jsonArray.put(jsonObject);
        }

        Log.e("AppManager", "checkNeedUpgradeApps, check app upgrade, size = " + jsonArray.length());
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getAppUpdateUrl(jsonArray),
                new ResponseHandler<String>() {
                    @Override
                    public void onSuccess(final String response) {
                        AsyncTask.execute(() -> {
                            // parseAppUpdates fills the "900" list as a side effect. The list is
                            // then read back below instead of being taken from the result.
                            String result = ServerProtocol.getInstance().parseAppUpdates(response, false);
                            mainHandler.post(() -> {
                                if (ServerProtocol.TRUE_STRING.equals(result)
                                        || "HasModeContent".equals(result)) {

                                    final ArrayList<AppInfo> upgradeListFromWhy = AppInfoManager.getInstance().getAppInfos("900");
                                    // A null list is replaced by an empty one, so the code that
                                    // follows can always compute the set of packages the server
                                    // did not cover.
                                    ArrayList<AppInfo> upgradeList = upgradeListFromWhy == null ? new ArrayList<AppInfo>() :
                                            upgradeListFromWhy;
                                    ArrayList<GiftListenerConfig.GiftCountListener> countListeners = AppStoreWrapper
                                            .getInstance().countCallbacks;
                                    if (upgradeList != null && !upgradeList.isEmpty()) {
                                        // report download-for-upgrade
                                        if (countListeners != null) {
                                            // Every registered gift-count listener gets the new
                                            // upgrade count. Nothing is sent when the list is
                                            // empty, so listeners are never told about a drop to
                                            // zero here.
                                            for (int i = 0; i < countListeners.size(); i++) {
                                                Log.e("AppManager", "need upgrade app count:" + upgradeList.size());
                                                countListeners.get(i).onGiftCountChanged(upgradeList.size());
                                            }
                                        }
                                        // auto upgrade
                                        if (SettingsManager.getInstance().isWlanAutoUpgrade()
                                                && NetworkMonitor.getInstance().isWifiConnected()
                                                && DownloadManager.getInstance().autoUpgradeEnabled) {
                                            for (int i = 0; i < upgradeList.size(); i++) {
                                                final AppInfo appInfo = upgradeList.get(i);
                                                // Downloads are spaced one second apart by index.
                                                // Item 0 starts at once, item 1 after 1000 ms and
                                                // item 2 after 2000 ms, so the starts are spread
                                                // out.
                                                mainHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppManager.this.startDownloadApp(appInfo,
                                                                "AutoUpgrade", "auto-upt");
                                                    }
                                                }, 1000 * i);
                                            }
                                        }
                                    }

                                    // Collects the user packages that the server did not return as
                                    // upgradable, and passes only those to the secondary
                                    // per-package lookup.
                                    ArrayList<PackageInfo> $360Update = new ArrayList<>(userApps);
                                    ArrayList<String> backup = new ArrayList<>();
                                    ArrayList<String> $360UpdateCheckList = new ArrayList<>();
                                    for (int i = 0; i < upgradeList.size(); i++) {
                                        backup.add(upgradeList.get(i).pkg);
                                    }
                                    for (PackageInfo pa : $360Update) {
                                        if (!backup.contains(pa.packageName))
                                            $360UpdateCheckList.add(pa.packageName);
                                    }
                                    // Runs on the main thread here, so the reentrancy flag is read
                                    // and set on the main thread before the worker starts.
                                    AppManager.this.checkNeedUpgradeByI360($360UpdateCheckList);
                                }
                            });
                        });

                        super.onSuccess(response);
                    }

                    // A failed request is only logged. Because the throttle fields were already
                    // updated, a non-forced retry has to wait for a count change or the 15-minute
                    // window.
                    @Override
                    public void onFailure(Throwable e, int errorNo, String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                    }
                });

    }

    /**
     * Secondary upgrade check for the packages the main server did not cover. A background worker
     * looks up each package one by one, keeps the results in the cache field, then compares each
     * result's version with the installed one. Newer versions go into the "900" list, and packages
     * with no upgrade are recorded in a per-day skip set.
     */
    private void checkNeedUpgradeByI360(final ArrayList<String> userApps) {
        Log.e("AppManager", "checkNeedUpgradeByI360, is360UpgradeChecking : " + is360UpgradeChecking);
        if (is360UpgradeChecking) {
            return;
        }
        Log.e("AppManager", "Max.Turner m360UpgradeCache : " + m360UpgradeCache.size());
        is360UpgradeChecking = true;
        Thread thread = new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                final PackageManager packageManager = AppStoreApplication.getInstance().getPackageManager();
                final AppInfoManager appInfoManager = AppInfoManager.getInstance();
                // The skip set is stored under a key that ends with the current day of the year,
                // so it starts fresh each day; day 45 and day 46 read different keys. The set
                // returned by getStringSet is copied into a new HashSet before it is changed,
                // because Android does not allow changing the stored instance.
                Set<String> mIgnoreCheckUpdateSet = new HashSet<>(PreferencesCenter.getInstance().getPreferences()
                        .getStringSet("IGNORE_360CHECK_UPDATE_" + Calendar.getInstance().get(Calendar
                                .DAY_OF_YEAR), new HashSet<String>()));
                Log.e("AppManager", "mIgnoreCheckUpdateSet Size : " + mIgnoreCheckUpdateSet.size());
                // Lookups run only while the cache is empty. Once results are cached, later runs
                // skip the network and only redo the version comparison.
                if (m360UpgradeCache.isEmpty()) {
                    for (String userApp : userApps) {
                        if (mIgnoreCheckUpdateSet.contains(userApp)) {
                            // if already checked, ignore the check process.
                            continue;
                        }
                        try {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(userApp, 0);
                            // Only packages whose base code path starts with "/data/app" are
                            // looked up. If getApplicationInfo throws, the package is not skipped
                            // and the lookup goes ahead.
                            if (!applicationInfo.getBaseCodePath().startsWith("/data/app")) {
                                continue;
                            }
                        } catch (Exception e) {
                        }
                        String dataType = "CheckAppUpgradeBy360Interface_" + userApp;
                        // Each lookup resets the ad space mode to 0, builds a detail URL and calls
                        // requestDetail synchronously on this worker. Packages are therefore
                        // checked one after another, not in parallel.
                        ExtSearchEngine.getInstance().setAdSpaceMode(0);
                        String url = ExtSearchEngine.getInstance().buildDetailUrl(userApp);
                        AppInfo checkResult = ExtSearchEngine.getInstance().requestDetail(url, dataType, true);
                        // A found result is also saved to preferences as JSON under its
                        // per-package data type. A failed lookup goes into the skip set only while
                        // the network is connected, so failures made while offline are tried again
                        // on the next run.
                        if (checkResult != null) {
                            // store result in preference
                            PreferencesCenter.getInstance().getPreferences().edit().putString(dataType, checkResult
                                    .toJSONString()).apply();
                        } else if (NetworkMonitor.getInstance().isNetworkConnected()) {
                            // record the failed request, so the next check ignores it
                            mIgnoreCheckUpdateSet.add(userApp);
                        }
                        Log.e("AppManager", "checkNeedUpgradeByI360 : " + dataType + ", CheckResult : "
                                + checkResult);
                        if (checkResult != null)
                            m360UpgradeCache.add(checkResult);
                    }
                }

                int upgradeCount = 0;
                // Second pass over all cached results. Entries the user chose to ignore at that
                // version, and entries ServerProtocol.isValidApp rejects, are skipped without
                // being added to the skip set.
                for (AppInfo checkResult : m360UpgradeCache) {
                    if (appInfoManager.isIgnoreUpgrade(checkResult.pkg, checkResult.vercode)
                            || !ServerProtocol.isValidApp(checkResult)) {
                        continue;
                    }
                    PackageInfo localPkgInfo = null;
                    try {
                        localPkgInfo = packageManager.getPackageInfo(checkResult.pkg, 0);
                    } catch (Exception e) {
                        Log.e("AppManager", "AppManager", e);
                    }
                    // Only a strictly higher version counts as an upgrade. For example, a remote
                    // version 120 against an installed 110 is added, while equal versions, or a
                    // package no longer installed, go into the skip set.
                    if (localPkgInfo != null && checkResult.vercode > localPkgInfo.versionCode) {
                        AppInfo cachedInfo = AppInfoManager.getInstance().getAppInfo(checkResult.pkg);
                        // only cache the upgrade info which has higher versioncode than the local app
                        if (cachedInfo != null) {
                            // An existing AppInfo for the package is updated in place, so screens
                            // that already hold it see the new data. The download and version
                            // fields are always overwritten, while desc, sdesc and downloads are
                            // replaced only when the new value is non-empty.
                            cachedInfo.id = checkResult.id;
                            cachedInfo.name = checkResult.name;
                            cachedInfo.icon_url = checkResult.icon_url;
                            cachedInfo.file_url = checkResult.file_url;
                            cachedInfo.vercode = checkResult.vercode;
                            cachedInfo.vername = checkResult.vername;
                            cachedInfo.upgrade_desc = checkResult.upgrade_desc;
                            cachedInfo.md5 = checkResult.md5;
                            cachedInfo.size = checkResult.size;
                            if (!TextUtils.isEmpty(checkResult.desc))
                                cachedInfo.desc = checkResult.desc;
                            if (!TextUtils.isEmpty(checkResult.sdesc))
                                cachedInfo.sdesc = checkResult.sdesc;
                            if (!TextUtils.isEmpty(checkResult.downloads))
                                cachedInfo.downloads = checkResult.downloads;
                            cachedInfo.bindId = checkResult.bindId;
                            cachedInfo.source = "360search";
                        } else {
                            cachedInfo = new AppInfo(checkResult);
                        }
                        // The NotNotify variants keep observers quiet during the loop. A single
                        // sendObserver("900") after the loop then announces all additions at once.
                        appInfoManager.addAppInfoNotNotify("900", cachedInfo);
                        appInfoManager.setNeedUpgradeFlagNotNotify(cachedInfo);
                        upgradeCount++;
                        if (SettingsManager.getInstance().isWlanAutoUpgrade()
                                && NetworkMonitor.getInstance().isWifiConnected()
                                && DownloadManager.getInstance().autoUpgradeEnabled) {
                            // Automatic downloads here start at once for each match, with no
                            // spacing delay, under the same three conditions as in the main check.
                            AppManager.this.startDownloadApp(cachedInfo, "AutoUpgrade", "auto-upt");
                        }
                    } else {
                        mIgnoreCheckUpdateSet.add(checkResult.pkg);
                    }
                }
                // The updated skip set is saved under today's key. Packages checked today without
                // an upgrade are then skipped by later runs until the day changes.
                PreferencesCenter.getInstance().getPreferences().edit().putStringSet("IGNORE_360CHECK_UPDATE_"
                        + Calendar.getInstance().get(Calendar.DAY_OF_YEAR), mIgnoreCheckUpdateSet).apply();
                appInfoManager.sendObserver("900");
                // Cleared only at the end of a normal run, which lets the next
                // checkNeedUpgradeByI360 call start a new worker.
                is360UpgradeChecking = false;
                ArrayList<AppInfo> needUpgrades = appInfoManager.getAppInfos("900");
                Log.e("AppManager", "Max.Turner size : counter = " + upgradeCount + ", size = " + (needUpgrades != null ?
                        needUpgrades.size() : 0));

            }
        };
        thread.start();
    }

    /**
     * Rebuilds AppInfoManager's local app entries. First it collects launcher labels, then for
     * each user-installed application it builds a LocalApp with label, icon and size, and finally
     * it swaps the new list in. It works synchronously, so callers should run it off the main
     * thread because of the icon loading.
     */
    public void loadLocalAppEntries() {
        try {
            // Resolves every launcher activity to map package names to their launcher labels.
            // Entries are added to the existing map and never removed, so labels from earlier runs
            // stay.
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                List<ResolveInfo> resolveInfos = AppStoreApplication.getInstance().getPackageManager()
                        .queryIntentActivities(mainIntent, 0);
                for (int i = 0; i < resolveInfos.size(); i++) {
                    ResolveInfo info = resolveInfos.get(i);
                    String pkgName = resolveInfos.get(i).activityInfo.packageName;
                    String label = "" + info.loadLabel(AppStoreApplication.getInstance().getPackageManager());
                    if (!TextUtils.isEmpty(label)) {
                        launcherLabels.put(pkgName, label);
                    }
                }
            } catch (Exception e) {
            }
            final ArrayList<LocalApp> tmpEntries = new ArrayList<>();
            ArrayList<ApplicationInfo> apps = new ArrayList<>();
            PackageManager pkgMgr = AppStoreApplication.getInstance().getPackageManager();
            // GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled with their data
            // kept, so such packages can appear in the list.
            apps.addAll(pkgMgr.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES));
            for (ApplicationInfo app : apps) {
                try {
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.packageName.equals(AppStoreApplication.getInstance().getPackageName()))
                        continue;
                    LocalApp appEntry = new LocalApp();
                    appEntry.info = app;
                    appEntry.apkFile = new File(app.sourceDir);
                    // The launcher label is preferred. If the package has no launcher entry, the
                    // label falls back to the application's own loadLabel.
                    appEntry.label = launcherLabels.get(app.packageName);
                    if (appEntry.label == null) {
                        appEntry.label = app.loadLabel(pkgMgr);
                    }
                    appEntry.icon = app.loadIcon(pkgMgr); // 加载图标, 耗时
                    // The size starts as the length of the APK file and is replaced below when
                    // storage statistics are available.
                    appEntry.size = appEntry.apkFile.length();
                    tmpEntries.add(appEntry);
                    // On API levels above N_MR1, for apps whose flags have the tested bit set, and
                    // only when usage-stats permission is granted, the size is taken from
                    // StorageStatsManager.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 &&
                            (appEntry.info.flags & 0x800000) != 0 &&
                            ContextCompat.checkSelfPermission(AppStoreApplication.getInstance(), "android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED) {
                        StorageStatsManager storageStatsManager = AppStoreApplication.getInstance().getSystemService(StorageStatsManager.class);
                        UUID uuid = appEntry.info.storageUuid;
                        String packageName = appEntry.info.packageName;
                        int userId = UserHandle.getUserId(appEntry.info.uid);
                        StorageStats stats = storageStatsManager.queryStatsForPackage(uuid, packageName, UserHandle.of(userId));
                        PackageStats packageStats = new PackageStats(packageName, userId);
                        packageStats.codeSize = stats.getAppBytes();
                        packageStats.dataSize = stats.getDataBytes();
                        packageStats.cacheSize = stats.getCacheBytes();
                        // Only codeSize and dataSize are filled from the stats. For example, 40 MB
                        // of app bytes and 10 MB of data give 50 MB through getStatsTotalSize,
                        // plus the external fields. Cache bytes are stored but not counted.
                        appEntry.size = packageStats.externalCodeSize + packageStats.externalObbSize + (packageStats.externalDataSize + packageStats.externalMediaSize) + getStatsTotalSize(packageStats);
                        Log.e("AppManager", "APK SIZE : " + appEntry.size + ", PACKAGE_NAME : " + appEntry.info.packageName);
                    }
                } catch (Throwable e) {
                    Log.e("AppManager", "AppManager", e);
                }
            }
            // The old entries are cleared only after the whole scan, so the shared list is empty
            // only for the short time the new entries are being added.
            AppInfoManager.getInstance().getAppEntries().clear();
            int count = tmpEntries.size();
            for (int i = 0; i < count; i++) {
                LocalApp entry = tmpEntries.get(i);
                // The second argument is true only for the last entry. With three entries it is
                // false, false, true, and with no entries addLocalAppEntry is never called.
                AppInfoManager.getInstance().addLocalAppEntry(entry, i == count - 1);
            }
        } catch (Throwable e) {
            Log.e("AppManager", "AppManager", e);
        }

    }

    // code size plus data size, 0 when no stats
    private long getStatsTotalSize(PackageStats stats) {
        if (stats != null) {
            return stats.codeSize + stats.dataSize;
        }
        return 0L;
    }

    /**
     * Hides the pending upgrade of one package at its current offered version. The first "900"
     * entry whose pkg matches is saved to the ignore preference, removed from the list and
     * registered as ignored, and observers are notified. An empty package name or a missing list
     * does nothing.
     */
    public void ignoreAppUpgrade(String pkg) {
        ArrayList<AppInfo> upgrades = AppInfoManager.getInstance().getAppInfos("900");
        if (TextUtils.isEmpty(pkg) || upgrades == null)
            return;
        for (int i = 0; i < upgrades.size(); i++) {
            AppInfo info = upgrades.get(i);
            if (!pkg.equals(info.pkg))
                continue;
            String ignoreString = PreferencesCenter.getInstance().getPreferences().getString
                    ("ignore_upgrade_apps", null);
            JSONArray ignoreApps = new JSONArray();
            try {
                // Appends to the stored JSON array, or starts a new one when nothing is stored. If
                // the JSON cannot be parsed, the catch leaves ignoreApps as the empty array, and
                // that array is saved, replacing the earlier entries.
                if (!TextUtils.isEmpty(ignoreString))
                    ignoreApps = new JSONArray(ignoreString);
                JSONObject object = new JSONObject();
                object.put("packageName", pkg);
                object.put("versionCode", info.vercode);
                ignoreApps.put(object);
            } catch (Exception e) {
            }
            PreferencesCenter.getInstance().getPreferences().edit().putString("ignore_upgrade_apps",
                    ignoreApps.toString()).apply();
            AppInfoManager.getInstance().removeAppInfo("900", info);
            AppInfoManager.getInstance().addIgnoreList(pkg, info.vercode);
            AppInfoManager.getInstance().sendObserver("900");
            Log.e("AppManager", "ignoreAppUgrade pkg : " + pkg);
            // Resetting the time lifts the 15-minute throttle. Once the device has been up for
            // more than 900,000 ms, the next non-forced check sees a large enough gap and runs.
            lastUpgradeCheckTime = 0;
            break;
        }
    }

    /**
     * Sends a problem report for an object. Success is reported as soon as the request succeeds;
     * the response body is not parsed.
     */
    public void reportAppProblem(final String objectId, final int problemReportType,
                                 final ProblemReport report, final int[] errorCodes, final StatusCallback callback) {
        // The data type ends with the report type number, so the callback can tell which kind of
        // report finished. For example, type 3 gives "ReportAppEvaluationReportAppProblem3".
        final String dataType = "ReportAppEvaluationReportAppProblem" + problemReportType;
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getReportUrl(objectId, problemReportType,
                report, errorCodes),
                new ResponseHandler<String>() {
                    @Override
                    public void onSuccess(final String response) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback == null)
                                    return;
                                callback.reportStatus("Page", dataType, 0, 0, true);
                            }
                        });

                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback)
                                    return;
                                callback.reportFailure("AppDetail", dataType, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    public void sendFeedback(String content, final StatusCallback callback) {
        String accessToken = CloudAccountManager.getInstance().getAccessToken();
        String accountID = CloudAccountManager.getInstance().getAccountId();
        String account = CloudAccountManager.getInstance().getAccount();
        String contact = CloudAccountManager.getInstance().getDisplayName();
        // Without full credentials the user is asked to log in and the method returns. The
        // callback is never called in that case.
        if (accessToken == null || accountID == null || account == null) {
            CloudAccountManager.getInstance().promptLogin();
            return;
        }
        final String dataType = "SendFeedback" + account;
        // The display name is sent as the contact value together with the account credentials and
        // the feedback text.
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getSendFeedbackUrl(content, accessToken, accountID, account, contact),
                new ResponseHandler<String>() {

                    @Override
                    public void onSuccess(final String response) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback == null)
                                    return;
                                callback.reportStatus("Page", dataType, 0, 0, true);
                            }
                        });

                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback)
                                    return;
                                callback.reportFailure("AppDetail", dataType, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    public void reportInstallRecords(ArrayList<AppInfo> records, final StatusCallback callback) {
        String accessToken = CloudAccountManager.getInstance().getAccessToken();
        String accountID = CloudAccountManager.getInstance().getAccountId();
        String account = CloudAccountManager.getInstance().getAccount();
        // Returns quietly, with a log line and no callback, when credentials are missing or there
        // are no records. onInstallFinished calls it with a null callback for a single record.
        if (accessToken == null || accountID == null || account == null || records == null || records.isEmpty()) {
            Log.e("AppManager", "reportInstallRecords failed, records = " + records);
            return;
        }
        Log.e("AppManager", "reportInstallRecords : records = " + records.size());
        final String dataType = "AppInstallRecord" + account;
        RequestManager2.getInstance().request(ServerProtocol.getInstance().getAppInstallRecordUrl(accessToken, accountID,
                account, records), new ResponseHandler<String>() {

            @Override
            public void onSuccess(final String response) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback == null)
                            return;
                        callback.reportStatus("AppDetail", dataType, 0, 0, true);
                    }
                });

                super.onSuccess(response);
            }

            @Override
            public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null == callback)
                            return;
                        callback.reportFailure("AppDetail", dataType, e, errorNo, strMsg);
                    }
                });
                super.onFailure(e, errorNo, strMsg);
            }
        });
    }

    public void deleteInstallRecords(ArrayList<AppInfo> records, final StatusCallback callback) {
        String accessToken = CloudAccountManager.getInstance().getAccessToken();
        String accountID = CloudAccountManager.getInstance().getAccountId();
        String account = CloudAccountManager.getInstance().getAccount();
        // Same guard as reportInstallRecords: missing credentials or an empty record list end the
        // call before any request is sent.
        if (accessToken == null || accountID == null || account == null || records == null || records.isEmpty()) {
            Log.e("AppManager", "deleteInstallRecords failed, records = " + records);
            return;
        }
        final String dataType = "DeleteAppInstallHistory" + account;
        RequestManager2.getInstance().request(ServerProtocol.getInstance().
                        getDeleteAppInstallHistoryUrl(accessToken, accountID, account, records),
                new ResponseHandler<String>() {

                    @Override
                    public void onSuccess(final String response) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback == null)
                                    return;
                                callback.reportStatus("AppDetail", dataType, 0, 0, true);
                            }
                        });

                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(final Throwable e, final int errorNo, final String strMsg) {
                        Log.e("AppManager", "onFailure,Throwable:" + e + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null == callback)
                                    return;
                                callback.reportFailure("AppDetail", dataType, e, errorNo, strMsg);
                            }
                        });
                        super.onFailure(e, errorNo, strMsg);
                    }
                });
    }

    /**
     * On a background thread, marks as installed, and adds to "9999", only those installed
     * packages that AppInfoManager already has a record for. Installed packages unknown to the
     * store are skipped.
     */
    public void loadInstalledApps() {
        new Thread("loadInstalledApps") {
            @Override
            public void run() {
                List<PackageInfo> packageInfos = AppStoreWrapper.getInstance().getInstalledPackages2();
                for (PackageInfo info : packageInfos) {
                    PackageInfo pkgInfo = info;
                    AppInfo appInfo = AppInfoManager.getInstance().getAppInfo(pkgInfo.packageName);
                    if (appInfo == null)
                        continue;
                    AppInfoManager.getInstance().setInstallFlag(appInfo);
                    AppInfoManager.getInstance().addAppInfo("9999", appInfo);
                }
            }
        }.start();
    }

    /**
     * Returns the shared AppInfo for a package, refreshed with the installed version when the
     * package is present. The object is changed in place, so every holder of that record sees the
     * new vercode, vername and flag.
     */
    public static AppInfo getAppInfoByPackage(final String pkg) {
        System.currentTimeMillis();
        AppInfo wdjAppInfo = AppInfoManager.getInstance().getAppInfoInType("WDJ_Search_Data", pkg);
        AppInfo appInfo = null;
        // The search-engine record is used only when SearchTrackStat has recorded a download for
        // that package. Otherwise the general record is used, and null is returned when neither
        // exists.
        if (wdjAppInfo != null && SearchTrackStat.getInstance().isDownloadRecorded(wdjAppInfo.pkg)) {
            appInfo = wdjAppInfo;
        } else {
            appInfo = AppInfoManager.getInstance().getAppInfo(pkg);
        }
        if (appInfo == null)
            return null;
        appInfo.pkg = pkg;
        if (AppManager.isPackageInstalled(pkg)) {
            try {
                PackageInfo packageInfo = AppStoreWrapper.getInstance().getApplicationContext().getPackageManager()
                        .getPackageInfo(pkg, 0);
                appInfo.vercode = packageInfo.versionCode;
                appInfo.vername = packageInfo.versionName;
                // An installed package gets flag 2 unless its flag is already 3, which is kept. A
                // package that is not installed gets flag 0.
                appInfo.flag = appInfo.flag != 3 ? 2 : appInfo.flag;
            } catch (Exception e) {
                Log.e("AppManager", "AppManager", e);
            }
        } else {
            appInfo.flag = 0;
        }
        return appInfo;
    }

    /**
     * Returns true only when the package manager returns info for the name. A
     * NameNotFoundException, or any other exception, gives false, as does an empty name.
     */
    public static boolean isPackageInstalled(final String pkg) {
        if (TextUtils.isEmpty(pkg))
            return false;
        try {
            ApplicationInfo info = AppStoreApplication.getInstance().getPackageManager().getApplicationInfo(pkg, 0x00002000);
            if (info != null)
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Scans the download directory on a background thread. Each ".apk" file is parsed into an
     * AppInfo and added to the "9998" list.
     */
    public void loadLocalAppFiles() {
        new Thread("loadLocalAppFiles") {
            @Override
            public void run() {
                File file = new File(PathConstants.DOWNLOAD_DIR);
                // An empty, missing or unreadable directory ends the scan. listFiles() is called
                // again in the loop, so files added in between are picked up.
                if (!file.exists() || !file.isDirectory() || file.listFiles() == null || file.listFiles().length == 0) {
                    return;
                }
                for (File f : file.listFiles()) {
                    String fileName = f.getName();
                    // The suffix is the text after the last dot. For example "game.v2.apk" gives
                    // "apk". A name without a dot gives the whole name, so only a file named
                    // exactly "apk" would match.
                    String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
                    if (suffix.equals("apk")) {
                        AppInfo localApp = parseLocalApkAppInfo(f);
                        if (localApp == null)
                            continue;
                        AppInfo installedLocalApp = AppInfoManager.getInstance().getAppInfoInType("9999", localApp.pkg);
                        // An APK whose package is not in the "9999" installed list is marked as
                        // downloaded. Installed ones keep their current flag.
                        if (installedLocalApp == null)
                            AppInfoManager.getInstance().setDownloadFlag(localApp);
                        AppInfoManager.getInstance().addAppInfo("9998", localApp);
                    }
                }
            }
        }.start();
    }

    /**
     * Reads package info from an APK file with its activities. Null means the file is missing or
     * the archive could not be read; a throwable from the package manager is logged, not rethrown.
     */
    public PackageInfo getApkPackageInfo(File file) {
        if (!file.exists())
            return null;
        try {
            PackageManager pm = AppStoreWrapper.getInstance().getApplicationContext().getPackageManager();
            return pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        } catch (Throwable e) {
            Log.e("AppManager", "AppManager", e);
        }
        return null;
    }

    /**
     * Builds or updates the AppInfo for an APK file on disk. It reuses the existing record for the
     * package when there is one, otherwise it creates one and adds it to "9997". It then fills
     * name, version, file, size and date from the archive, and returns null when the archive
     * cannot be read.
     */
    public AppInfo parseLocalApkAppInfo(File file) {
        if (!file.exists())
            return null;
        PackageInfo packageInfo = getApkPackageInfo(file);
        AppInfo appInfo = null;
        if (packageInfo != null) {
            try {
                appInfo = AppInfoManager.getInstance().getAppInfo(packageInfo.packageName);
                if (appInfo == null) {
                    appInfo = new AppInfo();
                    appInfo.pkg = packageInfo.packageName;
                    appInfo.file = file;
                    // A newly created record for a package that is already installed starts with
                    // flag 2, so the flag-0 step below leaves it as installed rather than
                    // downloaded.
                    if (AppStoreUtils.isPackageInstalled(AppStoreApplication.getInstance(), packageInfo.packageName)) {
                        appInfo.flag = 2;
                    }
                    AppInfoManager.getInstance().addAppInfo("9997", appInfo);
                }
                parseApkLabel(file.getAbsolutePath(), appInfo);
                appInfo.vercode = packageInfo.versionCode;
                appInfo.vername = packageInfo.versionName;
            } catch (Exception e) {
                Log.e("AppManager", "AppManager", e);
            }
            AppInfoManager.getInstance().putFileToAppInfo(appInfo, file);
            appInfo.size = ListMainItemView.formatSize(String.valueOf(file.length()));
            // The date is formatted with the "yyyy-MM-dd" pattern in the US locale, so the digits
            // and layout do not depend on the device language.
            appInfo.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(file.lastModified()));
            // A record still at flag 0 after the steps above becomes flag 1. Records that already
            // carry another flag, such as 2, keep it.
            if (appInfo.flag == 0) {
                appInfo.flag = 1;
            }
        }
        return appInfo;
    }

    /**
     * Fills appInfo.name only when it is empty. It tries the label resource, then the
     * non-localized label, then the package name, so an APK with no label at all is named after
     * its package.
     */
    private void parseApkLabel(String filePath, AppInfo appInfo) {
        if (TextUtils.isEmpty(filePath) || appInfo == null || !new File(filePath).exists())
            return;
        PackageManager pm = AppStoreApplication.getInstance().getPackageManager();
        PackageParser aspm = new PackageParser();
        try {
            // The archive is parsed directly with PackageParser to reach labelRes and
            // nonLocalizedLabel. Any throwable, including a parse error, is logged and leaves the
            // name as it was.
            ApplicationInfo parsedAppInfo = aspm.parsePackage(new File(filePath), 0).applicationInfo;
            if (TextUtils.isEmpty(appInfo.name)) {
                if (parsedAppInfo.labelRes != 0) {
                    appInfo.name = "" + parsedAppInfo.loadLabel(pm);
                }
            }
            if (TextUtils.isEmpty(appInfo.name)) {
                appInfo.name = (parsedAppInfo.nonLocalizedLabel != null) ? parsedAppInfo.nonLocalizedLabel
                        .toString() : parsedAppInfo.packageName;
            }
        } catch (Throwable e) {
            Log.e("AppManager", "AppManager", e);
        }
    }

    /**
     * Returns the first signer's signature with colons removed and case kept. For example "AB:CD"
     * becomes "ABCD". It returns null for an empty path, a missing file, or any throwable,
     * including an archive with no signatures.
     */
    public String getApkSignature(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists())
            return null;
        try {
            Signature signature = AppStoreApplication.getInstance().getPackageManager()
                    .getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES).signatures[0];
            String sig = PackageUtils.getSignatureInfo(signature).signature;
            return sig.replace(":", "");
        } catch (Throwable e) {
            Log.e("AppManager", "AppManager", e);
        }
        return null;
    }

    public boolean hasApkCertificate(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return false;
        }
        boolean hasCertificates = false;
        try {
            Signature[] signatures = AppStoreApplication.getInstance().getPackageManager()
                    .getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES).signatures;
            // An archive counts as signed only when at least one signature is present. A null or
            // empty array makes the install path delete the file.
            hasCertificates = signatures != null && signatures.length > 0;
            if (!hasCertificates)
                Log.e("AppManager", "APK FILE NOT EXIST CERTIFICATE, APK PATH : " + filePath);
        } catch (LinkageError e) {
            Log.e("AppManager", "AppManager", e);
            return true;
        } catch (Throwable e) {
            Log.e("AppManager", "AppManager", e);
            return false;
        }
        return hasCertificates;
    }

    /**
     * Convenience form with no tracking info. Both upgrade passes and the one-key resume use it.
     */
    public synchronized void startDownloadApp(AppInfo appInfo, String origin, String tag) {
        startDownloadAppWithTrack(appInfo, origin, tag, null);
    }

    /**
     * The method lock covers only handing the work to the thread pool. Checks, record lookup and
     * enqueueing happen later on a pool thread, so two quick calls for the same package can both
     * find no record.
     */
    public synchronized void startDownloadAppWithTrack(final AppInfo appInfo, final String origin, final String tag,
                                                       final DataCollectionInfo trackInfo) {
        Log.e("AppManager", "startDownloadApp, AppInfo : " + appInfo);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // An AppInfo with no package or no file URL is dropped on the pool thread without any
            // callback or log.
            if (appInfo == null || appInfo.pkg == null || TextUtils.isEmpty(appInfo.file_url)) {
                return;
            }
            // A missing name is taken from the launcher label map, or else from the package name,
            // because the download file name below is built from it.
            if (appInfo.name == null) {
                Log.e("AppManager", "AppInfo Name is Null!!!");
                if (launcherLabels.containsKey(appInfo.pkg)) {
                    appInfo.name = launcherLabels.get(appInfo.pkg);
                } else {
                    appInfo.name = appInfo.pkg;
                }
            }
            DownloadInfo info = DownloadManager.getInstance().dbProvider.findByPackage(appInfo.pkg);
            // An existing record with status 200 or 0 is removed, so a new download is created.
            // Records with other statuses are reused.
            if (info != null && (info.downloadStatus == 200 || info.downloadStatus == 0)) {
                DownloadManager.getInstance().dbProvider.removeByUid(info.uid);
                info = null;
            }
            if (info == null) {
                // The file title drops spaces and adds the version. For example, name "My App"
                // with vercode 42 gives "MyApp_42", and the uid becomes "com.example_42" for
                // package "com.example".
                final DownloadInfo downloadInfo = new DownloadInfo("apk",
                        appInfo.name.replaceAll(" ", "") + "_" + appInfo.vercode, appInfo.pkg, appInfo.file_url);
                downloadInfo.appId = appInfo.id;
                downloadInfo.uid = appInfo.pkg + "_" + appInfo.vercode;
                downloadInfo.iconUrl = appInfo.icon_url;
                downloadInfo.downloads = appInfo.downloads;
                downloadInfo.pkg = appInfo.pkg;
                downloadInfo.vercode = appInfo.vercode;
                downloadInfo.bindId = appInfo.bindId;
                downloadInfo.source = appInfo.source;
                downloadInfo.md5 = appInfo.md5;
                if (trackInfo != null) {
                    downloadInfo.idWithType = trackInfo.getIDWithType();
                }
                downloadInfo.tag = tag;
                downloadInfo.origin = origin;
                try {
                    downloadInfo.sdesc = appInfo.sdesc;
                } catch (Exception e) {
                }
                try {
                    // appInfo.size is a string. If it does not parse as a long, the error is
                    // logged and the download record keeps its default size.
                    downloadInfo.size = Long.valueOf(appInfo.size);
                } catch (Exception e) {
                    Log.e("AppManager", "AppManager", e);
                }
                if (appInfo.source != null && appInfo.source.equals("360market")) {
                    final long startTime = System.currentTimeMillis();
                    // forceStart enqueues with the original URL. It is posted to the main thread
                    // with a 400 ms delay, so the download starts even if the ad tracking callback
                    // never arrives.
                    final Runnable forceStart = () -> downloadManager.enqueue(downloadInfo);
                    // start anyway if the ad check takes longer than 400ms
                    AppStoreUtils.postToMainThreadDelayed(forceStart, 400);
                    ExtSearchTracker.getInstance().trackAd(appInfo, 2,
                            appInfo.axis[0], appInfo.axis[1], new ExtSearchTracker.TrackCallback() {
                                @Override
                                public void onResult(AppInfo realInfo) {
                                    Log.e("AppManager", "check360AdAndTrack consume : " + (System
                                            .currentTimeMillis() - startTime) + "ms");
                                    // A callback later than 400 ms does nothing, because the
                                    // delayed start has already run. An earlier callback cancels
                                    // the delayed start, then either runs it now (no replacement
                                    // URL) or swaps in the returned URL and enqueues. For example,
                                    // a reply at 150 ms with a new URL downloads from that URL.
                                    if (System.currentTimeMillis() - startTime > 400) {
                                        Log.e("AppManager", "request too long time, forceStartDownload has run");
                                    } else {
                                        AppStoreUtils.removeMainThreadCallbacks(forceStart);
                                        if (realInfo == null || realInfo.file_url == null) {
                                            forceStart.run();
                                        } else {
                                            Log.e("AppManager", "replace 360ad url : " + realInfo.file_url);
                                            downloadInfo.downloadUrl = realInfo.file_url;
                                            downloadManager.enqueue(downloadInfo);
                                        }
                                    }
                                }
                            });
                } else if (WdjSearchEngine.isWdjAppId(appInfo.id) || "UC".equals(appInfo.source)) {
                    SearchTrackStat.getInstance().reportAppDownload(appInfo);
                    Log.e("AppManager", "WDJTrackStat: report AppInfo :" + appInfo.pkg + "download.");
                    downloadManager.enqueue(downloadInfo);
                } else {
                    // All other sources are enqueued first and then reported as a click, with the
                    // stored axis values as position.
                    downloadManager.enqueue(downloadInfo);
                    ExtSearchTracker.getInstance().reportAppClicked(appInfo, appInfo.axis[0], appInfo.axis[1]);
                }
            } else if (info.downloadStatus == 4 || info.downloadStatus == 2) {
                DownloadManager.getInstance().resumeDownload(info.uid);
            }
        });
    }

    /**
     * Called when a download file is ready. With no AppInfo, the package name is read from the
     * archive and a minimal record is installed at once on the calling thread. Otherwise the file
     * is attached, the record is flagged as downloaded and added to "9998", the install is posted
     * to the main thread, and external listeners and search tracking are told.
     */
    public void onDownloadFinished(final AppInfo appInfo, final File file) {
        if (appInfo == null) {
            try {
                PackageManager pm = AppStoreApplication.getInstance().getPackageManager();
                PackageInfo pkgInfo =
                        pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                AppInfo info = new AppInfo();
                info.pkg = pkgInfo.packageName;
                startInstallApp(info, file);
            } catch (Throwable e) {
                Log.e("AppManager", "AppManager", e);
            }
            return;
        }
        AppInfoManager.getInstance().putFileToAppInfo(appInfo, file);
        AppInfoManager.getInstance().setDownloadFlag(appInfo);
        AppInfoManager.getInstance().addAppInfo("9998", appInfo);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startInstallApp(appInfo, file);
            }
        });
        try {
            // External API listeners registered for the package get status 1 here, status 4 when
            // the install starts and status 2 when the install finishes.
            if (ApiRegistry.listeners.containsKey(appInfo.pkg)) {
                ApiRegistry.listeners.get(appInfo.pkg).onStatusChanged(appInfo.pkg, 1);
            }
        } catch (Exception e) {
            Log.e("AppManager", "AppManager", e);
        }
        if (WdjSearchEngine.isWdjAppId(appInfo.id) || "UC".equals(appInfo.source)) {
            AppInfo wAppInfo = AppInfoManager.getInstance().getAppInfoInType("WDJ_Search_Data", appInfo.pkg);
            if (wAppInfo != null) {
                SearchTrackStat.getInstance().reportAppDownloaded(wAppInfo);
            } else {
                SearchTrackStat.getInstance().reportAppDownloaded(appInfo);
            }
        }
    }

    /**
     * Marks the record as installing and notifies listeners while holding the lock. The APK checks
     * and the install itself run on the thread pool, after the lock has been released.
     */
    public void startInstallApp(final AppInfo appInfo, final File file) {
        synchronized (this) {
            // A missing file resets the record to its online flag and removes the download record
            // with uid "pkg_vercode", so the next download starts from scratch.
            if (file == null || !file.exists()) {
                AppInfoManager.getInstance().restoreToOnlineFlag(appInfo);
                downloadManager.dbProvider.removeByUid(appInfo.pkg + "_" + appInfo.vercode);
                return;
            }
            if (appInfo == null) {
                Log.e("AppManager", "startInstallApp: AppInfo is null, Abort!");
                return;
            }
            // Flag 4 marks the install as in progress. getUpgradeState returns 4 for it while the
            // package is being replaced.
            appInfo.flag = 4;
            for (int i = 0; i < installStatusListeners.size(); i++) {
                installStatusListeners.get(i).onStartInstallApp(appInfo.pkg);
            }
            try {
                if (ApiRegistry.listeners.containsKey(appInfo.pkg)) {
                    ApiRegistry.listeners.get(appInfo.pkg).onStatusChanged(appInfo.pkg, 4);
                }
            } catch (Exception e) {
                Log.e("AppManager", "AppManager", e);
            }
            Log.e("AppManager", "startInstallApp, file = " + file.getAbsolutePath());
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                final long startTime = System.currentTimeMillis();
                // Three checks run before installing, and each one that fails deletes the
                // downloaded file on the main thread. They check for a missing certificate, a
                // package name that differs from the record's, and a version older than the
                // installed one.
                if (!AppManager.getInstance().hasApkCertificate(file.getAbsolutePath())) {
                    Log.e("AppManager", "not contain certificates in " + file.getAbsolutePath());
                    AppStoreUtils.postToMainThread(() -> {
                        DownloadManager.getInstance().removeDownloadedFile(appInfo.pkg, file.getAbsolutePath());
                        Toast.makeText(AppStoreApplication.getInstance(),
                                AppStoreApplication.getInstance().getResources().getString(R.string.as_delete_nocert_apk_hint,
                                        file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1)),
                                Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                PackageInfo apkPackageInfo = getApkPackageInfo(file);
                if (apkPackageInfo != null && !apkPackageInfo.packageName.equals(appInfo.pkg)) {
                    Log.e("AppManager", "PackageName is replaced, org = " + appInfo.pkg + ", replaced = " + apkPackageInfo.packageName);
                    AppStoreUtils.postToMainThread(() -> DownloadManager.getInstance().removeDownloadedFile(appInfo.pkg, file.getAbsolutePath()));
                    return;
                }
                // Refuses a downgrade only when the record has a known version. For example, an
                // installed version 105 with an APK at 100 is rejected. With vercode 0 the check
                // is skipped.
                if (appInfo.vercode > 0 && apkPackageInfo != null && apkPackageInfo.versionCode < AppStoreUtils.getInstalledVersionCode(AppStoreApplication.getInstance(), appInfo.pkg)) {
                    Log.e("AppManager", "install version downgrade : " + file.getAbsolutePath());
                    AppStoreUtils.postToMainThread(() -> DownloadManager.getInstance().removeDownloadedFile(appInfo.pkg, file.getAbsolutePath()));
                    return;
                }
                Log.e("AppManager", "Prev Check Apk Before Install Consume : " + (System.currentTimeMillis() - startTime) + "ms");
                AppStoreUtils.installApp(file, appInfo.pkg);
                // The upgrade history is updated right after installApp returns. Completion or
                // failure arrives separately through onInstallFinished or notifyInstallFail.
                AppStoreUtils.updateUpgradeHistory(appInfo);
            });
        }
    }

    /**
     * Forwards a first launch to every install listener under the lock. The default listener sends
     * the active reports from there.
     */
    public void notifyFirstLaunchApp(String pkg) {
        synchronized (this) {
            for (int i = 0; i < installStatusListeners.size(); i++) {
                installStatusListeners.get(i).onFirstLaunchApp(pkg);
            }
        }
    }

    /**
     * Called after an install. It notifies listeners and external API listeners, moves the record
     * into "9999" and out of "900", sets the installed flag, may delete the APK, and sends
     * install-record and tracking reports.
     */
    public void onInstallFinished(String pkg, boolean success) {
        synchronized (this) {
            for (int i = 0; i < installStatusListeners.size(); i++) {
                installStatusListeners.get(i).onEndInstallApp(pkg, success);
            }

            try {
                if (ApiRegistry.listeners.containsKey(pkg)) {
                    ApiRegistry.listeners.get(pkg).onStatusChanged(pkg, 2);
                }
            } catch (Exception e) {
                Log.e("AppManager", "AppManager", e);
            }

            // Refreshes the record from the package manager. Without a stored AppInfo for the
            // package the method stops after the notifications, so nothing is moved or reported.
            AppInfo appInfo = getAppInfoByPackage(pkg);
            if (appInfo == null)
                return;
            AppInfoManager.getInstance().addAppInfo("9999", appInfo);
            AppInfoManager.getInstance().removeAppInfo("900", appInfo);
            AppInfoManager.getInstance().setInstallFlag(appInfo);
            // The APK is deleted only when the user setting is on and getUpgradeState returns 2,
            // meaning the installed version is not older than the record's version.
            if (SettingsManager.getInstance().isDeleteInstalledApk() && getUpgradeState(appInfo) == 2) {
                cleanDownloadFile(appInfo, appInfo.file);
            }
            ArrayList<AppInfo> records = new ArrayList<>();
            records.add(appInfo);
            // Reports the single installed app to the account's install history with no callback.
            // Without credentials this does nothing.
            reportInstallRecords(records, null);
            ExtSearchTracker.getInstance().reportInstallSuccess(appInfo,
                    appInfo.axis[0], appInfo.axis[1]);
            ExtSearchTracker.getInstance().trackAd(appInfo, 3,
                    appInfo.axis[0], appInfo.axis[1], null);
            Log.e("AppManager", "reportID: " + appInfo.id);
            if (WdjSearchEngine.isWdjAppId(appInfo.id) || "UC".equals(appInfo.source)) {
                AppInfo wAppInfo = AppInfoManager.getInstance().getAppInfoInType("WDJ_Search_Data", appInfo.pkg);
                if (wAppInfo != null) {
                    SearchTrackStat.getInstance().reportAppInstalled(wAppInfo);
                } else {
                    SearchTrackStat.getInstance().reportAppInstalled(appInfo);
                }
            }
        }
    }

    /**
     * Notifies listeners of the failure and then forces the download flag, so the UI can offer the
     * install again. The general record replaces the looked-up one only when it has a non-empty
     * name.
     */
    public void notifyInstallFail(String pkg) {
        synchronized (this) {
            for (int i = 0; i < installStatusListeners.size(); i++) {
                installStatusListeners.get(i).onInstallAppFail(pkg);
            }
            AppInfo appInfo = getAppInfoByPackage(pkg);
            if (appInfo == null)
                return;
            AppInfo appInfo2 = AppInfoManager.getInstance().getAppInfo(appInfo.pkg);
            if (appInfo2 != null && (appInfo2.name != null && appInfo2.name.length() != 0)) {
                appInfo = appInfo2;
            }
            AppInfoManager.getInstance().setDownloadFlagForce(appInfo);
        }
    }

    /**
     * Deletes an existing file and removes the record from "9998". A record that is not flagged 2
     * or 3 also goes back to its online flag. A null or missing file does nothing.
     */
    public void cleanDownloadFile(AppInfo appInfo, File file) {
        if (file != null && file.exists()) {
            if (appInfo.flag == 2 || appInfo.flag == 3) {
                file.delete();
            } else {
                file.delete();
                AppInfoManager.getInstance().restoreToOnlineFlag(appInfo);
            }
            AppInfoManager.getInstance().removeAppInfo("9998", appInfo);
        }
    }

    /**
     * After listeners are told, the record goes back to a state that depends on its file. A
     * remaining APK puts it into "9998" flagged as downloaded; otherwise it goes into "9997" with
     * its online flag. It is taken out of the installed and upgrade lists, and its download record
     * is removed.
     */
    public void endUninstallApp(String pkg) {
        Log.e("AppManager", "endUninstallApp : packageName = " + pkg);
        synchronized (this) {
            for (int i = 0; i < uninstallStatusListeners.size(); i++) {
                uninstallStatusListeners.get(i).onEndUninstallApp(pkg);
            }
            AppInfo appInfo = getAppInfoByPackage(pkg);
            if (appInfo == null)
                return;
            if (appInfo.file != null && appInfo.file.exists()) {
                AppInfoManager.getInstance().addAppInfo("9998", appInfo);
                AppInfoManager.getInstance().setDownloadFlag(appInfo);
            } else {
                AppInfoManager.getInstance().addAppInfo("9997", appInfo);
                AppInfoManager.getInstance().restoreToOnlineFlag(appInfo);
            }
            AppInfoManager.getInstance().removeAppInfo("9999", appInfo);
            AppInfoManager.getInstance().removeAppInfo("900", appInfo);
            downloadManager.dbProvider.removeByUid(appInfo.pkg + "_" + appInfo.vercode);
        }
    }

    /**
     * Returns true once the launch intent has been started. A package with no launcher entry makes
     * getLaunchIntentForPackage return null, and the resulting exception is caught, giving false.
     */
    public boolean startOpenApp(AppInfo app) {
        try {
            Log.e("AppManager", "startOpenApp appInfo : " + app);
            try {
                // Re-enables the package before launching. If the store may not change that
                // setting, the exception is ignored and the launch goes ahead.
                AppStoreWrapper.getInstance().getApplicationContext().getPackageManager().
                        setApplicationEnabledSetting(app.pkg, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            } catch (Exception e) {
            }
            // if app not active, send active broadcast
            if (!AppStoreUtils.isAppUsedRecently(AppStoreApplication.getInstance(), app.pkg)) {
                Log.e("AppManager", "App Active Report \uff1a" + app.pkg);
                Intent intent = new Intent("com.hmdglobal.appstore.FIRST_LAUNCH_APP", Uri.fromParts("package", app.pkg, null));
                AppStoreApplication.getInstance().sendBroadcast(intent);
            }
            Intent intent = AppStoreWrapper.getInstance().getApplicationContext().getPackageManager()
                    .getLaunchIntentForPackage(app.pkg);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            AppStoreWrapper.getInstance().getApplicationContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("AppManager", "AppManager", e);
        }
        return false;
    }

    /**
     * Installed package: 4 while installing, 3 when the record's version is higher than the
     * installed one, otherwise 2. For example, record 120 against installed 110 gives 3. Not
     * installed: the "9998" list is searched, giving 4 or 1 and copying the file over. No match
     * gives 0.
     */
    public int getUpgradeState(AppInfo appInfo) {
        PackageManager pm = AppStoreWrapper.getInstance().getApplicationContext().getPackageManager();
        int state = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(appInfo.pkg, 0);
            if (appInfo.flag == 4) {
                return 4;
            }
            state = appInfo.vercode > packageInfo.versionCode ? 3 : 2;
        } catch (Exception e) {
            // A missing package makes getPackageInfo throw, so this branch is how the
            // not-installed case is detected.
            ArrayList<AppInfo> downloadList = AppInfoManager.getInstance().getAppInfos("9998");
            if (downloadList != null) {
                for (AppInfo info : downloadList) {
                    if (info.pkg.equals(appInfo.pkg)) {
                        if (info.file != null) {
                            AppInfoManager.getInstance().putFileToAppInfo(appInfo, info.file);
                        }
                        if (info.flag == 4) {
                            return 4;
                        } else {
                            return 1; // the local app exists and has been downloaded
                        }
                    }
                }
            }
        }
        return state;
    }

    /**
     * Adds a listener only if it is not already registered, so the same object is never notified
     * twice per event.
     */
    public void addInstallStatusListener(InstallStatusListener listener) {
        synchronized (this) {
            if (!installStatusListeners.contains(listener))
                installStatusListeners.add(listener);
        }
    }

    public void removeInstallStatusListener(InstallStatusListener listener) {
        synchronized (this) {
            installStatusListeners.remove(listener);
        }
    }

    /**
     * On Wi-Fi only, restarts the one-key install downloads saved in preferences. Each one is
     * scheduled on the main thread, 500 ms apart after a 1000 ms delay, so the first starts at
     * 1000 ms and the third at 2000 ms.
     */
    public void resumeOnekeyInstallTasks() {
        if (!NetworkMonitor.getInstance().isWifiConnected()) {
            return;
        }
        SharedPreferences preferences = PreferencesCenter.getInstance().getPreferences();
        if (preferences.contains("onekey_install_download_tasks")) {
            final ArrayList<AppInfo> apps = AppInfo.parseAppArray(preferences.getString
                    ("onekey_install_download_tasks",
                            "[]"));
            for (int i = 0; i < apps.size(); i++) {
                final AppInfo appInfo = apps.get(i);
                AppStoreUtils.postToMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppManager.this.startDownloadApp(appInfo, "OKI", "p");
                        Log.e("AppManager", "resumeOnekeyInstallTasks, app : " + appInfo);
                    }
                }, 500 * i + 1000);
            }
            // The saved list is removed as soon as the starts are scheduled, so a second call does
            // not schedule the same apps again.
            preferences.edit().remove("onekey_install_download_tasks").apply();
        }
    }

    /**
     * Same duplicate check as addInstallStatusListener, under the same instance lock.
     */
    public void addUninstallStatusListener(UninstallStatusListener listener) {
        synchronized (this) {
            if (!uninstallStatusListeners.contains(listener))
                uninstallStatusListeners.add(listener);
        }
    }

    public void removeUninstallStatusListener(UninstallStatusListener listener) {
        synchronized (this) {
            uninstallStatusListeners.remove(listener);
        }
    }

    /**
     * Failure used when account credentials are missing. It carries empty strings, an
     * IllegalArgumentException and code 0, and a null callback is ignored.
     */
    private void reportEmptyResult(StatusCallback callback) {
        if (callback != null) {
            callback.reportFailure("", "", new IllegalArgumentException(""), 0, "");
        }
    }

    /**
     * Install lifecycle events, delivered under the instance lock. Start comes from
     * startInstallApp, failure from notifyInstallFail, end from onInstallFinished with the success
     * flag, and first launch from notifyFirstLaunchApp.
     */
    public interface InstallStatusListener {
        void onStartInstallApp(String packageName);

        void onInstallAppFail(String packageName);

        void onEndInstallApp(String packageName, boolean success);

        void onFirstLaunchApp(String packageName);
    }

    /**
     * Sent by endUninstallApp under the instance lock, before the package's records are moved.
     */
    public interface UninstallStatusListener {
        void onEndUninstallApp(String packageName);
    }

    /**
     * Plain data holder for a problem report, handed unchanged to ServerProtocol.getReportUrl by
     * reportAppProblem.
     */
    public static class ProblemReport {
        public String title;
        public String contact;
        public String phone;
        public String email;
        public String content;
        public int type;
        public int count;
        public String extra;
    }

}
