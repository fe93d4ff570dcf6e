/*
 * Handles the broadcast sent when a push notification is clicked and opens the page it describes.
 * A DefaultModule is read from the intent's "bundle" extra and the click is logged. Its intent URI
 * is tried first; if that cannot be started, the event code decides the target: a launch intent, a
 * web page, an install-or-open of another app, or one of the store's own screens. Whatever intent
 * is built is tagged as coming from Push and started in a new task.
 */
package com.zaltator.android.appstore.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.behavior.BehaviorLogManager;
import com.zaltator.android.appstore.behavior.EventInfo;
import com.zaltator.android.appstore.model.DefaultModule;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.activity.H5Activity;
import com.zaltator.android.appstore.view.activity.SearchActivity;

import java.util.List;

/**
 * 处理推送通知点击的广播，并跳转到对应页面
 */
public class ReceiverCenter extends BroadcastReceiver {

	private Handler handler = null;

	public ReceiverCenter() {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.e("ReceiverCenter", "action=" + intent.getAction());
		// Without an application context the wrapper is not ready, so the broadcast is dropped.
		if (AppStoreWrapper.getInstance().getApplicationContext() == null) {
			return;
		}
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}

		if (intent.getAction().equals("com.hmdglobal.appstore.receiver.action.CLICK_NOTIFICATION")) {
			Bundle extra = intent.getBundleExtra("bundle");
			boolean appExist = false;
			// Nothing is opened or logged when the bundle has no "info" entry.
			final DefaultModule info = (DefaultModule) extra.get("info");
			if (info == null) {
				return;
			}

			BehaviorLogManager.getInstance().logEvent(new EventInfo(5, info.title));

			if (info.intenturi != null && !"".equals(info.intenturi)) {
				try {
					// Any parse or launch failure is swallowed, and control falls through to the
					// event-code routing below.
					Intent mIntent = Intent.parseUri(info.intenturi, 0);
					mIntent.setSelector(null);
					// Clearing the selector and every URI-grant flag means the parsed intent
					// carries no URI permission grants of its own.
					mIntent.setFlags(mIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
					ActivityInfo target = mIntent.resolveActivityInfo(context.getPackageManager(), 0);
					// Launches only if the intent resolves to an activity in another package, or
					// to an exported activity of this app; otherwise routing continues by event
					// code.
					if (target != null && (!context.getPackageName().equals(target.packageName) || target.exported)) {
						context.startActivity(mIntent);
						return;
					}
				} catch (Exception e) {

				}
			}


			Intent inte = new Intent();
			// If no branch below matches, the empty Intent created here is the one that gets
			// started.
			if (info.event == 0) {
				inte = context.getPackageManager().getLaunchIntentForPackage("com.unicom.yiqiwo");
			} else if (info.event == 1) {
				if (info.h5type == 0) {
					// An h5type of 0 hands the URL to whatever app handles ACTION_VIEW; any other
					// value opens it in the in-app H5Activity.
					inte = new Intent(Intent.ACTION_VIEW, Uri.parse(info.event_data.url));
				} else {
					inte = new Intent(context, H5Activity.class);
					inte.putExtra("url", info.event_data.url);
					inte.putExtra("title", info.title);
				}
			} else if (info.event == 2) {

				List<PackageInfo> packageInfos = AppStoreWrapper.getInstance().getInstalledPackages2();
				for (PackageInfo mInfo :
						packageInfos) {
					if (mInfo.packageName.equals(info.event_data.packagename)) {
						// The first package with a matching name decides: an installed versionCode
						// of 5 against a required 6 leaves appExist false, so the APK URL is
						// opened instead of the app.
						if (mInfo.versionCode >= info.event_data.versionCode) {
							appExist = true;
						}
						break;
					}
				}
				if (!appExist) {
					inte = new Intent(Intent.ACTION_VIEW, Uri.parse(info.event_data.apk_url));
				} else {
					// A non-empty intent string is used as an action; otherwise the package's
					// launcher intent is used.
					if (info.event_data.intent != null && !"".equals(info.event_data.intent)) {
						inte = new Intent(info.event_data.intent);
					} else {
						inte = context.getPackageManager().getLaunchIntentForPackage(info.event_data.packagename);
					}
				}
			} else if (info.event == 3) {
				if ("app".equals(info.event_data.type)) {
					inte = new Intent(context, AppDetailActivity.class);
					inte.putExtra("app_id", info.event_data.type_id);
				} else if ("page".equals(info.event_data.type)) {
					inte = new Intent(context, GroupActivity.class);
					inte.putExtra("title", info.title);
					inte.putExtra("type", "page");
					// Converting through Integer.valueOf normalises the id, so "012" becomes "12";
					// a non-numeric id throws and no "id" extra is added.
					try {
						// GroupActivity reads the page ids as a String[].
						String t[] = {String.valueOf(Integer.valueOf(info.event_data.type_id))};
						inte.putExtra("id", t);
					} catch (Exception e) {
					}
				}





				else if ("label".equals(info.event_data.type)) {
					inte = new Intent(context, GroupActivity.class);
					inte.putExtra("title", info.title);
					inte.putExtra("type", "label");
					try {
						// Label and rank screens take the id as an int[], unlike the String[] used
						// for page and type.
						int t[] = {Integer.valueOf(info.event_data.type_id)};
						inte.putExtra("id", t);
					} catch (Exception e) {
					}
				} else if ("rank".equals(info.event_data.type)) {
					inte = new Intent(context, GroupActivity.class);
					inte.putExtra("title", info.title);
					inte.putExtra("type", "rank");
					try {
						int t[] = {Integer.valueOf(info.event_data.type_id)};
						inte.putExtra("id", t);
					} catch (Exception e) {
					}
				} else if ("type".equals(info.event_data.type)) {
					inte = new Intent(context, GroupActivity.class);
					inte.putExtra("title", info.title);
					inte.putExtra("type", "type");
					try {
						String t[] = {String.valueOf(Integer.valueOf(info.event_data.type_id))};
						inte.putExtra("id", t);
					} catch (Exception e) {
					}
				} else if ("search".equals(info.event_data.type)) {
					inte = new Intent(context, SearchActivity.class);
					// The keyword is passed only when type_id is non-empty, so an empty id opens a
					// blank search.
					if (info.event_data.type_id != null && info.event_data.type_id.length() > 0) {
						inte.putExtra("keyword", info.event_data.type_id);
					}
				}


			}
			inte.putExtra("mFrom","Push");
			// setFlags replaces any flags already on the intent; NEW_TASK is required here because
			// the start comes from a receiver context, not an Activity.
			inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(inte);
		}
	}

}
