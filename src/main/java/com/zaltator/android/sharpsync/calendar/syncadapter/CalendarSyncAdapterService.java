package com.zaltator.android.sharpsync.calendar.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts CalendarSyncAdapter for the sync manager (action android.content.SyncAdapter,
 * res/xml/account_sync_calendar.xml).
 */
public class CalendarSyncAdapterService extends Service {
	private static CalendarSyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (CalendarSyncAdapterService.class) {
			if (syncAdapter == null) {
				syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
