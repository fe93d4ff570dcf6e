/*
 * Carries out the framework's sync requests by forwarding them to a remote service through
 * ISyncService. The constructor starts binding. The connection callback stores the proxy in a
 * volatile field and wakes any thread waiting in waitForService. onPerformSync uses the stored
 * proxy, or rebinds and waits up to ten seconds when none is set. It then calls sync with the
 * framework's SyncResult and copies the returned flags and counters back into it. Cancellation is
 * forwarded to the service before the framework's own cancel handling runs.
 */
package com.zaltator.android.sharpsync.calendar.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.C2DMProxy.Util.LogTool;
import com.zaltator.android.sharpsync.ISyncService;

public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {
	private Context context = null;
	private final AccountManager accountManager;
	int syncMode = 1;
	/**
	 * The int sent to the service by both sync and cancel in this class. Its value is 2.
	 */
	int syncOption = 2;
	/**
	 * Written by the connection callbacks and read by sync threads. volatile makes the new value
	 * visible without locking. It is null until connected and again after a disconnect.
	 */
	volatile ISyncService syncService;

	/**
	 * Binding completes asynchronously, so syncService may still be null when the first sync
	 * arrives.
	 */
	public CalendarSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
		accountManager = AccountManager.get(context);
		bindSyncService();
	}

	/**
	 * Binds by explicit package and class name. BIND_AUTO_CREATE starts the service if it is not
	 * running. Both callers ignore the returned boolean.
	 */
	private boolean bindSyncService() {
		Intent bindIntent = new Intent();
		bindIntent.setClassName("com.zaltator.android.sharpsync",
				"com.zaltator.android.sharpsync.service.SharpSyncService");
		return context.bindService(bindIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * AbstractThreadedSyncAdapter runs this on its own worker thread, so the blocking wait and the
	 * synchronous Binder call do not stall the main thread.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Log.e("ContactSyncAdapter", "onPerformSync()...start..");
		LogTool.d("ContactSyncAdapter", "onPerformSync() syncResult = "
				+ syncResult);
		// When not connected, rebind and block for up to ten seconds. On failure an I/O error is
		// recorded in syncResult and the method returns.
		ISyncService service = syncService;
		if (service == null) {
			bindSyncService();
			if (!waitForService()) {
				// A counted I/O exception is a soft error, which lets the framework reschedule the
				// sync later.
				syncResult.stats.numIoExceptions++;
				return;
			}
			try {
				// The field is read here, not the local copy, because the local was taken before
				// waiting and is still null.
				SyncResult syncResultTmp = syncService.sync(account.name,
						account.type, syncOption, syncResult);
				if (syncResultTmp != null) {
					LogTool.d("ContactSyncAdapter",
							"syncService.sync syncResult before setValue = "
									+ syncResultTmp);
					// Binder delivers a new SyncResult object, while the framework only inspects
					// the instance it passed in, so the values must be copied into it. For
					// example, a returned numInserts of 3 sets syncResult.stats.numInserts to 3.
					copySyncResult(syncResult, syncResultTmp);
				} else {
					LogTool.d("ContactSyncAdapter",
							"syncService.sync syncResult syncResultTMP = null");
				}
				Log.e("ContactSyncAdapter",
						"onPerformSync()!!!!!!!!!!!!!!!!!!!!!!!!!!!...end.. syncResultTMP = "
								+ syncResultTmp);
				Log.e("ContactSyncAdapter",
						"onPerformSync()!!!!!!!!!!!!!!!!!!!!!!!!!!!...end.. syncResult = "
								+ syncResult);
			} catch (RemoteException e) {
				// Logged and recorded in syncResult as an I/O error.
				syncResult.stats.numIoExceptions++;
				e.printStackTrace();
			}
		} else {
			try {
				SyncResult syncResultTmp = service.sync(account.name,
						account.type, syncOption, syncResult);
				if (syncResultTmp != null) {
					LogTool.d("ContactSyncAdapter",
							"syncService.sync syncResult before setValue = "
									+ syncResultTmp);
					copySyncResult(syncResult, syncResultTmp);
				} else {
					LogTool.d("ContactSyncAdapter",
							"syncService.sync syncResult syncResultTMP = null");
				}
				Log.e("ContactSyncAdapter",
						"onPerformSync()!!!!!!!!!!!!!!!!!!!!!!!!!!!...end.. syncResultTMP = "
								+ syncResultTmp);
				Log.e("ContactSyncAdapter",
						"onPerformSync()!!!!!!!!!!!!!!!!!!!!!!!!!!!...end.. syncResult = "
								+ syncResult);
			} catch (RemoteException e) {
				syncResult.stats.numIoExceptions++;
				e.printStackTrace();
			}
		}
		Log.e("ContactSyncAdapter", "onPerformSync()...end..");
	}

	/**
	 * Overwrites rather than adds, so any counter already in syncResult is replaced. For example,
	 * an earlier numIoExceptions of 1 becomes the service's value, even 0.
	 */
	private void copySyncResult(SyncResult syncResult,
			SyncResult syncResultTmp) {
		syncResult.tooManyDeletions = syncResultTmp.tooManyDeletions;
		syncResult.tooManyRetries = syncResultTmp.tooManyRetries;
		syncResult.databaseError = syncResultTmp.databaseError;
		syncResult.fullSyncRequested = syncResultTmp.fullSyncRequested;
		syncResult.partialSyncUnavailable = syncResultTmp.partialSyncUnavailable;
		syncResult.moreRecordsToGet = syncResultTmp.moreRecordsToGet;
		syncResult.delayUntil = syncResultTmp.delayUntil;

		syncResult.stats.numAuthExceptions = syncResultTmp.stats.numAuthExceptions;
		syncResult.stats.numIoExceptions = syncResultTmp.stats.numIoExceptions;
		syncResult.stats.numParseExceptions = syncResultTmp.stats.numParseExceptions;
		syncResult.stats.numConflictDetectedExceptions = syncResultTmp.stats.numConflictDetectedExceptions;
		syncResult.stats.numInserts = syncResultTmp.stats.numInserts;
		syncResult.stats.numUpdates = syncResultTmp.stats.numUpdates;
		syncResult.stats.numDeletes = syncResultTmp.stats.numDeletes;
		syncResult.stats.numEntries = syncResultTmp.stats.numEntries;
		syncResult.stats.numSkippedEntries = syncResultTmp.stats.numSkippedEntries;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Locks the same monitor as waitForService. notify must hold it, and it wakes a thread
			// blocked in wait.
			synchronized (serviceConnection) {
				syncService = ISyncService.Stub.asInterface(service);
				serviceConnection.notify();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field makes the next sync rebind and wait rather than call a dead
			// proxy.
			syncService = null;
		}

	};

	// Waits up to ten seconds for the service connection to be established.
	private final boolean waitForService() {
		// The null check and the wait happen under one lock, so a connection that arrives between
		// them cannot be missed. For example, a connection after 3 s wakes the wait and returns
		// true, while none within 10000 ms returns false.
		synchronized (serviceConnection) {
			if (syncService == null) {
				Log.d("ContactSyncAdapter", "service not yet connected");
				try {
					serviceConnection.wait(10 * 1000);
				} catch (InterruptedException e) {
					Log.wtf("ContactSyncAdapter",
							"InterrupedException waiting for EasService to connect");
					return false;
				}
				// Rechecked because wait also returns on timeout, or spuriously, without any
				// connection.
				if (syncService == null) {
					Log.wtf("ContactSyncAdapter",
							"timed out waiting for EasService to connect");
					return false;
				}
			}
		}
		return true;
	}

	public void onSyncCanceled() {
		Log.v("ContactSyncAdapter", "onSyncCanceled() ");
		ISyncService service = syncService;
		if (service != null) try {
			// A remote failure is only printed. The framework's cancel handling below still runs.
			service.cancel(syncOption);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onSyncCanceled();
	}

	/**
	 * The per-thread form. It sends the same syncOption regardless of which thread is cancelled.
	 */
	public void onSyncCanceled(Thread thread) {
		Log.v("ContactSyncAdapter", "onSyncCanceled(Thread thread) ");
		ISyncService service = syncService;
		if (service != null) try {
			service.cancel(syncOption);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onSyncCanceled(thread);
	}
}
