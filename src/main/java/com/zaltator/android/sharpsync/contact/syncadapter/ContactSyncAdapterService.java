package com.zaltator.android.sharpsync.contact.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts ContactSyncAdapter for the sync manager (action android.content.SyncAdapter,
 * res/xml/account_sync_contacts.xml).
 */
public class ContactSyncAdapterService extends Service {
	private static ContactSyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (ContactSyncAdapterService.class) {
			if (syncAdapter == null) {
				syncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
