/*
 * Schedules a daily wake-up broadcast to DataCollectReceiver at a random minute in the early hours
 * of the next day. setAlarm reads next_upload_time from the data_collect preferences. Only when
 * that time has already passed does it pick a new time, save it and register it with AlarmManager.
 */
package com.zaltator.android.appstore.datacollect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.preferences.PreferencesCenter;

import java.util.Calendar;
import java.util.Random;

public class DataCollectAlarm {
	private static final String TAG = "a";

	// 明天凌晨 1 点到 5 点之间的随机时刻
	private static long computeTomorrowUploadTime() {
		// Seconds and milliseconds keep their current values. For example, with now at 22:30:15 on
		// day D, hour 3 and minute 12 give D+1 03:12:15, so the hour lies in 1..4 and the minute
		// in 0..59.
		long time = TimerManager.getInstance().getCurrentTime();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		Random random = new Random();
		calendar.set(Calendar.MINUTE, random.nextInt(60));
		calendar.set(Calendar.HOUR_OF_DAY, 1 + random.nextInt(4));
		calendar.add(Calendar.DATE, 1);
		long uploadTime = calendar.getTimeInMillis();
		Log.d(TAG, " getTomorrowUploadTime=" + time);
		return uploadTime;
	}

	// 若已为明天安排好闹钟，则无需重复安排
	private static boolean isAlarmScheduledForTomorrow() {
		// The default is 0 when no alarm has ever been saved, which makes the check below false.
		long oldtime = PreferencesCenter.getInstance("data_collect").getPreferences().getLong("next_upload_time", 0L);
		long time = TimerManager.getInstance().getCurrentTime();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.add(Calendar.DATE, 1);
		long newtime = calendar.getTimeInMillis();
		Log.d(TAG, "oldtime=" + oldtime + " newtime=" + newtime);
		// True only if the stored time is still ahead of now, as for a time later tonight or one
		// after midnight that has not been reached yet. The default 0, or a time that has already
		// passed, means a new alarm is needed.
		return (oldtime/1000) > (time/1000);
	}

	public static void setAlarm(Context ctx) {
		Log.d(TAG, "setAlarm");
		SharedPreferences prefs = PreferencesCenter.getInstance("data_collect").getPreferences();
		// The time is saved before scheduling, so calls that come before the alarm fires take the
		// else branch and leave the existing alarm alone.
		if (!isAlarmScheduledForTomorrow()) {
			long time = computeTomorrowUploadTime();
			prefs.edit().putLong("next_upload_time", time).apply();
			// The fixed request code 1000 makes every call target the same PendingIntent.
			scheduleBroadcast(ctx, time, 1000);
		} else {
			Log.d(TAG, "ignore setalarm");
		}
	}
	
	private static void scheduleBroadcast(Context ctx, long time, int requestCode) {
		Intent intent = new Intent(ctx, DataCollectReceiver.class);
		intent.setAction("com.zaltator.android.appstore.ACTION_DATA_COLLECT");
		// Lets the broadcast reach the app even while it is in the stopped state.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The same context, request code and intent resolve to the same PendingIntent, so any
		// earlier alarm is removed before the new one is set.
		am.cancel(pendingIntent);
		// RTC_WAKEUP fires at wall-clock time and wakes the device; on newer Android versions set
		// may deliver the alarm inexactly.
		am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}
}
