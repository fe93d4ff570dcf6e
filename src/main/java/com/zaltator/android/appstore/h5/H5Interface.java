/*
 * Bridges JavaScript in an AppStoreWebView page to the app store. Its @JavascriptInterface methods
 * let the page start, resume, pause and cancel downloads, open apps and screens, read device,
 * package, network and account data, and keep its own key-value store. Results flow back through
 * loadUrl("javascript:...") calls. onCreate2 registers this object with DownloadManager,
 * AppManager and CloudAccountManager, whose callbacks turn download, install and login changes
 * into calls on page functions, and onDestroy2 removes those registrations. The hosting activity
 * must also implement H5Host; it is held both as activity and as actionBarHost, and UI work the
 * page asks for is posted to the main thread through AppStoreUtils.postToMainThread.
 */
package com.zaltator.android.appstore.h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.download.UrlResolver;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.RequestManager2;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.utils.ApiSigner;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.LargeInstallButton;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.H5Activity;
import com.zaltator.android.appstore.view.zkwebview.AppStoreWebView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each instance serves one activity and its web view. The three listener interfaces are fed only
 * between onCreate2 and onDestroy2, because those are the only places the instance is added to and
 * removed from the managers.
 */
public class H5Interface implements CloudAccountManager.AccountChangeListener,
        com.zaltator.android.appstore.download.DownloadManager.DownloadListener,
        com.zaltator.android.appstore.manager.AppManager.InstallStatusListener
{
    /**
     * Every page served through this class uses this one file, so keys written by different pages
     * or activities share one namespace and can overwrite each other.
     */
    private static final String H5_PREFERENCES = "H5Preferences";
    /**
     * Same object as actionBarHost: the constructor casts the one context both ways.
     */
    private Activity activity;
    /**
     * Used for getDc when building reports and download records, and as the target of every
     * javascript: callback.
     */
    private AppStoreWebView webView;
    private H5Host actionBarHost;
    /**
     * Time in ms of the last download update forwarded to the page, keyed by package name.
     * onDownloadInfoChanged reads it to thin out status 1 updates. This class only puts or
     * overwrites entries and never removes them.
     */
    private final HashMap<String, Long> lastNotifyTimes = new HashMap<>();

    /**
     * Throws IllegalArgumentException for any context that is not both an Activity and an H5Host,
     * so the two casts below cannot fail.
     */
    public H5Interface(Context context, AppStoreWebView appStoreWebView)
    {
        if(!(context instanceof Activity) || !(context instanceof H5Host))
            throw new IllegalArgumentException("Context must be Activity");

        this.activity = (Activity) context;
        this.actionBarHost = (H5Host) context;
        webView = appStoreWebView;
    }

    /**
     *
     * </br><b>功能描述:</b> 解析应用信息并上报数据统计
     */
    @JavascriptInterface
    public void explode(String appInfo)
    {
        Log.e("H5Interface", "H5  download, appInfo = " + appInfo);

        // Every field starts at null or 0, so a missing key or a parse failure leaves a default
        // value.
        String appId = null;
        String packageName = null;
        String fileUrl = null;
        int versionCode = 0;
        String name = null;
        String description = null;
        String downloadTime = null;
        String md5 = null;
        String iconUrl = null;
        int size = 0;
        String source = null;
        try
        {
            // Invalid JSON, or a getInt on a non-numeric value, jumps to the catch and leaves the
            // fields not yet read at their defaults. For example, VersionCode "abc" keeps AppID,
            // PackageName and FileURL but leaves versionCode and everything after it (Name through
            // Source) unset.
            JSONObject jsonObject = new JSONObject(appInfo);
            if (ServerProtocol.hasKey(jsonObject, "AppID"))
            {
                appId = jsonObject.getString("AppID");
            }

            if (ServerProtocol.hasKey(jsonObject, "PackageName"))
            {
                packageName = jsonObject.getString("PackageName");
            }

            if (ServerProtocol.hasKey(jsonObject, "FileURL"))
            {
                fileUrl = jsonObject.getString("FileURL");
            }

            if (ServerProtocol.hasKey(jsonObject, "VersionCode"))
            {
                versionCode = jsonObject.getInt("VersionCode");
            }

            if (ServerProtocol.hasKey(jsonObject, "Name"))
            {
                name = jsonObject.getString("Name");
            }

            if (ServerProtocol.hasKey(jsonObject, "Description"))
            {
                description = jsonObject.getString("Description");
            }

            if (ServerProtocol.hasKey(jsonObject, "DownloadTime"))
            {
                downloadTime = jsonObject.getString("DownloadTime");
            }

            if (ServerProtocol.hasKey(jsonObject, "MD5"))
            {
                md5 = jsonObject.getString("MD5");
            }

            if (ServerProtocol.hasKey(jsonObject, "IconURL"))
            {
                iconUrl = jsonObject.getString("IconURL");
            }

            if (ServerProtocol.hasKey(jsonObject, "Size"))
            {
                size = jsonObject.getInt("Size");
            }

            if (ServerProtocol.hasKey(jsonObject, "Source"))
            {
                source = jsonObject.getString("Source");
            }
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
        }

        // Runs even after a parse failure, so a report is still sent with whatever fields were
        // read.
        try
        {
            AppInfo info = new AppInfo();
            info.id = appId;
            info.name = name;
            info.file_url = fileUrl;
            info.icon_url = iconUrl;
            info.pkg = packageName;
            // Size is carried as text, so a missing Size becomes "0".
            info.size = String.valueOf(size);
            info.downloads = downloadTime;
            info.sdesc = description;
            info.vercode = versionCode;
            info.source = source;
            info.md5 = md5;
            com.zaltator.android.appstore.model.DataCollectionInfo dc = webView.getDc();
            // Only Type and ID are copied onto the AppInfo. The whole value from getDc, null
            // included, is also passed to the report below.
            if (dc != null)
            {
                info.dataCollectionInfo.Type = dc.Type;
                info.dataCollectionInfo.ID = dc.ID;
            }
            com.zaltator.android.appstore.datacollect.DataCollectHelper.reportExplodeApp(info, "H5Interface", dc);
        } catch (Exception e2)
        {
            Log.e("H5Interface", "H5Interface", e2);
        }
    }

    /**
     * Parses the same JSON fields as explode and records the app under AppInfoManager key "9997".
     * It then reports the click and asks DownloadManager.requestInstall for permission. True means
     * that request was made; the enqueue happens only if the callback's onInstall runs. False
     * comes only from an exception while building the DownloadInfo or making the request.
     */
    @JavascriptInterface
    public boolean download(String appInfo)
    {
        Log.e("H5Interface", "H5  download, appInfo = " + appInfo);

        String appId = null;
        String packageName = null;
        String fileUrl = null;
        int versionCode = 0;
        String name = null;
        String description = null;
        String downloadTime = null;
        String md5 = null;
        String iconUrl = null;
        int size = 0;
        String source = null;
        try
        {
            JSONObject jsonObject = new JSONObject(appInfo);
            if (ServerProtocol.hasKey(jsonObject, "AppID"))
            {
                appId = jsonObject.getString("AppID");
            }

            if (ServerProtocol.hasKey(jsonObject, "PackageName"))
            {
                packageName = jsonObject.getString("PackageName");
            }

            if (ServerProtocol.hasKey(jsonObject, "FileURL"))
            {
                fileUrl = jsonObject.getString("FileURL");
            }

            if (ServerProtocol.hasKey(jsonObject, "VersionCode"))
            {
                versionCode = jsonObject.getInt("VersionCode");
            }

            if (ServerProtocol.hasKey(jsonObject, "Name"))
            {
                name = jsonObject.getString("Name");
            }

            if (ServerProtocol.hasKey(jsonObject, "Description"))
            {
                description = jsonObject.getString("Description");
            }

            if (ServerProtocol.hasKey(jsonObject, "DownloadTime"))
            {
                downloadTime = jsonObject.getString("DownloadTime");
            }

            if (ServerProtocol.hasKey(jsonObject, "MD5"))
            {
                md5 = jsonObject.getString("MD5");
            }

            if (ServerProtocol.hasKey(jsonObject, "IconURL"))
            {
                iconUrl = jsonObject.getString("IconURL");
            }

            if (ServerProtocol.hasKey(jsonObject, "Size"))
            {
                size = jsonObject.getInt("Size");
            }

            if (ServerProtocol.hasKey(jsonObject, "Source"))
            {
                source = jsonObject.getString("Source");
            }
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
        }

        // A failure here, including one from getDc or the report, is logged, and the download
        // still goes ahead.
        try
        {
            AppInfo info = new AppInfo();
            info.id = appId;
            info.name = name;
            info.file_url = fileUrl;
            info.icon_url = iconUrl;
            info.pkg = packageName;
            info.size = size + "";
            info.downloads = downloadTime;
            info.sdesc = description;
            info.vercode = versionCode;
            info.source = source;
            info.md5 = md5;
            AppInfoManager.getInstance().addAppInfo("9997", info);

            com.zaltator.android.appstore.model.DataCollectionInfo dc = webView.getDc();
            // Tag "m-upt" when the package is already on the device, otherwise "p". The same test
            // sets downloadInfo.tag below.
            com.zaltator.android.appstore.datacollect.DataCollectHelper.reportDownloadClickFrom(info, isPackageInstalled
                    (packageName) ? "m-upt" : "p", "H5Interface", dc);
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
        }

        try
        {
            // Name must be present: a null name makes replaceAll throw, and the method returns
            // false. Spaces are stripped for the file name, so Name "My App" with VersionCode 12
            // gives "MyApp_12".
            final DownloadInfo downloadInfo = new DownloadInfo("apk", name.replaceAll("\\ ", "") + "_" + versionCode,
                    packageName, fileUrl);
            downloadInfo.appId = appId;
            // resumeDownload, pauseDownload and cancelDownload use uid as the key. It joins
            // package and version, e.g. "com.example.app_12".
            downloadInfo.uid = packageName + "_" + versionCode;
            downloadInfo.iconUrl = iconUrl;
            downloadInfo.downloads = downloadTime;
            downloadInfo.vercode = versionCode;
            downloadInfo.md5 = md5;
            downloadInfo.sdesc = description;
            downloadInfo.size = Long.valueOf(size);
            downloadInfo.source = source;

            com.zaltator.android.appstore.model.DataCollectionInfo dc = webView.getDc();
            // Without a value from getDc, idWithType is not set here.
            if (dc != null)
            {
                downloadInfo.idWithType = dc.getIDWithType();
            }

            downloadInfo.tag = isPackageInstalled(packageName) ? "m-upt" : "p";
            downloadInfo.origin = "H5Interface";

            // The enqueue waits for the user's choice. onReset leaves the download unqueued.
            DownloadManager.getInstance().requestInstall(new LargeInstallButton.InstallCallback()
            {
                @Override
                public void onInstall()
                {
                    // Turns mobile-data downloads on globally before queueing, overriding any
                    // earlier setTrafficDownloadAllow(false) from the page.
                    DownloadManager.getInstance().setTrafficDownloadAllowed(true);
                    DownloadManager.getInstance().enqueue(downloadInfo);
                }

                @Override
                public void onReset()
                {
                    // do nothing
                }
            });

            return true;
        } catch (Exception e2)
        {
            Log.e("H5Interface", "H5Interface", e2);
            return false;
        }
    }

    /**
     * Looks the download up by package in DownloadManager's database and resumes it by uid once
     * the install request is accepted. False means an empty pkg or no stored record. True only
     * says the request was made, not that onInstall ran.
     */
    @JavascriptInterface
    public boolean resumeDownload(String pkg)
    {
        if (TextUtils.isEmpty(pkg))
        {
            return false;
        }
        // Final so the anonymous callback can capture it.
        final DownloadInfo downloadInfo = DownloadManager.getInstance().dbProvider.findByPackage(pkg);
        Log.e("H5Interface", "H5  resumeDownload, pkg = " + pkg + ", downloadInfo = " + downloadInfo);
        if (downloadInfo == null)
        {
            return false;
        }
        DownloadManager.getInstance().requestInstall(new LargeInstallButton.InstallCallback()
        {
            @Override
            public void onInstall()
            {
                DownloadManager.getInstance().setTrafficDownloadAllowed(true);
                DownloadManager.getInstance().resumeDownload(downloadInfo.uid);
            }

            @Override
            public void onReset()
            {
                // do nothing
            }
        });
        return true;
    }

    /**
     * Unlike download and resumeDownload, this acts at once without going through requestInstall.
     * Returns false for an empty pkg or a package with no stored download.
     */
    @JavascriptInterface
    public boolean cancelDownload(String pkg)
    {
        if (TextUtils.isEmpty(pkg))
        {
            return false;
        }
        DownloadInfo downloadInfo = DownloadManager.getInstance().dbProvider.findByPackage(pkg);
        Log.e("H5Interface", "H5  cancelDownload, pkg = " + pkg + ", downloadInfo = " + downloadInfo);
        if (downloadInfo == null)
        {
            return false;
        }
        DownloadManager.getInstance().cancelDownload(downloadInfo.uid);
        return true;
    }

    /**
     * Same lookup as cancelDownload; the record found is paused by its uid at once.
     */
    @JavascriptInterface
    public boolean pauseDownload(String pkg)
    {
        if (TextUtils.isEmpty(pkg))
        {
            return false;
        }
        DownloadInfo downloadInfo = DownloadManager.getInstance().dbProvider.findByPackage(pkg);
        Log.e("H5Interface", "H5  pauseDownload, pkg = " + pkg + ", downloadInfo = " + downloadInfo);
        if (downloadInfo == null)
        {
            return false;
        }
        DownloadManager.getInstance().pauseDownload(downloadInfo.uid);
        return true;
    }

    /**
     * Returns the stored record as DownloadInfo.toJson gives it. Returns null for an empty pkg or
     * a package with no record, so the page must handle null.
     */
    @JavascriptInterface
    public String getDownloadInfo(String pkg)
    {
        if (TextUtils.isEmpty(pkg))
        {
            return null;
        }
        DownloadInfo downloadInfo = DownloadManager.getInstance().dbProvider.findByPackage(pkg);
        Log.e("H5Interface", "H5 getDownloadInfo : pkg = " + pkg + ", downloadInfo = " + downloadInfo);
        if (downloadInfo != null)
        {
            return downloadInfo.toJson();
        }
        return null;
    }

    /**
     * Parses an intent: URI and starts it from the activity. Returns false if parsing or starting
     * throws, for instance when no activity matches.
     */
    @JavascriptInterface
    public boolean startIntent(String intentUri)
    {
        Log.e("H5Interface", "H5 startIntent : intentUri = " + intentUri);
        try
        {
            Intent intent = Intent.parseUri(intentUri, 0);
            // Clearing the component and selector and adding CATEGORY_BROWSABLE means the URI
            // cannot name a target component. Only activities that declare the browsable category
            // and match the action and data can receive it.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
            return true;
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
            return false;
        }
    }

    /**
     * startOpenApp takes an AppInfo, so the package name is wrapped in an otherwise empty one, and
     * its result is returned as is.
     */
    @JavascriptInterface
    public boolean launchApp(String packageName)
    {
        Log.e("H5Interface", "H5 launchApp : packageName = " + packageName);
        AppInfo info = new AppInfo();
        info.pkg = packageName;
        return AppManager.getInstance().startOpenApp(info);
    }

    /**
     * The full device info JSON is written to the log before it is returned.
     */
    @JavascriptInterface
    public String getDeviceInfo()
    {
        String deviceInfoJson = AppStoreWrapper.getInstance().getDeviceInfo().getInfoJson();
        Log.e("H5Interface", "H5 getDeviceInfo:" + deviceInfoJson);
        return deviceInfoJson;
    }

    @JavascriptInterface
    public String getIMEI()
    {
        Log.e("H5Interface", "H5 getIMEI()");
        return AppStoreWrapper.getInstance().getDeviceInfo().getImei();
    }

    /**
     *
     * </br><b>功能描述:</b> 可以在页面上通过 setActionBarTitle() 方法设置action bar的名称
     */
    @JavascriptInterface
    public void setActionBarTitle(String title)
    {
        Log.e("H5Interface", "H5 setActionBarTitle : title = " + title);
        // Only H5Activity has setActionBarTitle. Other hosts and a null title are skipped
        // silently.
        if (title != null && activity != null && activity instanceof H5Activity)
        {
            // Bridge methods are called off the main thread, so the view change is posted to it.
            AppStoreUtils.postToMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((H5Activity) activity).setActionBarTitle(title);
                }
            });
        }
    }

    /**
     * Opens AppDetailActivity with whichever identifiers are usable. Returns false only if
     * startActivity throws.
     */
    @JavascriptInterface
    public boolean startAppDetail(String appID, String packageName)
    {
        Log.e("H5Interface", "H5 startAppDetail : appID = " + appID + ", packageName = " + packageName);
        Context context = AppStoreWrapper.getInstance().getApplicationContext();
        Intent intent = new Intent(context, AppDetailActivity.class);
        // app_id is added only if it is made of digits, and the text "null" in any case is
        // excluded for both values. For example, appID "42" with packageName "null" adds only
        // app_id.
        if (appID != null && TextUtils.isDigitsOnly(appID) && !appID.equalsIgnoreCase("null"))
            intent.putExtra("app_id", appID);

        if (packageName != null && !packageName.equalsIgnoreCase("null"))
            intent.putExtra("id", packageName);

        com.zaltator.android.appstore.model.DataCollectionInfo dc = webView.getDc();
        if (dc != null)
            intent.putExtra("data_collection", dc);

        intent.setFlags(268435456);
        try
        {
            activity.startActivity(intent);
            return true;
        } catch (Throwable th)
        {
            Log.e("H5Interface", "H5Interface", th);
            return false;
        }
    }

    /**
     * download also calls this to choose its tag. An empty or null pkg counts as not installed
     * without asking the package manager.
     */
    @JavascriptInterface
    public boolean isPackageInstalled(String pkg)
    {
        if (TextUtils.isEmpty(pkg))
        {
            return false;
        }
        return AppStoreUtils.isPackageInstalled(AppStoreApplication.getInstance(), pkg);
    }


    /**
     *
     * </br><b>功能描述:</b> 获取软件信息
     */
    @JavascriptInterface
    public String getPackageInfo(String packageName)
    {
        // Returns the JSON from packageInfoToJson. Returns null when the package is not installed,
        // because getPackageInfo then throws, or when the conversion fails.
        try
        {
            PackageInfo packageInfo = AppStoreApplication.getInstance().getPackageManager().getPackageInfo(
                    packageName, 0);
            String packageInfoJson = AppStoreUtils.packageInfoToJson(packageInfo);
            Log.e("H5Interface", "H5 getPackageInfo, packageName = " + packageName + ", json = " + packageInfoJson);
            return packageInfoJson;
        } catch (Throwable th)
        {
            Log.e("H5Interface", "H5Interface", th);
        }
        return null;
    }

    /**
     *
     * </br><b>功能描述:</b> 暴露Toast接口给H5使用
     */
    @JavascriptInterface
    public void toast(final String content, final boolean lengthLong)
    {
        Log.e("H5Interface", "H5 toast : content = " + content + ", longer = " + lengthLong);
        // Empty text shows no toast at all.
        if (TextUtils.isEmpty(content))
        {
            return;
        }
        AppStoreUtils.postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(AppStoreApplication.getInstance(), content, lengthLong ? 1 : 0)
                        .show();
            }
        });
    }

    /**
     * Returns 1 if network type 1 is connected, else 2 if type 0 is connected, else 0. Type 1 is
     * checked first, so when both are up the answer is 1.
     */
    @JavascriptInterface
    public int getNetworkType()
    {
        ConnectivityManager cm = (ConnectivityManager) AppStoreWrapper.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = cm.getNetworkInfo(1);
        if (networkinfo != null && networkinfo.isConnected())
        {
            return 1;
        }
        networkinfo = cm.getNetworkInfo(0);
        if (networkinfo == null || !networkinfo.isConnected())
        {
            return 0;
        }
        return 2;
    }

    @JavascriptInterface
    public boolean isSupportAccount()
    {
        return CloudAccountManager.getInstance().isAccountAppSupported();
    }

    @JavascriptInterface
    public boolean isLogin()
    {
        return CloudAccountManager.getInstance().isLoggedIn();
    }

    /**
     * Returns null when getting or serializing the account info throws. forwardLogin and
     * onLoginStateChanged pass this value on to the page.
     */
    @JavascriptInterface
    public String getAccountInfo()
    {
        try
        {
            return CloudAccountManager.getInstance().getAccountInfo().toJson();
        } catch (Throwable th)
        {
            Log.e("H5Interface", "H5Interface", th);
            return null;
        }
    }

    /**
     * When already logged in, skips the prompt and pushes the current account to the page through
     * onAccountStateChanged, as if a login had just finished. Otherwise it shows the login prompt
     * and leaves the page update to onLoginStateChanged.
     */
    @JavascriptInterface
    public void forwardLogin()
    {
        Log.e("H5Interface", "H5 forwardLogin");
        try
        {
            if (CloudAccountManager.getInstance().isLoggedIn())
            {
                // Read on the calling thread before posting, so the runnable captures a fixed
                // value.
                final String accountInfo = getAccountInfo();
                AppStoreUtils.postToMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onAccountStateChanged2(true, accountInfo);
                    }
                });
                return;
            }
            CloudAccountManager.getInstance().promptLogin();
        } catch (Throwable th)
        {
            Log.e("H5Interface", "H5Interface", th);
        }
    }

    /**
     * Three cases. isLogin true with result false pushes the account info when it is non-empty.
     * isLogin true with result true sends nothing. isLogin false tells the page it is logged out,
     * with null info.
     */
    @Override // com.zaltator.android.appstore.account.CloudAccountManager.AccountChangeListener
    public void onLoginStateChanged(boolean isLogin, boolean result)
    {
        if (isLogin && !result)
        {
            String accountInfo = getAccountInfo();
            if (!TextUtils.isEmpty(accountInfo))
            {
                onAccountStateChanged2(true, accountInfo);
                return;
            }
            return;
        }
        if (!isLogin)
        {
            onAccountStateChanged2(false, null);
        }
    }

    /**
     * Calls the page's onAccountStateChanged(logined, info). The info is wrapped in single quotes,
     * so a null accountInfor reaches the page as the text 'null', e.g.
     * onAccountStateChanged(false, 'null').
     */
    public void onAccountStateChanged2(boolean logined, String accountInfor)
    {
        Log.e("H5Interface", "H5 onAccountStateChanged, logined = " + logined + ", accountInfo = " + accountInfor);
        // escape for the single-quoted JavaScript string literal
        String escapedInfo = accountInfor == null ? null : accountInfor.replace("\\", "\\\\").replace("'", "\\'");
        webView.loadUrl("javascript:onAccountStateChanged(" + logined + ", '" + escapedInfo + "')");
    }

    /**
     * A missing key returns "" rather than null. Null is returned only when reading throws.
     */
    @JavascriptInterface
    public String getSharedPreferences(String key)
    {
        Log.e("H5Interface", "getSharedPreferences : key = " + key);
        try
        {
            // a file of the page's own: the store's preferences stay out of its reach
            return activity.getSharedPreferences(H5_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
        } catch (Throwable th)
        {
            Log.e("H5Interface", "H5Interface", th);
            return null;
        }
    }

    /**
     * commit writes synchronously and its result is returned, so true means the value was stored.
     * A null value removes the key, since SharedPreferences treats putString with null as a
     * removal.
     */
    @JavascriptInterface
    public boolean setSharedPreferences(String key, String value)
    {
        Log.e("H5Interface", "setSharedPreferences : key = " + key + ", value = " + value);
        try
        {
            return activity.getSharedPreferences(H5_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
        } catch (Throwable th)
        {
            Log.e("H5Interface", "H5Interface", th);
            return false;
        }
    }

    /**
     * Closes the hosting activity directly from the bridge call, with nothing sent back to the
     * page.
     */
    @JavascriptInterface
    public void finishActivity()
    {
        Log.e("H5Interface", "H5 finishActivity");
        if (activity != null && activity instanceof Activity)
        {
            activity.finish();
        }
    }

    /**
     * Starts another H5Activity with the given url and title, and does nothing for an empty url.
     * The "" + title concatenation turns a null title into the text "null".
     */
    @JavascriptInterface
    public void openUrlWithNewActivity(String title, String url)
    {
        Log.e("H5Interface", "openUrlWithNewActivity : title = " + title + ", url = " + url);
        if (TextUtils.isEmpty(url))
        {
            return;
        }
        try
        {
            Intent intent = new Intent(activity, H5Activity.class);
            intent.putExtra("title", "" + title);
            intent.putExtra("url", url);
            intent.addFlags(268435456);
            activity.startActivity(intent);
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
        }
    }

    /**
     * Colors such as "#FF0000" or "#80FF0000" are parsed on the main thread before being handed to
     * the host.
     */
    @JavascriptInterface
    public void setActionBarBackground(final String color)
    {
        Log.e("H5Interface", "H5 setActionBarBackground, color = " + color);
        AppStoreUtils.postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The parse runs inside the posted runnable, so the catch must be here too. A
                // string such as "blue-ish" makes Color.parseColor throw IllegalArgumentException
                // on the main thread, and this catch logs it.
                try
                {
                    actionBarHost.setActionBarColor(Color.parseColor(color));
                } catch (Exception e)
                {
                    Log.e("H5Interface", "H5Interface", e);
                }
            }
        });
    }

    /**
     * Returns UrlResolver's result, or null if resolving throws.
     */
    @JavascriptInterface
    public String computeDownloadURL(String downloadUrl)
    {
        Log.e("H5Interface", "H5 computeDownloadURL, downloadUrl = " + downloadUrl);
        try
        {
            return UrlResolver.resolve(downloadUrl);
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
            return null;
        }
    }

    @JavascriptInterface
    public void switchFullscreenMode(final boolean fullscreen)
    {
        Log.e("H5Interface", "H5 switchFullscreenMode, fullscreen = " + fullscreen);
        AppStoreUtils.postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Caught inside the runnable because anything thrown here happens on the main
                // thread, after this bridge call has already returned.
                try
                {
                    actionBarHost.setFullscreen(fullscreen);
                } catch (Exception e)
                {
                    Log.e("H5Interface", "H5Interface", e);
                }
            }
        });
    }

    /**
     * Uses the DIAL action, which opens the dialer with the number filled in rather than placing
     * the call. For example, "12345" becomes tel:12345.
     */
    @JavascriptInterface
    public void callPhone(String phoneNum)
    {
        Log.e("H5Interface", "H5 callPhone, number = " + phoneNum);
        if (TextUtils.isEmpty(phoneNum))
        {
            return;
        }
        try
        {
            Intent intent = new Intent("android.intent.action.DIAL");
            intent.setData(Uri.parse("tel:" + phoneNum));
            activity.startActivity(intent);
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
        }
    }

    /**
     * Starts a background download of url into the public Downloads folder under fileName and
     * returns the target path at once, before any data arrives. Null means no network, an empty
     * argument, or a name resolving outside that folder. The listener only logs, so the page is
     * not told when the file is ready.
     */
    @JavascriptInterface
    public String saveResource(String fileName, final String url)
    {
        if (!com.zaltator.android.appstore.manager.NetworkMonitor.getInstance().isNetworkConnected() || TextUtils.isEmpty(url) || TextUtils
                .isEmpty(fileName))
            return null;

        Log.e("H5Interface", "H5 saveResource, url = " + url + ", name = " + fileName);
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS);
        String path = downloadDir.getAbsolutePath
                () + "/" + fileName;
        // Rejects names such as "../x.apk" or "a/../../x.apk" whose canonical path leaves the
        // Downloads folder.
        if (!isInsideFolder(downloadDir, new File(path)))
        {
            Log.e("H5Interface", "H5 saveResource, invalid file name : " + fileName);
            return null;
        }
        RequestManager2.getInstance().createDownloader(fileName, url, path, new RequestManager2.DownloadListener()
        {
            @Override
            public void onStart()
            {
                Log.e("H5Interface", "createDownloader onStart, url = " + url);
            }

            @Override
            public void onProgress(long total, long current)
            {
                Log.e("H5Interface", "count : " + total + ", current : " + current);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg)
            {

            }

            @Override
            public void onSuccess(File returnFile)
            {
                Log.e("H5Interface", "download file success, file : " + returnFile);
            }

        }).start();

        return path;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires the base path
     * plus a separator as a prefix. With base /sdcard/Download, /sdcard/Download/a.pdf passes,
     * while /sdcard/Download2/a.pdf and /sdcard/x.pdf fail. A name resolving to the folder itself,
     * such as ".", fails, and so does any IOException.
     */
    private static boolean isInsideFolder(File baseDir, File file)
    {
        try
        {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e)
        {
            Log.e("H5Interface", "H5Interface", e);
            return false;
        }
    }

    /**
     * Sends a VIEW intent for the URL to whatever app handles it. Failures, such as no matching
     * activity, are logged and not reported to the page.
     */
    @JavascriptInterface
    public void openUrlWithBrowser(String url)
    {
        Log.e("H5Interface", "H5 openUrlWithBrowser, url = " + url);
        try
        {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
        }
    }

    @JavascriptInterface
    public boolean isTrafficDownloadAllowed()
    {
        return DownloadManager.getInstance().isTrafficDownloadAllowed();
    }

    /**
     * A global DownloadManager flag. download and resumeDownload set it back to true themselves
     * when the user accepts.
     */
    @JavascriptInterface
    public void setTrafficDownloadAllow(boolean allow)
    {
        Log.e("H5Interface", "H5 setTrafficDownloadAllow, allow = " + allow);
        DownloadManager.getInstance().setTrafficDownloadAllowed(allow);
    }

    @JavascriptInterface
    public String getURLSignature()
    {
        Log.e("H5Interface", "H5 getURLSignature");
        return ApiSigner.toJsonString();
    }

    /**
     * Must be paired with onDestroy2: the three add calls register this object with app-wide
     * singletons, which keep calling it until it is removed. The page's onCreate hook is called
     * before any download, install or login event can arrive.
     */
    public void onCreate2()
    {
        Log.e("H5Interface", "onCreate()");
        webView.loadUrl("javascript:onCreate();");
        DownloadManager.getInstance().addDownloadListener(this);
        AppManager.getInstance().addInstallStatusListener(this);
        CloudAccountManager.getInstance().addListener(this);
    }

    /**
     * Only forwards the event to the page. Listeners stay registered while the activity is
     * stopped, so updates keep flowing.
     */
    public void onResume2()
    {
        webView.loadUrl("javascript:onResume();");
    }

    public void onStop2()
    {
        webView.loadUrl("javascript:onStop();");
    }

    /**
     * Removes the three registrations made in onCreate2, after telling the page, so no later event
     * reaches this web view.
     */
    public void onDestroy2()
    {
        Log.e("H5Interface", "onDestroy()");
        webView.loadUrl("javascript:onDestroy();");
        DownloadManager.getInstance().removeDownloadListener(this);
        AppManager.getInstance().removeInstallStatusListener(this);
        CloudAccountManager.getInstance().removeListener(this);
    }

    /**
     * Builds a call like onDownloadStatusChanged('com.example.app','2',45): key and status are
     * passed as strings and progress as a number.
     */
    public void onDownloadStatusChanged2(String key, int status, int progress)
    {
        try
        {
            webView.loadUrl("javascript:onDownloadStatusChanged('" + key + "','" + status + "'," + progress + ")");
        } catch (Exception e)
        {
            Log.e("H5Interface", "H5Interface", e);
        }
    }

    /**
     * Limits status 1 updates to one per package every 400 ms. Any other status is always
     * forwarded and also restarts the timer.
     */
    @Override // com.zaltator.android.appstore.download.DownloadManager.DownloadListener
    public void onDownloadInfoChanged(DownloadInfo downloadInfo)
    {
        if (downloadInfo == null || downloadInfo.pkg == null)
        {
            return;
        }

        Long lastTime = lastNotifyTimes.get(downloadInfo.pkg);
        // Example: after a forward at 1000 ms, a status 1 update at 1250 ms is dropped (250 < 400)
        // and does not move the timestamp. The next one at 1420 ms passes (420 ≥ 400).
        if (downloadInfo.downloadStatus == 1 && lastTime != null && System.currentTimeMillis() - lastTime.longValue() < 400)
        {
            return;
        }

        lastNotifyTimes.put(downloadInfo.pkg, System.currentTimeMillis());
        // Copied into final locals, so the posted runnable sends the values as read now, even if
        // downloadInfo changes before the runnable runs.
        final String key = downloadInfo.pkg;
        final int status = downloadInfo.downloadStatus;
        final int progress = downloadInfo.progress;
        AppStoreUtils.postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDownloadStatusChanged2(key, status, progress);
            }
        });
    }

    @Override // com.zaltator.android.appstore.manager.AppManager.InstallStatusListener
    public void onStartInstallApp(String packageName)
    {
        Log.e("H5Interface", "H5 onStartInstallApp : packageName = " + packageName);
        // The package name is placed inside single quotes in the page call.
        webView.loadUrl("javascript:onStartInstallApp('" + packageName + "')");
    }

    /**
     * The result flag is not forwarded; the page gets only the package name.
     */
    @Override // com.zaltator.android.appstore.manager.AppManager.InstallStatusListener
    public void onEndInstallApp(String packageName, boolean result)
    {
        Log.e("H5Interface", "H5 onEndInstallApp : packageName = " + packageName);
        webView.loadUrl("javascript:onEndInstallApp('" + packageName + "')");
    }

    @Override // com.zaltator.android.appstore.manager.AppManager.InstallStatusListener
    public void onInstallAppFail(String packageName)
    {
        Log.e("H5Interface", "H5 onInstallAppFail : packageName = " + packageName);
        webView.loadUrl("javascript:onInstallAppFail('" + packageName + "')");
    }

    /**
     * Left empty, so the page gets no first-launch event.
     */
    @Override // com.zaltator.android.appstore.manager.AppManager.InstallStatusListener
    public void onFirstLaunchApp(String packageName)
    {
        // do nothing
    }

    /**
     * Implemented by the activity given to the constructor. In this class both methods are called
     * only from runnables posted to the main thread.
     */
    public interface H5Host
    {
        void setFullscreen(boolean isFullScreen);

        void setActionBarColor(int color);
    }
}
