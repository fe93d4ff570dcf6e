/*
 * Checks a server for a newer build of the store itself and of the packages listed in the
 * force_upgrade_list resource, then downloads, verifies and installs them. checkUpdate collects
 * the installed version and signing digest of each package and sends them. On the reply, the
 * store's own entry goes to the caller's UpgradeCallback, and the listed packages are fetched in
 * the background. A later showPromptDialog call can ask the user to install the store update,
 * reusing a file already on disk when it still checks out. The singleton's flags are shared by
 * these paths and decide whether a new check or prompt may run.
 */
package com.zaltator.android.appstore.manager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.http.ResponseHandler;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.PackageUtils;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.dialog.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfUpgradeChecker extends BaseManager {
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static SelfUpgradeChecker instance = null;

    /**
     * Set to the store's own entry each time a check reply is parsed, and left null when the reply
     * has no such entry.
     */
    private AppInfo appInfo = null;
    /**
     * Built and registered at most once by registerDownloadReceiver; the null check there relies
     * on this staying set afterwards.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Guards against overlapping requests: set before sending, and cleared only once the reply has
     * been handled or the request fails.
     */
    private boolean checking = false;
    private boolean dialogShown = false; // 弹窗提示是否已显示, 避免重复触发更新检测时显示大量弹窗
    private boolean promptDisplayed = false; // 是否已弹过窗
    /**
     * Once set, every later checkUpdate call returns at once. It is set when the reply has no
     * usable entry for the store, or one whose vercode is at or below the fixed threshold.
     */
    private boolean upgradeBlocked = false;

    /**
     * Uses a lock with a second null check so that concurrent first calls still build only one
     * instance.
     */
    public static SelfUpgradeChecker getInstance() {
        if (instance == null) {
            synchronized (SelfUpgradeChecker.class) {
                if (instance == null) {
                    instance = new SelfUpgradeChecker();
                }
            }
        }
        return instance;
    }

    /**
     * Results reach both methods on the main thread through mainHandler.
     */
    public interface UpgradeCallback {
        void onSuccess(AppInfo info);

        void onFailure(Throwable throwable, int errorNo, String strMsg);
    }

    /**
     * Runs the check with both the shown-dialog and once-a-day limits in force.
     */
    public void checkUpdate(final UpgradeCallback listener) {
        checkUpdate(listener, false);
    }

    /**
     * Passing ignoreTimes = true skips the dialog-shown and same-day limits, but not the blocked
     * or already-checking ones.
     */
    public void checkUpdate(final UpgradeCallback listener, boolean ignoreTimes) {
        Log.e("SelfUpgradeCenter", "checkUpdate: ignoreTimes = " + ignoreTimes + ", mHaveDialogShowed = " + dialogShown);

        if (!ignoreTimes && dialogShown) {
            return;
        }

        if (upgradeBlocked) {
            return;
        }

        if (!ignoreTimes && isTodayChecked()) {
            Log.e("SelfUpgradeCenter", "today has checked, ignore it");
            return;
        }

        if (checking) {
            Log.e("SelfUpgradeCenter", "update is checking, ignore this");
            return;
        }
        // Set only after all the early returns have passed, so a skipped call leaves the flag
        // untouched.
        checking = true;

        JSONArray array = new JSONArray();
        String[] appList = AppStoreApplication.getInstance().getResources().getStringArray(R.array.force_upgrade_list);
        final ArrayList<String> apppkgList = new ArrayList<>();
        // The store's own package always goes first in the request list, ahead of the configured
        // ones.
        apppkgList.add("com.hmdglobal.appstore.lite"); // 添加自身的pkgname

        for (String pkg : appList) {
            apppkgList.add(pkg);
        }

        for (String pkg : apppkgList) {
            PackageInfo packageInfo = null;
            try {
                // 过滤未安装应用
                packageInfo = AppStoreApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0);
            } catch (Exception e) {
            }

            JSONObject obj = new JSONObject();
            // Packages that are not installed, where the lookup threw, send no entry at all.
            if (packageInfo == null) {
                continue;
            }

            // An entry always has a name and version; Sig is added only when a signing digest is
            // known. If building it throws partway, whatever was already put is still sent.
            try {
                obj.put("PackageName", pkg);
                obj.put("VersionCode", packageInfo.versionCode);

                PackageUtils.SignInfo apkInfo = PackageUtils.getPackageSignInfo(pkg);
                if (apkInfo != null && apkInfo.signMd5 != null) {
                    // For example, a digest "AB:CD:EF" is sent as "abcdef".
                    obj.put("Sig", apkInfo.signMd5.replace(":", "").toLowerCase());
                }
            } catch (Exception ignored) {
            }
            array.put(obj);
        }

        Log.e("SelfUpgradeCenter", "checkNeedUpgradeApps, check app upgrade, size = " + array);

        ResponseHandler<String> handler = new ResponseHandler<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("SelfUpgradeCenter", "CheckUpgrade Result : " + result);
                // Parsing runs off the callback thread; the decision about the store's own update
                // is then posted to the main thread, while the forced list is handled on the
                // worker thread.
                AsyncTask.execute(() -> {
                    String version = ServerProtocol.getInstance().parseAppUpdates(result, true);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checking = false;
                            appInfo = AppInfoManager.getInstance().getAppInfo("com.hmdglobal.appstore.lite");
                            // A vercode at or below 9000039, or no entry at all, blocks every
                            // later check for this process.
                            if (appInfo == null || appInfo.vercode <= 9000039) {
                                upgradeBlocked = true;
                            }
                            AppInfoManager.getInstance().removeAppInfo("900", appInfo);
                            int latest = 1;
                            // Any vercode different from the running build counts as an update,
                            // even a lower one. For example, server 9000050 against installed
                            // 9000045 gives latest = 0, while equal codes give 1.
                            if (appInfo != null && appInfo.vercode != AppStoreWrapper.getInstance().getAppVersionCode()) {
                                latest = 0;
                            }
                            // onSuccess fires only when the parser reported an update and the
                            // codes differ; every other outcome goes to onFailure with a null
                            // throwable.
                            if (ServerProtocol.TRUE_STRING.equals(version) && latest == 0) {
                                listener.onSuccess(appInfo);
                            } else {
                                listener.onFailure(null, 0, "No Update, AppStore Is Lastest Version");
                            }
                        }
                    });
                    try {
                        // Runs right after the post, so it may start before the main-thread block
                        // above has run.
                        handleForceUpgradeList(appList);
                    } catch (Exception e) {
                        Log.e("SelfUpgradeCenter", "SelfUpgradeCenter", e);
                    }
                });

                // Called as soon as the parse task is queued, not after it finishes.
                super.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {
                Log.e("SelfUpgradeCenter", "onFailure,Throwable:" + throwable + ",errorNo:" + errorNo + ",strMsg:" + strMsg);
                // Clears the block; the listener gets the original error fields on the main
                // thread.
                upgradeBlocked = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(throwable, errorNo, strMsg);
                    }
                });
                checking = false;
                super.onFailure(throwable, errorNo, strMsg);
            }
        };
        RequestManager2.getInstance().sendRequest(ServerProtocol.getInstance().getAppUpdateUrl(array), handler);
    }

    /**
     * Does nothing without the INSTALL_PACKAGES permission. Otherwise it downloads each configured
     * package that is installed and whose server vercode is higher than the local versionCode. For
     * example, local 10 against server 12 downloads, while 12 against 12 does not.
     */
    private void handleForceUpgradeList(String[] appList){
        if (appList == null || appList.length == 0) {
            Log.e("SelfUpgradeCenter", "handleForceUpgradeList no permission and return;");
            return;
        }

        int permission = ContextCompat.checkSelfPermission(AppStoreApplication.getInstance(), Manifest.permission.INSTALL_PACKAGES);
        if (PackageManager.PERMISSION_GRANTED != permission) {
            // 如果没有权限，直接返回
            Log.e("SelfUpgradeCenter", "handleForceUpgradeList no permission and return;");
            return;
        }

        for (String pkg : appList) {
            AppInfo appInfo = AppInfoManager.getInstance().getAppInfo(pkg);
            PackageInfo info = null;
            try {
                info = AppStoreApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0);
            } catch (Exception e) {
            }
            if (info != null && appInfo != null && appInfo.vercode > info.versionCode) {
                Log.e("SelfUpgradeCenter", "handleForceUpgradeList, downloadSelfUpgradeApk = " + appInfo);
                downloadSelfUpgradeApk(appInfo);
            }
        }
    }

    /**
     * Downloads to a temp file and renames it into place only when the download finishes. The
     * file's MD5 (when the server gives one) and its signature are then checked before installing.
     * Nothing happens when there is no file_url.
     */
    public void downloadSelfUpgradeApk(AppInfo appInfo) {
        Log.e("SelfUpgradeCenter", "downloadSelfUpgradeApk, info = " + appInfo);
        if (appInfo == null || TextUtils.isEmpty(appInfo.file_url)) {
            return;
        }

        File target = DownloadInfo.getDownloadFile(appInfo);
        // The time suffix makes each attempt's temp path unique; a target "/d/a.apk" at time 12345
        // gives "/d/a.apk12345.tmp".
        File tmp = new File(target.getAbsolutePath() + TimerManager.getInstance().getCurrentTime() + ".tmp"); // 拼上时间戳
        RequestManager2.DownloadWrapper2 wrapper2 = RequestManager2.getInstance().createDownloader(appInfo.vername, appInfo.file_url, tmp.getAbsolutePath(), new RequestManager2.DownloadListener() {
            @Override
            public void onStart() {
                Log.e("SelfUpgradeCenter", "createDownloader onStart, url = " + appInfo.file_url);
            }

            @Override
            public void onProgress(long count, long current) {
                Log.e("SelfUpgradeCenter", "count : " + count + ", current : " + current);
            }

            @Override
            public void onSuccess(File file) {
                Log.e("SelfUpgradeCenter", "download apk success, file : " + file);

                if (!tmp.exists()) {
                    return;
                }
                // 将临时文件重命名
                target.delete();
                tmp.renameTo(target);
                // MD5 hashing and signature reading run on the thread pool rather than the
                // download callback thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    if (!TextUtils.isEmpty(appInfo.md5)) {
                        String localMd5 = AppStoreUtils.getFileMd5(target);
                        // A mismatch deletes the file and stops; an empty server MD5 skips this
                        // check, leaving only the signature test.
                        if (!appInfo.md5.equalsIgnoreCase(localMd5)) {
                            target.delete();
                            Log.e("SelfUpgradeCenter", "file broken, " + " local_md5 = " + localMd5 + ", remote_md5 = " + appInfo.md5);
                            return;
                        }
                    }
                    // 签名校验
                    if (!checkSignatureMatch(target.getAbsolutePath())) {
                        target.delete();
                        Log.e("SelfUpgradeCenter", "Signature Not Match In Foreground");
                        return;
                    }
                    // 开始安装升级包
                    installSelfApk(AppStoreApplication.getInstance(), target.getAbsolutePath(), appInfo.pkg);
                });
            }

            @Override
            public void onFailure(Throwable throwable, int errorNo, String strMsg) {

            }
        });
        wrapper2.start();
    }

    /**
     * Handles the APK_DOWNLOAD_FINISH broadcast by installing the APK named in its "DES" extra,
     * after checking its signature, as the store's own package. Repeat calls are ignored once a
     * receiver exists.
     */
    public void registerDownloadReceiver(Context context) {
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final String path = intent.getStringExtra("DES");

                    Log.e("SelfUpgradeCenter", "receive broadcast for download apk finished!, path=" + path);

                    // A missing or empty path is ignored.
                    if (path == null || path.length() == 0) {
                        return;
                    } else {
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                            File updateAPK = new File(path);
                            if (updateAPK.exists() && checkSignatureMatch(updateAPK.getAbsolutePath())) {
                                AppStoreUtils.installApp(updateAPK, "com.hmdglobal.appstore.lite");
                            }
                        });
                    }
                }
            };

            IntentFilter filter = new IntentFilter("broadcast.action.appstore.APK_DOWNLOAD_FINISH");
            context.registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * Skips the prompt when there is no info, the vercode is at or below the threshold, there is
     * no upgrade text, there is no top activity, or a prompt is already marked as shown. The flag
     * checked last is read here but only changed through setPromptDisplayed.
     */
    public void showPromptDialog(AppInfo appInfo) {
        Activity activity = ActivityTracker.getTopActivity();
        Log.e("SelfUpgradeCenter", "showPromptDialog,topActivity =  " + activity + ", AppInfo : " + appInfo);
        if (appInfo == null || appInfo.vercode <= 9000039 || TextUtils.isEmpty(appInfo.upgrade_desc) || activity == null || isPromptDisplayed()) {
            Log.e("SelfUpgradeCenter", "Ignore Upgrade, AppInfo : " + appInfo);
            return;
        }

        Resources resources = AppStoreApplication.getInstance().getResources();
        StringBuilder stringBuilder = new StringBuilder();
        // Message layout: version label plus vername, a blank line, the content label, then the
        // upgrade description.
        stringBuilder.append(resources.getString(R.string.update_version)).append(appInfo.vername).append("\n\n").append(resources.getString(R.string.update_content))
                .append("\n").append(appInfo.upgrade_desc);
        // The lambda runs only when the dialog reports its action; it first tries to install a
        // copy already on disk. If it cannot, it starts a background download and shows a toast.
        DialogHelper.showDialog(activity, resources.getString(R.string.version_delay_install_text),
                resources.getString(R.string.version_install_text), resources.getString(R.string.new_update), stringBuilder.toString(), false,
                () -> AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (appInfo == null) {
                            return;
                        }
                        File target = DownloadInfo.getDownloadFile(appInfo);
                        boolean fileGoodAndInstall = false;
                        // 如果文件存在，根据Md5校验是否需要重新下载
                        if (target.exists()) {
                            if (!TextUtils.isEmpty(appInfo.md5)) {
                                String localMd5 = AppStoreUtils.getFileMd5(target);
                                if (!appInfo.md5.equalsIgnoreCase(localMd5)) {
                                    target.delete();
                                    Log.e("SelfUpgradeCenter", "file broken, and  redownload");
                                } else {
                                    // 签名校验
                                    if (!checkSignatureMatch(target.getAbsolutePath())) {
                                        target.delete();
                                        Log.e("SelfUpgradeCenter", "Signature Don't Match");
                                    } else {
                                        // 开始安装升级包
                                        installSelfApk(AppStoreApplication.getInstance(), target.getAbsolutePath(), appInfo.pkg);
                                        fileGoodAndInstall = true;
                                    }
                                }
                            } else {
                                // 签名校验
                                if (!checkSignatureMatch(target.getAbsolutePath())) {
                                    target.delete();
                                    Log.e("SelfUpgradeCenter", "Signature Don't Match");
                                } else {
                                    // 开始安装升级包
                                    installSelfApk(AppStoreApplication.getInstance(), target.getAbsolutePath(), appInfo.pkg);
                                    fileGoodAndInstall = true;
                                }
                            }
                        }
                        Log.e("SelfUpgradeCenter", "showPromptDialog, fileGoodAndInstall = " + fileGoodAndInstall);
                        if (!fileGoodAndInstall) {
                            // The receiver handles installs that arrive through the finish
                            // broadcast, while the download itself installs through its own
                            // success callback.
                            getInstance().registerDownloadReceiver(AppStoreApplication.getInstance());
                            getInstance().downloadSelfUpgradeApk(appInfo);
                            AppStoreUtils.postToMainThread(() -> Toast.makeText(AppStoreApplication.getInstance(), R.string.as_ugprade_download_background, Toast.LENGTH_SHORT).show());
                        }
                    }
                }));

        // The timestamp is saved when the dialog is shown, whatever the user later picks, and
        // isTodayChecked reads it to limit checks.
        PreferencesCenter.getInstance().getPreferences().edit().putLong("self_upgrade_last_timestamp", TimerManager.getInstance().getCurrentTime()).apply();
        // Makes later checkUpdate calls without ignoreTimes return at once for the rest of this
        // process.
        dialogShown = true;
    }

    // 签名校验
    public boolean checkSignatureMatch(String apkPath) {
        // Returns true only when both digests are known and equal, ignoring case and the colons in
        // the local digest; "AB:CD" matches an APK digest of "abcd". An APK whose signature cannot
        // be read never matches.
        Log.e("SelfUpgradeCenter", "checkAppStoreSignatureMatch, apkPath : " + apkPath);
        String apkSigMD5 = AppManager.getInstance().getApkSignature(apkPath);
        if (TextUtils.isEmpty(apkSigMD5)) {
            // 获取不到安装包签名时视为不匹配
            Log.e("SelfUpgradeCenter", "Unable to read apk signature, apkPath : " + apkPath);
            return false;
        }

        // 获取当前商店的签名信息
        PackageUtils.SignInfo localInfo = PackageUtils.getAppSignInfo(AppStoreApplication.getInstance());
        if (localInfo == null) {
            // 获取不到本地签名时放过
            return true;
        }

        if (apkSigMD5 != null && localInfo != null && apkSigMD5.equalsIgnoreCase(localInfo.signMd5.replace(":", ""))) {
            return true;
        }
        Log.e("SelfUpgradeCenter", "Signature Don't Match, apkSigMD5 : " + apkSigMD5 + ", localInfo : " + localInfo);
        return false;
    }

    /**
     * True only when the last prompt was at most five hours ago and on the same day of the year.
     * For example, 3 hours earlier on the same day gives true; 6 hours earlier gives false even on
     * the same day; and a stored 0 (never prompted) gives false.
     */
    private boolean isTodayChecked() {
        long lastTipTimestamp = PreferencesCenter.getInstance().getPreferences().getLong("self_upgrade_last_timestamp", 0);
        Log.e("SelfUpgradeCenter", "isTodayChecked, lastTipTimestamp = " + lastTipTimestamp);
        // 5 * 60 * 60 * 1000 = 18,000,000 ms, five hours. abs also lets a stored time that lies in
        // the future pass this test.
        if (lastTipTimestamp == 0 || Math.abs(TimerManager.getInstance().getCurrentTime() - lastTipTimestamp) > 5 * 60 * 60 * 1000) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        int currentDate = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(lastTipTimestamp);
        int lastTipDate = calendar.get(Calendar.DAY_OF_YEAR);
        Log.e("SelfUpgradeCenter", "isTodayChecked, lastTipDate : " + lastTipDate + ", today : " + currentDate);
        if (lastTipDate == currentDate) {
            return true;
        }

        return false;
    }

    public boolean isPromptDisplayed() {
        return promptDisplayed;
    }

    public void setPromptDisplayed(boolean promptDisplayed) {
        this.promptDisplayed = promptDisplayed;
    }

    /**
     * An empty package name defaults to the store's own package. A silent install is used only
     * when the selfupgrade_pkms_install flag is on and INSTALL_PACKAGES is granted; otherwise the
     * system package installer is opened.
     */
    private void installSelfApk(Context context, final String apkPath, String packageName) {
        Log.e("SelfUpgradeCenter", "installSelfApk: apkPath = " + apkPath + ", packageName = " + packageName);
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }

        if (TextUtils.isEmpty(packageName)) {
            packageName = "com.hmdglobal.appstore.lite";
        }

        // 这里我们要区分能升级的自身应用和其他应用
        boolean selfUpgrade = "com.hmdglobal.appstore.lite".equals(packageName);

        boolean pkmsInstallAllowed = AppStoreApplication.getInstance().getResources().getBoolean(R.bool.selfupgrade_pkms_install);
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.INSTALL_PACKAGES);
        if (pkmsInstallAllowed && PackageManager.PERMISSION_GRANTED == permission) {
            // For the store itself, a failed silent install falls back to the package installer.
            // For other packages the result is only logged, with no fallback.
            if (selfUpgrade) {
                AppStoreUtils.postToMainThread(() -> Toast.makeText(AppStoreApplication.getInstance(), R.string.as_selfupgrade_install_tip, Toast.LENGTH_LONG).show());
                boolean b = AppStoreUtils.installAppSilently(context, apkPath, packageName);
                if (!b) {
                    AppStoreUtils.installAppWithPackageInstaller(context, apkPath);
                }
            } else {
                boolean b = AppStoreUtils.installAppSilently(context, apkPath, packageName);
                Log.e("SelfUpgradeCenter", "installAppSilentWithPKMS, result = " + b);
            }
        } else {
            AppStoreUtils.installAppWithPackageInstaller(context, apkPath);
        }
    }
}
