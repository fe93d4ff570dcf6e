/*
 * Installs a process-wide uncaught-exception handler that, on a crash, writes device info and the
 * stack trace to a log file on external storage, prunes old logs and kills the process. It also
 * counts crashes that happen within 5.5 s of construction in a private preference file. A timer
 * clears that counter 11 s after construction unless a crash has begun, so early crashes in
 * consecutive launches accumulate. When the stored count is 2 before the current crash is added,
 * app data is wiped but the central preference files are kept; above 2 they are wiped too. install
 * must be called on the main thread, and the static appContext it sets is what getBaseDir relies
 * on.
 */
package com.zaltator.android.appstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Static so the static directory getters can use it; null until install constructs a handler.
     */
    private static Context appContext;
    private static File logDir;
    private static File baseDir;
    /**
     * Used both for the log file name and for the time field of the device info.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
    /**
     * Reference point for the 5.5 s startup window; elapsedRealtime is unaffected by wall-clock
     * changes.
     */
    private final long startTime;
    /**
     * Written on the crashing thread and read by the timer thread, so a crash inside the 11 s
     * window keeps the counter from being reset.
     */
    private boolean crashing = false;

    private CrashHandler(Context context) {
        appContext = context.getApplicationContext();
        startTime = SystemClock.elapsedRealtime();
        // The 11 s countdown starts at the same moment as startTime.
        scheduleCounterReset();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("AppStoreCrashHandler", "SystemUI uncaughtException!!!");
        try {
            handleCrash(e);
        } catch (Throwable throwable) {
            Log.e("AppStoreCrashHandler", "AppStoreCrashHandler", throwable);
        }
        // Reached whether or not handleCrash threw, so the process is still killed after handling.
        exitProcess();
    }

    private void handleCrash(Throwable e) {
        // Set before anything else so a reset task firing during crash handling leaves the counter
        // alone.
        crashing = true;
        try {
            // Kept in its own try so a failure while wiping data does not stop the crash log from
            // being written.
            handleCrashOnStartup();
        } catch (Throwable throwable) {
            Log.e("AppStoreCrashHandler", "AppStoreCrashHandler", throwable);
        }

        try {
            StringBuilder sb = new StringBuilder();
            sb.append(buildDeviceInfo());
            // Empty when any throwable in the cause chain is an UnknownHostException, so such
            // crashes are logged with device info only.
            sb.append(getStackTrace(e));
            String crashLog = sb.toString();
            if (!TextUtils.isEmpty(crashLog)) {
                Log.e("AppStoreCrashHandler", crashLog);
                writeCrashLog(crashLog);
                // Pruning runs after writing, so the file just written counts toward the 60 kept.
                cleanOldLogs();
            }
        } catch (Throwable th) {
            Log.e("AppStoreCrashHandler", "AppStoreCrashHandler", th);
        }
    }

    private static final String SP_CRASH_HANDLER = "sp_crash_handler";
    private static final String SP_CRASH_TIMES_ON_STARTUP = "sp_crash_times_on_startup";

    /**
     * 启动后短时间内Crash时累加计数
     * 计数为2时，清除本应用在databases, files, shared_prefs(保留SharedPreferencesCenter)和外部存储目录中的数据
     * 计数大于2时，连SharedPreferencesCenter一并清除
     */
    private void handleCrashOnStartup() {
        Log.e("AppStoreCrashHandler", "handleCrashOnStartup, CRASH TIME : " + Math.abs(SystemClock.elapsedRealtime() - startTime) + "ms");
        if (Math.abs(SystemClock.elapsedRealtime() - startTime) < 5500) {
            SharedPreferences sp = appContext.getSharedPreferences(SP_CRASH_HANDLER, Context.MODE_PRIVATE);
            int crashTimesOnStartUp = sp.getInt(SP_CRASH_TIMES_ON_STARTUP, 0);
            Log.e("AppStoreCrashHandler", "handleCrashOnStartup, crashTimesOnStartUp = " + crashTimesOnStartUp);
            // Compares the count before this crash is added: early crashes with stored values 0
            // and 1 are only counted, the third wipes data keeping the central preferences, and
            // every later one wipes those as well. Example: a crash at 3000 ms with a stored 2
            // wipes and stores 3; a crash at 6000 ms leaves the counter unchanged.
            if (crashTimesOnStartUp == 2) {
                restoreAppData(false);
            } else if (crashTimesOnStartUp > 2) {
                restoreAppData(true);
            }
            // commit writes synchronously, so the new count is on disk before the process is
            // killed.
            sp.edit().putInt(SP_CRASH_TIMES_ON_STARTUP, crashTimesOnStartUp + 1).commit();
        }
    }

    private void scheduleCounterReset() {
        // A Timer runs its task on its own background thread.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the one-shot task lets the timer thread end after this run.
                t.cancel();
                if (crashing) {
                    Log.e("AppStoreCrashHandler", "app crash on startup, cancel reset task");
                    return;
                }
                Log.e("AppStoreCrashHandler", "clearCrashCounterDelayed");
                SharedPreferences sp = appContext.getSharedPreferences(SP_CRASH_HANDLER, Context.MODE_PRIVATE);
                // Once the app has survived 11 s the count returns to 0, so only crashes in
                // consecutive short-lived launches add up.
                sp.edit().putInt(SP_CRASH_TIMES_ON_STARTUP, 0).apply();
            }
        }, 11000);
    }

    /**
     * With isSeverity true the central preference files are deleted too; the crash-counter file is
     * kept in both modes so the count survives the wipe.
     */
    private void restoreAppData(boolean isSeverity) {
        Log.e("AppStoreCrashHandler", "handleCrashAndRestore : clearAll = " + isSeverity);
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper because a Toast needs a looper thread.
            handler.post(() -> Toast.makeText(appContext, R.string.as_crash_handler_tip, Toast.LENGTH_LONG).show());

            // Context.getDataDir exists from API level 24 on.
            File dataDir = appContext.getDataDir();
            Log.e("AppStoreCrashHandler", "dataDir : " + dataDir);

            // 删除databases
            File dbDir = new File(dataDir, "databases");
            if (dbDir.exists()) {
                File[] files = dbDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only direct children are deleted; File.delete fails on a non-empty
                        // subdirectory and its result is ignored.
                        file.delete();
                        Log.e("AppStoreCrashHandler", "delete file : " + file);
                    }
                }
            }

            // 保留sp_crash_handler，非clearAll时也保留SharedPreferencesCenter
            File spDir = new File(dataDir, "shared_prefs");
            if (spDir.exists()) {
                File[] files = spDir.listFiles(new FileFilter(isSeverity));
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                        Log.e("AppStoreCrashHandler", "delete file : " + file);
                    }
                }
            }

            // 删除files
            File fileDir = new File(dataDir, "files");
            if (fileDir.exists()) {
                File[] files = fileDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                        Log.e("AppStoreCrashHandler", "delete file : " + file);
                    }
                }
            }

            // 删除外部存储中的应用目录
            File cacheDir = appContext.getExternalCacheDir();
            // External data is handled last, so if getExternalCacheDir returns null the exception
            // is caught below after internal data has already been removed.
            File extDataDir = new File(cacheDir.getParentFile().getAbsolutePath()); // /sdcard/Android/data/<packagename>
            Log.e("AppStoreCrashHandler", "extDataDir : " + extDataDir);
            FileUtils.deleteDirectory(extDataDir.getAbsolutePath());
        } catch (Throwable throwable) {
            Log.e("AppStoreCrashHandler", "AppStoreCrashHandler", throwable);
        }
    }

    private void writeCrashLog(String crashLog) {
        // Names follow crashlog-yyyy-MM-dd_HH.mm.ss.txt. A second crash within the same second
        // overwrites the file.
        File file = new File(getLogDir(), "crashlog-" + dateFormat.format(new Date()) + ".txt");
        Log.e("AppStoreCrashHandler", "crash log : " + file.getAbsolutePath());
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // getBytes uses the platform default charset; write failures are only logged.
            os.write(crashLog.getBytes());
        } catch (Exception ex) {
            Log.e("AppStoreCrashHandler", "AppStoreCrashHandler", ex);
        } finally {
            if (os != null) try {
                os.close();
            } catch (Exception ignore) {
            }
        }
    }

    private void cleanOldLogs() {
        Log.e("AppStoreCrashHandler", "cleanOldLogs");
        File[] files = getLogDir().listFiles();
        if (files == null) {
            return;
        }

        final int MAX_LOG_COUNT = 60;

        // Example: with 65 files, sorting newest first and deleting indices 60 to 64 removes the
        // five oldest.
        if (files.length > MAX_LOG_COUNT) {
            // Modified时间降序排列
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByModified((File) o1, (File) o2);
                }

                public int compareByModified(File f1, File f2) {
                    long m1 = f1.lastModified(), m2 = f2.lastModified();
                    // Arguments are swapped so newer files sort first.
                    return Long.compare(m2, m1);
                }
            });
            // 删只保留最新的60(MAX_LOG_COUNT)个文件
            for (int i = MAX_LOG_COUNT, l = files.length; i < l; i++) {
                files[i].delete();
            }
        }
    }

    private String buildDeviceInfo() {
        final String sep = "\n";
        try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            StringBuilder sb = new StringBuilder();
            sb.append("product : ").append(Build.MODEL).append(sep)
                    .append("versionCode : ").append(pi.versionCode).append(sep)
                    .append("versionName : ").append(pi.versionName).append(sep)
                    .append("time : ").append(dateFormat.format(new Date())).append(sep);
            return sb.toString();
        } catch (Exception ex) {
            // Returning null makes the caller's StringBuilder append the text null in place of the
            // device block, while the stack trace is still logged.
            return null;
        }
    }

    public static File getLogDir() {
        // Created once and cached; the mkdirs result is only logged, so the returned directory may
        // not exist.
        if (logDir == null) {
            File base = getBaseDir();
            logDir = new File(base, "log");
            if (!logDir.exists()) {
                Log.e("AppStoreCrashHandler", "make dir : " + logDir.mkdirs());
            }
        }
        return logDir;
    }

    public static File getBaseDir() {
        // Returns null until install has set appContext; getLogDir then passes a null parent,
        // which yields a relative log path.
        if (baseDir == null && appContext != null) {
            // Normally the same directory restoreAppData deletes, so a wipe also removes earlier
            // crash logs.
            baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "Android" + File.separator + "data" + File.separator + appContext.getPackageName());
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
        }
        return baseDir;
    }

    private void exitProcess() {
        ActivityTracker.finishAll();
        Process.killProcess(Process.myPid());
        // Follows in case killProcess returns.
        System.exit(0);
    }

    public static void install(Context context) {
        // 仅在主线程中调用时才安装
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // Calls from other threads are ignored silently, leaving any earlier default handler
            // in place.
            return;
        }
        // The previous default handler is replaced without being chained to, so it does not run
        // for later crashes.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
    }

    public static String getStackTrace(Throwable th) {
        if (th == null) {
            return "";
        }

        Throwable tr = th;
        while (tr != null) {
            // Checks every level of the cause chain, so a lookup failure at any depth suppresses
            // the whole trace.
            if (tr instanceof UnknownHostException) {
                return "";
            }
            tr = tr.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        th.printStackTrace(pw);
        pw.flush();

        return sw.toString();
    }

    public class FileFilter implements java.io.FileFilter {
        private boolean isSeverity;

        public FileFilter(boolean isSeverity) {
            this.isSeverity = isSeverity;
        }

        @Override
        public boolean accept(File f) {
            // Prefix match keeps the crash-counter file in both modes.
            if (f.getName().startsWith(SP_CRASH_HANDLER)) {
                return false;
            }
            if (isSeverity) {
                return true;
            }
            // In the milder mode, files whose names start with SharedPreferencesCenter are kept as
            // well.
            return !f.getName().startsWith("SharedPreferencesCenter");
        }
    }
}
