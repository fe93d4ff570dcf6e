/*
 * Keeps two static lists of this app's activities: every registered one, used by finishAll, and
 * those currently resumed, ordered with the most recent last. Lifecycle callbacks must pair
 * addActivity with removeActivity and onResume with onPause, since nothing else updates the lists.
 * The resumed list drives getTopActivity and isVisible, and when it becomes empty the app is
 * treated as backgrounded: the time is recorded and the download manager is told.
 */
package com.zaltator.android.appstore.manager;

import android.app.Activity;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.datacollect.DataCollector;
import com.zaltator.android.appstore.download.DownloadManager;

import java.util.ArrayList;

/**
 * 应用内跟踪Activity的Resumed/Paused事件
 */
public class ActivityTracker {

	private static ArrayList<Activity> activities = new ArrayList<>();
	/**
	 * Removing before re-adding in onResume moves a re-resumed activity to the end, so no activity
	 * appears twice and the last element is the most recently resumed one.
	 */
	private static ArrayList<Activity> resumedActivities = new ArrayList<>();
	/**
	 * Holds -1 while any activity is resumed and the current time once the last resumed activity
	 * pauses, so it marks when the app went to the background.
	 */
	private static long lastResumeTime;
	private static int resumedCount;

	public static void addActivity(Activity activity) {
		synchronized (ActivityTracker.class) {
			if (activities.contains(activity)) {
				activities.remove(activity);
			}
			activities.add(activity);
		}
	}

	public static void removeActivity(Activity activity) {
		synchronized (ActivityTracker.class) {
			activities.remove(activity);
		}
	}

	public static void onResume(Activity activity) {
		synchronized (ActivityTracker.class) {
			if (resumedActivities.contains(activity)) {
				resumedActivities.remove(activity);
			}
			resumedActivities.add(activity);
		}
		lastResumeTime = -1;
		DataCollector.getInstance().resumeLoopChecker();
	}

	public static void onPause(Activity activity) {
		synchronized (ActivityTracker.class) {
			resumedActivities.remove(activity);
		}
		if (resumedActivities.isEmpty()) {
			Log.e("ActivityManager", "Resumed Activity is Empty");
			lastResumeTime = TimerManager.getInstance().getCurrentTime();
			AppStoreWrapper.getInstance().isSilentUpgradeAllowed();
			DownloadManager.getInstance().onAppBackground();
		}
	}

	/**
	 * Calls finish on each live activity and skips null, destroyed or finishing ones; any
	 * exception silently ends the loop.
	 */
	public static void finishAll() {
		synchronized (ActivityTracker.class) {
			try {
				if (activities.size() == 0) {
					return;
				}
				for (Activity activity : activities) {
					if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
						continue;
					}
					activity.finish();
				}
			} catch (Throwable ignore) {
			}
			System.gc();
		}
	}

	public static Activity getTopActivity() {
		if (resumedActivities.isEmpty()) {
			return null;
		}
		// The last entry can be stale, so it is returned only if the system still reports it as
		// resumed.
		Activity activity = resumedActivities.get(resumedActivities.size() - 1);
		try {
			if (activity.isResumed()) {
				return activity;
			}
		} catch (Throwable throwable) {
			Log.e("ActivityManager", "ActivityManager", throwable);
		}
		return null;
	}

	public static long getResumedDuration() {
		// Gives the time since the last activity paused, or -1 while in the foreground or if the
		// timer has not advanced; for example, a pause at 1000 and a current time of 4000 give
		// 3000.
		if (lastResumeTime <= 0 || TimerManager.getInstance().getCurrentTime() <= lastResumeTime) {
			return -1;
		}
		return TimerManager.getInstance().getCurrentTime() - lastResumeTime;
	}


	public static boolean isVisible() {
		return !resumedActivities.isEmpty();
	}
}
