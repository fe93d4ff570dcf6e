package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static com.zaltator.android.appstore.StoreTestSupport.signInThroughTheAccountApp;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.view.activity.GroupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.AccountServer;
import stubserver.StoreServer;

/**
 * The install record: an app installed while signed in is reported (AppInstallRecord) and the
 * user tab's install record screen lists it from the store server (AppInstallHistory).
 */
@RunWith(RobolectricTestRunner.class)
public class InstallRecordTest {

    private AppStoreApplication app;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        AccountServer.start();
        app = (AppStoreApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("SharedPreferencesCenter", 0).edit().putBoolean("prompt", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        StoreServer.stop();
        AccountServer.stop();
    }

    /** The signed-in user's install history as the store server answers it. */
    private static String serverHistory() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/AppInstallHistory").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("UserId", CloudAccountManager.getInstance().getAccount()).put("PN", 0)
                        .put("PS", 10).toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void anAppInstalledWhileSignedInShowsInTheInstallRecord() throws Exception {
        signInThroughTheAccountApp(app, "13700000011");
        freshStart();
        waitUntil("the signed-in account", () -> CloudAccountManager.getInstance().isLoggedIn()
                && CloudAccountManager.getInstance().hasAccountInfo());

        JsonObject o = StoreServer.catalog().app("1007");
        AppInfo a = new AppInfo();
        a.id = "1007";
        a.pkg = o.get("PackageName").getAsString();
        a.name = o.get("Name").getAsString();
        a.vercode = o.get("VersionCode").getAsInt();
        AppInfoManager.getInstance().addAppInfo("100", a);
        // The host installs the app and tells the store.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = a.pkg;
        pkg.versionCode = a.vercode;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", a.pkg, null)));
        waitUntil("the record on the server", () -> serverHistory().contains(a.pkg));

        Intent intent = new Intent(app, GroupActivity.class).putExtra("type", "install_record").putExtra("title", "Records");
        View screen = Robolectric.buildActivity(GroupActivity.class, intent).setup().get().getWindow().getDecorView();
        waitUntil("the recorded app", () -> findText(screen, a.name) != null);
        assertTrue(findText(screen, a.name).isShown());
    }
}
