/*
 * Static helpers for an app store client. They find a mounted internal storage path through hidden
 * StorageManager calls, hash strings and files with MD5, and install and uninstall packages.
 * Installs and uninstalls use privileged system APIs first, then fall back to the system UI or a
 * `pm` command. The class also records upgrade history in preferences, loads and caches app icons,
 * posts work to the main thread, and handles small formatting and device checks. installApp chains
 * installAppSilently (permission check, then a PackageInstaller session) with
 * installAppWithPackageInstaller. uninstallAppSilently needs canSilentUninstall and falls back to
 * uninstallAppSilentWithCmd when the system call throws. State shared between calls lives in
 * static fields: the main handler, the weak icon cache, the last click time and the brand flag.
 */
package com.zaltator.android.appstore.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppGlobals;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver2;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.datacollect.umeng.UMWrapper;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.LocalApp;
import com.zaltator.android.appstore.model.UpgradeHistory;
import com.zaltator.android.appstore.preferences.PreferencesCenter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Every member is static, so the handler, icon cache, click timestamp and brand flag are shared by
 * all callers for the life of the process.
 */
@SuppressWarnings("SpellCheckingInspection")
public class AppStoreUtils {
    /**
     * Created on the first call to getMainHandler and reused after that; it is bound to the main
     * looper, so everything posted through it runs on the UI thread.
     */
    private static Handler mainHandler;
    private static HashMap<String, Integer> tagColorIndex = new HashMap<>();

    private static final int[] colorPalette = {
            -225990, -13449951, -16069430, -25856,
            -15221355, -5409296, -14116353, -432281,
            -10647834, -496979, -8754700
    };
    private static final String[] categoryNames = {
            "休闲益智", "跑酷竞速", "扑克棋牌", "动作冒险",
            "网络游戏", "辅助工具", "飞行射击", "经营策略",
            "体育竞技", "角色扮演", "单机游戏"
    };
    private static Random random = new Random();
    /**
     * Set to true by isNokiaPrefectureSupported once the resource switch or a brand/model match is
     * found; later calls then return at once. Only true results are stored, so a false outcome is
     * recomputed on every call.
     */
    public static boolean nokiaPrefectureEnabled;
    private static final int[] fallbackColorPalette = {
            -225990, -13449951, -16069430, -25856,
            -15221355, -5409296, -14116353, -432281,
            -10647834, -496979, -8754700
    };
    private static final HashMap<String, Long> timeRecords = new HashMap<>();

    /**
     * Scales by the display density, so 8 dp at density 2.0 gives 16.0 px; the result is a float
     * and is not rounded.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Walks the volumes from the hidden StorageManager.getVolumeList and returns the path of the
     * last non-removable volume whose state is mounted. Every failure (missing service, reflection
     * error, no mounted volume, any exception) yields the literal "/sdcard/". Note that this
     * fallback ends in a slash, while volume paths come straight from getPath.
     */
    public static String getStoragePath() {
        try {
            Context context = AppStoreWrapper.getInstance().getApplicationContext();
            String path = null;
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null) {
                return "/sdcard/";
            }

            // Null here means the reflective call failed, so the fixed fallback path is used.
            Object[] volumes = getVolumeList(storageManager);
            if (volumes == null) {
                return "/sdcard/";
            }
            for (Object volume : volumes) {
                // Removable volumes are skipped. A reflection failure in isVolumeRemovable reports
                // false, so such a volume is still treated as internal and queried.
                if (!isVolumeRemovable(volume)) {
                    String volumePath = getVolumePath(volume);
                    String state = getVolumeState(volumePath, storageManager);
                    if (state != null) {
                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            // Later mounted volumes overwrite earlier ones, so with two mounted
                            // internal volumes the second one listed wins.
                            path = volumePath;
                        }
                    } else {
                        // A null state means the reflective getVolumeState failed; the loop stops
                        // there but keeps any path already found.
                        break;
                    }
                }
            }

            if (path == null || path.length() == 0) {
                return "/sdcard/";
            }
            LogStub.logInfo(path);
            return path;
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
            return "/sdcard/";
        }
    }

    /**
     * Calls the hidden getVolumeList by reflection and returns null on any failure, letting
     * getStoragePath fall back.
     */
    private static Object[] getVolumeList(StorageManager storageManager) {
        Object[] volumes;
        try {
            Method method = StorageManager.class.getMethod("getVolumeList");
            method.setAccessible(true);
            volumes = (Object[]) method.invoke(storageManager);
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
            volumes = null;
        }
        return volumes;
    }

    /**
     * Reflects StorageVolume.isRemovable on an untyped volume object; on any failure it returns
     * false.
     */
    private static boolean isVolumeRemovable(Object volume) {
        boolean isRemovable;
        try {
            Class volumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method method = volumeClazz.getMethod("isRemovable");
            isRemovable = (boolean) method.invoke(volume);
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
            isRemovable = false;
        }
        return isRemovable;
    }

    /**
     * Reflects StorageVolume.getPath; it returns null on failure, and that null is then passed on
     * to getVolumeState.
     */
    private static String getVolumePath(Object volume) {
        String volumePath;
        try {
            Class volumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method method2 = volumeClazz.getMethod("getPath");
            volumePath = (String) method2.invoke(volume);
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
            volumePath = null;
        }
        return volumePath;
    }

    /**
     * Reflects the hidden StorageManager.getVolumeState(String); it returns null on failure, which
     * ends the caller's loop.
     */
    private static String getVolumeState(String volumePath, StorageManager storageManager) {
        String state;
        try {
            Method method = StorageManager.class.getMethod("getVolumeState", String.class);
            state = (String) method.invoke(storageManager, volumePath);
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
            state = null;
        }
        return state;
    }

    /**
     * Only spaces are encoded: "my app.apk" becomes "my%20app.apk", and other reserved characters
     * pass through unchanged. A null text throws NullPointerException.
     */
    public static String encodeSpaces(String text) {
        if (text.contains(" ")) {
            return text.replace(" ", "%20");
        }
        return text;
    }

    /**
     * Hashes the text's bytes in the platform default charset and returns 32 lowercase hex
     * characters, two per digest byte.
     */
    public static String md5(String text) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Utils", "Utils", e);
            messageDigest = null;
        }

        byte[] bytesOfMessage = text.getBytes();
        byte[] theDigest = messageDigest.digest(bytesOfMessage);

        StringBuilder md5Builder = new StringBuilder(40);
        for (byte digestByte : theDigest) {
            // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes 255 and prints
            // "ff" rather than a negative value.
            int value = digestByte & 0xFF;
            // A zero high nibble means toHexString would print only one digit, so a "0" is added
            // first: 0x0A becomes "0a" and keeps every byte at two characters.
            if (value >> 4 == 0) {
                md5Builder.append("0");
                md5Builder.append(Integer.toHexString(value));
            } else {
                md5Builder.append(Integer.toHexString(value));
            }
        }
        return md5Builder.toString();
    }

    /**
     * 生成文件的md5校验值
     *
     * @param file 待生成MD5校验值的文件
     * @return 字符串型的校验值，null表示生成失败
     */
    public static String getFileMd5(File file) {
        // Null, missing files and directories all return null before any stream is opened.
        if (file == null || !file.isFile()) {
            return null;
        }

        int bytesRead;
        MessageDigest digest;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Only bytesRead bytes are fed to the digest, so a final partial chunk is not padded
            // with stale buffer data.
            while ((bytesRead = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            in.close();
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        return bytesToHex(digest.digest());
    }

    /**
     * 把byte[]数组转换成十六进制字符串表示形式
     *
     * @param bytes byte[]数组
     * @return 十六进制字符串，null表示数组为空
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder("");
        int digital;
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Bytes are signed in Java; adding 256 maps -1 to 255 ("ff"), while 5 is padded to
                // "05", so the output uses two lowercase hex digits per byte.
                digital = bytes[i];

                if (digital < 0) {
                    digital += 256;
                }
                if (digital < 16) {
                    md5str.append(0);
                }
                md5str.append(Integer.toHexString(digital));
            }
        } else {
            return null;
        }
        return md5str.toString();
    }

    /**
     * @param context:
     * @param filePath:apk本地路径
     * @param packageName:包名
     * @return: true 表示已提交安装
     */
    public static boolean installAppSilently(final Context context, final String filePath, final String packageName) {
        // True means only that the session commit was issued; the real outcome arrives later as
        // the completion broadcast. False means either the INSTALL_PACKAGES permission is missing
        // or the session step failed or threw.
        Log.e("Utils", "installAppSilentWithPKMS : " + filePath);
        //检查是否拥有安装权限
        String permission = "android.permission.INSTALL_PACKAGES";
        int checkPermission = ContextCompat.checkSelfPermission(context, permission);
        // Without the permission the session route is not tried, and installApp then falls back to
        // the interactive installer.
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e("Utils", "installAppSilentWithPKMS failed, because has't permission");
            return false;
        }
        // The hidden PackageManager.installPackage is gone from the SDK: the request goes to the
        // PackageInstaller session, whose outcome arrives as ACTION_INSTALL_SESSION_COMPLETED.
        try {
            // Catching Throwable also covers failures thrown before the session's own try block,
            // such as a path without ".apk".
            return installWithInstallerSession(context, filePath, packageName) == 0;
        } catch (Throwable th) {
            Log.e("Utils", "Utils", th);
            return false;
        }
    }

    /**
     * Runs `pm uninstall <package>` and reads all of stdout, then all of stderr. It returns 0 when
     * stdout contains "Success" or "success", 1 for a null context or empty package, and 2 for
     * everything else, including I/O failures.
     */
    private static int uninstallAppSilentWithCmd(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName))
            return 1;

        Log.e("Utils", "uninstallAppSilentWithCmd : " + packageName);
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        ProcessBuilder processBuilder = new ProcessBuilder("pm", "uninstall", packageName);
        try {
            process = processBuilder.start();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            while (true) {
                s = successResult.readLine();
                if (s != null)
                    successMsg.append(s);
                else {
                    // Stderr is read only after stdout reaches end of stream; its text is used
                    // only in the log line below.
                    while (true) {
                        s = errorResult.readLine();
                        if (s != null)
                            errorMsg.append(s);
                        else
                            break;
                    }
                    break;
                }
            }
        } catch (IOException e) {
            Log.e("Utils", "Utils", e);
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
        }finally {
            try {
                if (successResult != null)
                    successResult.close();
                if (errorResult != null)
                    errorResult.close();
            } catch (IOException e) {
                Log.e("Utils", "Utils", e);
            }
            // The process is destroyed only after both readers are closed, whether or not reading
            // succeeded.
            if (process != null)
                process.destroy();
        }

        // Stays 2 unless the success text was captured, so an exception during start or read
        // reports failure.
        int result = 2;
        if (successMsg.toString().contains("Success") || successMsg.toString().contains("success"))
            result = 0;
        Log.e("Utils", "successMsg:" + successMsg + ", ErrorMsg:" + errorMsg + ", result = " + result);
        return result;
    }

    /**
     * 该方法会跳转到安装界面，兼容7.0
     */
    public static int installAppWithPackageInstaller(Context context, String apkPath) {
        File apkFile = new File(apkPath);
        // 0, 安装已经开始; 1, 安装因为某种原因没有开始
        int result = 0;
        if (apkPath == null || apkPath.length() == 0 || apkFile == null || !apkFile.exists() || !apkFile.isFile())
            result = 1;
        else {
            Log.e("Utils", "installAppWithPackageInstaller, filePath = " + apkPath);
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                if (Build.VERSION.SDK_INT >= 24/*Build.VERSION_CODES.N*/) {
                    Uri uri = FileProvider.getUriForFile(context, "com.hmdglobal.appstore.lite.fileprovider", apkFile);
                    String installInstaller = "com.android.packageinstaller";
                    // The explicit grant to the installer package covers that package directly, in
                    // addition to the read flag carried on the intent.
                    context.grantUriPermission(installInstaller, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }
                // NEW_TASK lets a non-activity context, such as the application, start the
                // installer screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("Utils", "installAppWithPackageInstaller", e);
            }

            // 找到包名并发送action
            AppInfo appInfo = AppManager.getInstance().parseLocalApkAppInfo(apkFile);
            if (appInfo != null) {
                Intent intent = new Intent("com.hmdglobal.appstore.receiver.action.INSTALL_SILENT_FAIL");
                intent.putExtra("packageName", appInfo.pkg);
                context.sendBroadcast(intent);
            }
        }
        return result;
    }

    /**
     * Returns 0 when the silent commit was issued or the installer screen was launched, and -1
     * only when the file check in the fallback fails. Both paths use the application instance as
     * context.
     */
    public static int installApp(File apkFile, String packageName) {
        noOp();
        if (!installAppSilently(AppStoreApplication.getInstance(), apkFile.getAbsolutePath(), packageName)) {
            int ret = installAppWithPackageInstaller(AppStoreApplication.getInstance(), apkFile.getAbsolutePath());
            if (ret == 0) {
                Log.e("Utils", "silent install failed, install app normal");
                return 0;
            }
            return -1;
        }
        return 0;
    }

    // 具备静默卸载App的权限
    public static boolean canSilentUninstall() {
        AppStoreApplication appStoreApplication = AppStoreApplication.getInstance();
        if (Build.VERSION.SDK_INT < 26)
            return false;

        if (ContextCompat.checkSelfPermission(appStoreApplication, "android.permission.DELETE_PACKAGES") == 0 &&
                ContextCompat.checkSelfPermission(appStoreApplication, "android.permission.MANAGE_PROFILE_AND_DEVICE_OWNERS") == 0 &&
                ContextCompat.checkSelfPermission(appStoreApplication, "android.permission.INTERACT_ACROSS_USERS_FULL") == 0
                && AppStoreWrapper.getInstance().isSilentUninstallAllowed())
            return true;

        return false;
    }

    // 静默卸载App
    public static int uninstallAppSilently(Context context, String packageName) {
        //检查是否拥有卸载权限
        Log.e("Utils", "Silent Uninstall App：" + packageName);
        if (!canSilentUninstall()) {
            Log.e("Utils", "No Permission Silent Uninstall");
            return -1;
        }

        if (!isPackageInstalled(AppStoreApplication.getInstance(), packageName)) {
            return 0;
        }

        try {
            IPackageManager ipm = AppGlobals.getPackageManager();
            // Uses the installed versionCode, so the delete request targets the version that is on
            // the device now.
            int versionCode = AppStoreApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionCode;
            ipm.deletePackageVersioned(new VersionedPackage(packageName, versionCode), new IPackageDeleteObserver2.Stub() {
                @Override
                public void onUserActionRequired(Intent intent)  {
                    Log.e("Utils", "onUserActionRequired : INTENT = " + intent);
                    AppStoreWrapper.getInstance().onSilentUninstallFailed();
                }

                @Override
                public void onPackageDeleted(String packageName, int returnCode, String msg)  {
                    Log.e("Utils", "packageDeleted : packageName = " + packageName + ", returnCode = " + returnCode + ", msg = " + msg);
                }
            }, UserHandle.myUserId(), PackageManager.DELETE_ALL_USERS);
        } catch (Throwable th) {
            Log.e("Utils", "Utils", th);
            try {
                // Any Throwable from the system call, including a missing hidden method, falls
                // back to the `pm uninstall` command; only a 0 from that command turns the result
                // into 0.
                if (uninstallAppSilentWithCmd(context, packageName) == 0) {
                    Log.e("Utils", "uninstallAppSilentWithCmd success, packageName = " + packageName);
                    AppStoreWrapper.getInstance().onSilentUninstallFailed();
                    return 0;
                }
            } catch (Throwable th2) {
                Log.e("Utils", "Utils", th);
            }
            return -1;
        }
        return 0;
    }

    /**
     * Opens the system uninstall screen for the package. Returns 0 when the package is absent or
     * the screen was launched, and -1 if launching throws; whether the user confirms is not
     * observed here.
     */
    public static int uninstallAppWithActivity(Context context, String packageName) {
        Log.e("Utils", "显式卸载App：" + packageName);
        if (!isPackageInstalled(AppStoreApplication.getInstance(), packageName)) {
            return 0;
        }

        try {
            Uri packageURI = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
            // Callers pass the application context, which needs a new task to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
            return -1;
        }
        return 0;
    }

    @SuppressLint("NewApi")
    public static void setLightStatusBar(Activity activity) {
        // make SystemUi Light
        try {
            Class<?> clazz = Class.forName("android.view.View");
            int systemUiLightStatusBarFlag = (int) clazz.getField("SYSTEM_UI_FLAG_LIGHT_STATUS_BAR").get(clazz);
            // setSystemUiVisibility replaces the existing flags, so after this call only the
            // light-status-bar flag is set.
            activity.getWindow().getDecorView().setSystemUiVisibility(systemUiLightStatusBarFlag);
            if (Build.VERSION.SDK_INT >= 21) {
                // A transparent status bar color takes effect only when the window draws the
                // system bar backgrounds, so this flag is added first.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
            // Applies from API 26 on. The visibility is read back and ORed with an extra bit, so
            // the light-status-bar flag set above is kept.
            if (Build.VERSION.SDK_INT > 25) {
                activity.getWindow().setNavigationBarColor(0xFFFAFAFA);
                View decorView = activity.getWindow().getDecorView();
                int systemUiVisibility = decorView.getSystemUiVisibility();
                systemUiVisibility |= 0x00000010;
                decorView.setSystemUiVisibility(systemUiVisibility);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Rotates the whole bitmap through a matrix; createBitmap sizes the result to fit, so a 90
     * degree turn swaps width and height. Filtering is off, so pixels are not smoothed. Null input
     * returns null.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, float degrees){
        if(bmp == null){
            return null;
        }
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight,matrix,false);
        if(resizeBmp.equals(bmp)){
            return resizeBmp;
        }
        return resizeBmp;
    }

    /**
     * Builds "vOLD → vNEW" from the installed package and appInfo, removing one leading "v" or "V"
     * from each side: installed "V1.2" and new "1.3" give "v1.2 → v1.3". Returns null when the
     * package is not installed.
     */
    public static String getVersionChangeText(AppInfo appInfo) {
        String installedVersion;
        String newVersion;
        PackageManager packageManager = AppStoreWrapper.getInstance().getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.pkg, 0);
            if (TextUtils.isEmpty(packageInfo.versionName))
                packageInfo.versionName = packageInfo.versionCode + "";
            // Writes the versionCode text back into appInfo.vername when that name is empty, so
            // the caller's object is changed as a side effect.
            if (TextUtils.isEmpty(appInfo.vername))
                appInfo.vername = appInfo.vercode + "";

            installedVersion = packageInfo.versionName;
            if (installedVersion.startsWith("V") || installedVersion.startsWith("v"))
                installedVersion = installedVersion.substring(1);
            newVersion = appInfo.vername;
            if (newVersion.startsWith("V") || newVersion.startsWith("v"))
                newVersion = newVersion.substring(1);
            return "v" + installedVersion + " → v" + newVersion;
        } catch (Exception e) {
            Log.e("Utils", appInfo.pkg + " getPackageInfo exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * Creates a record for the upgraded package and merges it into the JSON array stored under
     * "upgrade_history", keeping one record per package with the newest at the end. If the package
     * is not installed, getApplicationInfo throws, the error is logged and nothing is stored.
     */
    public static void updateUpgradeHistory(AppInfo appInfo) {
        Log.e("Utils", "updateUpgradeHistory, appInfo = " + appInfo);

        try {
            ApplicationInfo info = AppStoreApplication.getInstance().getPackageManager().getApplicationInfo(appInfo.pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
            int vercode = (Integer) ReflectionUtils.getFieldValue(info, "versionCode");
            int newVercode = appInfo.vercode;
            UpgradeHistory upgradeHistory = new UpgradeHistory();
            upgradeHistory.packageName = info.packageName;
            upgradeHistory.name = appInfo.name;
            String version = appInfo.vername;
            // A null name falls back to the versionCode, and a single leading v/V is removed
            // before "v" is added back, so "V2.0" and "2.0" are both stored as "v2.0".
            if (version != null && (version.startsWith("v") || version.startsWith("V")))
                version = version.substring(1);
            else if (version == null)
                version = appInfo.vercode + "";
            upgradeHistory.version = "v" + version;
            String desc = appInfo.upgrade_desc;
            if (TextUtils.isEmpty(appInfo.upgrade_desc))
                desc = AppStoreApplication.getInstance().getResources().getString(R.string.as_unknown_str);
            upgradeHistory.desc = desc;
            // Uses the default locale and time zone at the moment of the call.
            upgradeHistory.date = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
            String upgradeHistoryJson = upgradeHistory.toJson();
            Log.e("Utils", "updateUpgradeHistory, upgradeHistory = " + upgradeHistoryJson);
            if (TextUtils.isEmpty(upgradeHistoryJson)) {
                Log.e("Utils", "Ignore!!!  upgradeHistory is null, appInfo = " + appInfo);
                return;
            }

            String historyJson = PreferencesCenter.getInstance().getPreferences().getString("upgrade_history", null);
            // The substring test is a quick path. If the package name does not occur anywhere in
            // the stored text, the record is spliced in as text: "[{a}]" loses its closing bracket
            // and becomes "[{a}," + record + "]", and a null history becomes "[" + record + "]".
            if (historyJson == null || !historyJson.contains(upgradeHistory.packageName)) {
                if (historyJson == null) {
                    historyJson = "[";
                } else {
                    historyJson = historyJson.substring(0, historyJson.length() - 1);
                    historyJson += ",";
                }
                historyJson = historyJson + upgradeHistoryJson + "]";
            } else {
                // A substring hit is not proof of a match: "com.a" is found inside "com.ab". So
                // the history is parsed, and equals() decides which entries to remove.
                ArrayList<UpgradeHistory> upgradeHistories = UpgradeHistory.fromJson(historyJson);
                for (int i = 0; i < upgradeHistories.size(); i++) {
                    UpgradeHistory oldHistory = upgradeHistories.get(i);
                    if (oldHistory.packageName.equals(upgradeHistory.packageName)) {
                        // Stepping i back after a removal revisits the index that the next element
                        // shifted into, so adjacent duplicates are not skipped.
                        upgradeHistories.remove(i--);
                    }
                }
                upgradeHistories.add(upgradeHistory);
                historyJson = UpgradeHistory.toJson(upgradeHistories);
            }

            // apply() writes asynchronously, and the in-memory preferences show the new value at
            // once.
            PreferencesCenter.getInstance().getPreferences().edit().putString("upgrade_history", historyJson).apply();
            Log.e("Utils", "historyJson : " + historyJson);
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
        }
    }

    /**
     * The reload through AppManager must come first, because the list is then read from
     * AppInfoManager, which holds the loaded entries.
     */
    public static ArrayList<LocalApp> getAppEntries2() {
        AppManager.getInstance().loadLocalAppEntries();
        return AppInfoManager.getInstance().getAppEntries();
    }

    /**
     * Weak references let the system reclaim icons under memory pressure. Keys are never removed,
     * so a cleared entry stays until the next load for that package overwrites it.
     */
    private static HashMap<String, WeakReference<Drawable>> iconCache = new HashMap<>();

    /**
     * A live cached icon is set at once on the caller's thread. Otherwise an AsyncTask loads it
     * from PackageManager in the background and sets it on the view in onPostExecute. If the load
     * fails, null is set and the view is left without an image.
     */
    public static void loadAppIcon(final ImageView imageView, final String packageName) {
        WeakReference<Drawable> cachedRef;
        synchronized (iconCache) {
            cachedRef = iconCache.get(packageName);
        }
        if (cachedRef != null) {
            Drawable cachedDrawable = cachedRef.get();
            if (cachedDrawable != null) {
                imageView.setImageDrawable(cachedDrawable);
                return;
            }
        }

        new AsyncTask() {
            @Override
            protected Drawable doInBackground(Object[] objects) {
                return loadIcon((String[]) objects);
            }

            protected void onPostExecute(Object drawable) {
                applyIcon((Drawable) drawable);
            }

            protected Drawable loadIcon(String... packageNames) {
                try {
                    synchronized (iconCache) {
                        // Checks the cache again in the background because another task may have
                        // filled it since the caller's lookup.
                        if (iconCache.get(packageName) != null) {
                            Drawable tempDrawable = iconCache.get(packageName).get();
                            if (tempDrawable != null)
                                return tempDrawable;
                        }
                    }
                    Drawable d = AppStoreApplication.getInstance().getPackageManager().getApplicationIcon(packageName);
                    synchronized (iconCache) {
                        iconCache.put(packageName, new WeakReference<>(d));
                    }
                    return d;
                } catch (Exception e) {
                }
                return null;
            }

            protected void applyIcon(Drawable drawable) {
                imageView.setImageDrawable(drawable);
            }
        }.execute(new String[]{packageName});
    }

    /**
     * Truncates 58.33% of the screen width: 1080 px gives 629.96, stored as 629.
     */
    public static int getLargeItemWidth() {
        DisplayMetrics displayMetrics = AppStoreApplication.getInstance().getResources().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels * 0.5833);
    }

    /**
     * Truncates a third of the screen width: 1080 px gives 359.96, stored as 359.
     */
    public static int getSmallItemWidth() {
        DisplayMetrics displayMetrics = AppStoreApplication.getInstance().getResources().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels * 0.3333);
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * A null runnable is ignored instead of being passed to the handler.
     */
    public static void postToMainThread(Runnable runnable) {
        if (runnable != null) {
            getMainHandler().post(runnable);
        }
    }

    public static void postToMainThreadDelayed(Runnable runnable, long delay) {
        if (runnable != null) {
            getMainHandler().postDelayed(runnable, delay);
        }
    }

    /**
     * Removes only pending posts of this exact runnable instance from the shared main handler.
     */
    public static void removeMainThreadCallbacks(Runnable runnable) {
        if (runnable != null) {
            getMainHandler().removeCallbacks(runnable);
        }
    }

    /**
     * Despite its name, size works as an exclusive end index, not a count. It copies indices begin
     * up to min(size, list size) - 1: a 10-item list with begin 4 and size 6 yields items 4 and 5.
     * An empty list comes back when begin is at or past the end. A negative begin throws.
     */
    public static ArrayList<AppInfo> subAppInfoList(List<AppInfo> list, int begin, int size) {
        if (list == null) {
            return null;
        }

        ArrayList<AppInfo> subList = new ArrayList<>();
        int total = list.size();
        for (int i = begin; i < size && i < total; ++i) {
            subList.add(list.get(i));
        }
        return subList;
    }

    public static void scanMediaFile(String filePath) {
        Log.e("Utils", "scan  file : " + filePath);
        Intent mediaIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri data = Uri.fromFile(new File(filePath));
        mediaIntent.setData(data);
        AppStoreApplication.getInstance().sendBroadcast(mediaIntent);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            // GET_UNINSTALLED_PACKAGES also finds packages that were removed with their data kept,
            // and those count as installed here.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Utils", "not installed " + packageName);
            return false;
        }
        return false;
    }

    /**
     * Returns -1 for an empty name or any lookup failure, so -1 serves as "not installed".
     */
    public static int getInstalledVersionCode(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return -1;
        }

        int versionCode = -1;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            versionCode = info.versionCode;
        } catch (Exception e) {
            Log.d("Utils", "not installed " + packageName);
            return -1;
        }
        return versionCode;
    }

    /**
     * Counts of 10000 or more are divided by 10000, cut to one decimal and given the ten-thousand
     * unit character. 12345 becomes 1.2345, then 12.345, then 12, giving "1.2". For 20000 the text
     * "2.0" loses ".0" and becomes "2". Smaller counts, negatives included, are returned
     * unchanged.
     */
    public static String formatDownloadCount(int downloadCount) {
        if (downloadCount < 10000) {
            return downloadCount + "";
        }
        float count = downloadCount * 1f / 10000f;
        try {
            count = (int) (count * 10) * 1f / 10;
            String text = count + "";
            if (text.endsWith(".0")) {
                text = text.substring(0, text.length() - 2);
            }
            return text + "万";
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
        }
        return downloadCount + "";
    }

    /**
     * @param context
     * @param packageName
     *
     * @return true, 该应用在近三年内被启动过
     */
    public static boolean isAppUsedRecently(Context context, String packageName) {
        try {
            // Used only to log how long the query took.
            long usedTime = TimerManager.getInstance().getCurrentTime();

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -3);
            Calendar cal2 = Calendar.getInstance();
            List<UsageStats> stats = ((UsageStatsManager) (context.getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE))).queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, cal.getTimeInMillis(), cal2.getTimeInMillis());
            Log.d("Utils", "appUsed stats.size=" + stats.size());
            for (UsageStats usageStats : stats) {
                // Reads the launch count and package name straight from UsageStats fields instead
                // of through getters.
                if (usageStats.mLaunchCount > 0 && packageName.equals(usageStats.mPackageName)) {
                    Log.d("Utils", usageStats.mPackageName + " " + usageStats.mLaunchCount);
                    return true;
                }
            }
            Log.d("Utils", "appused consume time=" + (TimerManager.getInstance().getCurrentTime() - usedTime));
        } catch (Throwable e) {
            Log.e("Utils", "Utils", e);
            return false;
        }
        return false;
    }

    /**
     * Null file name, app info or package name all give false before the name match runs.
     */
    public static boolean isSamePackage(String fileName, AppInfo appInfo) {
        return fileName != null && appInfo != null && appInfo.pkg != null && isPackageFileNameMatch(fileName, appInfo.pkg);
    }

    /**
     * Returns true when fileName begins with packageName followed by "_" and at least one more
     * character: "com.a_12.apk" matches "com.a", while "com.ab_1" fails because character 5 is
     * "b".
     */
    public static boolean isPackageFileNameMatch(String fileName, String packageName) {
        if (fileName == null || packageName == null)
            return false;

        try {
            int fileNameLength = fileName.length();
            int packageNameLength = packageName.length();
            // Requiring the package length to be at most the file length minus 2 guarantees that
            // the underscore and one more character exist, which also keeps charAt within range.
            if (packageNameLength > fileNameLength - 2 || fileName.charAt(packageNameLength) != '_') {
                return false;
            }
            boolean result = false;
            for (int i = 0; i < fileNameLength && i < packageNameLength + 1; ++i) {
                if (i < packageNameLength) {
                    if (fileName.charAt(i) != packageName.charAt(i)) {
                        return false;
                    }
                    result = true;
                } else {
                    // At index packageNameLength every prefix character has matched. For a
                    // non-empty package this always returns here, because the length check lets
                    // the loop reach that index.
                    if (result) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
        }

        // Reached only for an empty package name or when the checks above throw; it compares the
        // text before the first underscore, so an empty package matches any name starting with
        // "_".
        if (fileName.contains("_") && fileName.substring(0, fileName.indexOf("_")).equals(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * Streams the APK into a new full-install session and commits it with a broadcast
     * PendingIntent carrying the path and the APK's versionCode. Returns 0 once the commit is
     * issued; returns 1 after abandoning the session on an IOException or RuntimeException.
     */
    public static int installWithInstallerSession(Context context, String apkFilePath,
            String packageName) {
        Log.e("Utils", "installWithInstallerSession, packageName = " + packageName + ", path = " + apkFilePath);
        File file = new File(apkFilePath);
        // The session entry name is the file name without directory or ".apk". A path without
        // ".apk" makes lastIndexOf return -1, so substring throws before any session exists.
        String fileName = apkFilePath.substring(apkFilePath.lastIndexOf(File.separator) + 1, apkFilePath.lastIndexOf(".apk"));
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        PackageInstaller.Session session = null;
        FileInputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            int sessionId = packageInstaller.createSession(sessionParams);
            session = packageInstaller.openSession(sessionId);
            // A length of -1 tells the session that the total size is unknown up front.
            outputStream = session.openWrite(fileName, 0, -1);
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            inputStream.close();
            inputStream = null;
            outputStream.flush();
            outputStream.close();
            outputStream = null;

            String action = "com.hmdglobal.appstore.ACTION_INSTALL_SESSION_COMPLETED";
            // The package URI as data makes each package's PendingIntent distinct, since every
            // call uses request code 0.
            Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
            intent.putExtra("filePath", apkFilePath);
            // The APK is parsed again only for its versionCode. A null result raises a
            // RuntimeException, which abandons the session and returns 1.
            intent.putExtra("versionCode", AppManager.getInstance().getApkPackageInfo(new File(apkFilePath)).versionCode);
            int flags = 0;
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);
            session.commit(pi.getIntentSender());
            Log.e("Utils", "installWithInstallerSession, INSTALL_SUCCESS, packageName = " + packageName);
            return 0;
        } catch (IOException e) {
            Log.e("Utils", "Utils", e);
            if (session != null)
                session.abandon();
        } catch (RuntimeException e) {
            Log.e("Utils", "Utils", e);
            // Unconditionally call abandon as a safe clean-up action.
            if (session != null)
                session.abandon();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Throwable th) {/*  */}
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Throwable th) {/*  */}
        }
        return 1;
    }

    /**
     * Time of the last click that was accepted; starting at 0 makes the first call always pass.
     */
    private static long lastClickTime = 0;
    private final static int SPACE_TIME = 500;

    /**
     * Reports a click within 500 ms of the last accepted one. Rejected clicks do not move the
     * timestamp: clicks at 0, 300 and 600 ms give accepted, rejected, accepted. Math.abs also
     * treats a clock moved back by under 500 ms as rapid.
     */
    public static boolean isRapidClick() {
        boolean isRapidClick = false;
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastClickTime;
        if (Math.abs(delta) < SPACE_TIME) {
            isRapidClick = true;
        } else {
            lastClickTime = currentTime;
        }
        return isRapidClick;
    }

    /**
     * Checks the cached flag first, then the resource switch. After that, a non-empty sku property
     * is required before brand and model properties are searched for the brand word in lower,
     * capitalized or upper case. Only a positive result is cached.
     */
    public static boolean isNokiaPrefectureSupported() {
        Log.e("Utils", "Check isSupportNokiaPrefecture");
        if (nokiaPrefectureEnabled)
            return true;
        if (AppStoreApplication.getInstance().getResources().getBoolean(R.bool.as_nokia_prefecture)) {
            Log.e("Utils", "Force Open Nokia Prefecture Feature");
            return nokiaPrefectureEnabled = true;
        }
        String skuid = SystemProperties.get("ro.cda.skuid.id_final", "");
        Log.e("Utils", "isSupportNokiaPrefecture, skuid = " + skuid);
        if (TextUtils.isEmpty(skuid)) {
            return false; // 说明没有该属性
        }

        String brand = SystemProperties.get("ro.product.brand", "");
        String model = SystemProperties.get("ro.product.model", "");
        String vendorBrand = SystemProperties.get("ro.product.vendor.brand", "");
        String vendorModel = SystemProperties.get("ro.product.vendor.model", "");
        Log.e("Utils", "isSupportNokiaPrefecture : brand = " + brand + ", model = " + model + ", vendor_brand = " + vendorBrand + ", vendor_model = " + vendorModel);
        if (brand.equalsIgnoreCase("nokia") || model.equalsIgnoreCase("nokia") ||
                brand.contains("Nokia") || brand.contains("nokia") || brand.contains("NOKIA") ||
                model.contains("Nokia") || model.contains("nokia") || model.contains("NOKIA") ||
                vendorBrand.contains("Nokia") || vendorBrand.contains("nokia") || vendorBrand.contains("NOKIA") ||
                vendorModel.contains("Nokia") || vendorModel.contains("nokia") || vendorModel.contains("NOKIA")) {
            Log.e("Utils", "Open Nokia Prefecture Feature, brand = " + brand + ", model = " + model);
            return nokiaPrefectureEnabled = true;
        }
        return false;
    }

    /**
     * Produces a JSON object with the package name, versionCode and versionName. It returns null
     * for null input or any JSON error; org.json drops a key whose value is null.
     */
    public static String packageInfoToJson(PackageInfo packageInfo) {
        if (packageInfo == null)
            return null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PackageName", packageInfo.packageName);
            jsonObject.put("VersionCode", packageInfo.versionCode);
            jsonObject.put("VersionName", packageInfo.versionName);
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e("Utils", "Utils", e);
            return null;
        }
    }

    /**
     * 检查是否为响应的区域的手机
     */
    public static boolean isSupportedRegion(String region){
        switch (region) {
            case "A":
            case "B":
            case "C":
            case "US":
                return true;
            default:
                return false;
        }
    }

    /**
     * Strips the directory and the ".apk" suffix: "/data/x/app_3.apk" gives "app_3". Names without
     * "/" are returned unchanged even with the suffix, a path ending in "/" returns the input, and
     * empty or null input gives "".
     */
    public static String getApkBaseName(String apkName) {
        if (TextUtils.isEmpty(apkName)) {
            return "";
        }
        String result = "";
        if(apkName != null && apkName.contains("/")) {
            result = apkName.substring(apkName.lastIndexOf("/") + 1);
            if (!TextUtils.isEmpty(result)) {
                if (result.endsWith(".apk")) {
                    result = result.substring(0, result.length() - 4);
                }
            }
        }
        if (TextUtils.isEmpty(result)) {
            result = apkName;
        }
        return result;
    }

    /**
     * Has no body, so the call at the start of installApp has no effect.
     */
    public static void noOp() {
    }
}
