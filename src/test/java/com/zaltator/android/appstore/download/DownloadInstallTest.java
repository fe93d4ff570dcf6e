package com.zaltator.android.appstore.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.utils.AppStoreUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StoreServer;

/**
 * The download engine and the install path: AppManager.startDownloadApp -> DownloadManager ->
 * the store server stand-in's file -> DownloadDbProvider -> AppManager.onDownloadFinished ->
 * the PackageInstaller session -> ReceiverCenterDynamic -> installed. Android's installer is the
 * host here: the test reads the apk's certificate for it and completes the session.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {

    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        AppStoreWrapper.getInstance().enablePrompt();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        DownloadManager.getInstance().dbProvider.initialize();
    }

    /** The catalog app as the store's lists and detail page hold it. */
    static AppInfo catalogApp(String id) {
        JsonObject o = StoreServer.catalog().app(id);
        AppInfo a = new AppInfo();
        a.id = id;
        a.pkg = o.get("PackageName").getAsString();
        a.name = o.get("Name").getAsString();
        a.vercode = o.get("VersionCode").getAsInt();
        a.file_url = o.get("FileURL").getAsString();
        a.md5 = o.get("MD5").getAsString();
        a.size = o.get("Size").getAsString();
        AppInfoManager.getInstance().addAppInfo("100", a);
        return a;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private DownloadInfo download(AppInfo a) {
        return DownloadManager.getInstance().dbProvider.findByPackage(a.pkg);
    }

    private PackageInstaller.SessionInfo session(String pkg) {
        for (PackageInstaller.SessionInfo s : app.getPackageManager().getPackageInstaller().getAllSessions()) {
            return s;
        }
        return null;
    }

    /** What Android's package manager reads from the apk: its package, version and signature. */
    private void hostReadsApk(File apk, AppInfo a) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.pkg;
        archive.versionCode = a.vercode;
        archive.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    @Test
    public void downloadedAppIsInstalledThroughTheInstallerSession() throws Exception {
        AppInfo a = catalogApp("1001");
        int served = StoreServer.catalog().app("1001").get("DownloadTime").getAsInt();
        hostReadsApk(DownloadInfo.getDownloadFile(a), a);
        final boolean[] ended = new boolean[1];
        AppManager.getInstance().addInstallStatusListener(new AppManager.InstallStatusListener() {
            public void onStartInstallApp(String pkg) { }
            public void onInstallAppFail(String pkg) { }
            public void onEndInstallApp(String pkg, boolean success) { ended[0] |= a.pkg.equals(pkg) && success; }
            public void onFirstLaunchApp(String pkg) { }
        });

        AppManager.getInstance().startDownloadApp(a, "test", "p");
        waitFor("the session", () -> session(a.pkg) != null);

        File file = DownloadInfo.getDownloadFile(a);
        assertEquals(200, download(a).downloadStatus);
        assertEquals(a.md5, AppStoreUtils.getFileMd5(file));
        assertArrayEquals(Files.readAllBytes(new File("stubs/stubserver/apk/" + a.pkg + ".apk").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(served + 1, StoreServer.catalog().app("1001").get("DownloadTime").getAsInt());
        assertEquals(4, AppInfoManager.getInstance().getAppInfo(a.pkg).flag);

        // The host installs the package and reports the session's success.
        PackageInfo installed = new PackageInfo();
        installed.packageName = a.pkg;
        installed.versionCode = a.vercode;
        shadowOf(app.getPackageManager()).installPackage(installed);
        shadowOf(app.getPackageManager().getPackageInstaller()).setSessionSucceeds(session(a.pkg).getSessionId());
        waitFor("the install end", () -> ended[0]);
        assertEquals(2, AppInfoManager.getInstance().getAppInfo(a.pkg).flag);
    }

    @Test
    public void pausedDownloadResumesFromItsPartialFile() throws Exception {
        AppInfo a = catalogApp("1002");
        byte[] whole = Files.readAllBytes(new File("stubs/stubserver/apk/" + a.pkg + ".apk").toPath());
        DownloadInfo info = new DownloadInfo("apk", a.name.replaceAll(" ", "") + "_" + a.vercode, a.pkg, a.file_url);
        info.uid = a.pkg + "_" + a.vercode;
        info.md5 = a.md5;
        info.size = (long) whole.length;
        // Paused before it could start: nothing is fetched.
        synchronized (info) {
            DownloadManager.getInstance().enqueue(info);
            DownloadManager.getInstance().pauseDownload(info.uid);
        }
        Thread.sleep(300);
        assertEquals(2, info.downloadStatus);
        assertFalse(new File(info.tmpPath).exists());

        // Half the file is there, as a download stopped half-way leaves it: resuming asks the
        // server for the rest only.
        try (FileOutputStream out = new FileOutputStream(info.tmpPath)) {
            out.write(whole, 0, 1000);
        }
        int served = StoreServer.catalog().app("1002").get("DownloadTime").getAsInt();
        DownloadManager.getInstance().resumeDownload(info.uid);
        waitFor("the download", () -> info.downloadStatus == 200);
        assertEquals(a.md5, AppStoreUtils.getFileMd5(new File(info.filePath)));
        assertEquals(served, StoreServer.catalog().app("1002").get("DownloadTime").getAsInt());
        assertTrue(DownloadManager.getInstance().dbProvider.finishedDownloads.containsKey(info.uid));
    }

    @Test
    public void cancelDropsTheTaskAndItsPartialFile() throws Exception {
        AppInfo a = catalogApp("1003");
        DownloadInfo info = new DownloadInfo("apk", a.name.replaceAll(" ", "") + "_" + a.vercode, a.pkg, a.file_url);
        info.uid = a.pkg + "_" + a.vercode;
        info.size = 100L;
        synchronized (info) {
            DownloadManager.getInstance().enqueue(info);
            DownloadManager.getInstance().pauseDownload(info.uid);
        }
        new FileOutputStream(info.tmpPath).close();
        DownloadManager.getInstance().cancelDownload(info.uid);
        assertNull(download(a));
        assertFalse(new File(info.tmpPath).exists());
        assertEquals(0, DownloadManager.getInstance().dbProvider.queryStatus(info));
    }

    @Test
    public void brokenFileIsNotInstalled() throws Exception {
        AppInfo a = catalogApp("1004");
        a.md5 = "0123456789abcdef0123456789abcdef";
        AppManager.getInstance().startDownloadApp(a, "test", "p");
        waitFor("the download's end", () -> download(a) != null && download(a).downloadStatus == 302);
        assertTrue(DownloadInfo.isStopped(download(a).downloadStatus));
        assertFalse(DownloadInfo.getDownloadFile(a).exists());
        assertFalse(new File(download(a).tmpPath).exists());
        assertNull(session(a.pkg));
    }

    @Test
    public void downloadFailsWhenTheServerIsGone() throws Exception {
        AppInfo a = catalogApp("1005");
        a.file_url = "http://127.0.0.1:1/apk/" + a.pkg + ".apk";
        AppManager.getInstance().startDownloadApp(a, "test", "p");
        waitFor("the download's end", () -> download(a) != null && download(a).downloadStatus == 301);
        assertFalse(DownloadInfo.getDownloadFile(a).exists());
        assertNotNull(DownloadManager.getInstance().dbProvider.activeDownloads.get(download(a).uid));
    }

    private static void assertArrayEquals(byte[] a, byte[] b) {
        org.junit.Assert.assertArrayEquals(a, b);
    }
}
