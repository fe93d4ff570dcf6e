/*
 * Fetches app listings from a remote ads-app endpoint for several screens (app detail,
 * most-searched, search suggestions, search results), parses the JSON into AppInfo objects, files
 * them in AppInfoManager under type keys and then reports through a StatusCallback. Callers queue
 * package names with the add* methods. Each load* method joins its queues into one comma list,
 * builds a signed URL with buildRequestUrl, runs requestApps on AsyncTask's thread pool, and on
 * the main thread stores the results and clears the queues. The queues and the cached network IP
 * are static, so all callers share them. A side loop (ensureNetIp, retryNetIp, fetchNetIp) looks
 * up the device's address as seen by an external service and caches it in a static field and in
 * preferences, where buildRequestUrl reads it.
 */
package com.zaltator.android.appstore.manager;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.behavior.SearchTrackStat;
import com.zaltator.android.appstore.http.EntityReader;
import com.zaltator.android.appstore.http.HttpClientHolder;
import com.zaltator.android.appstore.http.ProgressListener;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DeviceInfo;
import com.zaltator.android.appstore.model.SearchResult;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.ApiSigner;
import com.zaltator.android.appstore.utils.AppStoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used through getInstance. All queue and IP state lives in static fields, so any instance sees
 * the same data.
 */
public class WdjSearchEngine {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static WdjSearchEngine instance;
    /**
     * Names queued by addMostSearchPackage for the next loadMostSearchApps. They are joined before
     * mostSearchHistory, and only results at these leading positions are merged into the
     * most-searched list. The queue is cleared after every response, success or failure.
     */
    private static ArrayList<String> mostSearchPackages = new ArrayList<String>();
    /**
     * Joined before suggestHistory, so the first suggestPackages.size() results line up with these
     * names. Only those results are merged into the suggestion list and reported as shown.
     */
    private static ArrayList<String> suggestPackages = new ArrayList<String>();
    /**
     * Joined after suggestPackages. Results at these trailing positions are only stored under type
     * "501" and are not merged into the suggestion list.
     */
    private static ArrayList<String> suggestHistory = new ArrayList<String>();
    /**
     * Unlike the other queues, this one is cleared as soon as loadResultSearchApps starts its
     * task, not when the response arrives.
     */
    private static ArrayList<String> resultSearchPackages = new ArrayList<String>();
    /**
     * Joined after mostSearchPackages in the most-search query and cleared together with it.
     */
    private static ArrayList<String> mostSearchHistory = new ArrayList<String>();

    /**
     * Cached external IP. An empty string means it is not known yet. It is written by background
     * lookup threads and read on the caller's thread while URLs are built, and it is reset to
     * empty whenever the network reconnects.
     */
    private static volatile String netIp = "";
    /**
     * Guarded by synchronized(this) in retryNetIp, so at most one lookup is in flight at a time.
     */
    private static boolean netIpRequesting = false;
    /**
     * Counts lookup attempts. Once it reaches five, retryNetIp makes no more requests until a
     * reconnect resets it to zero.
     */
    private static int netIpRetryCount = 0;
    /**
     * Set after the first network listener is registered, so later ensureNetIp calls don't add
     * duplicates.
     */
    private static boolean netIpListenerAdded = false;

    /**
     * Double-checked creation: the unlocked check skips the monitor once the instance exists, and
     * the locked check stops two threads that both saw null from each creating one.
     */
    public static WdjSearchEngine getInstance() {
        if (instance == null) {
            synchronized (WdjSearchEngine.class) {
                if (instance == null) {
                    instance = new WdjSearchEngine();
                }
            }
        }
        return instance;
    }

    protected WdjSearchEngine() {
    }

    /**
     * Fetches one package for the detail screen. If packageName or pos is empty, or callback is
     * null, it returns without any request and without a callback. pos is sent unchanged as the
     * request's pos parameter. On success, only the first parsed app is stored, keyed by that
     * app's own pkg rather than by packageName.
     */
    public void searchByPackageName(final String packageName, String pos, final StatusCallback callback) {
        if ((TextUtils.isEmpty(packageName)) || (callback == null) || TextUtils.isEmpty(pos)) {
            return;
        }

        String requestUrl;
        // Picks the production or test endpoint. buildRequestUrl and buildApiToken read the same
        // server flag, so host, client id and token key always match.
        if (ServerProtocol.getInstance().isOfficialServer()) {
            requestUrl = buildRequestUrl(
                    "http://oai.wandoujia.com/v1/adsApp",
                    packageName, pos);
        } else {
            requestUrl = buildRequestUrl(
                    "http://oai2.test.uae-2.uc.cn/v1/adsApp",
                    packageName, pos);
        }

        Log.e("WDJSearchEngine", "requestUrl_Encode:" + requestUrl);

        // The decode only feeds the log line. If it throws, the stack trace is printed and the
        // request still goes out.
        try {
            Log.e("WDJSearchEngine",
                    "requestUrl_Decode:"
                            + URLDecoder.decode(requestUrl, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // results is written by doInBackground on a pool thread and read in onPostExecute on the
        // main thread. AsyncTask makes the background result visible to onPostExecute, so no extra
        // lock is used.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            ArrayList<AppInfo> results;

            @Override
            protected Void doInBackground(Void... params) {

                return runRequest(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                deliverResult(result);

            }

            protected Void runRequest(Void... params) {
                results = requestApps(requestUrl);
                return null;
            }

            // A null list (request failed) and an empty list (no apps parsed) both become a
            // failure carrying a NullPointerException with "NO RESULT" and code 0.
            protected void deliverResult(Void result) {
                super.onPostExecute(result);

                if (callback != null) {

                    if ((results == null) || (results.isEmpty())) {
                        Log.i("WDJSearchEngine", "searchByPackageName: fail!");
                        callback.reportFailure("AppDetail",
                                packageName,
                                new NullPointerException("NO RESULT"), 0, "");
                    } else {
                        Log.i("WDJSearchEngine", "searchByPackageName: success");

                        AppInfoManager appmanger = AppInfoManager.getInstance();
                        // The last argument is passed as true. The entry is keyed by the parsed
                        // pkg, so the detail screen must look it up by that name.
                        appmanger.addAppInfoForType(results.get(0).pkg,
                                results.get(0), true);
                        callback.reportStatus("AppDetail",
                                packageName,
                                0, 0, true);
                    }
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets several lookups run in parallel instead of queueing behind
        // each other on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a background thread and blocks on a GET through the shared HttpClient. The body is
     * read as UTF-8 with a progress listener that ignores updates, then handed to parseApps. Any
     * network or read exception is logged and returns null, which callers treat as failure. A body
     * that parses to zero apps returns an empty list instead.
     */
    private ArrayList<AppInfo> requestApps(String url) {
        ArrayList<AppInfo> results = null;
        HttpClient client = HttpClientHolder.getInstance().getHttpClient();
        HttpGet request = new HttpGet(url);

        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            results = parseApps(String.valueOf(new EntityReader().read(entity,
                    new ProgressListener() {
                @Override
                public void onProgress(long contentLength,
                        long completeLength, boolean done) {

                }
            }, "UTF-8")));
        } catch (Exception e) {
            Log.e("WDJSearchEngine", "WDJSearchEngine", e);
        }
        return results;
    }

    /**
     * Expects a top-level JSON array of app objects. If the top level is not an array, the error
     * is logged and an empty list is returned. Each element is parsed inside its own try, so an
     * element missing a required object or array is dropped and the rest are kept. Required parts
     * are apks, icons, categories, downloadUrl, developer, screenshots.normal and permissions,
     * because they are read with getJSON*, which throws. Every element that parses is returned,
     * valid or not.
     */
    private static ArrayList<AppInfo> parseApps(String result) {
        ArrayList<AppInfo> wdjresults = new ArrayList<AppInfo>();
        try {
            JSONArray apps = new JSONArray(result);
            // Returns the same empty list the loop would leave, without entering the loop.
            if (apps.length() == 0)
                return wdjresults;
            for (int i = 0; i < apps.length(); i++) {
                try {

                Log.e("WDJSearchEngine", "parseWDJApk : " + apps.getString(i));

                AppInfo item = new AppInfo();
                JSONObject jobject = apps.getJSONObject(i);
                // Only the first apk entry is read. If apks is missing or empty this throws and
                // the whole element is skipped.
                JSONArray apk = jobject.getJSONArray("apks");
                JSONObject apkobject = apk.getJSONObject(0);

                if (TextUtils.isEmpty(item.id)
                        && ServerProtocol.hasKey(jobject, "packageName")) {
                    item.pkg = jobject.getString("packageName");
                }

                if (TextUtils.isEmpty(item.id)
                        && ServerProtocol.hasKey(jobject, "packageName")) {
                    // The "WDJ_" prefix is what isWdjAppId looks for. For example, packageName
                    // "com.example.app" gives id "WDJ_com.example.app".
                    item.id = "WDJ_" + jobject.getString("packageName");
                }

                if (TextUtils.isEmpty(item.name)
                        && ServerProtocol.hasKey(jobject, "title")) {
                    item.name = jobject.getString("title");
                }
                if (TextUtils.isEmpty(item.type)) {
                    ServerProtocol.hasKey(jobject, "appType");
                }
                if (TextUtils.isEmpty(item.icon_url)) {
                    // getJSONObject throws when "icons" is absent, which drops the element. A
                    // missing "px256" key only leaves icon_url unset.
                    if (ServerProtocol.hasKey(jobject.getJSONObject("icons"),
                            "px256")) {
                        item.icon_url = jobject.getJSONObject("icons")
                                .getString("px256");
                    }
                }

                // The byte count is kept as a string, in whatever form the server sends it.
                if (ServerProtocol.hasKey(apkobject, "bytes")) {
                    item.size = apkobject.getString("bytes");
                }

                // Only the first category is used, and a missing or empty categories array drops
                // the element.
                JSONArray catgory = jobject.getJSONArray("categories");
                JSONObject catgoryobject = catgory.getJSONObject(0);
                if (ServerProtocol.hasKey(catgoryobject, "name")) {
                    item.category = catgoryobject.getString("name");
                }

                if (ServerProtocol.hasKey(jobject, "downloadCount")) {
                    item.downloads = jobject.getString("downloadCount");
                }

                JSONObject downloadUrlObject = apkobject
                        .getJSONObject("downloadUrl");
                if (ServerProtocol.hasKey(downloadUrlObject, "url")) {
                    item.file_url = downloadUrlObject.getString("url");
                }

                // isgame becomes true only for the exact string "GAME". If appType is absent, the
                // field keeps its default.
                if (ServerProtocol.hasKey(jobject, "appType")) {
                    if (jobject.getString("appType").equals("GAME")) {
                        item.isgame = true;
                    } else {
                        item.isgame = false;
                    }
                }

                if (ServerProtocol.hasKey(apkobject, "md5")) {
                    item.md5 = apkobject.getString("md5");
                }

                if (ServerProtocol.hasKey(apkobject, "minSdkVersion")) {
                    item.minSdkVersion = apkobject.getInt("minSdkVersion");
                }

                if (TextUtils.isEmpty(item.sdesc)) {
                    if (ServerProtocol.hasKey(jobject, "tagline")) {
                        item.sdesc = jobject.getString("tagline");
                    }
                }

                if (ServerProtocol.hasKey(apkobject, "versionName")) {
                    item.vername = apkobject.getString("versionName");
                }

                if (ServerProtocol.hasKey(apkobject, "versionCode")) {
                    item.vercode = apkobject.getInt("versionCode");
                }

                JSONObject developerObject = jobject
                        .getJSONObject("developer");
                if (ServerProtocol.hasKey(developerObject, "name")) {
                    item.developer = developerObject.getString("name");
                }

                // The local download file is looked up only for items that have a name, because
                // DownloadInfo.getDownloadFile takes the whole item.
                if (!TextUtils.isEmpty(item.name)) {
                    File file = DownloadInfo.getDownloadFile(item);
                    if ((item.flag == 0)
                            && (file != null) && (file.exists())) {
                        item.flag = 1;
                    }
                    item.file = file;
                }
                item.source = "UC";
                // The upgrade state comes from AppManager and is compared with 3 just below.
                item.flag = AppManager.getInstance().getUpgradeState(item);
                // For installed packages with flag 3, the download URL stored for this package
                // under type "900" is preferred. Otherwise, and for every other flag, the
                // installed versionCode is copied into vercode and flag becomes 2. If
                // PackageManager can't find the package, the exception is swallowed and the parsed
                // values stay.
                if (SearchTrackStat.getInstance().isInstalled(item.pkg)) {

                    if (item.flag == 3) {
                        AppInfo vendorInfo = AppInfoManager.getInstance().getAppInfoInType(
                                "900",
                                item.pkg);

                        // The stored entry is used only when it exists and has a non-empty
                        // file_url. The source tag then changes from "UC" so the download is
                        // attributed to that store.
                        if ((vendorInfo != null) && (vendorInfo.file_url != null)
                                && (!"".equals(vendorInfo.file_url))) {
                            String file_url = vendorInfo.file_url;
                            Log.i("WDJSearchEngine",
                                    "Need updata, use file_url:" + file_url);

                            item.file_url = file_url;
                            item.source = "360market";
                        } else {
                            PackageInfo packageInfo;
                            PackageManager packageManager = AppStoreWrapper.getInstance().getApplicationContext()
                                    .getPackageManager();
                            try {
                                packageInfo = packageManager.getPackageInfo(item.pkg, 0);

                                Log.i("WDJSearchEngine",
                                        "Need updata,can't find file_url,set versionCode :"
                                                + packageInfo.versionCode);

                                item.vercode = packageInfo.versionCode;

                                item.flag = 2;
                            } catch (Exception ex) {
                                // Leave the parsed values unchanged.
                            }
                        }
                    } else {
                        PackageInfo packageInfo;
                        PackageManager packageManager = AppStoreWrapper.getInstance().getApplicationContext()
                                .getPackageManager();
                        try {
                            packageInfo = packageManager.getPackageInfo(item.pkg, 0);

                            Log.i("WDJSearchEngine",
                                    "Unknow new version,set versionCode :"
                                            + packageInfo.versionCode);

                            item.vercode = packageInfo.versionCode;
                            item.flag = 2;
                        } catch (Exception ex) {
                            // Leave the parsed values unchanged.
                        }
                    }
                }

                // Every item parsed here is marked as an ad, valid or not.
                item.isAd = true;
                // The four tracking URLs below are copied only when the item has none yet and the
                // key is present.
                if (TextUtils.isEmpty(item.imprUrl)) {
                    if (ServerProtocol.hasKey(jobject, "imprUrl")) {
                        item.imprUrl = jobject.getString("imprUrl");

                    }

                }

                if (TextUtils.isEmpty(item.downloadStartUrl)) {
                    if (ServerProtocol.hasKey(jobject, "downloadStartUrl")) {
                        item.downloadStartUrl = jobject
                                .getString("downloadStartUrl");

                    }

                }

                if (TextUtils.isEmpty(item.downloadFinishUrl)) {
                    if (ServerProtocol.hasKey(jobject, "downloadFinishUrl")) {
                        item.downloadFinishUrl = jobject
                                .getString("downloadFinishUrl");

                    }

                }

                if (TextUtils.isEmpty(item.installFinishUrl)) {
                    if (ServerProtocol.hasKey(jobject, "installFinishUrl")) {
                        item.installFinishUrl = jobject
                                .getString("installFinishUrl");

                    }

                }

                if (TextUtils.isEmpty(item.desc)) {
                    if (ServerProtocol.hasKey(jobject, "description")) {
                        // Turns HTML line breaks into CRLF for plain-text display. For example,
                        // "a<br>b" becomes "a\r\nb". Other tags are left as they are.
                        item.desc = jobject.getString("description").replace(
                                "<br>", "\r\n");

                    }

                }

                JSONArray permissionArray = apkobject
                        .getJSONArray("permissions");

                // Joins the permissions with commas and no trailing separator. For example,
                // ["A","B","C"] gives "A,B,C", and an empty array gives "".
                String permissions = "";
                for (int j = 0; j < permissionArray.length(); j++) {

                    if (j != (permissionArray.length() - 1))
                        permissions = permissions
                                + permissionArray.getString(j) + ",";
                    else
                        permissions = permissions
                                + permissionArray.getString(j);

                }

                item.permissions = permissions;
                if (TextUtils.isEmpty(item.date)) {
                    if (ServerProtocol.hasKey(apkobject, "creation")) {
                        // creation is read as epoch milliseconds, since Date(long) takes millis.
                        // It is formatted as yyyy-MM-dd in the device's default time zone.
                        // Locale.US keeps the digits ASCII.
                        Long time = apkobject.getLong("creation");

                        SimpleDateFormat formatter = new SimpleDateFormat(
                                "yyyy-MM-dd", Locale.US);

                        item.date = formatter.format(new Date(time));
                    }
                }

                if (TextUtils.isEmpty(item.upgrade_desc)) {
                    if (ServerProtocol.hasKey(jobject, "changelog")) {
                        item.upgrade_desc = jobject.getString("changelog")
                                .replace("<br>", "\r\n");

                    }

                }

                // A missing screenshots object or normal array drops the element. Each URL is
                // appended in server order.
                JSONObject snapshot = jobject.getJSONObject("screenshots");
                JSONArray screenshot = snapshot.getJSONArray("normal");
                for (int k = 0; k < screenshot.length(); k++) {
                    item.thumbnail_urls.add(screenshot.getString(k));
                }

                // The tag is added only when official is exactly 1. Its colours are fixed: blue
                // text on white.
                if (ServerProtocol.hasKey(apkobject, "official")) {
                    if (apkobject.getInt("official") == 1) {
                        AppInfo.AppTag tag = new AppInfo.AppTag();

                        tag.name = "官方";
                        tag.txtcolor = Color.parseColor("#4586e2");
                        tag.bgcolor = Color.parseColor("#ffffff");
                        item.tags.add(tag);
                    }

                }

                // The tag is added only for the exact string "SAFE". Its colours are fixed: green
                // text on white.
                if (ServerProtocol.hasKey(apkobject, "securityStatus")) {
                    if ("SAFE".equals(apkobject.getString("securityStatus"))) {
                        AppInfo.AppTag tag = new AppInfo.AppTag();

                        tag.name = "安全";
                        tag.txtcolor = Color.parseColor("#17BD95");
                        tag.bgcolor = Color.parseColor("#ffffff");
                        item.tags.add(tag);
                    }
                }

                Log.i("WDJSearchEngine", item.toJSONString());

                // Valid apps are merged into the cached "WDJ_Search_Data" list by package, so a
                // newer entry replaces the older one in place. If no list exists yet, the item is
                // passed to addAppInfo. An invalid item is still returned below, but not cached
                // here.
                if (ServerProtocol.isValidApp(item)) {
                    if (AppInfoManager.getInstance().getAppInfos(
                            "WDJ_Search_Data") != null) {
                        WdjSearchEngine.addOrReplaceApp(AppInfoManager
                                .getInstance().getAppInfos("WDJ_Search_Data"),
                                item);

                    } else {
                        AppInfoManager.getInstance().addAppInfo(
                                "WDJ_Search_Data",
                                item);
                    }

                }
                // Added whether or not it passed isValidApp, so callers receive every element that
                // parsed.
                wdjresults.add(item);
                } catch (Exception e) {
                    Log.e("WDJSearchEngine", "WDJSearchEngine", e);
                }

            }
        } catch (Exception e) {
            Log.e("WDJSearchEngine", "WDJSearchEngine", e);
        }

        return wdjresults;
    }

    /**
     * Serves from the cache when an app with this id exists and has a non-null imprUrl. In that
     * case the callback runs synchronously, before this method returns: success if the app is
     * valid, failure otherwise. Otherwise it refetches the package with a fixed pos and reports
     * asynchronously. callback may be null on either path.
     */
    public void loadAppDetail(String appId, final String packageName,
            final StatusCallback callback) {
        Log.e("AppDetailFragment", "loadWDJApp:" + appId);
        AppInfo item = null;
        item = AppInfoManager.getInstance().getAppInfoByAppId(appId);
        if ((item != null) && (item.imprUrl != null)) {
            // imprUrl is already non-null here, so only isValidApp decides between success and
            // failure.
            if ((ServerProtocol.isValidApp(item)) && (item.imprUrl != null)) {
                // The entry is keyed by the packageName argument, not by item.pkg, so the detail
                // screen finds it under the name it asked for.
                AppInfoManager.getInstance().addAppInfoForType(packageName,
                        item, true);

                if (callback != null)
                    callback.reportStatus("AppDetail",
                            packageName,
                            0, 0, true);

            } else if (callback != null) {
                callback.reportFailure("AppDetail",
                        packageName,
                        new NullPointerException("NO RESULT"), 0, "");
            }
        } else {
            Log.e("AppDetailFragment", "reloadWDJApp:" + appId);

            // On a cache miss the request differs from searchByPackageName only in its fixed pos
            // value.
            String requestUrl;
            if (ServerProtocol.getInstance().isOfficialServer()) {
                requestUrl = buildRequestUrl(
                        "http://oai.wandoujia.com/v1/adsApp",
                        packageName, "open/YOUR_WDJ_CLIENT_ID/replace");
            } else {
                requestUrl = buildRequestUrl(
                        "http://oai2.test.uae-2.uc.cn/v1/adsApp",
                        packageName, "open/YOUR_WDJ_TEST_CLIENT_ID/replace");
            }

            Log.e("WDJSearchEngine", "requestUrl_Encode:" + requestUrl);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                ArrayList<AppInfo> results;

                @Override
                protected Void doInBackground(Void... params) {

                    return runRequest(params);
                }

                @Override
                protected void onPostExecute(Void result) {
                    deliverResult(result);

                }

                protected Void runRequest(Void... params) {
                    results = requestApps(requestUrl);
                    return null;
                }

                protected void deliverResult(Void result) {
                    super.onPostExecute(result);

                    if (callback != null) {

                        if ((results == null) || (results.isEmpty())) {
                            callback.reportFailure(
                                    "AppDetail",
                                    packageName,
                                    new NullPointerException("NO RESULT"), 0, "");
                        } else {
                            // Keyed by the caller's packageName, like the cache path above. The
                            // first result is also reported as shown, which searchByPackageName
                            // does not do.
                            AppInfoManager appmanger = AppInfoManager.getInstance();
                            appmanger.addAppInfoForType(packageName,
                                    results.get(0), true);
                            SearchTrackStat.getInstance()
                                    .reportAppShow(results.get(0));
                            callback.reportStatus("AppDetail",
                                    packageName,
                                    0, 0, true);
                        }
                    }
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Joins mostSearchPackages and then mostSearchHistory into one comma list and requests them
     * all at once. The request is sent even if both queues are empty; hasMostSearchPackages lets a
     * caller check first. pos only affects the last flag passed to reportStatus.
     */
    public void loadMostSearchApps(final StatusCallback callback, String pos) {
        String apps = "";
        for (int i = 0; i < mostSearchPackages.size(); i++) {
            if (i == 0)
                apps = mostSearchPackages.get(i);
            else
                apps = apps + "," + mostSearchPackages.get(i);
        }

        // The (i == 0 && apps empty) test avoids a leading comma when the first queue is empty.
        // For example, packages [a,b] with history [c] give "a,b,c", and packages [] with history
        // [c,d] give "c,d".
        for (int i = 0; i < mostSearchHistory.size(); i++) {
            if ((i == 0) && "".equals(apps))
                apps = mostSearchHistory.get(i);
            else
                apps = apps + "," + mostSearchHistory.get(i);
        }
        Log.i("WDJSearchEngine", "doMostSearchApps apps:" + apps);

        String requestUrl;
        if (ServerProtocol.getInstance().isOfficialServer()) {
            requestUrl = buildRequestUrl(
                    "http://oai.wandoujia.com/v1/adsApp",
                    apps, "open/YOUR_WDJ_CLIENT_ID/precise");
        } else {
            requestUrl = buildRequestUrl(
                    "http://oai2.test.uae-2.uc.cn/v1/adsApp",
                    apps, "open/YOUR_WDJ_TEST_CLIENT_ID/precise");
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            ArrayList<AppInfo> results;

            @Override
            protected Void doInBackground(Void... params) {

                return runRequest(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                deliverResult(result);

            }

            protected Void runRequest(Void... params) {
                results = requestApps(requestUrl);
                return null;
            }

            protected void deliverResult(Void result) {
                super.onPostExecute(result);

                if (callback != null) {

                    // Only null counts as failure. An empty list is reported as success with
                    // nothing merged.
                    if (results != null) {
                        Log.i("WDJSearchEngine",
                                "doMostSearchApps getResultSuccess result.size:"
                                        + results.size());
                        AppInfoManager appmanger = AppInfoManager.getInstance();
                        ArrayList<AppInfo> old = appmanger
                                .getMostSearcApps();

                        // Results are matched to the queues by index, so this split assumes the
                        // response keeps the requested order. For example, with 2 packages and 1
                        // history name and 3 results: indices 0 and 1 are merged into the
                        // most-searched list, and all 3 are stored under "503".
                        for (int i = 0; i < results.size(); i++) {
                            if (i < mostSearchPackages.size()) {
                                addOrReplaceApp(old, results.get(i));
                            }
                            appmanger
                                    .addAppInfo(
                                            "503", results
                                            .get(i));
                        }
                        // Drops entries whose id is "-1" from the merged list before the screen is
                        // told to refresh.
                        removeInvalidApps(old);
                        // Clearing must come after the loop, which reads
                        // mostSearchPackages.size(). Clearing first would skip every merge.
                        clearMostSearchPackages();
                        clearMostSearchHistory();
                        // The final flag is false only when pos equals "HasModeContent", and true
                        // for any other pos, including null.
                        callback.reportStatus("MostSearch",
                                "502",
                                0, 0, !"HasModeContent".equals(pos));

                    } else {
                        Log.i("WDJSearchEngine",
                                "doMostSearchApps getResultFail!");
                        // Failure is reported with code -1 and no exception object. Both queues
                        // are still cleared, so the next call starts from names queued after this
                        // one.
                        callback.reportFailure(
                                "MostSearch",
                                "502", null,
                                -1, "Exception");
                        clearMostSearchPackages();
                        clearMostSearchHistory();
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Same flow as loadMostSearchApps for the suggestion list. Every result is stored under "501",
     * while only results matching suggestPackages are merged into the SearchResult and reported as
     * shown.
     */
    public void loadSuggestApps(final StatusCallback callback, String pos) {
        String apps = "";
        for (int i = 0; i < suggestPackages.size(); i++) {
            if (i == 0)
                apps = suggestPackages.get(i);
            else
                apps = apps + "," + suggestPackages.get(i);
        }

        for (int i = 0; i < suggestHistory.size(); i++) {
            if ((i == 0) && "".equals(apps))
                apps = suggestHistory.get(i);
            else
                apps = apps + "," + suggestHistory.get(i);
        }

        Log.i("WDJSearchEngine", "doSuggestSearchApps apps:" + apps);

        String requestUrl;
        if (ServerProtocol.getInstance().isOfficialServer()) {
            requestUrl = buildRequestUrl(
                    "http://oai.wandoujia.com/v1/adsApp",
                    apps, "open/YOUR_WDJ_CLIENT_ID/precise");
        } else {
            requestUrl = buildRequestUrl(
                    "http://oai2.test.uae-2.uc.cn/v1/adsApp",
                    apps, "open/YOUR_WDJ_TEST_CLIENT_ID/precise");
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            ArrayList<AppInfo> results;

            @Override
            protected Void doInBackground(Void... params) {

                return runRequest(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                deliverResult(result);

            }

            protected Void runRequest(Void... params) {
                results = requestApps(requestUrl);
                return null;
            }

            protected void deliverResult(Void result) {
                super.onPostExecute(result);

                if (callback != null) {

                    if (results != null) {
                        Log.i("WDJSearchEngine",
                                "doSuggestSearch getResultSuccess result.size:"
                                        + results.size());
                        AppInfoManager appmanger = AppInfoManager.getInstance();

                        SearchResult old = appmanger.getSuggest();

                        // Starts a fresh SearchResult when none is stored. setSuggest below saves
                        // it, so the merge isn't lost.
                        old = old == null ? new SearchResult() : old;
                        // Each result is stored under "501". Positions below
                        // suggestPackages.size() are also merged into the suggestion list and
                        // reported as shown, so names taken from suggestHistory are never counted
                        // as impressions.
                        for (int i = 0; i < results.size(); i++) {
                            appmanger.addAppInfo("501",
                                    results.get(i));
                            if (i < suggestPackages.size()) {
                                addOrReplaceApp(old.apps, results.get(i));
                                SearchTrackStat.getInstance().reportAppShow(
                                        results.get(i));
                            }
                        }

                        removeInvalidApps(old.apps);
                        // Needed for a newly created SearchResult. For an existing one it stores
                        // the same object again after the in-place edits.
                        AppInfoManager.getInstance().setSuggest(old);
                        callback.reportStatus(
                                "SearchAssociate",
                                "501",
                                0, 0, !"HasModeContent".equals(pos));
                        // Cleared only after the loop and the status report, because the loop
                        // reads suggestPackages.size().
                        clearSuggestPackages();
                        clearSuggestHistory();

                    } else {
                        Log.i("WDJSearchEngine",
                                "doSuggestSearch getResultFail!");
                        callback.reportFailure(
                                "SearchAssociate",
                                "501", null,
                                -1, "Exception");
                        clearSuggestPackages();
                        clearSuggestHistory();
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Requests the queued result-search packages. Every returned app is stored under "500" and
     * reported as shown; there is no merge into an existing list.
     */
    public void loadResultSearchApps(final StatusCallback callback, String pos) {
        String apps = "";
        for (int i = 0; i < resultSearchPackages.size(); i++) {
            if (i == 0)
                apps = resultSearchPackages.get(i);
            else
                apps = apps + "," + resultSearchPackages.get(i);
        }

        Log.i("WDJSearchEngine", "doGetResultSearchApps apps:" + apps);

        String requestUrl;
        if (ServerProtocol.getInstance().isOfficialServer()) {
            requestUrl = buildRequestUrl(
                    "http://oai.wandoujia.com/v1/adsApp",
                    apps, "open/YOUR_WDJ_CLIENT_ID/precise");
        } else {
            requestUrl = buildRequestUrl(
                    "http://oai2.test.uae-2.uc.cn/v1/adsApp",
                    apps, "open/YOUR_WDJ_TEST_CLIENT_ID/precise");
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            ArrayList<AppInfo> results;

            @Override
            protected Void doInBackground(Void... params) {

                return runRequest(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                deliverResult(result);

            }

            protected Void runRequest(Void... params) {
                results = requestApps(requestUrl);
                return null;
            }

            protected void deliverResult(Void result) {
                super.onPostExecute(result);

                if (callback != null) {

                    if (results != null) {
                        Log.i("WDJSearchEngine",
                                "doGetResultSearchApps getResultSuccess result.size:"
                                        + results.size());
                        AppInfoManager appmanger = AppInfoManager.getInstance();
                        for (int i = 0; i < results.size(); i++) {
                            appmanger.addAppInfo("500",
                                    results.get(i));
                            SearchTrackStat.getInstance().reportAppShow(
                                    results.get(i));
                        }

                        // Reported with the "AppDetail" tag and key "500". The final flag follows
                        // the same pos rule as the other loaders.
                        callback.reportStatus("AppDetail",
                                "500",
                                0, 0, !"HasModeContent".equals(pos));

                    } else {
                        Log.i("WDJSearchEngine",
                                "doGetResultSearchApps getResultFail!");
                        callback.reportFailure("AppDetail",
                                "500", null,
                                -1, "Exception");
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The names were already joined into requestUrl, so clearing here does not change the
        // request in flight. Names added after this line belong to the next call.
        clearResultSearchPackages();
    }

    /**
     * Builds the GET URL: client id, timestamp, apiToken, the package list, ip, IMEI, MAC, device
     * model, API level and pos. appendQueryParameter percent-encodes each value, so a comma-joined
     * list is sent with %2C separators. Any exception is logged and the method returns null.
     */
    private String buildRequestUrl(String url, String packagename, String pos) {
        DeviceInfo info = AppStoreWrapper.getInstance().getDeviceInfo();
        // The same millisecond timestamp goes into both the query and the token, so the receiver
        // can rebuild the token from the query values.
        long timeStamp = System.currentTimeMillis();
        String token = buildApiToken(timeStamp);
        Uri.Builder builder = new Uri.Builder();

        // The whole base URL is set as an already-encoded path, so Uri.Builder copies it verbatim
        // and only appends "?key=value&...".
        builder.encodedPath(url);
        try {
            if (ServerProtocol.getInstance().isOfficialServer()) {
                builder.appendQueryParameter("id", "YOUR_WDJ_CLIENT_ID");
            } else {
                builder.appendQueryParameter("id", "YOUR_WDJ_TEST_CLIENT_ID");
            }

            builder.appendQueryParameter("timestamp", timeStamp + "");
            builder.appendQueryParameter("apiToken", token);
            builder.appendQueryParameter("packageNames", packagename);
            // With no cached IP, a background lookup is started, but this request doesn't wait for
            // it. It uses the last "NetIP" saved in preferences, or the device's local IP if none
            // was ever saved.
            if ("".equals(netIp)) {
                ensureNetIp();
                Log.i("WDJSearchEngine", "use record net ip!");

                builder.appendQueryParameter("ip", PreferencesCenter.getInstance().getPreferences()
                        .getString("NetIP", info.getIpAddress()));
            } else {
                Log.i("WDJSearchEngine", "use net ip:" + netIp);
                builder.appendQueryParameter("ip", netIp);
            }

            builder.appendQueryParameter("phone_imei", info.getImei());
            // The MAC is taken from the network interface that owns the device's local IP, not
            // from the external IP.
            builder.appendQueryParameter("mac_address",
                    getMacAddress(info.getIpAddress()));
            builder.appendQueryParameter("phone_model", Build.MODEL);
            builder.appendQueryParameter("api_level", info.getSdkVersion() + "");
            builder.appendQueryParameter("pos", pos);

            return builder.toString();
        } catch (Exception e) {
            Log.e("WDJSearchEngine", "WDJSearchEngine", e);
        }

        return null;
    }

    /**
     * Matches "WDJ" anywhere in the id, which covers the "WDJ_" prefix given in parseApps. Null
     * returns false.
     */
    public static boolean isWdjAppId(String appId) {
        return (appId != null) && (appId.contains("WDJ"));
    }

    /**
     * Replaces the first entry with the same pkg in place, keeping its position, and otherwise
     * appends. For example, [a, b] with a new b gives [a, b'], and with c gives [a, b, c]. A null
     * list is ignored. item.pkg must be non-null, or the equals call throws.
     */
    public static void addOrReplaceApp(ArrayList<AppInfo> apps, AppInfo item) {
        if (apps == null)
            return;

        boolean replace = false;
        for (int i = 0; i < apps.size(); i++) {
            if (item.pkg.equals(apps.get(i).pkg)) {
                apps.set(i, item);
                replace = true;
                break;
            }
        }
        if (!replace) {
            apps.add(item);
        }

    }

    /**
     * The i-- re-checks the index the next element was shifted into. For example, with ids
     * ["-1","-1","7"]: the item at 0 is removed and i goes back to 0, then the second "-1" (now at
     * 0) is removed, and "7" stays. The list must be non-null.
     */
    public static void removeInvalidApps(ArrayList<AppInfo> apps) {
        for (int i = 0; i < apps.size(); i++) {
            if ("-1".equals(apps.get(i).id)) {
                apps.remove(i);
                i--;
            }
        }
    }

    /**
     * Duplicates are not filtered, so a name added twice is requested twice and takes up two
     * result positions.
     */
    public void addMostSearchPackage(String pkg) {
        mostSearchPackages.add(pkg);
    }

    public void clearMostSearchPackages() {
        mostSearchPackages.clear();
    }

    public void clearMostSearchHistory() {
        mostSearchHistory.clear();
    }

    /**
     * True when either queue holds a name, matching the two lists loadMostSearchApps joins.
     */
    public boolean hasMostSearchPackages() {
        return (mostSearchPackages.size() > 0) || (mostSearchHistory.size() > 0);
    }

    /**
     * Like the other adders, this only appends; the name is sent at the next loadSuggestApps.
     */
    public void addSuggestPackage(String pkg) {
        suggestPackages.add(pkg);
    }

    public void addSuggestHistory(String pkg) {
        suggestHistory.add(pkg);
    }

    public void clearSuggestPackages() {
        suggestPackages.clear();
    }

    public void clearSuggestHistory() {
        suggestHistory.clear();
    }

    public boolean hasSuggestPackages() {
        return (suggestPackages.size() > 0) || (suggestHistory.size() > 0);
    }

    public void addResultSearchPackage(String pkg) {

        resultSearchPackages.add(pkg);

    }

    public void clearResultSearchPackages() {
        resultSearchPackages.clear();
    }

    /**
     * Only this queue is checked, because loadResultSearchApps joins no history list.
     */
    public boolean hasResultSearchPackages() {
        return resultSearchPackages.size() > 0;
    }

    // Lower-case hex MD5 over client id, key and timestamp.
    private String buildApiToken(long timestamp) {
        // Concatenates client id, key and timestamp with no separators, so the token changes with
        // every millisecond timestamp. The production key comes from a string resource; the test
        // key is a fixed literal.
        String id;
        if (ServerProtocol.getInstance().isOfficialServer()) {
            id = "YOUR_WDJ_CLIENT_ID"
                    + AppStoreApplication.getInstance().getString(R.string.wdj_search_key) + timestamp;
        } else {
            id = "YOUR_WDJ_TEST_CLIENT_ID" + "YOUR_WDJ_TEST_KEY" + timestamp;
        }

        String tokenValue = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which on Android is UTF-8.
            md.update(id.getBytes());
            byte[] token = md.digest();
            // A 16-byte MD5 digest gives 32 hex characters. If MessageDigest fails, tokenValue
            // stays null.
            tokenValue = ApiSigner.bytesToHex(token).toLowerCase();

        } catch (Exception e) {
            Log.e("WDJSearchEngine", "WDJSearchEngine", e);
        }
        return tokenValue;
    }

    /**
     * Returns "" for a null or empty ip, and also when any step fails, because the exception is
     * caught and mac is never assigned.
     */
    private String getMacAddress(String ip) {
        String mac = "";
        String netMac = "";

        if ((ip != null) && (ip.length() > 0)) {
            try {
                InetAddress addr = InetAddress.getByName(ip);
                // getByInetAddress returns null if no interface owns the address. The call on null
                // then throws, and the catch leaves the result empty.
                byte[] hardwareAddress = NetworkInterface.getByInetAddress(addr)
                        .getHardwareAddress();
                netMac = hardwareAddress != null
                        && (hardwareAddress.length > 0) ? DeviceInfo
                                .toHexString(hardwareAddress) : "";

                // Puts a colon after every two hex characters and drops the trailing one. For
                // example, "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6:", then "A1:B2:C3:D4:E5:F6"
                // after trimming and upper-casing.
                netMac = netMac.replaceAll("(.{2})", "$1:");
                netMac = netMac.substring(0, netMac.length() - 1);
                netMac = netMac.toUpperCase();

                mac = netMac;
            } catch (Exception e) {
                Log.e("WDJSearchEngine", "WDJSearchEngine", e);
            }

        }
        return mac;
    }

    /**
     * Starts one retryNetIp on the pool while no IP is cached, and registers a network listener
     * once. The listener empties the cache and the retry count on every reconnect, so the address
     * is looked up again for the new network.
     */
    public void ensureNetIp() {
        if (TextUtils.isEmpty(netIp)) {
            // The lookup sleeps and blocks on HTTP, so it is kept off the calling thread.
            // retryNetIp's own lock stops overlapping runs.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> retryNetIp());
        }

        if (!netIpListenerAdded) {
            NetworkMonitor.NetworkListener listener = new NetworkMonitor.NetworkListener() {

                @Override
                public void onNetworkDisconnected() {
                }

                @Override
                public void onNetworkConnected() {
                    // The reset comes before the retry starts, so the new loop does not find a
                    // stale IP and stop, and it gets the full five attempts again.
                    netIp = "";
                    netIpRetryCount = 0;
                    retryNetIpInBackground();

                }
            };

            NetworkMonitor.getInstance().addListener(listener);
            netIpListenerAdded = true;
        }

    }

    /**
     * Blocking lookup of the device's external IP, meant to run on a background thread. It returns
     * null without any request when isPromptEnabled is false. It returns "" on a non-200 status, a
     * non-"0" code or any exception, and otherwise data.ip from the JSON body.
     */
    private static String fetchNetIp() {
        if (!AppStoreWrapper.getInstance().isPromptEnabled()) {
            return null;
        }

        Log.e("WDJSearchEngine", "GetNetIp");

        String ip = "";
        String urlStr = "http://ip.taobao.com/service/getIpInfo2.php?ip=myip";

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            String ua = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36";
            conn.setRequestProperty("user-agent", ua);

            Log.e("WDJSearchEngine",
                    "GetNetIp responseCode = " + conn.getResponseCode());
            // Any status other than 200 skips reading the body and returns "".
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {

                    // The added newlines don't affect JSON parsing of the joined body.
                    sb.append(line + "\n");
                }

                is.close();
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                Log.e("WDJSearchEngine", "GetNetIpInner:" + sb.toString());

                // Compared as a string: org.json's getString also turns a numeric 0 into "0", so
                // either form matches.
                if (json.getString("code").equals("0")) {
                    ip = json.getJSONObject("data").getString("ip");
                    Log.e("WDJSearchEngine", "GetNetIp:" + ip);
                    return ip;
                }
                Log.e("WDJSearchEngine", "get Net Ip Fail! Use devices ip");
            }
            // Reached for a non-200 status or a non-"0" code. retryNetIp treats "" like null and
            // schedules another attempt.
            return "";
        } catch (Exception e) {
            Log.e("WDJSearchEngine", "WDJSearchEngine", e);
            Log.e("WDJSearchEngine", "get Net Ip Fail! Use devices ip");
            return "";
        } finally {
            // Runs on every path, including the early return with an IP, so the connection is
            // always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * One lookup attempt. It waits 1.5 s, fetches the IP, saves it, and schedules itself again on
     * a new thread while the IP is still empty and fewer than five attempts have been made. If
     * every fetch fails, the counts go 1 to 5; the sixth call sees 5, makes no request and stops,
     * so at most five requests are made per reset.
     */
    public void retryNetIp() {
        Log.e("WDJSearchEngine", "GetNetIpLooper : mIP = " + netIp
                + ", mIPRequesting = " + netIpRequesting
                + ", mIPRequestCount = " + netIpRetryCount);

        AppStoreUtils.noOp();

        // Check-and-set under the lock stops the pool task and a listener-started thread from
        // fetching at the same time. A second caller returns at once.
        synchronized (this) {
            if (netIpRequesting) {
                return;
            }
            // When the IP is already known, it is only saved to preferences and no request is
            // made.
            if (!TextUtils.isEmpty(netIp)) {
                SharedPreferences preferences = PreferencesCenter.getInstance().getPreferences();
                preferences.edit().putString("NetIP", netIp).apply();
                return;
            }
            netIpRequesting = true;
        }
        boolean retry = false;
        try {
            // Sleeps before every attempt, including the first, so attempts are spaced about 1.5 s
            // apart plus request time. An InterruptedException lands in the catch and ends the
            // loop without a retry.
            Thread.sleep(1500L);
            if ((TextUtils.isEmpty(netIp)) && (netIpRetryCount < 5)) {
                String ip = fetchNetIp();
                if (!TextUtils.isEmpty(ip)) {
                    netIp = ip;
                    PreferencesCenter.getInstance().getPreferences().edit()
                            .putString("NetIP", netIp).apply();
                }

                // Counted whether the fetch succeeded or not; only an empty result sets retry.
                netIpRetryCount += 1;
                Log.e("WDJSearchEngine", "GetNetIp, IP = " + netIp);
                retry = TextUtils.isEmpty(netIp);
            }
        } catch (Exception e) {
            Log.e("WDJSearchEngine", "WDJSearchEngine", e);
        } finally {
            // Cleared in finally, so even a failed or interrupted attempt lets later calls pass
            // the netIpRequesting check.
            synchronized (this) {
                netIpRequesting = false;
            }
        }
        // The next attempt is started only after the flag is cleared; otherwise the new thread
        // would see netIpRequesting and return.
        if (retry) {
            retryNetIpInBackground();
        }
    }

    /**
     * Uses a new plain thread at background priority rather than the pool. setThreadPriority
     * applies to the calling thread, so it is set inside run.
     */
    private void retryNetIpInBackground() {
        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                retryNetIp();
            }
        }.start();
    }
}
