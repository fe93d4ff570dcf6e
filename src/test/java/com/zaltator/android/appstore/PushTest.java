package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.zaltator.android.appstore.model.DefaultModule;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.activity.H5Activity;
import com.zaltator.android.appstore.view.activity.PushJumpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Push notification clicks beyond PushAndWebTest: each PushJumpHandler case, and the
 * CLICK_NOTIFICATION broadcast through the manifest's ReceiverCenter launching installed apps.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private AppStoreApplication app;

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
        app = freshStart();
        Intent opened = jump(new Intent().putExtra("local-case", "AppDetail").putExtra("id", "org.zaltest.chess"));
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
    public void notificationClicksLaunchInstalledAppsThroughTheManifestReceiver() throws Exception {
        installLaunchable("com.unicom.yiqiwo", 1);
        installLaunchable("org.zaltest.weather", 20);
        app = freshStart();

        // 0: the operator's app
        assertEquals("com.unicom.yiqiwo", click(event(0, null, null)).getComponent().getPackageName());

        // 2: an app older than asked for is fetched again, else launched
        DefaultModule apk = event(2, null, null);
        apk.event_data.packagename = "org.zaltest.weather";
        apk.event_data.apk_url = "http://127.0.0.1:18080/apk/org.zaltest.weather.apk";
        apk.event_data.versionCode = 21;
        assertEquals(apk.event_data.apk_url, click(apk).getDataString());
        apk.event_data.versionCode = 20;
        assertEquals("org.zaltest.weather", click(apk).getComponent().getPackageName());
        // an app that is not installed is fetched, even where an installed app's name starts with its name
        apk.event_data.packagename = "org.zaltest.weat";
        assertEquals(apk.event_data.apk_url, click(apk).getDataString());

        // 3: a category list
        Intent opened = click(event(3, "type", "12"));
        assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("type", opened.getStringExtra("type"));
        assertArrayEquals(new String[]{"12"}, opened.getStringArrayExtra("id"));
        assertEquals("Push", opened.getStringExtra("mFrom"));
    }
}
