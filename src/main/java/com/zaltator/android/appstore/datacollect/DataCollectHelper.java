/*
 * Turns app store user events (downloads, installs, launches, uninstalls, and clicks and exposures
 * of apps and banners) into analytics records handed to DataCollector. DataCollectStore keeps one
 * pending download row per package. A download writes that row and records "dwn-cnt". A later
 * install reuses the row as an "instl-cnt" report. An activation, found either from a package
 * event or through usage stats, reports "act-cnt" and deletes the row. Exposures can wait in a
 * per-page-type cache until amendExposureOnTabClick flushes that page. Most database and network
 * work runs on AsyncTask's shared thread pool, and most entry points return early while offline.
 */
package com.zaltator.android.appstore.datacollect;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.fragment.MainFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataCollectHelper {
    /**
     * Read only by reportExplodeApp and by cacheExposure for app items; package-visible so other
     * classes in this package can switch it.
     */
    protected static boolean exposeEnabled = true; // 是否需要搜集应用曝光
    /**
     * Read by reportBannerExpose and amendExposureOnTabClick; when false, the tab-click path drops
     * the whole exposure cache, cached apps included.
     */
    protected static boolean bannerExposeEnabled = true; // 是否需要搜集广告曝光
    /**
     * Gates exposures only: the click, download, install and activation reports never read it.
     * Changed through setCollectEnabled.
     */
    private static boolean collectEnabled = true;  // 是否需要搜集数据
    /**
     * Maps a package name to the time its first install broadcast was seen. reportInstall only
     * checks whether the key is present, and reportUninstall removes the key so a reinstall is
     * counted again. The stored time is not read here.
     */
    private static HashMap<String, Long> installedRecords = new HashMap<>();
    /**
     * Pending exposures keyed by page type ("A", "B" or "C"). Each list holds DataCollectionInfo
     * banners or AppInfo apps, and every access synchronizes on this map.
     */
    private static HashMap<String, ArrayList<Object>> expCache = new HashMap<>();

    protected static void setCollectEnabled(boolean enabled){
        collectEnabled = enabled;
    }

    /**
     * Asks DataCollector for its launch report on a pool thread. While offline it does nothing,
     * and nothing here retries later.
     */
    public static void flushData(){
        if (!NetworkMonitor.getInstance().isNetworkConnected()){
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
                DataCollector.getInstance().reportLaunch());
    }

    /**
     * Builds the row for an in-store app event. location1 is left out when null, while every other
     * column is put even when null. net_type is "Wifi" on Wi-Fi, otherwise the device's network
     * type name. Time and account are read at build time.
     */
    private static ContentValues buildFlowValues(String location1, String location2, String mainAction, String subAction, String unit, int value, String appId, String banner_id, String other_flag){
        ContentValues values = new ContentValues();

        if (location1 != null) {
            values.put("location1", location1);
        }
        values.put("location2", location2);
        values.put("main_action", mainAction);
        values.put("sub_action", subAction);
        values.put("unit", unit);
        values.put("value", value);
        values.put("time", DataCollector.currentTimeString());

        values.put("app_id", appId);
        values.put("banner_id", banner_id);
        values.put("other_flag", other_flag);
        values.put("account_id", CloudAccountManager.getInstance().getAccount());
        String networkType = AppStoreWrapper.getInstance().getDeviceInfo().getNetworkTypeName();
        values.put("net_type", NetworkMonitor.getInstance().isWifiConnected() ? "Wifi" : networkType);
        return values;
    }

    /**
     * Same row shape as buildFlowValues, for apps from a third-party source. It has no location1
     * column and adds the source, package, name and version columns.
     */
    private static ContentValues buildThirdPartyValues(String location2, String source, String app_id, String app_name, String pkg_name, String app_ver_code, String main_action, String sub_action, String unit, int value, String banner_id, String other_flag){
        ContentValues values = new ContentValues();

        values.put("location2", location2);
        values.put("main_action", main_action);
        values.put("sub_action", sub_action);
        values.put("unit", unit);
        values.put("value", value);
        values.put("time", DataCollector.currentTimeString());

        values.put("banner_id", banner_id);
        values.put("other_flag", other_flag);
        values.put("source", source);
        values.put("app_id", app_id);
        values.put("pkg_name", pkg_name);
        values.put("app_name", app_name);
        values.put("app_ver_code", app_ver_code);
        values.put("account_id", CloudAccountManager.getInstance().getAccount());
        String networkType = AppStoreWrapper.getInstance().getDeviceInfo().getNetworkTypeName();
        values.put("net_type", NetworkMonitor.getInstance().isWifiConnected() ? "Wifi" : networkType);
        return values;
    }
    /**
     * The sub-action is "m-upt" when the package is already installed (an update) and "p"
     * otherwise. isFilter is true, so recordDownload skips the write when a row for the package
     * exists. Example: an installed app with null info gives "m-upt" and a null infoString.
     */
    public static void reportDownload(Context context, AppInfo app, String downloadLocation, DataCollectionInfo info) {
        String sub_action = null;
        if (AppStoreUtils.isPackageInstalled(context, app.pkg)) {
            sub_action = "m-upt";
        } else {
            sub_action = "p";
        }
        recordDownload(downloadLocation, app.source, app.name, app.pkg,
                String.valueOf(app.vercode), sub_action, info == null ? null : info.getIDWithType(), app.id, true);
    }


    /**
     * The caller supplies the sub-action and isFilter is false, so the write is never skipped. Any
     * sub-action other than "p" first deletes the package's old row, so the new row replaces it.
     */
    public static void reportDownloadEvent(String downloadLocation, String source, String app_name,
                                           String app_pkg, String app_ver_code, String sub_action,String infoString,String app_id){
        recordDownload(downloadLocation,source,app_name,app_pkg,
                app_ver_code,sub_action,infoString,app_id,false);

    }

    /**
     * Writes one pending download row and records "dwn-cnt" only when the insert returns a row id
     * other than -1, so the stored row and the reported count go together. Returns at once when
     * offline.
     */
    private static void recordDownload(String downloadLocation, String source, String app_name,
                                       String app_pkg, String app_ver_code, String sub_action, String infoString,
                                       String app_id, boolean isFilter) {
        if (!NetworkMonitor.getInstance().isNetworkConnected()){
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // A non-null upgrade sub-action is taken as the sign that a row for this package
            // already exists.
            boolean isEmptyRecord = (null == DataCollectStore.getInstance().getUpgradeSubAction(app_pkg));
            if (isFilter && !isEmptyRecord) { // 记录为空才进行新的记录
                return;
            }
            // sub_action must be non-null on this path, since equals is called on it inside the
            // pool task.
            if (!isFilter && !sub_action.equals("p")) {
                long del = DataCollectStore.getInstance().deleteDownload(app_pkg);
                Log.d("DataCollectHelper", "onAppDownloaded upgrade download, firstly delete old download record del=" + del);
            }
            DataCollectionInfo dinf = null;
            String id = null;
            String type = null;
            // infoString is parsed back into id and type, which fill banner_id and other_flag.
            // When parsing gives null, both stay null.
            dinf = DataCollectionInfo.parse(infoString);
            if (dinf != null) {
                id = dinf.getID();
                type = dinf.Type;
            }
            if (!isThirdPartySource(source)) {
                ContentValues values = buildFlowValues("flow", downloadLocation, "dwn-cnt",
                        sub_action, "int", 1, app_id, id, type);
                // buildFlowValues has no pkg_name column, so it is added here. The install and
                // activation steps look rows up by package.
                values.put("pkg_name", app_pkg);
                if (-1L != DataCollectStore.getInstance().insertDownload(values)) {
                    Log.d("DataCollectHelper", "onAppDownloaded dc insertDownload success");
                    DataCollector.getInstance().recordAction(downloadLocation, "dwn-cnt",
                    sub_action,    "int", "1", app_id, id, type, 1, true);
                } else {
                    Log.d("DataCollectHelper", "onAppDownloaded dc insertDownload fail");
                }
            }else {
                String thirdPartyAppId = app_id;
                // For this one source, the stored row and the action carry app id "0" instead of
                // the item id. The click and exposure reports apply the same rule.
                if ("UC".equals(source)) {
                    thirdPartyAppId = "0";
                }
                ContentValues values = buildThirdPartyValues(downloadLocation, source, thirdPartyAppId, app_name, app_pkg, app_ver_code, "dwn-cnt", sub_action, "int", 1, id, type);
                if (-1L != DataCollectStore.getInstance().insertDownload(values)) {
                    Log.d("DataCollectHelper", "onAppDownloaded 3rd insertDownload success");
                    DataCollector.getInstance().recordPartyAction(downloadLocation, source, thirdPartyAppId, app_name,
                    app_pkg, app_ver_code, "dwn-cnt", sub_action,"int", "1", id, type, 1, true);
                } else {
                    Log.d("DataCollectHelper", "onAppDownloaded 3partyflow insertDownload return -1");
                }
            }
            Log.d("DataCollectHelper", "onAppDownloaded  pkg=" + app_pkg + " source=" + source + " appName=" + app_name);
        });
    }

    /**
     *    同一应用的重复安装广播只处理第一次
     */
    public static void reportInstall(String pkg) {
        if (pkg == null){
            return;
        }
        // Offline broadcasts return before the package is marked, so a later broadcast received
        // while online is still handled.
        if (!NetworkMonitor.getInstance().isNetworkConnected()){
            return;
        }
        // Only the presence of the key filters repeats, until reportUninstall removes it.
        long currentTimestampMs = TimerManager.getInstance().getCurrentTime();
        if (installedRecords.containsKey(pkg)) {
            Log.d("DataCollectHelper", "onAppInstalled filters the second install broadcast");
            return;
        }
        installedRecords.put(pkg, currentTimestampMs);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(()-> {
            // The stored download row becomes the install report. Its action slot is set to
            // "instl-cnt" and its time slot refreshed, while every other field keeps the
            // download's values. The row is not deleted, so the activation step can reuse it.
            Object record = DataCollectStore.getInstance().getDownloadRecord(pkg);
            if (record != null) {
                if (record instanceof DataCollector.ActionRecord){
                    DataCollector.ActionRecord actionRecord = (DataCollector.ActionRecord)record;
                    actionRecord.objectArray[DataCollector.ActionRecord.INDEX_ACTION] = "instl-cnt";
                    actionRecord.objectArray[DataCollector.ActionRecord.INDEX_TIME] = DataCollector.currentTimeString();
                    DataCollector.getInstance().reportRecord(actionRecord, true);
                    Log.d("DataCollectHelper", "onAppInstalled dc pkg=" + pkg);
                }else if (record instanceof DataCollector.PartyRecord){
                    DataCollector.PartyRecord partyRecord = (DataCollector.PartyRecord)record;
                    partyRecord.objectArray[DataCollector.PartyRecord.INDEX_ACTION] = "instl-cnt";
                    partyRecord.objectArray[DataCollector.PartyRecord.INDEX_TIME] = DataCollector.currentTimeString();
                    DataCollector.getInstance().reportRecord(partyRecord, true);
                    Log.d("DataCollectHelper", "onAppInstalled 3rd pkg=" + pkg);
                }
            } else {
                Log.d("DataCollectHelper", "onAppInstalled db hava none download record, pkg=" + pkg);
            }
        });
    }

    /**
     * Reports activation from the stored download row as "act-cnt" and then deletes the row, so a
     * later call for the same package finds no row and sends nothing. With no row, only a log line
     * is written.
     */
    public static void reportActive(String pkg) {
        if (!NetworkMonitor.getInstance().isNetworkConnected()){
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(()->{
            Object record = DataCollectStore.getInstance().getDownloadRecord(pkg);
            if (record != null) {
                if (record instanceof DataCollector.ActionRecord){
                    DataCollector.ActionRecord actionRecord = (DataCollector.ActionRecord)record;
                    actionRecord.objectArray[DataCollector.ActionRecord.INDEX_ACTION] = "act-cnt";
                    actionRecord.objectArray[DataCollector.ActionRecord.INDEX_TIME] = DataCollector.currentTimeString();
                    DataCollector.getInstance().reportRecord(actionRecord, true);
                    Log.d("DataCollectHelper", "onAppActived dc pkg=" + pkg);
                }else if (record instanceof DataCollector.PartyRecord){
                    DataCollector.PartyRecord partyRecord = (DataCollector.PartyRecord)record;
                    partyRecord.objectArray[DataCollector.PartyRecord.INDEX_ACTION] = "act-cnt";
                    partyRecord.objectArray[DataCollector.PartyRecord.INDEX_TIME] = DataCollector.currentTimeString();
                    DataCollector.getInstance().reportRecord(partyRecord, true);
                    Log.d("DataCollectHelper", "onAppActived rd pkg=" + pkg);
                }
                // The row is deleted whenever one was found, even if it is neither record type.
                DataCollectStore.getInstance().deleteDownload(pkg);
            } else {
                Log.d("DataCollectHelper", "onAppActived db hava none download record, pkg=" + pkg);
            }
        });
    }

    /**
     * Clearing the install filter lets the next install broadcast for this package be processed
     * again.
     */
    public static void reportUninstall(String pkg) {
        if (installedRecords.containsKey(pkg)) {
            installedRecords.remove(pkg);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(()-> {
            String upgradeSubAction = DataCollectStore.getInstance().getUpgradeSubAction(pkg);
            // Only a row whose sub-action is neither "auto-upt" nor "m-upt" is deleted. Update
            // rows and a missing row (null) both take the else branch, which only logs. Example:
            // "p" is deleted and "m-upt" is kept.
            if (upgradeSubAction != null && !upgradeSubAction.equals("auto-upt") && !upgradeSubAction.equals("m-upt")) {
                Log.d("DataCollectHelper", " onAppUninstalled not exist upgrade=" + pkg);
                DataCollectStore.getInstance().deleteDownload(pkg);
            } else {
                Log.d("DataCollectHelper", " onAppUninstalled exist upgrade=" + pkg);
            }
        });
    }

    /**
     * Catches activations the package events missed. It matches pending rows against usage stats,
     * reports "act-cnt" for launched packages, deletes their rows and broadcasts a first-launch
     * intent. Unlike reportActive, it runs on the calling thread, so the database and usage
     * queries run there too.
     */
    protected static void checkUnreportedActive(Context context) {
        if (NetworkMonitor.getInstance().isNetworkConnected()){
            DataCollectStore.DownloadCache cache = DataCollectStore.getInstance().getDownloadCache();
            // With no pending rows in either map, the usage stats query is skipped.
            if (cache.extendedEntries.isEmpty() && cache.simpleEntries.isEmpty()){
                return;
            }
            // Only installed packages that have a pending download row and a launch in usage stats
            // after their install or update come back. Those are apps opened without an activation
            // report yet.
            ArrayList<String> callAppStore = getLaunchedPackages(context,  cache.extendedEntries, cache.simpleEntries);
            if (!callAppStore.isEmpty()) {
                boolean isLaunched = false;
                for (String pkg : callAppStore) {
                    if (AppStoreUtils.isPackageInstalled(context, pkg)) {
                        // A package found in both maps is reported from the third-party entry
                        // only.
                        if (cache.extendedEntries.containsKey(pkg)) {
                            DataCollector.PartyRecord record = cache.extendedEntries.get(pkg);
                            record.objectArray[DataCollector.PartyRecord.INDEX_ACTION] = "act-cnt";
                            record.objectArray[DataCollector.PartyRecord.INDEX_TIME] = DataCollector.currentTimeString();
                            DataCollector.getInstance().reportRecord(record, true);
                            DataCollectStore.getInstance().deleteDownload(pkg);
                            Log.d("DataCollectHelper", "checkNotReportActiveApp 3rd active pkg=" + pkg);
                            isLaunched = true;
                        } else if (cache.simpleEntries.containsKey(pkg)) {
                            DataCollector.ActionRecord record = cache.simpleEntries.get(pkg);
                            record.objectArray[DataCollector.ActionRecord.INDEX_ACTION] = "act-cnt";
                            record.objectArray[DataCollector.ActionRecord.INDEX_TIME] = DataCollector.currentTimeString();
                            DataCollector.getInstance().reportRecord(record, true);
                            DataCollectStore.getInstance().deleteDownload(pkg);
                            Log.d("DataCollectHelper", "checkNotReportActiveApp dc active pkg=" + pkg);
                            isLaunched = true;
                        }
                        if (isLaunched) {
                            Log.d("DataCollectHelper", "App Active Report ：" + pkg);
                            // The intent's data is a package: URI built from the package name, and
                            // it is sent through the application instance.
                            Intent intent = new Intent("com.hmdglobal.appstore.FIRST_LAUNCH_APP", Uri.fromParts("package", pkg, null));
                            AppStoreApplication.getInstance().sendBroadcast(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans usage stats and returns packages that meet four tests: a launch count above zero, a
     * pending row in either map, still installed, and last used after their last install or
     * update. Any exception ends the scan and is logged. One example is NameNotFoundException from
     * getPackageInfo when a package disappears between checks. The packages gathered so far are
     * then returned.
     */
    private static ArrayList<String> getLaunchedPackages(Context context, Map extendedEntries,Map simpleEntries) {
        ArrayList<String> apps = new ArrayList<>();
        Calendar beginCal = Calendar.getInstance();
        // The query window runs from one calendar month ago to now.
        beginCal.add(Calendar.MONTH, -1);
        Calendar endCal = Calendar.getInstance();
        try {
            UsageStatsManager usage = (UsageStatsManager) context.getApplicationContext()
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            List<UsageStats> stats = usage.queryUsageStats(
                    UsageStatsManager.INTERVAL_YEARLY,
                    beginCal.getTimeInMillis(),
                    endCal.getTimeInMillis());
            Log.d("DataCollectHelper", "stats.size=" + stats.size());
            for(UsageStats usageStats : stats) {
                if (usageStats.mLaunchCount > 0 && (extendedEntries.containsKey(usageStats.mPackageName) || simpleEntries.containsKey(usageStats.mPackageName))
                        && AppStoreUtils.isPackageInstalled(context, usageStats.mPackageName)
                        && usageStats.getLastTimeUsed() > context.getPackageManager().getPackageInfo(usageStats.mPackageName, 0).lastUpdateTime) {
                    apps.add(usageStats.mPackageName);
                    Log.d("DataCollectHelper", usageStats.mPackageName + " " + usageStats.mLaunchCount);
                }
            }
        } catch (Throwable err) {
            Log.e("DataCollectHelper", "DataCollectHelper", err);
        }
        return apps;
    }
    public static void clearRecords() {
        DataCollectStore.getInstance().deleteDownload(null);
    }

    /**
     * Only the two exact source strings count as third-party. Null, empty, any other value, or a
     * different letter case takes the in-store path.
     */
    private static boolean isThirdPartySource(String source){
        return (!TextUtils.isEmpty(source) &&(source.equals("360search") || source.equals("UC")));

    }

    /**
     * Records a "c-cnt" click with a sub-action the caller chooses. In-store apps go through
     * recordAction with the app id. Third-party apps go through recordPartyAction with name,
     * package and version. Clicks ignore collectEnabled.
     */
    public static void reportDownloadClickFrom(AppInfo app, String subAction, String location, DataCollectionInfo info){
        String bannerId = null;
        String bannerType = null;

        if (info != null){
            bannerId = info.getID();
            bannerType = info.Type;
        }
        if (!isThirdPartySource(app.source)) {
            DataCollector.getInstance().recordAction(location, "c-cnt", subAction,
                    "int", "1", app.id, bannerId, bannerType, 1, true);
        } else {
            String app_id_3rd = app.id;
            // UC 来源的应用以 id "0" 上报
            if(app.source != null && "UC".equals(app.source)){
                app_id_3rd = "0";
            }
            DataCollector.getInstance().recordPartyAction(location, app.source, app_id_3rd, app.name, app.pkg,
                    String.valueOf(app.vercode), "c-cnt", subAction, "int", "1", bannerId, bannerType, 1, true);
        }
        Log.d("DataCollectHelper", "clickDownload2 " + " pkg=" + app.pkg + " source=" + app.source + " appName=" + app.name);
    }

    /**
     * Derives the sub-action from app.flag: 0 gives "p", 3 gives "m-upt", and any other value
     * leaves it null. The rest matches reportDownloadClickFrom.
     */
    public static void reportDownloadClick(AppInfo app, String location, DataCollectionInfo info){
        String subAction = null;

        if (app.flag == 0){
            subAction = "p";
        }else if (app.flag == 3){
            subAction = "m-upt";
        }
        String bannerId = null;
        String bannerType = null;

        if (info != null){
            bannerId = info.getID();
            bannerType = info.Type;
        }
        if (!isThirdPartySource(app.source)) {
                DataCollector.getInstance().recordAction(location, "c-cnt", subAction,
                "int", "1", app.id, bannerId, bannerType, 1, true);
        } else {
            String app_id_3rd = app.id;
            // UC 来源的应用以 id "0" 上报
            if(app.source != null && "UC".equals(app.source)){
                app_id_3rd = "0";
            }
            DataCollector.getInstance().recordPartyAction(location, app.source, app_id_3rd, app.name, app.pkg,
                    String.valueOf(app.vercode), "c-cnt", subAction, "int", "1", bannerId, bannerType, 1, true);
        }
        Log.d("DataCollectHelper", "clickDownload1 " + " pkg=" + app.pkg + " source=" + app.source + " appName=" + app.name);
    }

    /**
     * Needs both collectEnabled and exposeEnabled. The last argument to recordAction and
     * recordPartyAction is false here, where click reports pass true.
     */
    public static void reportExplodeApp(AppInfo app, String viewPageType, DataCollectionInfo info){
        if (!collectEnabled){
            return;
        }
        if (!exposeEnabled){
            return;
        }
        String bannerId = null;
        String bannerType = null;

        if (info != null){
            bannerId = info.getID();
            bannerType = info.Type;
        }
        if (!isThirdPartySource(app.source)) {
            DataCollector.getInstance().recordAction(viewPageType, "exp-cnt", null,
                    "int", "1", app.id, bannerId, bannerType, 1, false);
        } else {
            String app_id_3rd = app.id;
            // UC 来源的应用以 id "0" 上报
            if(app.source != null && "UC".equals(app.source)){
                app_id_3rd = "0";
            }
            DataCollector.getInstance().recordPartyAction(viewPageType, app.source, app_id_3rd, app.name, app.pkg,
                    String.valueOf(app.vercode), "exp-cnt", null, "int", "1", bannerId, bannerType, 1, false);
        }
        Log.d("DataCollectHelper", "explodeApp " + " pkg=" + app.pkg + " source=" + app.source + " appName=" + app.name);
    }

    /**
     * Banner clicks always use sub-action "p" and no app id, and pass 2 in the numeric argument
     * that app reports set to 1.
     */
    public static void reportBannerClick(String location, DataCollectionInfo info){
        String bannerId = null;
        String bannerType = null;

        if (info != null){
            bannerId = info.getID();
            bannerType = info.Type;
        }
        DataCollector.getInstance().recordAction(location, "c-cnt", "p",
                "int", "1", null, bannerId, bannerType, 2, true);
        Log.d("DataCollectHelper", "clickBanner " + " bannerid=" + bannerId);
    }
    /**
     * Gated by collectEnabled and bannerExposeEnabled. amendExposureOnTabClick also calls it for
     * cached banners, so the flags are checked again at flush time.
     */
    public static void reportBannerExpose(String location, DataCollectionInfo info){
        if (!collectEnabled){
            return;
        }
        if (!bannerExposeEnabled){
            return;
        }
        String bannerId = null;
        String bannerType = null;
        if (info != null){
            bannerId = info.getID();
            bannerType = info.Type;
        }

        DataCollector.getInstance().recordAction(location, "exp-cnt", null, "int", "1", null, bannerId, bannerType, 2, false);
        Log.d("DataCollectHelper", "explodeBanner " + " bannerid=" + bannerId);
    }

    /**
     * This method and the three below record exposures or clicks under a fixed location name, with
     * every id null and 0 as the numeric argument.
     */
    public static void reportGdtExposure(){
        DataCollector.getInstance().recordAction("GDT", "exp-cnt", null, "int", "1", null, null, null, 0, true);
    }

    public static void reportGdtClick(){
        DataCollector.getInstance().recordAction("GDT", "c-cnt", null, "int", "1", null, null, null, 0, true);
        Log.d("DataCollectHelper", "clickGDT");
    }

    public static void reportToutiaoExposure(){
        DataCollector.getInstance().recordAction("toutiao", "exp-cnt", null, "int", "1", null, null, null, 0, true);
    }

    public static void reportToutiaoClick(){
        DataCollector.getInstance().recordAction("toutiao", "c-cnt", null, "int", "1", null, null, null, 0, true);
        Log.d("DataCollectHelper", "clickTouTiao");
    }

    /**
     * Maps plugin type "A" to page "Bounced" and "B" to "Plugin"; null, empty or any other value
     * keeps "unkown". A null info leaves the id and type null.
     */
    public static void reportPluginClick(String pluginType, DataCollectionInfo info){
        String pageType = "unkown";
        if(!TextUtils.isEmpty(pluginType)) {
            if ("A".equals(pluginType)) {
                pageType = "Bounced";
            } else if ("B".equals(pluginType)) {
                pageType = "Plugin";
            }
        }
        String pluginId = info != null ? info.getID() : null;
        String pluginBannerType = info != null ? info.Type : null;
        DataCollector.getInstance().recordAction(pageType, "c-cnt", "p",
                "int", "1", null, pluginId, pluginBannerType, 0, true);
        Log.d("DataCollectHelper", "clickPlugin " + "type=" + pluginType);
    }

    /**
     * info must be non-null here; its id and type become the banner fields of a "Push" click.
     */
    public static void reportPushClick(DataCollectionInfo info){
        DataCollector.getInstance().recordAction("Push", "c-cnt", "p", "int", "1", null, info.getID(), info.Type, 0, true);
        Log.d("DataCollectHelper", "clickPushNotification " + " pushactivity id=" + info.getID());
    }

    /**
     * Empties every cached list but keeps the keys, so cacheExposure goes on reusing the same
     * lists.
     */
    public static void clearExpCache(){
        synchronized (expCache) {
            for ( ArrayList<Object> list : expCache.values()) {
                list.clear(); //清除所有缓存列表
            }
        }
        Log.d("DataCollectHelper", "clearExpCache");
    }

    /**
     * Flushes the exposures cached for one page type. If collectEnabled or bannerExposeEnabled is
     * off, the cache for every page is dropped instead. The list is copied and cleared under the
     * lock, then reported outside it, so cacheExposure is not held up while reports go out.
     */
    public static void amendExposureOnTabClick(String pageType){
        if(!(collectEnabled && bannerExposeEnabled)) {
            clearExpCache();
            return;
        }
        Log.d("DataCollectHelper", "amendExpWhenClickTab from=" + pageType);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(()-> {
            ArrayList<Object> newlist;
            synchronized (expCache) {
                ArrayList<Object> list = expCache.get(pageType);
                // Returning inside the synchronized block also releases the lock.
                if (list == null || list.isEmpty()) {
                    return;
                }
                newlist = new ArrayList<>(list);
                list.clear();
            }
            Iterator<Object> iterator = newlist.listIterator();
            while(iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj != null) {
                    if(obj instanceof DataCollectionInfo) {
                        // Banners go through reportBannerExpose and apps through reportExplodeApp
                        // with no banner info, so each item meets its own flag check again.
                        reportBannerExpose(pageType, (DataCollectionInfo)obj);
                    } else if (obj instanceof AppInfo) {
                        reportExplodeApp((AppInfo)obj, pageType, null);
                    }
                }
                iterator.remove();
            }
        });

    }

    /**
     * Returns false for a null pageType and true when no tab is selected. For a page type that
     * isSupportedRegion accepts, true means the selected tab differs; for any other page type,
     * true means it equals the selected tab. Example: accepted "A" with tab "B" gives true;
     * unaccepted "X" with tab "X" gives true.
     */
    public static boolean isAppForegroundMismatch(String pageType){
        if (pageType == null){
            return false;
        }
        boolean isPageTypeA = AppStoreUtils.isSupportedRegion(pageType);
        String currentPageType = MainFragment.getSelectedTab();
        if (currentPageType == null){
            return true;
        }
        if (isPageTypeA && !currentPageType.equals(pageType)){
            return true;
        } else if (!isPageTypeA && pageType.equals(currentPageType)){
            return true;
        }

        return false;
    }

    /**
     * Holds an exposure until amendExposureOnTabClick reports it. Only page types "A", "B" and "C"
     * are cached; any other page type is dropped without a report. isApp picks the gate: app
     * exposures also need exposeEnabled, while banners need only collectEnabled at this point.
     */
    public static void cacheExposure(String pageType, Object obj, boolean isApp){
        if (pageType == null || !collectEnabled){
            return;
        }
        if (isApp && !exposeEnabled){
            return;
        }
        switch(pageType) {
            case "A":
            case "B":
            case "C":
                synchronized (expCache) {
                    ArrayList<Object> list =
                            expCache.get(pageType);
                    if (list == null) {
                        list = new ArrayList<>();
                        expCache.put(pageType, list);
                    }
                    // contains compares with equals, so an item already waiting for this page is
                    // not added twice. Duplicates are only merged until the next flush or clear.
                    if(list.contains(obj)) {
                        return;
                    }
                    list.add(obj);
                }
                break;
            default:
                break;
        }
    }
}
