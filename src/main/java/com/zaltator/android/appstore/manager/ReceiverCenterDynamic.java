/*
 * Singleton receiver for package, network and install-session broadcasts. Each broadcast is
 * dropped unless the wrapper has an application context and prompts are enabled; otherwise it is
 * handled on the main looper. Package events go to AppManager and trigger a background refresh of
 * the installed-package list. Connectivity changes notify NetworkMonitor's listeners and,
 * depending on the move between Wi-Fi, mobile and no network, gate mobile-data downloads, resume
 * downloads, schedule auto-upgrades and reload the user profile. networkState keeps the previous
 * state so those moves can be detected.
 */
package com.zaltator.android.appstore.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.behavior.ExtSearchTracker;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.utils.ApiSigner;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.datacollect.umeng.UMWrapper;
import com.zaltator.android.appstore.view.LargeInstallButton;

import java.util.ArrayList;

public class ReceiverCenterDynamic extends BroadcastReceiver {

	private static ReceiverCenterDynamic instance;
	private Handler handler = null;
	/**
	 * -1:未知
	 * 0:无网络
	 * 1:wifi
	 * 2:流量
	 */
	public int networkState = -1;

	private ReceiverCenterDynamic() {
	}

	public static synchronized ReceiverCenterDynamic getInstance() {
		if (instance == null) {
			instance = new ReceiverCenterDynamic();
		}
		return instance;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		Log.e("ReceiverCenterDynamic", "action=" + intent.getAction());

		if (AppStoreWrapper.getInstance().getApplicationContext() == null) {
			return;
		}
		if (AppStoreWrapper.getInstance().isPromptEnabled() == false) {
			return;
		}
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		// All handling runs on the main thread; the timing logs show how long each broadcast holds
		// it.
		handler.post(() -> {
			long startMS = System.currentTimeMillis();
			handleAction(context, intent);
			Log.e("ReceiverCenterDynamic", "process broadcast : consume : " + (System.currentTimeMillis() - startMS) + "ms, intent : " + intent);
		});



	}

	private void handleAction(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			long startMS = System.currentTimeMillis();
			handleNetworkChange(context);
			Log.e("ReceiverCenterDynamic", "handleNetworkChange consume : " + (System.currentTimeMillis() - startMS) + "ms");
		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			//noinspection ConstantConditions
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// The extra is assumed present; only a CONNECTED state notifies listeners, and they
			// are called directly here rather than being posted.
			Log.e("ReceiverCenterDynamic", "Network State Change : " + info.getState());
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				// 通知网络状态变化
				ArrayList<NetworkMonitor.NetworkListener> mNetworkListeners = NetworkMonitor.getInstance().listeners;
				if (mNetworkListeners != null && mNetworkListeners.size() != 0) {
					for (NetworkMonitor.NetworkListener networkListener : mNetworkListeners) {
						networkListener.onNetworkConnected();
					}
				}
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			String data = intent.getData().getSchemeSpecificPart();
			// Events about this app's own package are skipped for AppManager, but the
			// installed-package list is still refreshed off the main thread.
			if (!data.equals(context.getApplicationInfo().packageName)) {
				AppManager.getInstance().onInstallFinished(data, false);
			}
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				AppStoreWrapper.getInstance().refreshInstalledPackages();
			});
			Log.e("ReceiverCenterDynamic", "ACTION_PACKAGE_ADDED, packageName = " + data);
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String data = intent.getData().getSchemeSpecificPart();
			if (!data.equals(context.getApplicationInfo().packageName)) {
				AppManager.getInstance().endUninstallApp(data);
			}
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				AppStoreWrapper.getInstance().refreshInstalledPackages();
			});
			Log.e("ReceiverCenterDynamic", "ACTION_PACKAGE_REMOVED, packageName = " + data);
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			// 覆盖安装不做处理
		} else if (intent.getAction().equals("com.hmdglobal.appstore.receiver.action.INSTALL_SILENT_FAIL")) {
			String packageName = intent.getStringExtra("packageName");
			if (packageName != null && !packageName.equals(context.getApplicationInfo().packageName)) {
				AppManager.getInstance().notifyInstallFail(packageName);
			}

			Log.e("ReceiverCenterDynamic", "INSTALL_SILENT_FAIL, packageName = " + packageName);
		} else if (action.equals(Intent.ACTION_PACKAGE_FIRST_LAUNCH)) {
			// Already on the main thread; posting again defers the work until after the current
			// message.
			handler.post(new Runnable() {
				@Override
				public void run() {
					String data = intent.getData().getSchemeSpecificPart();
					Log.e("ReceiverCenterDynamic", "ACTION_PACKAGE_FIRST_LAUNCH , PackageName : " + data);
					if (data != null && !data.equals(context.getApplicationInfo().packageName)) {
						ExtSearchTracker.getInstance().reportFirstLaunch(data);
						AppManager.getInstance().notifyFirstLaunchApp(data);
					}
				}
			});
		} else if (action.equals("com.hmdglobal.appstore.FIRST_LAUNCH_APP")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String data = intent.getData().getSchemeSpecificPart();
					Log.e("ReceiverCenterDynamic", "ACTION_PACKAGE_FIRST_LAUNCH[AppStoerCustom] , PackageName : " + data);
					if (data != null && !data.equals(context.getApplicationInfo().packageName)) {
						AppManager.getInstance().notifyFirstLaunchApp(data);
					}
				}
			});
		} else if (action.equals("com.hmdglobal.appstore.ACTION_INSTALL_SESSION_COMPLETED")) {
			handler.post(new Runnable() {
			@Override
				public void run() {
					String data = intent.getData().getSchemeSpecificPart();
					String filePath = intent.getStringExtra("filePath");
					int versionCode = intent.getIntExtra("versionCode",0);
					// Success needs the package to be installed with exactly the expected
					// versionCode; if getPackageInfo throws, the earlier true result stands. A
					// missing versionCode extra defaults to 0, so the install counts as failed
					// unless the installed version is also 0.
					boolean installSuccess = AppStoreUtils.isPackageInstalled(AppStoreApplication.getInstance(), data);
					if(installSuccess){
						try {
							PackageInfo packageInfo = AppStoreApplication.getInstance().getPackageManager().getPackageInfo(data, 0);
							if(versionCode != packageInfo.versionCode){
								installSuccess = false;
							}
						}catch (Exception e){

						}
					}
					Log.e("ReceiverCenterDynamic", "ACTION_INSTALL_SESSION_COMPLETED[AppStoerCustom] , PackageName : " + data + ", filePath : " + filePath + ", installSuccess : " + installSuccess);
					if (!data.equals(context.getApplicationInfo().packageName)) {
						if (installSuccess) {
							AppManager.getInstance().onInstallFinished(data, true);
						} else {
							// On failure the APK at filePath is handed to the package installer
							// again, and the failure is reported with code -1.
							AppStoreUtils.installAppWithPackageInstaller(AppStoreApplication.getInstance(), filePath);
							UMWrapper.reportInstallFailed(AppStoreUtils.getApkBaseName(filePath), data, -1, "Install With Package Installer Session Fail!!!");
						}
					}
				}
			});
		}
	}

	private void handleNetworkChange(Context context) {

		// Invalidated on every connectivity change, before the new state is known.
		ApiSigner.invalidate();
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		int curState;
		// Wi-Fi wins when both are connected: Wi-Fi plus mobile gives 1, mobile alone gives 2, and
		// neither gives 0.
		if (wifi != null && wifi.isConnected()) {
			curState = 1;
		} else if (mobile != null && mobile.isConnected()) {
			curState = 2;
		} else {
			curState = 0;
		}
		Log.e("ReceiverCenterDynamic", "Network Connectivity Change, state : " + curState);

		ArrayList<NetworkMonitor.NetworkListener> mNetworkListeners = NetworkMonitor.getInstance().listeners;


		if (curState != 0) {
			// Every change to a connected state triggers an upgrade check; listeners are notified
			// through posts to the main thread.
			AppManager.getInstance().checkUpgrade();
			// 通知网络状态变化
			if (mNetworkListeners != null && mNetworkListeners.size() != 0) {
				for (NetworkMonitor.NetworkListener networkListener : mNetworkListeners) {
					AppStoreUtils.postToMainThread(()->{
						networkListener.onNetworkConnected();
					});
				}
			}
		} else {
			if (mNetworkListeners != null && mNetworkListeners.size() != 0) {
				for (NetworkMonitor.NetworkListener networkListener : mNetworkListeners) {
					AppStoreUtils.postToMainThread(()->{
						networkListener.onNetworkDisconnected();
					});
				}
			}
		}

		//wifi或无网络切换到流量
		if (curState == 2 && (networkState == 1 || networkState == 0)) {
			// Only a move from Wi-Fi or from no network to mobile disables mobile-data downloads
			// and, with an activity in front and downloads present, asks the user; accepting
			// re-enables mobile data and resumes downloads.
			DownloadManager.getInstance().setTrafficDownloadAllowed(false);
			if (ActivityTracker.getTopActivity() != null && DownloadManager.getInstance().downloads.size() > 0) {
				DownloadManager.getInstance().requestInstall(new LargeInstallButton.InstallCallback() {
					@Override
					public void onInstall() {
						DownloadManager.getInstance().setTrafficDownloadAllowed(true);
						AppStoreWrapper.getInstance().resumeDownloads();
					}

					@Override
					public void onReset() {

					}
				});
			}
		}

		//连接到wifi，恢复下载并按设置自动更新
		if (curState == 1) {
			// Settings load on a background thread while downloads resume at once.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				AppManager.getInstance().loadSettings("UserSettings", null);
			});
			AppStoreWrapper.getInstance().resumeDownloads();
			if (SettingsManager.getInstance().isWlanAutoUpgrade()) {
				ArrayList<AppInfo> appInfos = AppInfoManager.getInstance().getAppInfos("900");
				if (appInfos != null) {
					Log.e("ReceiverCenterDynamic", "Auto Update In Wifi Network");
					for (int i = 0; i < appInfos.size(); i++) {
						AppInfo appInfo = appInfos.get(i);
						// The Handler binds to the current main looper, and each app is queued 500
						// ms after the previous one: i=0 at 500 ms, i=2 at 1500 ms.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								AppManager.getInstance().startDownloadApp(appInfo, "AutoUpgrade", "auto-upt");
							}
						}, 500 * i + 500);
					}
				}
			}
			// Cleared on Wi-Fi as well as on mobile, so a later switch to mobile always starts
			// with mobile-data downloads disallowed.
			DownloadManager.getInstance().setTrafficDownloadAllowed(false);
		}

		//流量网络
		if (curState == 2) {
			DownloadManager.getInstance().setTrafficDownloadAllowed(false);
		}

		// Once connected, a logged-in account that is missing its info reloads its profile.
		if (curState != 0 && CloudAccountManager.getInstance().isLoggedIn() && !CloudAccountManager.getInstance().hasAccountInfo()) {
			//当网络恢复之后
			CloudAccountManager.getInstance().loadUserProfile();
		}
		networkState = curState;

	}


}
