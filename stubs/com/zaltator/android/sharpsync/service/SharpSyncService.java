/*
 * Stand-in for the SharpSync app's sync service (another app, package
 * com.zaltator.android.sharpsync), which the calendar and contact sync adapters bind. It keeps
 * the requests it is handed and answers each sync with the SyncResult it was given; the calendar
 * and contact data it would exchange with its server are not here.
 */
package com.zaltator.android.sharpsync.service;

import android.app.Service;
import android.content.Intent;
import android.content.SyncResult;
import android.os.IBinder;

import com.zaltator.android.sharpsync.ISyncService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharpSyncService extends Service {

    /** "sync <account name> <account type> <mode>" or "cancel <mode>", oldest first. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private final ISyncService.Stub binder = new ISyncService.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void configure(int attr, long value, boolean setOrGet, float valueFloat, double valueDouble, String valueStr) {
            REQUESTS.add("configure " + attr);
        }

        @Override
        public SyncResult sync(String accountName, String accountType, int syncMode, SyncResult syncResult) {
            REQUESTS.add("sync " + accountName + " " + accountType + " " + syncMode);
            return syncResult;
        }

        @Override
        public void cancel(int syncMode) {
            REQUESTS.add("cancel " + syncMode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
