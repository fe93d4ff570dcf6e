package com.zaltator.android.appstore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltator.android.appstore.manager.ReceiverCenterDynamic;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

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
