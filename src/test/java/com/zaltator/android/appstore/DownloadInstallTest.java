package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.row;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.view.LargeInstallButton;
import com.zaltator.android.appstore.view.ListAppItemView;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.DownloadActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubserver.StoreServer;

/**
 * Downloading and installing an app: install button -> AppManager.startDownloadApp ->
 * DownloadManager -> the store server stand-in's file -> DownloadDbProvider ->
 * AppManager.onDownloadFinished -> the PackageInstaller session -> ReceiverCenterDynamic ->
 * installed. Android's installer is the host: the test reads the apk's certificate for it,
 * installs the package and completes the session.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {

    private AppStoreApplication app;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("prompt", true).commit();
        app = freshStart();
        AppStoreWrapper.getInstance().enablePrompt();
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        network(ConnectivityManager.TYPE_WIFI);
        DownloadManager.getInstance().dbProvider.initialize();
    }

    @After
    public void tearDown() {
        StoreServer.stop();
    }

    private void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE ? info : null);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The catalog app as the store's lists and detail page hold it. */
    private static AppInfo catalogApp(String id) {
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

    private static int downloadCount(String id) {
        return StoreServer.catalog().app(id).get("DownloadTime").getAsInt();
    }

    private static byte[] servedFile(AppInfo a) throws Exception {
        return Files.readAllBytes(new File("stubs/stubserver/apk/" + a.pkg + ".apk").toPath());
    }

    private static DownloadInfo download(AppInfo a) {
        return DownloadManager.getInstance().dbProvider.findByPackage(a.pkg);
    }

    private PackageInstaller.SessionInfo session() {
        for (PackageInstaller.SessionInfo s : app.getPackageManager().getPackageInstaller().getAllSessions()) {
            return s;
        }
        return null;
    }

    /** The host's package manager reads the apk's package, version and certificate. */
    private void hostReadsApk(AppInfo a) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.pkg;
        archive.versionCode = a.vercode;
        archive.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(DownloadInfo.getDownloadFile(a).getAbsolutePath(), archive);
    }

    /**
     * The host installs the package in the session it makes for the store; Robolectric then
     * reports the session's success as it is committed.
     */
    private void hostInstallsInItsSession(AppInfo a) {
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int sessionId) {
                PackageInfo installed = new PackageInfo();
                installed.packageName = a.pkg;
                installed.versionCode = a.vercode;
                shadowOf(app.getPackageManager()).installPackage(installed);
            }
            public void onBadgingChanged(int sessionId) { }
            public void onActiveChanged(int sessionId, boolean active) { }
            public void onProgressChanged(int sessionId, float progress) { }
            public void onFinished(int sessionId, boolean success) { }
        });
    }

    /** The store drops a click within 0.5 s of the last one (another test's, in this process). */
    private static void notARapidClick() throws InterruptedException {
        Thread.sleep(600);
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void detailPageInstallButtonDownloadsTheServedFileAndInstallsIt() throws Exception {
        AppInfo a = catalogApp("1001");
        hostReadsApk(a);
        int served = downloadCount("1001");
        Intent intent = new Intent(app, AppDetailActivity.class).putExtra("app_id", a.id).putExtra("id", a.pkg);
        Activity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        View screen = detail.getWindow().getDecorView();
        LargeInstallButton install = screen.findViewById(R.id.install_layout);
        TextView button = install.findViewById(R.id.progress_btn);
        waitUntil("the app's detail", () -> install.getAppInfo() != null);
        assertTrue(button.getText().toString().startsWith(text(R.string.as_listitem_download_button_install)));

        hostInstallsInItsSession(a);
        notARapidClick();
        button.performClick();
        waitUntil("installed", () -> button.getText().equals(text(R.string.as_listitem_download_button_open)));
        // The whole served file came, with the catalog's md5 (else it would have stopped at 302).
        assertEquals(200, download(a).downloadStatus);
        assertEquals(servedFile(a).length, download(a).downloadSize);
        assertEquals(served + 1, downloadCount("1001"));
        assertEquals(2, AppInfoManager.getInstance().getAppInfo(a.pkg).flag);
    }

    @Test
    public void listRowDownloadShowsInTheDownloadsScreenAndEndsInstalled() throws Exception {
        Intent page = new Intent(app, GroupActivity.class).putExtra("type", "page").putExtra("id", new String[] {"A"})
                .putExtra("title", "Recommended");
        View screen = Robolectric.buildActivity(GroupActivity.class, page).setup().get().getWindow().getDecorView();
        waitUntil("the page's list", () -> findText(screen, "Sky Weather") != null);
        ListAppItemView row = row(screen, "Sky Weather");
        AppInfo a = row.getAppInfo();
        hostReadsApk(a);
        hostInstallsInItsSession(a);
        notARapidClick();
        row.findViewById(R.id.progress_btn_wrapper).performClick();
        waitUntil("the download", () -> download(a) != null && download(a).downloadStatus == 200);

        Activity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        View list = downloads.getWindow().getDecorView();
        waitUntil("the finished download", () -> findText(list, text(R.string.as_completedprogress) + "(1)") != null);
        assertNotNull(findText(list, text(R.string.as_inprogress) + "(0)"));
        assertNotNull(findText(list, "Sky Weather"));
        waitUntil("installed", () -> findText(list, text(R.string.as_listitem_download_button_open)) != null);
    }

    @Test
    public void pausedDownloadResumesFromItsPartialFile() throws Exception {
        AppInfo a = catalogApp("1002");
        byte[] whole = servedFile(a);
        DownloadInfo info = new DownloadInfo("apk", a.name.replaceAll(" ", "") + "_" + a.vercode, a.pkg, a.file_url);
        info.uid = a.pkg + "_" + a.vercode;
        info.md5 = a.md5;
        info.size = (long) whole.length;
        hostReadsApk(a);
        // Paused before its turn came: nothing is fetched.
        synchronized (info) {
            DownloadManager.getInstance().enqueue(info);
            DownloadManager.getInstance().pauseDownload(info.uid);
        }
        Thread.sleep(300);
        assertEquals(2, info.downloadStatus);
        assertFalse(new File(info.tmpPath).exists());

        // Part of the file is there, as a download stopped half-way leaves it: resuming asks the
        // server for the rest only, which is no new download.
        try (FileOutputStream out = new FileOutputStream(info.tmpPath)) {
            out.write(whole, 0, 1000);
        }
        int served = downloadCount("1002");
        DownloadManager.getInstance().resumeDownload(info.uid);
        waitUntil("the download", () -> info.downloadStatus == 200 && new File(info.filePath).exists());
        assertArrayEquals(whole, Files.readAllBytes(new File(info.filePath).toPath()));
        assertEquals(served, downloadCount("1002"));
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
    public void fileWithAnotherMd5IsDroppedAndNotInstalled() throws Exception {
        AppInfo a = catalogApp("1004");
        a.md5 = "0123456789abcdef0123456789abcdef";
        AppManager.getInstance().startDownloadApp(a, "test", "p");
        waitUntil("the download's end", () -> download(a) != null && download(a).downloadStatus > 4);
        assertEquals(302, download(a).downloadStatus);
        assertTrue(DownloadInfo.isStopped(download(a).downloadStatus));
        assertFalse(DownloadInfo.getDownloadFile(a).exists());
        assertFalse(new File(download(a).tmpPath).exists());
        assertNull(session());
    }

    @Test
    public void downloadStopsWhenTheServerIsGone() throws Exception {
        AppInfo a = catalogApp("1005");
        StoreServer.stop();
        AppManager.getInstance().startDownloadApp(a, "test", "p");
        waitUntil("the download's end", () -> download(a) != null && download(a).downloadStatus > 4);
        assertEquals(301, download(a).downloadStatus);
        assertFalse(DownloadInfo.getDownloadFile(a).exists());
        assertNotNull(DownloadManager.getInstance().dbProvider.activeDownloads.get(download(a).uid));
    }

    @Test
    public void onMobileDataTheUserIsAskedFirst() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildActivity(DownloadActivity.class).setup();
        boolean[] started = new boolean[2];
        LargeInstallButton.InstallCallback callback =
                new LargeInstallButton.InstallCallback() {
                    public void onInstall() { started[0] = true; }
                    public void onReset() { started[1] = true; }
                };
        DownloadManager.getInstance().requestInstall(callback);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(started[0]);
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started[1]);
        assertFalse(started[0]);

        DownloadManager.getInstance().requestInstall(callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started[0]);
        assertTrue(DownloadManager.getInstance().isTrafficDownloadAllowed());
    }

    @Test
    public void downloadsGoingOnWhenTheStoreGoesToTheBackgroundShowANotification() throws Exception {
        AppInfo a = catalogApp("1006");
        DownloadInfo info = new DownloadInfo("apk", a.name.replaceAll(" ", "") + "_" + a.vercode, a.pkg, a.file_url);
        info.uid = a.pkg + "_" + a.vercode;
        info.size = 100L;
        org.robolectric.android.controller.ActivityController<DownloadActivity> screen =
                Robolectric.buildActivity(DownloadActivity.class).setup();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        synchronized (info) {
            DownloadManager.getInstance().enqueue(info); // waiting for its turn
            screen.pause().stop();
            assertEquals(1, shadowOf(nm).size());
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(app.getString(R.string.settings_have_download, 1),
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            DownloadManager.getInstance().cancelDownload(info.uid);
        }
        assertEquals("no notification once nothing downloads", 0, shadowOf(nm).size());
    }
}
