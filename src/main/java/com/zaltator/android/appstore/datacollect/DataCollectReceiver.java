/*
 * Handles the alarm broadcast scheduled by DataCollectAlarm by calling DataCollector.uploadAll
 * from onReceive, whatever the action.
 */
package com.zaltator.android.appstore.datacollect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataCollectReceiver extends BroadcastReceiver {
	private static final String TAG = "DataCollectReceiver";
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		Log.d(TAG, "DataCollectReceiver  onReceive action=" + intent.getAction());
		DataCollector.uploadAll();
	}
}
