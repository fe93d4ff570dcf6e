/*
 * Handles a broadcast only on devices that report the DataCollect system feature. It sets the
 * DataCollect app key to 81, then hands the low-frequency step to DataCollect and drops any
 * exception that step throws.
 */
package com.cylara.willcloud.athenasdk.AppInfoCollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evenwell.DataCollect.DataCollect;
import com.evenwell.DataCollect.DataConfig;

public class LowFrequencyReceiver extends BroadcastReceiver {
    
    public LowFrequencyReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	PackageManager pm = context.getPackageManager();
    	
		if(!pm.hasSystemFeature("com.evenwell.DataCollect")){
			
			return;
		}
		
		try {
			DataConfig.setAppKey(context, 81);
			
			DataCollect.handleLowFrequceny(context);
		} catch (Exception e) {
			
		}
		
    }
}
