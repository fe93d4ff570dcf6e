package com.cylara.willcloud.athenasdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;

import com.cylara.willcloud.athenasdk.views.LoadingActivity;
import com.cylara.willcloud.athenasdk.views.SplashContentView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host app's part for the SDK under Robolectric (tests and AthenaExample): a fresh SDK per
 * test, and a splash started the way the host starts it, run until it shows or gives up.
 */
final class SplashHost {

    /** The SDK is a process singleton: drop it (and its thread) so each test gets its own. */
    static void resetSdk() throws Exception {
        AthenaMain old = (AthenaMain) field(AthenaMain.class, "instance").get(null);
        if (old != null) athenaThread(old).quit();
        field(AthenaMain.class, "instance").set(null, null);
        ((Map<?, ?>) field(AthenaMain.class, "skipOnceMap").get(null)).clear();
    }

    /** Runs the SDK's own "AthenaThread" until it has nothing due (the requests are done). */
    static void idleSdk() throws Exception {
        shadowOf(athenaThread(AthenaMain.getSDKManager(RuntimeEnvironment.getApplication())).getLooper()).idle();
    }

    /** Starts LoadingActivity for the seat and runs it until the splash shows or it has left. */
    static LoadingActivity startSplash(int seatId) throws Exception {
        AthenaMain.getSDKManager(RuntimeEnvironment.getApplication()).setSpecificSplashID(seatId);
        return runSplash();
    }

    /** Starts LoadingActivity as the host starts it and runs it until the splash shows or it has left. */
    static LoadingActivity runSplash() throws Exception {
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        long start = System.currentTimeMillis();
        boolean advanced = false;
        while (!activity.isFinishing() && splashView(activity) == null && System.currentTimeMillis() - start < 60_000) {
            idleSdk();
            shadowOf(Looper.getMainLooper()).idle();
            if (!advanced && System.currentTimeMillis() - start >= 600) {
                letNavigationRun();
                advanced = true;
            } else {
                Thread.sleep(20);
            }
        }
        return activity;
    }

    /** LoadingActivity leaves no sooner than 500 ms (wall clock) after its start: let that wait run. */
    static void letNavigationRun() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static SplashContentView splashView(LoadingActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View v = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        return v instanceof SplashContentView ? (SplashContentView) v : null;
    }

    static Looper athenaLooper() throws Exception {
        return athenaThread(AthenaMain.getSDKManager(RuntimeEnvironment.getApplication())).getLooper();
    }

    private static HandlerThread athenaThread(AthenaMain main) throws Exception {
        return (HandlerThread) field(AthenaMain.class, "handlerThread").get(main);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
