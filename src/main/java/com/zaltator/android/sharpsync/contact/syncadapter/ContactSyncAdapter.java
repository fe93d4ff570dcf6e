/*
 * Forwards each framework sync for an account to a remote service over ISyncService and reports
 * the outcome through the framework's SyncResult. The constructor starts the bind. The connection
 * callback publishes the proxy in a volatile field and wakes a thread blocked in waitForService.
 * onPerformSync calls sync on the current proxy, or rebinds and waits up to ten seconds first if
 * there is none. Both the sync call and the cancel calls send syncMode, whose value is 1.
 */
package com.zaltator.android.sharpsync.contact.syncadapter;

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

/**
 * Sync adapter that hands each sync to SharpSyncService. The SyncResult returned by the service is
 * logged and copied back into the framework's SyncResult.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {
	private Context context = null;
	private final AccountManager accountManager;
	/**
	 * The int sent to the service by sync and cancel in this class. Its value is 1.
	 */
	int syncMode = 1;
	int syncOption = 2;
	/**
	 * Set by the connection callbacks on the main thread and read on sync threads. volatile
	 * publishes each change without a lock. It is null before the first connection and after a
	 * disconnect.
	 */
	volatile ISyncService syncService;

	/**
	 * The bind finishes later on the main thread, so an early sync may find syncService still
	 * null.
	 */
	public ContactSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
		accountManager = AccountManager.get(context);
		bindSyncService();
	}

	/**
	 * BIND_AUTO_CREATE creates the named service if needed. The boolean result is discarded by
	 * both callers.
	 */
	private boolean bindSyncService() {
		Intent bindIntent = new Intent();
		bindIntent.setClassName("com.zaltator.android.sharpsync",
				"com.zaltator.android.sharpsync.service.SharpSyncService");
		return context.bindService(bindIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Runs on the adapter's own worker thread, which is why blocking in waitForService and in the
	 * Binder call is acceptable.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Log.e("ContactSyncAdapter", "onPerformSync()...start..");
		LogTool.d("ContactSyncAdapter", "onPerformSync() syncResult = "
				+ syncResult);
		// When not connected, rebind and wait for up to ten seconds. On timeout or interrupt the
		// sync ends with an I/O error counted in syncResult.
		ISyncService service = syncService;
		if (service == null) {
			bindSyncService();
			if (!waitForService()) {
				// Counting an I/O exception marks the run as a soft error, so the framework will
				// retry it later.
				syncResult.stats.numIoExceptions++;
				return;
			}
			try {
				// Uses the field, since the local copy was taken before the wait and is still
				// null.
				SyncResult syncResultTmp = syncService.sync(account.name,
						account.type, syncMode, syncResult);
				if (syncResultTmp != null) {
					// The returned object is a separate copy from Binder. Without this step, the
					// framework would never see the service's counts. When the service returns
					// null, syncResult keeps whatever it already held.
					copySyncResult(syncResult, syncResultTmp);
				}
				LogTool.d("ContactSyncAdapter",
						"syncService.sync syncResult syncResultTMP = null");
				Log.e("ContactSyncAdapter",
						"onPerformSync()!!!!!!!!!!!!!!!!!!!!!!!!!!!...end.. syncResultTMP = "
								+ null);
				Log.e("ContactSyncAdapter",
						"onPerformSync()!!!!!!!!!!!!!!!!!!!!!!!!!!!...end.. syncResult = "
								+ syncResultTmp);
			} catch (RemoteException e) {
				// Logged and counted as an I/O error in syncResult.
				e.printStackTrace();
				syncResult.stats.numIoExceptions++;
			}
		} else {
			try {
				// Uses the snapshot taken above, so a concurrent disconnect cannot turn this
				// reference null between the check and the call.
				SyncResult syncResultTmp = service.sync(account.name,
						account.type, syncMode, syncResult);
				if (syncResultTmp != null) {
					copySyncResult(syncResult, syncResultTmp);
				}
				LogTool.d("ContactSyncAdapter",
						"syncService.sync syncResult syncResultTMP = null");
				Log.e("ContactSyncAdapter",
						"onPerformSync()!!!!!!!!!!!!!!!!!!!!!!!!!!!...end.. syncResultTMP = "
								+ null);
				Log.e("ContactSyncAdapter",
						"onPerformSync()!!!!!!!!!!!!!!!!!!!!!!!!!!!...end.. syncResult = "
								+ syncResultTmp);
			} catch (RemoteException e) {
				e.printStackTrace();
				syncResult.stats.numIoExceptions++;
			}
		}
		Log.e("ContactSyncAdapter", "onPerformSync()...end..");
	}

	/**
	 * Copies the flags, delayUntil and every stats counter by plain assignment. For example, a
	 * local numIoExceptions of 2 and a returned value of 0 leave 0.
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
			// Shares its monitor with waitForService. The notify is only legal while holding it,
			// and it releases a waiting sync thread.
			synchronized (serviceConnection) {
				syncService = ISyncService.Stub.asInterface(service);
				serviceConnection.notify();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Forces the next onPerformSync down the rebind-and-wait branch.
			syncService = null;
		}

	};

	// Waits up to ten seconds for the service connection to be established.
	private final boolean waitForService() {
		// Testing for null and calling wait inside one synchronized block means notify cannot fire
		// unseen between the two steps. For example, a connection after 2 s returns true, while
		// silence for 10000 ms returns false.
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
				// wait can return after its timeout, or spuriously, with nothing connected, hence
				// the second test.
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
		try {
			// Reads the field once, so a disconnect after the null check cannot cause a call on
			// null.
			ISyncService service = syncService;
			if (service != null) {
				service.cancel(syncMode);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// The base implementation then interrupts the sync thread, whatever happened with the
		// remote cancel.
		super.onSyncCanceled();
	}

	@Override
	public void onSyncCanceled(Thread thread) {
		Log.v("ContactSyncAdapter", "onSyncCanceled(Thread thread) ");
		try {
			ISyncService service = syncService;
			if (service != null) {
				service.cancel(syncMode);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onSyncCanceled(thread);
	}
}
