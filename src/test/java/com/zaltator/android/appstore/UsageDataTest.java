package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.row;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonArray;
import com.zaltator.android.appstore.behavior.BehaviorFactory;
import com.zaltator.android.appstore.behavior.BehaviorLogManager;
import com.zaltator.android.appstore.behavior.BehaviorManagerBase;
import com.zaltator.android.appstore.behavior.BehaviorRecord;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.datacollect.DataCollectStore;
import com.zaltator.android.appstore.datacollect.DataCollector;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.view.activity.GDTSplashActivity;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StoreServer;
import stubserver.UserRecords;

/** Usage records and their upload, the behaviour log, the splash ad screen and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class UsageDataTest {

    private AppStoreApplication app;

    @Before
    public void setUp() throws Exception {
        StoreServer.start();
        // consent given on an earlier start (the store's preferences file of this test's app)
        RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferencesCenter", 0).edit().putBoolean("prompt", true).commit();
        app = freshStart();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        StoreServer.stop();
    }

    private static boolean uploaded(String action, String appId) {
        for (JsonArray r : UserRecords.uploads("datacollect")) {
            if (action.equals(r.get(2).getAsString()) && appId.equals(r.get(7).getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static Looper collectorLooper() throws Exception {
        java.lang.reflect.Field handler = DataCollector.class.getDeclaredField("handler");
        handler.setAccessible(true);
        return ((android.os.Handler) handler.get(DataCollector.getInstance())).getLooper();
    }

    @Test
    public void recordsOfUsingTheAppReachTheServerRightAwayOrByTheNightlyAlarm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        waitUntil("home list", () -> findText(decor, "Quick Notes") != null);

        // a download tap is sent at once
        row(decor, "Quick Notes").findViewById(R.id.progress_btn_wrapper).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // on mobile data the store asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("download tap uploaded", () -> uploaded("c-cnt", "1001"));

        // an exposure of a listed app waits in the store until an upload pass: the nightly alarm's
        DataCollectHelper.reportExplodeApp(row(decor, "Sky Weather").getAppInfo(), "A", null);
        // the collector's thread takes the record (and times its write) before the clock moves on
        shadowOf(collectorLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse("exposures are not sent one by one", uploaded("exp-cnt", "1002"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm nightly = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("the upload alarm is set at start", nightly);
        nightly.operation.send();
        waitUntil("exposures uploaded by the alarm", () -> uploaded("exp-cnt", "1002"));
    }

    @Test
    public void aLaunchFromBeforeTheStoreInstalledTheAppIsNoActivation() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        waitUntil("home list", () -> findText(decor, "Quick Notes") != null);
        // the downloaded app's install tap records its download
        DataCollectHelper.reportDownload(app, row(decor, "Quick Notes").getAppInfo(), "A", null);
        waitUntil("download recorded", () -> uploaded("dwn-cnt", "1001"));

        // Android's part: the app installed at 2000000, and this year's usage bucket holds a
        // launch from before that
        PackageInfo info = new PackageInfo();
        info.packageName = "org.zaltest.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.lastUpdateTime = 2_000_000L;
        shadowOf(app.getPackageManager()).installPackage(info);
        UsageStats stats = new UsageStats();
        stats.mPackageName = info.packageName;
        stats.mLaunchCount = 1;
        stats.mLastTimeUsed = 1_000_000L;
        stats.mEndTimeStamp = Long.MAX_VALUE;
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_YEARLY, stats);
        DataCollector.getInstance().scheduleLoopChecker(0);
        shadowOf(collectorLooper()).idle();
        assertNotNull("the download row waits for a launch", DataCollectStore.getInstance().getUpgradeSubAction(info.packageName));
        assertFalse(uploaded("act-cnt", "1001"));

        stats.mLastTimeUsed = 3_000_000L;
        DataCollector.getInstance().scheduleLoopChecker(0);
        waitUntil("the launch after the install reported", () -> uploaded("act-cnt", "1001"));
    }

    @Test
    public void theBehaviourLogKeepsTheStartAndTheDevice() throws Exception {
        File log = new File(app.getFilesDir(), BehaviorManagerBase.LOG_FILE);
        waitUntil("behaviour log", () -> log.length() > 0);
        // the start handed all its records to the log's writer thread: let it write them
        java.lang.reflect.Field writer = BehaviorManagerBase.class.getDeclaredField("writer");
        writer.setAccessible(true);
        ((java.util.concurrent.ExecutorService) writer.get(BehaviorLogManager.getInstance())).submit(() -> { }).get();
        List<BehaviorRecord> records = new ArrayList<>();
        try (InputStream in = new BufferedInputStream(new FileInputStream(log))) {
            while (true) {
                try {
                    records.add(BehaviorFactory.read(in));
                } catch (EOFException end) {
                    break;
                }
            }
        }
        boolean started = false;
        boolean device = false;
        for (BehaviorRecord r : records) {
            started |= r.type == 0 && r.toString().contains("0;");
            device |= r.type == 11;
        }
        assertTrue("the start event is logged", started);
        assertTrue("the device info is logged", device);
    }

    @Test
    public void theSplashScreenLeavesForTheHomeScreenWhenNoAdComes() throws Exception {
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("is_first_launch", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent splash = null;
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && GDTSplashActivity.class.getName().equals(next.getComponent().getClassName())) {
                splash = next;
            }
        }
        assertNotNull("a later start shows the splash screen", splash);

        GDTSplashActivity screen = Robolectric.buildActivity(GDTSplashActivity.class, splash).setup().get();
        waitUntil("splash closes", screen::isFinishing);
        assertEquals("no ad shown, none counted", "",
                PreferencesCenter.getInstance().getPreferences().getString("gdtsplash_show_counter", ""));
    }

    private android.content.SharedPreferences crashCounter() {
        return app.getSharedPreferences("sp_crash_handler", Context.MODE_PRIVATE);
    }

    @Test
    public void aCrashIsLoggedAndRepeatedCrashesAtStartResetTheData() throws Exception {
        Constructor<CrashHandler> make = CrashHandler.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        CrashHandler handler = make.newInstance(app);
        Method handleCrash = CrashHandler.class.getDeclaredMethod("handleCrash", Throwable.class);
        handleCrash.setAccessible(true);

        handleCrash.invoke(handler, new IllegalStateException("broken list state"));
        File[] logs = CrashHandler.getLogDir().listFiles();
        assertNotNull(logs);
        String crashLog = null;
        for (File f : logs) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (text.contains("broken list state")) {
                crashLog = text;
            }
        }
        assertNotNull("the crash is written to the log folder", crashLog);
        assertTrue(crashLog.contains("versionName : 9.0000.39"));

        File kept = new File(app.getFilesDir(), "downloads.json");
        Files.write(kept.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        crashCounter().edit().putInt("sp_crash_times_on_startup", 1).commit();
        handleCrash.invoke(handler, new IllegalStateException("again"));
        assertTrue("two quick crashes keep the data", kept.exists());
        assertEquals(2, crashCounter().getInt("sp_crash_times_on_startup", 0));
        crashCounter().edit().putInt("sp_crash_times_on_startup", 2).commit();
        handleCrash.invoke(handler, new IllegalStateException("and again"));
        assertFalse("the third quick crash resets the app's files", kept.exists());
    }
}
