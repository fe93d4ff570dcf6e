package com.zaltator.android.appstore.behavior;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.datacollect.umeng.UMWrapper;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.ExtSearchEngine;
import com.zaltator.android.appstore.manager.RequestManager2;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DeviceInfo;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends ad tracking URLs for apps that carry report lists, and keeps per-package progress only in
 * memory for the life of the instance.
 */
public class ExtSearchTracker {
	private final HashMap<String, AppInfo> adCache = new HashMap<String, AppInfo>();
	/**
	 * The last operation executed per package: 0 once the ad info is cached, then 2, 3 or 4.
	 */
	private final HashMap<String, Integer> trackStates = new HashMap<String, Integer>();
	/**
	 * Packages found already installed at show or click time; every report method ignores them
	 * afterwards.
	 */
	private final ArrayList<String> reportedPackages = new ArrayList<String>();
	private static ExtSearchTracker instance;

	private final String adSpaceId = AppStoreApplication.getInstance().getResources().getString(R.string.ext_search_adspaceid);
	private final String importAdSpaceId;
	
	private ExtSearchTracker() {
		importAdSpaceId = AppStoreApplication.getInstance().getResources().getString(R.string.ext_search_adspaceid_import);
	}

	public static ExtSearchTracker getInstance() {
		if (instance == null) {
			synchronized (ExtSearchTracker.class) {
				if (instance == null) {
					instance = new ExtSearchTracker();
				}
			}
		}
		return instance;
	}

	/**
	 * Sends each show URL with placeholders filled, then one analytics event of kind 1. Items
	 * without a bindId are skipped.
	 */
	public void reportAppShown(AppInfo info, int offsetX, int offsetY) {
		if (info == null || TextUtils.isEmpty(info.bindId))
			return;
		
		if (reportedPackages.contains(info.pkg))
			return;

		Log.e("ExtSearchTrackStat", "reportAppShowed : AppInfo = " + info.pkg + "_" + info.name);
		
		if (hasPackage(info.pkg)) {
			reportedPackages.add(info.pkg);
			return;
		}

		// Track
		String spaceId = null;
		for (int i = 0; i < info.bill_report_show.size(); i++) {
			String startUrl = buildTrackUrl(info.bill_report_show.get(i), offsetX, offsetY);
			RequestManager2.getInstance().sendRequest(startUrl);
			
			// The first URL containing the ext-search space id picks that space; otherwise the
			// import space id is used.
			if (spaceId == null && startUrl.contains(adSpaceId)) {
				spaceId = adSpaceId;
			}
		}
		
		if (spaceId == null) {
			spaceId = importAdSpaceId;
		}
		
		// No analytics event is sent when the list has no URLs.
		if (info.bill_report_show.size() > 0) {
			UMWrapper.report360Ad(spaceId, 1, info);
		}
	}

	public void reportAppClicked(AppInfo info, int offsetX, int offsetY) {
		if (info == null || TextUtils.isEmpty(info.bindId))
			return;
		
		if (reportedPackages.contains(info.pkg))
			return;
		
		Log.e("ExtSearchTrackStat", "reportAppClicked : AppInfo = " + info.pkg + "_" + info.name);
		
		if (hasPackage(info.pkg)) {
			reportedPackages.add(info.pkg);
			return;
		}
		
		// Track
		String spaceId = null;
		for (int i = 0; i < info.bill_report_download.size(); i++) {
			String downloadUrl = buildTrackUrl(info.bill_report_download.get(i), offsetX, offsetY);
			RequestManager2.getInstance().sendRequest(downloadUrl);
			
			if (spaceId == null && downloadUrl.contains(adSpaceId)) {
				spaceId = adSpaceId;
			}
		}
		
		if (spaceId == null) {
			spaceId = importAdSpaceId;
		}

		if (info.bill_report_download.size() > 0) {
			UMWrapper.report360Ad(spaceId, 2, info);
		}
	}

	/**
	 * There is no installed-package check here, because after an install it would always stop the
	 * report.
	 */
	public void reportInstallSuccess(AppInfo info, int offsetX, int offsetY) {
		if (info == null || TextUtils.isEmpty(info.bindId))
			return;
		
		if (reportedPackages.contains(info.pkg))
			return;
		
		Log.e("ExtSearchTrackStat", "reportInstallSuccess : AppInfo = " + info.pkg);

		// Track
		String spaceId = null;
		for (int i = 0; i < info.bill_report_installed.size(); i++) {
			String installedUrl = buildTrackUrl(info.bill_report_installed.get(i), offsetX, offsetY);
			RequestManager2.getInstance().sendRequest(installedUrl);
			
			if (spaceId == null && installedUrl.contains(adSpaceId)) {
				spaceId = adSpaceId;
			}
		}
		
		if (spaceId == null) {
			spaceId = importAdSpaceId;
		}
		
		if (info.bill_report_installed.size() > 0) {
			UMWrapper.report360Ad(spaceId, 3, info);
		}
	}
	
	/**
	 * 只上报一次。通过记录已经启动过的应用程序来实现。
	 */
	public void reportFirstLaunch(String packageName) {
		Log.e("ExtSearchTrackStat", "reportFirstLaunchApp, packageName = " + packageName);
		if (TextUtils.isEmpty(packageName)) {
			return;
		}
		
		if (reportedPackages.contains(packageName)) {
			return;
		}
		
		// 计算是否启动过了（记录的应用）
		SharedPreferences sp = PreferencesCenter.getInstance().getPreferences();
		// Copies the stored set, since the one from getStringSet must not be modified, and a new
		// set lets apply persist the change.
		Set<String> records = new HashSet<String>(sp.getStringSet("active_app_records", new HashSet<String>()));
		if (records.contains(packageName)) {
			return;
		}
		// The package is recorded before the lookup, so a failed lookup still counts as launched
		// and is never retried.
		records.add(packageName);
		sp.edit().putStringSet("active_app_records", records).apply();
		
		AppInfo info = AppManager.getAppInfoByPackage(packageName);
		if (info == null) {
			return;
		}
		
		// Prefers the AppInfoManager entry when its name is non-empty; otherwise the AppManager
		// entry stays.
		AppInfo info2 = AppInfoManager.getInstance().getAppInfo(info.pkg);
		if (info2 != null) {
			if (info2.name != null && info2.name.length() != 0) {
				info = info2;
			}
		}
		
		if (info == null) {
			return;
		}
		
		Log.e("ExtSearchTrackStat", "reportFirstLaunchApp : AppInfo = " + info.pkg + "_" + info.name);
		
		// Track
		String spaceId = null;
		for (int i = 0; i < info.bill_report_first_launch.size(); i++) {
			String launchUrl = buildTrackUrl(info.bill_report_first_launch.get(i), 0, 0);
			RequestManager2.getInstance().sendRequest(launchUrl);
			
			if (spaceId == null && launchUrl.contains(adSpaceId)) {
				spaceId = adSpaceId;
			}
		}
		
		if (spaceId == null) {
			spaceId = importAdSpaceId;
		}
		
		if (info.bill_report_first_launch.size() > 0) {
			UMWrapper.report360Ad(spaceId, 4, info);
		}
	}

	/**
	 * Handles only 360market items. Operation 2 means shown then clicked, 3 means installed, and 4
	 * means first launch. Cached ad info is used when present; otherwise it is queried, and the
	 * callback gets the result, or null on failure.
	 */
	public void trackAd(final AppInfo _info, final int operation,
			final int offsetX, final int offsetY, final TrackCallback callback) {
		if (_info == null || !"360market".equals(_info.source)) {
			return;
		}

		if (reportedPackages.contains(_info.pkg)) {
			return;
		}

		// For show or click, an installed package is blocked from all further reports.
		if (operation < 3) {
			if (hasPackage(_info.pkg)) {
				reportedPackages.add(_info.pkg);
				return;
			}
		}

		// When the package already has a state, operations of 4 or more stop here.
		Integer lastState = trackStates.get(_info.pkg);
		if (lastState == null) {
		} else if (operation >= 4) {
			return;
		}

		Log.e("ExtSearchTrackStat", "check360AdAndTrack, traceOp : "
				+ operation + ", pkg : " + _info.pkg);

		AppInfo info = adCache.get(_info.pkg);
		if (info != null) {
			Log.e("ExtSearchTrackStat", "Have Cache and Report");
			executeAdTrack(info.pkg, operation, offsetX, offsetY);
			
			if (callback != null) {
				callback.onResult(info);
			}
		} else {
			ExtSearchEngine.getInstance().checkAdApp(_info,
					new StatusCallback() {
						@Override
						public void reportFailure(String url, String method,
								Throwable exception, int statusCode, String strMsg) {
							if (callback != null) {
								callback.onResult(null);
							}
							Log.e("ExtSearchTrackStat", "onFailure, strMsg = " + strMsg);
						}
						
						@Override
						public void reportStatus(String url, String method,
								int requestId, int statusCode, boolean cache) {
							AppInfo info = AppInfoManager.getInstance()
									.getAppInfoInType(method, _info.pkg);
							
							if (callback != null) {
								callback.onResult(info);
							}

							if (info == null) {
								return;
							}

							Log.e("ExtSearchTrackStat",
									"check360AdAndTrack, query ad appinfo = "
											+ info.pkg + "_" + info.name);

							// The info is cached only when all four URL lists are non-empty; state
							// 0 then marks it ready.
							if (info != null
									&& !info.bill_report_show.isEmpty()
									&& !info.bill_report_download.isEmpty()
									&& !info.bill_report_installed.isEmpty()
									&& !info.bill_report_first_launch.isEmpty()) {
								adCache.put(_info.pkg, info);

								if (trackStates.get(_info.pkg) == null) {
									trackStates.put(_info.pkg, 0);
								}
							}

							executeAdTrack(info.pkg, operation, offsetX,
									offsetY);
						}
					});
		}
	}

	/**
	 * Runs the reports for one operation only when it is above the recorded state, then records
	 * it. Info comes from adCache, so an uncached package passes null to the report methods.
	 */
	private void executeAdTrack(final String aPackage, final int operation,
			final int offsetX, final int offsetY) {
		Log.e("ExtSearchTrackStat", "executeAdTrack, pkg = " + aPackage);

		final AppInfo info = adCache.get(aPackage);
		Integer lastState = trackStates.get(aPackage);
		if (lastState == null) {
			lastState = 0;
		}

		// States only move forward: e.g. after 3, a later 2 or 3 is dropped.
		if (operation <= lastState) {
			Log.e("ExtSearchTrackStat", "Track Operation[" + operation
					+ "] Have Done!");
			return;
		}

		if (operation == 2) {
			Log.e("ExtSearchTrackStat",
					"executeAdTrack-reportAppShowed, pkg = " + aPackage);
			reportAppShown(info, offsetX, offsetY);
			// The click report follows the show by 1000 ms on the main thread. The state is set to
			// 2 at once, so a repeat within that second is already dropped.
			AppStoreUtils.postToMainThreadDelayed(new Runnable() {
				@Override
				public void run() {
					Log.e("ExtSearchTrackStat",
							"executeAdTrack-reportAppClicked, pkg = " + aPackage);
					reportAppClicked(info, offsetX, offsetY);
				}
			}, 1000);
			trackStates.put(aPackage, operation);
		} else if (operation == 3) {
			Log.e("ExtSearchTrackStat",
					"executeAdTrack-reportInstallSuccess, pkg = " + aPackage);
			reportInstallSuccess(info, offsetX, offsetY);
			trackStates.put(aPackage, operation);
		} else if (operation == 4) {
			Log.e("ExtSearchTrackStat",
					"executeAdTrack-reportAppActive, pkg = " + aPackage);
			// Sends the first-launch URLs directly, so the SharedPreferences record and the
			// analytics event of reportFirstLaunch are not produced.
			for (int i = 0; i < info.bill_report_first_launch.size(); i++) {
				String firstLaunchUrl = info.bill_report_first_launch.get(i);
				firstLaunchUrl = buildTrackUrl(firstLaunchUrl, 0,
						0);
				RequestManager2.getInstance().sendRequest(firstLaunchUrl);
			}
			trackStates.put(aPackage, operation);
		}
	}

	/**
	 * Fills the known placeholders, with both event times set to the same current time. A null or
	 * empty URL comes back unchanged.
	 */
	private String buildTrackUrl(String url, int offsetX, int offsetY) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		DeviceInfo deviceInfo = AppStoreWrapper.getInstance().getDeviceInfo();

		url = url.replace("__EVENT_TIME_START__", ""
				+ TimerManager.getInstance().getCurrentTime())
				.replace("__EVENT_TIME_END__",
						"" + TimerManager.getInstance().getCurrentTime())
				.replace("__NET_STATE__", "" + DeviceInfo.getNetworkClass())
				.replace("__LONGITUDE__", "" + deviceInfo.getLongitude())
				.replace("__LATITUDE__", "" + deviceInfo.getLatitude())
				.replace("__OFFSET_X__", "" + offsetX)
				.replace("__OFFSET_Y__", "" + offsetY);

		return url;
	}

	/**
	 * Linear scan of the installed list; a null list counts as not installed.
	 */
	private boolean hasPackage(String pkg) {
		if (pkg == null) {
			return false;
		}

		boolean hasPackage = false;
		List<PackageInfo> pkgs = AppStoreWrapper.getInstance()
				.getInstalledPackages2();

		if (pkgs != null) {
			for (int i = 0; i < pkgs.size(); i++) {
				if (pkgs.get(i).packageName.equals(pkg)) {
					hasPackage = true;
					break;
				}
			}
		}

		return hasPackage;
	}

	public interface TrackCallback {
		void onResult(AppInfo resultInfo);
	}
}
