package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.row;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.manager.SettingsManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.manager.SettingsManager;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.view.ListAppItemView;
import com.zaltator.android.appstore.view.activity.GroupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StoreServer;

/**
 * The user tab's upgrade, upgrade history and uninstall screens (GroupActivity ->
 * AppUpgradeUninstallFragment) over the store server stand-in's GetAppUpdate. Android's package
 * manager is the host: the test installs the older versions, and installs or removes packages
 * when the store asks it to.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeUninstallTest {

    private AppStoreApplication app;
    private ActivityController<GroupActivity> screenController;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        app = (AppStoreApplication) org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("prompt", true).commit();
    }

    @After
    public void tearDown() {
        StoreServer.stop();
    }

    /** A user app installed on the device. */
    private void installed(String pkg, int versionCode, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private View open(String type) throws Exception {
        freshStart();
        AppStoreWrapper.getInstance().enablePrompt();
        // Upgrades here are the user's: no automatic upgrade on Wi-Fi racing the test's clicks.
        SettingsManager.getInstance().putSetting(SettingsManager.WLAN_AUTO_UPGRADE, false);
        Intent intent = new Intent(app, GroupActivity.class).putExtra("type", type).putExtra("title", type);
        screenController = Robolectric.buildActivity(GroupActivity.class, intent).setup();
        return screenController.get().getWindow().getDecorView();
    }

    private int versionOf(String pkg) throws Exception {
        return app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
    }

    @Test
    public void upgradeScreenListsOlderAppsAndUpgradesOne() throws Exception {
        installed("org.zaltest.notes", 9, "Quick Notes");
        installed("org.zaltest.chess", 12, "Chess Master");
        View screen = open("upgrade");
        waitUntil("the upgrades", () -> findText(screen, "Quick Notes") != null);
        assertNull("the app at the catalog's version has no upgrade", findText(screen, "Chess Master"));

        ListAppItemView notes = row(screen, "Quick Notes");
        AppInfo a = notes.getAppInfo();
        assertEquals(10, a.vercode);
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.pkg;
        archive.versionCode = a.vercode;
        archive.signatures = new Signature[] {new Signature(new byte[] {1})};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(DownloadInfo.getDownloadFile(a).getAbsolutePath(), archive);
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int sessionId) {
                installed(a.pkg, a.vercode, a.name);
            }
            public void onBadgingChanged(int sessionId) { }
            public void onActiveChanged(int sessionId, boolean active) { }
            public void onProgressChanged(int sessionId, float progress) { }
            public void onFinished(int sessionId, boolean success) { }
        });
        Thread.sleep(600); // no rapid click
        notes.findViewById(R.id.progress_btn_wrapper).performClick();
        waitUntil("the upgrade installed", () -> findText(screen, "Quick Notes") == null);
        assertEquals(10, versionOf("org.zaltest.notes"));

        View history = open("upgrade_history");
        assertNotNull("the upgrade is in the history", findText(history, "Quick Notes"));
    }

    @Test
    public void ignoredUpgradeIsHidden() throws Exception {
        installed("org.zaltest.weather", 3, "Sky Weather");
        installed("org.zaltest.runner", 3, "Sky Runner");
        View screen = open("upgrade");
        waitUntil("the upgrades", () -> findText(screen, "Sky Weather") != null && findText(screen, "Sky Runner") != null);
        Thread.sleep(600); // no rapid click
        row(screen, "Sky Weather").findViewById(R.id.ignore_tv).performClick();
        waitUntil("the ignored app gone", () -> findText(screen, "Sky Weather") == null);
        assertNotNull(findText(screen, "Sky Runner"));

        View again = open("upgrade");
        waitUntil("the upgrades", () -> findText(again, "Sky Runner") != null);
        assertNull("ignored for good", findText(again, "Sky Weather"));
    }

    @Test
    public void noUpgradesShowsThePrompt() throws Exception {
        installed("org.zaltest.chess", 12, "Chess Master");
        View screen = open("upgrade");
        waitUntil("the prompt", () -> findText(screen, app.getString(R.string.no_upgrade_prompt)) != null);
        assertTrue(AppInfoManager.getInstance().getAppInfos("900") == null
                || AppInfoManager.getInstance().getAppInfos("900").isEmpty());
    }

    /** The latest uninstall the store asked the system for, not yet taken, or null. */
    private Intent nextDelete() {
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !Intent.ACTION_DELETE.equals(started.getAction())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void uninstallRemovesTheAppsOneAtATime() throws Exception {
        installed("org.zaltest.music", 15, "Music Box");
        installed("org.zaltest.notes", 9, "Quick Notes");
        installed("org.zaltest.chess", 12, "Chess Master");
        View screen = open("uninstall");
        waitUntil("the installed apps", () -> findText(screen, "Music Box") != null
                && findText(screen, "Quick Notes") != null && findText(screen, "Chess Master") != null);
        row(screen, "Music Box").performClick();
        row(screen, "Quick Notes").performClick();
        row(screen, "Chess Master").performClick();
        Thread.sleep(600); // no rapid click
        screen.findViewById(R.id.as_onekey_upgrade).performClick();

        // The host's uninstaller: the store asked for it, the package goes, the broadcast comes,
        // and the store's screen resumes as the system uninstall screen closes.
        Intent first = nextDelete();
        assertNotNull("the store asks the system to uninstall", first);
        assertEquals("org.zaltest.music", first.getData().getSchemeSpecificPart());
        shadowOf(app.getPackageManager()).removePackage("org.zaltest.music");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "org.zaltest.music", null)));
        waitUntil("the app gone from the list", () -> findText(screen, "Music Box") == null);
        screenController.pause().resume();

        Intent second = nextDelete();
        assertNotNull("the store asks for the next uninstall", second);
        assertNull("one system uninstall screen at a time", nextDelete());
        assertEquals("org.zaltest.notes", second.getData().getSchemeSpecificPart());
    }
}
