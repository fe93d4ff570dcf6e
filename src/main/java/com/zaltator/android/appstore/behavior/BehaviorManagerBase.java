package com.zaltator.android.appstore.behavior;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The behaviour log: records (events as text records, device info, ...) appended in their binary
 * form (BehaviorRecord.write, read back by BehaviorFactory) to a file in the app's files folder.
 * Records added before a context is set wait in memory.
 */
public abstract class BehaviorManagerBase {

    public static final String LOG_FILE = "behavior.log";

    private final ArrayList<BehaviorRecord> pending = new ArrayList<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "behavior_log");
        t.setDaemon(true);
        return t;
    });
    private File logFile;

    public synchronized void setContext(Context context) {
        if (context != null && logFile == null) {
            logFile = new File(context.getApplicationContext().getFilesDir(), LOG_FILE);
            flush();
        }
    }

    /** Logs an event as a text record. */
    public void logEvent(EventInfo event) {
        addBehavior(new TextBehavior(event.toString()));
    }

    public void addEvent(EventInfo event) {
        logEvent(event);
    }

    public synchronized void addBehavior(BehaviorRecord record) {
        pending.add(record);
        if (logFile != null) {
            flush();
        }
    }

    private void flush() {
        final ArrayList<BehaviorRecord> records = new ArrayList<>(pending);
        pending.clear();
        final File file = logFile;
        writer.execute(() -> {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file, true))) {
                for (BehaviorRecord record : records) {
                    record.write(out);
                }
            } catch (Exception e) {
                Log.e("BehaviorManagerBase", "write " + file, e);
            }
        });
    }
}
