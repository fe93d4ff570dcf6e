/*
 * Sends tracking requests for an app's lifecycle in search results: shown, download started,
 * download finished and installed. Each report requests a URL carried on the AppInfo, and the
 * shown, started and installed reports also log a StatCollector event. When a needed URL is empty,
 * the app is looked up again by package name, and the URL is taken from the AppInfo that the
 * callback's id resolves to. Two static lists record packages whose download-finished and
 * installed reports were made, so an install is reported only after a recorded download and only
 * once per process.
 */
package com.zaltator.android.appstore.behavior;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.manager.RequestManager2;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.manager.WdjSearchEngine;
import com.zaltator.android.appstore.datacollect.stat.StatCollector;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;

import java.util.ArrayList;

public class SearchTrackStat {

    private static final String TAG = "WDJSearchTrackStat";
    /**
     * Created on the first getInstance call, which checks it again inside the class lock before
     * creating it.
     */
    private static SearchTrackStat instance;
    /**
     * Packages whose download-finished report was made; static and held only in memory, so it is
     * empty again after a process restart, and a package reported twice is added twice.
     */
    private static ArrayList<String> downloadedPkgs = new ArrayList<String>();
    private static ArrayList<String> installedPkgs = new ArrayList<String>();

    public static SearchTrackStat getInstance(){
        if (instance == null){
            synchronized (SearchTrackStat.class) {
                if (instance == null){
                    instance = new SearchTrackStat();
                }
            }
        }
        return instance;
    }

    protected SearchTrackStat(){
    }


    public void reportAppShow(AppInfo appInfo){
        // Nothing is sent without an impression URL, and an app already on the device is only
        // logged, not reported.
        if (appInfo == null || TextUtils.isEmpty(appInfo.imprUrl)) {
            return;
        }else if(isInstalled(appInfo.pkg)){
            Log.e(TAG, "app had installed");
        }else{
            Log.e(TAG, "reportAppShow: AppInfo = " +appInfo.pkg+"_"+appInfo.name);
            RequestManager2.getInstance().sendRequest(appInfo.imprUrl);
            StatCollector.onAppEvent("UC", 1, appInfo);
        }
    }


    public void reportAppDownload(final AppInfo appInfo){
        if(appInfo == null){
            return;
        }else if(isInstalled(appInfo.pkg)){
            Log.e(TAG, "app had installed");
        } else if(appInfo.downloadStartUrl == null || "".equals(appInfo.downloadStartUrl)){
            Log.e(TAG, "ReportAppClicked: reload AppInfo :"+appInfo.pkg);
            WdjSearchEngine.getInstance().searchByPackageName(appInfo.pkg, getReplacePath(), new StatusCallback(){

                @Override
                public void reportStatus(String pkg, String id, int status, int recommendWeight,
                        boolean isDownload) {
                    // The id from the callback selects the reloaded AppInfo, but the event is
                    // still logged against the original appInfo.
                    AppInfo tempInfo = AppInfoManager.getInstance().getSingleAppInfoInType(id);
                    if(tempInfo.downloadStartUrl != null && !"".equals(tempInfo.downloadStartUrl)){
                        RequestManager2.getInstance().sendRequest(tempInfo.downloadStartUrl);
                        StatCollector.onAppEvent("UC", 2, appInfo);
                    }else{
                        Log.e(TAG, "WDJTrackStat: get AppInfo :"+appInfo.pkg+"Fail!");
                    }
                }

                @Override
                public void reportFailure(String pkg, String id, Throwable t, int errorNo,
                        String strMsg) {
                    Log.e(TAG, "WDJTrackStat: get AppInfo :"+appInfo.pkg+"Fail!");
                }

            });
        }else{
            Log.e(TAG, "reportAppDownload: AppInfo = " +appInfo.pkg+"_"+appInfo.name);
            RequestManager2.getInstance().sendRequest(appInfo.downloadStartUrl);
            StatCollector.onAppEvent("UC", 2, appInfo);
        }

    }


    public void reportAppDownloaded(final AppInfo appInfo){
        if(appInfo == null){
            return;
        }else if(isInstalled(appInfo.pkg)){
            Log.e(TAG, "app had installed");
            // An installed app returns here, so it is not marked as downloaded and a later install
            // report for it is skipped.
            return;
        } else if(appInfo.downloadFinishUrl == null || "".equals(appInfo.downloadFinishUrl)){
            Log.e(TAG, "ReprotAppDownloadFinish: reload AppInfo :"+appInfo.pkg);
            WdjSearchEngine.getInstance().searchByPackageName(appInfo.pkg, getReplacePath(), new StatusCallback(){

                @Override
                public void reportStatus(String pkg, String id, int status, int recommendWeight,
                        boolean isDownload) {
                    AppInfo tempInfo = AppInfoManager.getInstance().getSingleAppInfoInType(id);
                    if(tempInfo.downloadFinishUrl != null && !"".equals(tempInfo.downloadFinishUrl)){
                        // Unlike the other reports, download finish sends no StatCollector event
                        // on either path.
                        RequestManager2.getInstance().sendRequest(tempInfo.downloadFinishUrl);
                    }else{
                        Log.e(TAG, "WDJTrackStat: get AppInfo :"+appInfo.pkg+"Fail!");
                    }
                }

                @Override
                public void reportFailure(String pkg, String id, Throwable t, int errorNo,
                        String strMsg) {
                    Log.e(TAG, "WDJTrackStat: get AppInfo :"+appInfo.pkg+"Fail!");
                }

            });
        }else{
            Log.e(TAG, "reportAppDownloaded: AppInfo = " +appInfo.pkg+"_"+appInfo.name);
            RequestManager2.getInstance().sendRequest(appInfo.downloadFinishUrl);

        }

        // Runs without waiting for the lookup's callback, so the package counts as downloaded
        // whether or not the reload succeeds; reportAppInstalled needs this mark.
        markDownloaded(appInfo.pkg);
    }


    public void reportAppInstalled(final AppInfo appInfo){
        if(appInfo == null){
            return;
        }else if(!isDownloadRecorded(appInfo.pkg) || isInstallRecorded(appInfo.pkg)){
            Log.e(TAG, "app had installed");
            return;
        } else if(appInfo.installFinishUrl == null || "".equals(appInfo.installFinishUrl)){
            Log.e(TAG, "ReportInstallSuccess: reload AppInfo :"+appInfo.pkg);
            WdjSearchEngine.getInstance().searchByPackageName(appInfo.pkg, getReplacePath(), new StatusCallback(){

                @Override
                public void reportStatus(String pkg, String id, int status, int recommendWeight,
                        boolean isDownload) {
                    AppInfo tempInfo = AppInfoManager.getInstance().getSingleAppInfoInType(id);
                    if(tempInfo.installFinishUrl != null && !"".equals(tempInfo.installFinishUrl)){
                        RequestManager2.getInstance().sendRequest(tempInfo.installFinishUrl);
                        StatCollector.onAppEvent("UC", 3, appInfo);
                    }else{
                        Log.e(TAG, "WDJTrackStat: get AppInfo :"+appInfo.pkg+"Fail!");
                    }
                }

                @Override
                public void reportFailure(String pkg, String id, Throwable t, int errorNo,
                        String strMsg) {
                    Log.e(TAG, "WDJTrackStat: get AppInfo :"+appInfo.pkg+"Fail!");
                }

            });
        }else{
            Log.e(TAG, "reportAppInstalled: AppInfo = " +appInfo.pkg+"_"+appInfo.name);
            RequestManager2.getInstance().sendRequest(appInfo.installFinishUrl);
            StatCollector.onAppEvent("UC", 3, appInfo);
        }

        // Recorded without waiting for the lookup's callback, so a second call for the same
        // package stops at the check above even if the first reload fails.
        markInstalled(appInfo.pkg);
    }
    
    
    public boolean isInstalled(String pkg){
        // getPackageInfo throws NameNotFoundException for a package not on the device; any
        // exception is treated as not installed.
        PackageManager pm = AppStoreWrapper.getInstance().getApplicationContext().getPackageManager();

		try {
			pm.getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
    }
    
    
    //设置应用统计的目标
    public void markDownloaded(String pkg){
        downloadedPkgs.add(pkg);
    }

    public void markInstalled(String pkg){
        installedPkgs.add(pkg);
    }
    
    public boolean isInstallRecorded(String pkg){
        if(installedPkgs.contains(pkg)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * The replace path passed to searchByPackageName depends on whether the official server is in use.
     */
    public String getReplacePath(){
        if(ServerProtocol.getInstance().isOfficialServer()){
            return "open/nokia_appstore/replace";
        }else{
            return "open/test_ch_003/replace";
        }
    }

    public boolean isDownloadRecorded(String pkg){
        if(downloadedPkgs.contains(pkg)){
            return true;
        }else{
            return false;
        }
    }

}
