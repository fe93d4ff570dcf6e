package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.melrolia.push_system.lib.app.FihPushReceiveService;
import com.melrolia.push_system.lib.common.PushUtil;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.h5.H5Interface;
import com.zaltator.android.appstore.manager.ReceiverCenter;
import com.zaltator.android.appstore.model.DefaultModule;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.push.AppStorePushReceiver;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.activity.H5Activity;
import com.zaltator.android.appstore.view.activity.PushJumpActivity;
import com.zaltator.android.appstore.view.activity.SearchActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PushEndpoints;
import stubserver.StoreServer;

/** Push registration and messages, notification clicks, and web pages with the store's JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class PushAndWebTest {
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StoreServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = freshStart();
    }

    @Test
    public void startUpRegistersTheDeviceForPush() throws Exception {
        String device = PushUtil.getDeviceId(app);
        PushEndpoints.DEVICES.remove(device);
        AppStoreWrapper.getInstance().postInitStage();
        waitUntil("the registration", () -> PushEndpoints.DEVICES.containsKey(device));
        assertEquals("9.0000.39", PushEndpoints.DEVICES.get(device).get("PackageVersionName").getAsString());
    }

    private static Intent message(String type, String title) {
        Intent intent = new Intent(FihPushReceiveService.ACTION_MESSAGE);
        intent.putExtra("pType", type);
        intent.putExtra("title", title);
        intent.putExtra("local-case", "PackageName");
        intent.putExtra("id", "org.zaltest.notes");
        return intent;
    }

    @Test
    public void aPushMessageReachesTheAppAndItsNotificationOpensTheTarget() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(AppStorePushReceiver.class, message("command", "Handled")).create().startCommand(0, 1);
        assertEquals("a command is handled by the app itself", 0, shadowOf(manager).size());

        Robolectric.buildService(AppStorePushReceiver.class, message("notice", "New apps")).create().startCommand(0, 2);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New apps", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        ComponentName target = click.resolveActivity(app.getPackageManager());
        assertEquals(PushJumpActivity.class.getName(), target.getClassName());
        PushJumpActivity jump = Robolectric.buildActivity(PushJumpActivity.class, click.setComponent(target)).create().get();
        Intent next = shadowOf(jump).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("org.zaltest.notes", next.getStringExtra("id"));
    }

    private Intent click(int event, String type, String typeId, String url, int h5type) {
        DefaultModule info = new DefaultModule();
        info.title = "Offer";
        info.event = event;
        info.h5type = h5type;
        info.event_data.type = type;
        info.event_data.type_id = typeId;
        info.event_data.url = url;
        info.event_data.packagename = "org.zaltest.chess";
        info.event_data.apk_url = "http://127.0.0.1:18080/apk/org.zaltest.chess.apk";
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        Intent intent = new Intent("com.hmdglobal.appstore.receiver.action.CLICK_NOTIFICATION");
        intent.putExtra("bundle", bundle);
        new ReceiverCenter().onReceive(app, intent);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notificationClickEventsOpenWhatTheyName() {
        Intent web = click(1, null, null, "http://127.0.0.1:18080/deals.html", 1);
        assertEquals(H5Activity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/deals.html", web.getStringExtra("url"));
        Intent browser = click(1, null, null, "http://127.0.0.1:18080/deals.html", 0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Intent apk = click(2, null, null, null, 0);
        assertEquals("not installed: the apk is fetched", "http://127.0.0.1:18080/apk/org.zaltest.chess.apk", apk.getDataString());
        Intent detail = click(3, "app", "1003", null, 0);
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1003", detail.getStringExtra("app_id"));
        Intent page = click(3, "page", "12", null, 0);
        assertEquals(GroupActivity.class.getName(), page.getComponent().getClassName());
        assertArrayEquals(new String[]{"12"}, page.getStringArrayExtra("id"));
        Intent search = click(3, "search", "chess", null, 0);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("chess", search.getStringExtra("keyword"));
    }

    @Test
    public void aWebPageUsesTheBridge() throws Exception {
        Intent intent = new Intent(app, H5Activity.class);
        intent.putExtra("url", "http://127.0.0.1:18080/deals.html");
        intent.putExtra("title", "Deals");
        H5Activity page = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.as_h5_webview);
        H5Interface bridge = (H5Interface) shadowOf(web).getJavascriptInterface(H5Activity.JS_NAME);

        bridge.toast("Saved", false);
        bridge.setActionBarTitle("Weekly deals");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Weekly deals", ((TextView) page.findViewById(R.id.as_actionbar_title)).getText().toString());

        // the page keeps values of its own; the store's settings are out of its reach
        assertTrue(bridge.setSharedPreferences("switch_server", "page"));
        assertEquals("page", bridge.getSharedPreferences("switch_server"));
        assertEquals(-1, PreferencesCenter.getInstance().getPreferences().getInt("switch_server", -1));

        bridge.startAppDetail("1001", "org.zaltest.notes");
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("app_id"));

        waitUntil("the stored downloads are read", () -> DownloadManager.getInstance().dbProvider.initialized);
        assertNull(bridge.getDownloadInfo("org.zaltest.notes"));
        int served = StoreServer.catalog().app("1001").get("DownloadTime").getAsInt();
        bridge.download("{\"AppID\":\"1001\",\"PackageName\":\"org.zaltest.notes\",\"Name\":\"Quick Notes\","
                + "\"VersionCode\":10,\"Size\":1500000,\"FileURL\":\"http://127.0.0.1:18080/apk/org.zaltest.notes.apk\"}");
        // on mobile data the store asks first; the user accepts
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the store fetches the file (the install that follows can drop it again: this host reads no apk)
        waitUntil("the download", () -> StoreServer.catalog().app("1001").get("DownloadTime").getAsInt() == served + 1);
    }
}
