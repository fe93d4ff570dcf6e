package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;

import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.CheckPopularItemView;
import com.zaltator.android.appstore.view.activity.GroupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import stubserver.StoreServer;

/**
 * The store's start offers the one-key install of the catalog's bundle (MainActivity message 1 ->
 * GetOneKeyInstallList -> GroupActivity "onekey") and finds its own newer version (message 2 ->
 * SelfUpgradeChecker -> GetAppUpdate -> the upgrade prompt).
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeySelfUpgradeTest {

    private AppStoreApplication app;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        app = (AppStoreApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** A start of the store with the user's consent; onekeyShownBefore: the bundle was offered once. */
    private void startStore(boolean onekeyShownBefore) throws Exception {
        freshStart();
        AppStoreWrapper.getInstance().enablePrompt();
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("prompt", true)
                .putInt("appstore_onekey_install", onekeyShownBefore ? 1 : 0).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        StoreServer.stop();
    }

    private static int downloadCount(String id) {
        return StoreServer.catalog().app(id).get("DownloadTime").getAsInt();
    }

    private Intent startedGroup(String type) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (type.equals(i.getStringExtra("type"))) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void firstStartOffersTheBundleAndDownloadsTheCheckedApps() throws Exception {
        startStore(false);
        Intent[] onekey = new Intent[1];
        waitUntil("the one-key page", () -> (onekey[0] = startedGroup("onekey")) != null);

        View screen = Robolectric.buildActivity(GroupActivity.class, onekey[0]).setup().get().getWindow().getDecorView();
        waitUntil("the bundle", () -> findText(screen, "Quick Notes") != null);
        View cell = findText(screen, "Sky Weather");
        while (!(cell instanceof CheckPopularItemView)) {
            cell = (View) cell.getParent();
        }
        CheckBox box = null;
        for (int i = 0; i < ((CheckPopularItemView) cell).getChildCount(); i++) {
            if (((CheckPopularItemView) cell).getChildAt(i) instanceof CheckBox) {
                box = (CheckBox) ((CheckPopularItemView) cell).getChildAt(i);
            }
        }
        assertTrue("every offered app starts checked", box.isChecked());
        String[] checked = {"1001", "1003", "1004", "1005", "1006"};
        int[] served = new int[checked.length];
        for (int i = 0; i < checked.length; i++) {
            served[i] = downloadCount(checked[i]);
        }
        int weatherServed = downloadCount("1002");
        box.performClick();
        Thread.sleep(600); // no rapid click
        screen.findViewById(R.id.as_onekey_btn).performClick();

        for (int i = 0; i < checked.length; i++) {
            String id = checked[i];
            int before = served[i];
            waitUntil(id + " downloaded", () -> downloadCount(id) == before + 1);
        }
        assertEquals("the unchecked app is not downloaded", weatherServed, downloadCount("1002"));
        assertNull(DownloadManager.getInstance().dbProvider.findByPackage("org.zaltest.weather"));
    }

    @Test
    public void storeFindsItsNewerVersionAndPromptsForIt() throws Exception {
        // the store as installed: the manifest's package, which the code names as its own
        startStore(true);

        waitUntil("the upgrade prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.new_update)) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Faster downloads and a new downloads screen."));
        AppInfo newer = AppInfoManager.getInstance().getAppInfo("com.hmdglobal.appstore.lite");
        assertEquals(9000040, newer.vercode);

        // Accepting downloads the new version in the background and checks its md5.
        File target = DownloadInfo.getDownloadFile(newer);
        PackageInfo archive = new PackageInfo();
        archive.packageName = newer.pkg;
        archive.versionCode = newer.vercode;
        archive.signatures = new Signature[] {new Signature(new byte[] {7})};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(), archive);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the downloaded store", () -> target.exists() && newer.md5.equals(AppStoreUtils.getFileMd5(target)));
    }
}
