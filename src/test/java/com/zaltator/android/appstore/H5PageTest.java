package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.h5.H5Interface;
import com.zaltator.android.appstore.view.activity.H5Activity;
import com.zaltator.android.appstore.view.zkwebview.AppStoreWebView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StoreServer;

/**
 * A web page in the store beyond PushAndWebTest: the bridge tells the page of account changes and
 * of its download's progress. Robolectric runs no JavaScript, so the test makes the page's calls
 * on the object the page sees as window.AppStore and reads the callbacks the bridge loads.
 */
@RunWith(RobolectricTestRunner.class)
public class H5PageTest {

    private static final String NOTES = "{\"AppID\":\"1001\",\"PackageName\":\"org.zaltest.notes\",\"Name\":\"Quick Notes\","
            + "\"Description\":\"Write notes and lists\",\"FileURL\":\"http://127.0.0.1:18080/apk/org.zaltest.notes.apk\",\"VersionCode\":10,\"Size\":2474,"
            + "\"MD5\":\"2adf439bd375594c10d5c98aa9410a6d\"}";

    private AppStoreApplication app;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesCenter", 0).edit()
                .putBoolean("prompt", true).commit();
        app = freshStart();
        waitUntil("downloads loaded at start-up", () -> DownloadManager.getInstance().dbProvider.initialized);
    }

    @After
    public void tearDown() {
        StoreServer.stop();
    }

    private static int downloadCount() {
        return StoreServer.catalog().app("1001").get("DownloadTime").getAsInt();
    }

    @Test
    public void aPageHearsOfAccountChangesAndOfItsDownloadToTheEnd() throws Exception {
        Intent intent = new Intent(app, H5Activity.class).putExtra("url", "http://127.0.0.1:18080/h5/summer")
                .putExtra("title", "Summer picks");
        H5Activity page = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        ShadowWebView web = shadowOf((AppStoreWebView) page.findViewById(R.id.as_h5_webview));
        H5Interface bridge = (H5Interface) web.getJavascriptInterface(H5Activity.JS_NAME);
        assertEquals("javascript:onResume();", web.getLastLoadedUrl());

        CloudAccountManager.getInstance().setLoggedIn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onAccountStateChanged(false, 'null')", web.getLastLoadedUrl());

        int served = downloadCount();
        assertTrue(bridge.download(NOTES));
        shadowOf(Looper.getMainLooper()).idle();
        // on mobile data only the store asks first
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the page is told of the download's end, or of the install that follows it
        waitUntil("download reported to the page", () -> web.getLastLoadedUrl().equals(
                "javascript:onDownloadStatusChanged('org.zaltest.notes','200',100)")
                || web.getLastLoadedUrl().endsWith("InstallApp('org.zaltest.notes')"));
        waitUntil("the whole file served", () -> downloadCount() == served + 1);
    }
}
