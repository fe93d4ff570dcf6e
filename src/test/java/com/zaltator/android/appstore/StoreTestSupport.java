package com.zaltator.android.appstore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.util.Base64;
import android.widget.TextView;

import com.cylara.AccountProxy.AccountAIDLService;
import com.zaltator.android.appstore.manager.ReceiverCenterDynamic;
import com.zaltator.android.appstore.view.ListAppItemView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.AccountServer;

/**
 * Test helpers: a fresh app process (the store's singletons outlive one test in the shared
 * Robolectric sandbox), waiting for server replies, and finding texts on screen.
 */
final class StoreTestSupport {

    private static final String[][] SINGLETONS = {
            {"com.zaltator.android.appstore.AppStoreWrapper", "instance"},
            {"com.zaltator.android.appstore.model.AppInfoManager", "instance"},
            {"com.zaltator.android.appstore.manager.RequestManager", "instance"},
            {"com.zaltator.android.appstore.manager.AppManager", "instance"},
            {"com.zaltator.android.appstore.manager.NetworkMonitor", "instance"},
            {"com.zaltator.android.appstore.account.CloudAccountManager", "sInstance"},
            {"com.zaltator.android.appstore.h5.ServerProtocol", "instance"},
            {"com.zaltator.android.appstore.download.DownloadManager", "instance"},
            {"com.zaltator.android.appstore.manager.SelfUpgradeChecker", "instance"},
            {"com.zaltator.android.appstore.datacollect.DataCollector", "instance"},
            {"com.zaltator.android.appstore.datacollect.DataCollectStore", "instance"},
            {"com.zaltator.android.appstore.behavior.BehaviorLogManager", "instance"},
            {"com.zaltator.android.appstore.manager.GeneralActionManager", "instance"},
            // a new process has new connections and a new push registrar thread
            {"com.zaltator.android.appstore.http.HttpClientHolder", "instance"},
            {"com.zaltator.android.appstore.push.PushRegistrar", "sInstance"},
    };

    private StoreTestSupport() {
    }

    /** Forgets the store's singletons and runs the Application's start again, as a new process would. */
    static AppStoreApplication freshStart() throws Exception {
        AppStoreApplication app = (AppStoreApplication) RuntimeEnvironment.getApplication();
        // the old process's start ends with it: its pending steps and its receivers
        Field handler = AppStoreWrapper.class.getDeclaredField("mainHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(AppStoreWrapper.getInstance())).removeCallbacksAndMessages(null);
        try {
            app.unregisterReceiver(ReceiverCenterDynamic.getInstance());
        } catch (IllegalArgumentException notRegistered) {
            // the old start had no context to register with
        }
        forgetSingletons();
        app.onCreate();
        return app;
    }

    private static void forgetSingletons() throws ReflectiveOperationException {
        for (String[] s : SINGLETONS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // nor a last tap to debounce against
        Field lastClick = Class.forName("com.zaltator.android.appstore.utils.AppStoreUtils").getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds (server replies arrive
     * on other threads). Gives up after a minute and at least 20 s of the looper's clock, so a
     * slow, loaded machine gets as many steps of the clock as a fast one.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        for (long clock = 0; clock < 20_000 || System.currentTimeMillis() < deadline; clock += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * An account signed in through the account app, as its sign-in screens leave it on the
     * device: 86-local with the password secret12 and the server's token.
     */
    static void signInThroughTheAccountApp(Application app, String local) throws Exception {
        AccountServer.addAccount("86", local, "secret12");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081/api/v1/Auth/GrantToken").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                "account-stub-client:account-stub-client-secret".getBytes(), Base64.NO_WRAP));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"username\":\"+86" + local + "\",\"password\":\"secret12\"}").getBytes(StandardCharsets.UTF_8));
        }
        String token = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("access_token");
        String type = "com.melrolia.C2DMProxy.account";
        Account account = new Account("86-" + local, type);
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(account, "secret12", null);
        am.setAuthToken(account, type, token);
        theAccountAppIsOnTheDevice(app);
    }

    static void theAccountAppIsOnTheDevice(Application app) {
        // Android's part: the account app is a system app on the device, and binding its AIDL
        // action reaches its service.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        for (ServiceInfo service : installed.services) {
            service.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        Intent bind = new Intent("com.cylara.AccountProxy.action.ACCOUNT_AIDL").setPackage(app.getPackageName());
        IBinder binder = Robolectric.buildService(AccountAIDLService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AccountAIDLService.class), binder);
    }

    /** Clicks the view that handles clicks on the shown text (the text or its row). */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            fail("nothing to click for " + text);
        }
        v.performClick();
    }

    /** The list row of the app named name under root, or null. */
    static ListAppItemView row(View root, String name) {
        View v = findText(root, name);
        while (v != null && !(v instanceof ListAppItemView)) {
            v = (View) v.getParent();
        }
        return (ListAppItemView) v;
    }

    /** The first shown TextView under root whose text is text. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
