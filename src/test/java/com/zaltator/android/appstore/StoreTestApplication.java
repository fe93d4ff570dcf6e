package com.zaltator.android.appstore;

import android.os.AsyncTask;

import com.zaltator.android.appstore.utils.PathConstants;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;

/**
 * The program's Application for every test (robolectric.properties names it): its own start, plus what
 * a process of its own would give each test. The store's CrashHandler ends the process on any uncaught
 * exception, which here is the JVM of all tests: another thread's exception fails the running test
 * instead. The work the start hands to AsyncTask's pool finishes before Robolectric takes the test's
 * Android away, and FileProvider's folders (a static cache) and the download folder are this test's own.
 */
public class StoreTestApplication extends AppStoreApplication implements TestLifecycleApplication {

    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private static volatile boolean testRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught exception in thread " + thread.getName()
                    + (testRunning ? "" : " (after its test had ended)"));
            e.printStackTrace();
            if (testRunning) {
                crashes.add(e);
            }
        });
    }

    @Override
    public void beforeTest(Method method) {
        crashes.clear();
        testRunning = true;
        try {
            Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // PathConstants fixes the download folder once per JVM, in the first test's storage
        File[] leftovers = new File(PathConstants.DOWNLOAD_DIR).listFiles();
        for (int i = 0; leftovers != null && i < leftovers.length; i++) {
            leftovers[i].delete();
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30_000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        testRunning = false;
        if (!crashes.isEmpty()) {
            throw new AssertionError("a thread of the app crashed during " + method.getName(), crashes.get(0));
        }
    }
}
