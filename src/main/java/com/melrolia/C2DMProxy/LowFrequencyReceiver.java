/*
 * Listens for broadcasts and, when one carries the data agent's low-frequency action, only writes
 * a debug log; any other action does nothing.
 */
package com.melrolia.C2DMProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrolia.C2DMProxy.Util.LogTool;

public class LowFrequencyReceiver extends BroadcastReceiver {
	private static final String TAG = LowFrequencyReceiver.class.getSimpleName();
    public LowFrequencyReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
		if ("com.evenwell.dataagent.ACTION_LOW_FREQUENCY".equals(intent.getAction())){
			LogTool.d(TAG, "com.evenwell.dataagent.ACTION_LOW_FREQUENCY");
    	}
    }

}
