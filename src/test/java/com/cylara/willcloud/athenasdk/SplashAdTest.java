package com.cylara.willcloud.athenasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.Button;

import com.cylara.willcloud.athenasdk.module.AdInfo;
import com.cylara.willcloud.athenasdk.module.CommonConstants;
import com.cylara.willcloud.athenasdk.module.LoadListener;
import com.cylara.willcloud.athenasdk.views.AthenaGifWebView;
import com.cylara.willcloud.athenasdk.views.AthenaUrlWebView;
import com.cylara.willcloud.athenasdk.views.LoadingActivity;
import com.cylara.willcloud.athenasdk.views.SplashContentView;
import com.cylara.willcloud.athenasdk.views.WebViewActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import athenahost.HostMainActivity;
import stubserver.AthenaSeatServer;

/** The splash-ad SDK against the ad-seat stand-in (stubs/stubserver/athena_seats.json). */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private static final String RES = "http://127.0.0.1:18082/res/";
    private static AthenaSeatServer server;

    @BeforeClass public static void startServer() throws Exception {
        server = AthenaSeatServer.start(new File("stubs/stubserver"));
    }

    @AfterClass public static void stopServer() {
        server.stop();
    }

    @Before public void freshSdk() throws Exception {
        SplashHost.resetSdk();
    }

    private static List<Intent> started(Activity a) {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) all.add(i);
        return all;
    }

    /** The splash ended on the host's main screen, and that resolves to the host's activity. */
    private static void assertLeftForHostMain(LoadingActivity a) throws InterruptedException {
        SplashHost.letNavigationRun();
        assertTrue(a.isFinishing());
        Intent main = started(a).get(0);
        assertEquals("athena.intent.action.MAIN", main.getAction());
        assertEquals(HostMainActivity.class.getName(),
                a.getPackageManager().resolveActivity(main, 0).activityInfo.name);
    }

    @Test public void splashShowsTheAdAndItsCountdownOpensHostMain() throws Exception {
        LoadingActivity a = SplashHost.startSplash(102);   // not skippable, 2 s
        SplashContentView splash = SplashHost.splashView(a);
        assertNotNull(splash);
        assertTrue(splash.findViewById(R.id.ad_content_zone).getBackground() instanceof BitmapDrawable);
        assertNull(splash.findViewById(R.id.btn_skip));
        Button counter = (Button) splash.getChildAt(splash.getChildCount() - 1);
        String first = counter.getText().toString();
        counter.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(a.isFinishing());
        assertTrue(counter.getText().toString().matches("[12]"));
        assertFalse(first.equals(counter.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0", counter.getText().toString());
        assertLeftForHostMain(a);
    }

    @Test public void skipEndsTheSplashAtOnce() throws Exception {
        // on a device with the vendor's DataCollect the SDK reports its events (request, shown, skip)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.evenwell.DataCollect", true);
        LoadingActivity a = SplashHost.startSplash(101);   // skippable, 3 s
        Button skip = SplashHost.splashView(a).findViewById(R.id.btn_skip);
        assertTrue(skip.getText().toString().endsWith(" Skip"));
        skip.performClick();
        assertLeftForHostMain(a);
    }

    @Test public void clickOpensTheAdPageInWebViewActivity() throws Exception {
        LoadingActivity a = SplashHost.startSplash(101);
        SplashHost.splashView(a).findViewById(R.id.ad_content_zone).performClick();
        Intent page = null;
        for (Intent i : started(a)) {
            if (i.getComponent() != null && WebViewActivity.class.getName().equals(i.getComponent().getClassName())) page = i;
        }
        assertEquals(RES + "athena_page.html", page.getDataString());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        View content = ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(RES + "athena_page.html", shadowOf((AthenaUrlWebView) content).getLastLoadedUrl());
        // no page given: it closes itself
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test public void gifAdPlaysFromAFileCopyAndATapOpensItsPage() throws Exception {
        LoadingActivity a = SplashHost.startSplash(104);
        ViewGroup zone = SplashHost.splashView(a).findViewById(R.id.ad_content_zone);
        AthenaGifWebView gif = (AthenaGifWebView) zone.getChildAt(0);
        File copy = new File(a.getFilesDir(), "tmp/44");
        assertEquals("file:" + copy.getAbsolutePath(), shadowOf(gif).getLastLoadedUrl());
        assertEquals(new File("stubs/stubserver/athena_splash.gif").length(), copy.length());
        long t = SystemClock.uptimeMillis();
        gif.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        gif.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(started(a).stream().anyMatch(i -> (RES + "athena_page.html").equals(i.getDataString())));
        assertEquals(0, zone.getChildCount());   // the player is released on leaving
    }

    @Test public void refusedOrShutSeatGivesUpForHostMain() throws Exception {
        for (int seat : new int[] {999, 103}) {   // unknown to the server (404); seat shut
            LoadingActivity a = SplashHost.startSplash(seat);
            assertNull(SplashHost.splashView(a));
            assertLeftForHostMain(a);
        }
    }

    @Test public void seatNotReadyInTimeGivesUpForHostMain() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        new Handler(SplashHost.athenaLooper()).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        AthenaMain.getSDKManager(RuntimeEnvironment.getApplication()).setSpecificSplashID(101);
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertLeftForHostMain(a);
        hold.countDown();   // the late answer no longer reaches the splash
        SplashHost.idleSdk();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SplashHost.splashView(a));
    }

    @Test public void skipOnceGoesStraightToHostMainWithoutRequest() throws Exception {
        AthenaMain.forceSkipOnce(new int[] {101}, true);
        LoadingActivity a = SplashHost.startSplash(101);
        assertLeftForHostMain(a);
        assertNull(AthenaMain.getSDKManager(a).getSeatResponse(101));
    }

    /** Records the LoadListener calls by name. */
    private static class Calls implements LoadListener {
        final List<String> names = Collections.synchronizedList(new ArrayList<>());
        public void onRequestComplete() { names.add("requestComplete"); }
        public void onLoadComplete() { names.add("loadComplete"); }
        public void onRequestFailure(int code, String msg) { names.add("requestFailure"); }
        public void onLoadFailure(int code, String msg) { names.add("loadFailure"); }
        public void onLoadTimeOut() { names.add("timeOut"); }
        public void onShowing() { names.add("showing"); }
        public void onClicked() { names.add("clicked"); }
    }

    @Test public void requestOnlyThenLaterRequestsReuseTheStoredInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Point size = new Point(320, 470);
        Calls first = new Calls();
        AthenaMain.getSDKManager(app).requestForAdSeat(101, first, size, CommonConstants.OPTION_REQUEST_ONLY);
        SplashHost.idleSdk();
        assertEquals(Arrays.asList("requestComplete"), first.names);
        AdInfo info = AthenaMain.getSDKManager(app).getSeatResponse(101);
        assertEquals(RES + "athena_splash.png", info.getResourceUrl());
        assertNull(AthenaMain.getSDKManager(app).openResource(info.getResourceUrl()));

        // the info in memory is used: no second pull, only the download
        Calls second = new Calls();
        AthenaMain.getSDKManager(app).requestForAdSeat(101, second, size, CommonConstants.OPTION_DEFAULT);
        SplashHost.idleSdk();
        assertEquals(Arrays.asList("loadComplete"), second.names);
        assertNotNull(AthenaMain.getSDKManager(app).openResource(info.getResourceUrl()));

        // a new SDK instance restores it from storage and finds the resource cached
        AthenaMain.getSDKManager(app).onDestroy();
        SplashHost.resetSdk();
        Calls third = new Calls();
        AthenaMain.getSDKManager(app).requestForAdSeat(101, third, size, CommonConstants.OPTION_DEFAULT);
        SplashHost.idleSdk();
        assertEquals(Arrays.asList("loadComplete"), third.names);
    }
}
