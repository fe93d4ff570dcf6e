package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import com.melrolia.push_system.lib.app.FihPushReceiveService;
import com.melrolia.push_system.lib.common.PushUtil;
import com.zaltator.android.appstore.model.DefaultModule;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.push.AppStorePushReceiver;
import com.zaltator.android.appstore.push.PushRegistrar;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.activity.H5Activity;
import com.zaltator.android.appstore.view.activity.PushJumpActivity;
import com.zaltator.android.appstore.view.activity.SearchActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.PushEndpoints;
import stubserver.StoreServer;

/** Push: registration with the store server at start-up, messages, notification clicks. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private AppStoreApplication app;

    @Before
    public void setUp() throws Exception {
        // a new process has no registrar yet (its thread belongs to the process)
        Field f = PushRegistrar.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        PushEndpoints.DEVICES.clear();
        StoreServer.start();
    }

    @After
    public void tearDown() {
        StoreServer.stop();
    }

    private AppStoreApplication startWithConsent() throws Exception {
        // PreferencesCenter would still write through the last test's context
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesCenter", 0).edit()
                .putBoolean("prompt", true).commit();
        return freshStart();
    }

    private static long lastRegisterTime() {
        return PreferencesCenter.getInstance("push_service_record").getPreferences().getLong("last_register_time", 0);
    }

    @Test
    public void deviceRegistersWithTheStoreServerAtStartUp() throws Exception {
        app = startWithConsent();
        String device = PushUtil.getDeviceId(app);
        waitUntil("registration", () -> PushEndpoints.DEVICES.containsKey(device));
        assertEquals(9000039, PushEndpoints.DEVICES.get(device).get("PackageVersionCode").getAsInt());
        waitUntil("registration recorded", () -> lastRegisterTime() > 0);
        assertEquals(device, PreferencesCenter.getInstance("push_service_record").getPreferences().getString("device_id", null));
    }

    private static Intent message(String type, String... extras) {
        Intent intent = new Intent(FihPushReceiveService.ACTION_MESSAGE);
        intent.putExtra("pType", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    @Test
    public void pushMessagesReachTheReceiverAndANotificationClickOpensWhatItNames() throws Exception {
        app = startWithConsent();
        // the service is declared for the SDK's message action
        ResolveInfo service = app.getPackageManager().resolveService(
                new Intent(FihPushReceiveService.ACTION_MESSAGE).setPackage(app.getPackageName()), 0);
        assertEquals(AppStorePushReceiver.class.getName(), service.serviceInfo.name);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // a command the receiver handles itself shows nothing
        Robolectric.buildService(AppStorePushReceiver.class, message("command", "title", "Cmd")).create().startCommand(0, 1);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        Robolectric.buildService(AppStorePushReceiver.class, message("notice", "title", "New app", "content", "Try it",
                "local-case", "AppDetail", "id", "org.zaltest.notes")).create().startCommand(0, 2);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New app", n.extras.getString(Notification.EXTRA_TITLE));

        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        ResolveInfo target = app.getPackageManager().resolveActivity(click, 0);
        assertEquals(PushJumpActivity.class.getName(), target.activityInfo.name);
        ActivityController<PushJumpActivity> jump = Robolectric.buildActivity(PushJumpActivity.class, click).setup();
        assertTrue(jump.get().isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("org.zaltest.notes", opened.getStringExtra("id"));
    }

    private Intent jump(Intent click) {
        Robolectric.buildActivity(PushJumpActivity.class, click).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.setVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void eachPushJumpCaseOpensItsScreen() throws Exception {
        app = startWithConsent();
        Intent opened = jump(new Intent().putExtra("local-case", "PackageName").putExtra("id", "org.zaltest.chess"));
        assertEquals(AppDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("org.zaltest.chess", opened.getStringExtra("id"));

        opened = jump(new Intent().putExtra("local-case", "Page").putExtra("id", new String[]{"B"}));
        assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("page", opened.getStringExtra("type"));
        assertArrayEquals(new String[]{"B"}, opened.getStringArrayExtra("id"));

        opened = jump(new Intent().putExtra("local-case", "AppList"));
        assertEquals("apps", opened.getStringExtra("type"));

        opened = jump(new Intent().putExtra("local-case", "URL").putExtra("url", "http://127.0.0.1:18080/h5/event"));
        assertEquals(H5Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/h5/event", opened.getStringExtra("url"));

        // an app deep link opens only when the app is installed at that version or later
        String deepLink = "zalnotes://open/list?pkgname=org.zaltest.notes&pkgvercode=10";
        assertNull(jump(new Intent().putExtra("local-case", "URL").putExtra("url", deepLink)));
        install("org.zaltest.notes", 9);
        assertNull(jump(new Intent().putExtra("local-case", "URL").putExtra("url", deepLink)));
        install("org.zaltest.notes", 10);
        opened = jump(new Intent().putExtra("local-case", "URL").putExtra("url", deepLink));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("zalnotes://open/list", opened.getDataString());
    }

    private Intent click(DefaultModule info) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        app.sendBroadcast(new Intent("com.hmdglobal.appstore.receiver.action.CLICK_NOTIFICATION")
                .setPackage(app.getPackageName()).putExtra("bundle", bundle));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static DefaultModule event(int event, String type, String typeId) {
        DefaultModule info = new DefaultModule();
        info.title = "Push " + event;
        info.event = event;
        info.event_data.type = type;
        info.event_data.type_id = typeId;
        return info;
    }

    private static void installLaunchable(String pkg, int versionCode) throws Exception {
        install(pkg, versionCode);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void notificationClickEventsOpenWhatTheyName() throws Exception {
        installLaunchable("com.unicom.yiqiwo", 1);
        installLaunchable("org.zaltest.weather", 20);
        app = startWithConsent();

        // 0: the operator's app
        assertEquals("com.unicom.yiqiwo", click(event(0, null, null)).getComponent().getPackageName());

        // 1: a URL, in the browser (h5type 0) or in the store's web page
        DefaultModule web = event(1, null, null);
        web.event_data.url = "http://127.0.0.1:18080/h5/event";
        Intent opened = click(web);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(web.event_data.url, opened.getDataString());
        web.h5type = 1;
        opened = click(web);
        assertEquals(H5Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(web.event_data.url, opened.getStringExtra("url"));
        assertEquals("Push 1", opened.getStringExtra("title"));

        // 2: download an app that is missing or too old, else launch it
        DefaultModule apk = event(2, null, null);
        apk.event_data.packagename = "org.zaltest.weather";
        apk.event_data.apk_url = "http://127.0.0.1:18080/apk/org.zaltest.weather.apk";
        apk.event_data.versionCode = 21;
        assertEquals(apk.event_data.apk_url, click(apk).getDataString());
        apk.event_data.versionCode = 20;
        assertEquals("org.zaltest.weather", click(apk).getComponent().getPackageName());

        // 3: an app's detail, a page, a category list, a search
        opened = click(event(3, "app", "1001"));
        assertEquals(AppDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1001", opened.getStringExtra("app_id"));
        opened = click(event(3, "page", "7"));
        assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("page", opened.getStringExtra("type"));
        assertArrayEquals(new String[]{"7"}, opened.getStringArrayExtra("id"));
        opened = click(event(3, "type", "12"));
        assertEquals("type", opened.getStringExtra("type"));
        assertArrayEquals(new String[]{"12"}, opened.getStringArrayExtra("id"));
        opened = click(event(3, "search", "chess"));
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("chess", opened.getStringExtra("keyword"));
        assertEquals("Push", opened.getStringExtra("mFrom"));
    }
}
