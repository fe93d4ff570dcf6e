/*
 * Turns a notification-click intent into an activity launch. handleJump first reports the click
 * when the intent carries collection info. It then picks a target from the "local-case" extra: app
 * detail, an app list or page in GroupActivity, an in-app web page, or an external VIEW intent
 * whose URL names an installed package. An unknown case, an empty URL or a failed package check
 * returns without launching. Every launched intent gets FLAG_ACTIVITY_NEW_TASK, which Android
 * requires when starting an activity from a context that is not an activity.
 */
package com.zaltator.android.appstore.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.activity.H5Activity;

public class PushJumpHandler {
    private static final String TAG = "a";

    private int pendingCount = 0;

    /**
     * Only the static handleJump is used, so instances are never created.
     */
    private PushJumpHandler() {

    }

    public static void handleJump(Context context, Intent intent) {
        String localCase = intent.getStringExtra("local-case");
        DataCollectionInfo mDataCollectionInfo = (DataCollectionInfo) intent.getSerializableExtra("data_collection");
        // The click is reported before any target is chosen, so it is counted even when no
        // activity is started afterwards.
        if (mDataCollectionInfo != null) {
            DataCollectHelper.reportPushClick(mDataCollectionInfo);
        }

        Log.d(TAG, "jump lc=" + localCase);
        Intent i;
        switch (localCase) {
            case "AppDetail": {
                i = new Intent(context, AppDetailActivity.class);
                i.putExtra("id", intent.getStringExtra("id"));
                i.putExtra("data_collection", mDataCollectionInfo);
            }
            break;

            case "AppList": {
                i = new Intent(context, GroupActivity.class);
                i.putExtra("type", "apps");
                i.putExtra("apps", intent.getSerializableExtra("apps"));
                i.putExtra("data_collection", mDataCollectionInfo);
                i.putExtra("ad_from", "AppTarget");
            }
            break;

            // Builds exactly the same intent as "AppDetail", passing the id string through.
            case "PackageName": {
                i = new Intent(context, AppDetailActivity.class);
                i.putExtra("id", intent.getStringExtra("id"));
                i.putExtra("data_collection", mDataCollectionInfo);
            }
            break;

            case "Page": {
                i = new Intent(context, GroupActivity.class);
                i.putExtra("type", "page");
                // Here the id is read as a string array, unlike the single string in the detail
                // cases.
                i.putExtra("id", intent.getStringArrayExtra("id"));
                i.putExtra("data_collection", mDataCollectionInfo);
                i.putExtra("ad_from", "Board");
            }
            break;

            case "URL": {
                String url = intent.getStringExtra("url");
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                // A URL that URLUtil accepts opens in H5Activity. Anything else must contain a
                // "pkgname" marker, optionally followed by "pkgvercode", and is launched
                // externally.
                if (URLUtil.isValidUrl(url)) {
                    i = new Intent(context, H5Activity.class);
                    i.putExtra("url", url);
                    i.putExtra("data_collection", mDataCollectionInfo);
                } else {
                    // lastIndexOf means the last occurrence of each marker is the one used.
                    int pkgname = url.lastIndexOf("pkgname"); //jump to package

                    int pkgvercode = url.lastIndexOf("pkgvercode");
                    if (pkgname == -1) { // invalid case
                        return;
                    }

                    String appName;
                    String appVerCode = null;
                    if (pkgvercode != -1) {
                        appVerCode = url.substring(pkgvercode + "pkgvercode".length() + 1);
                        appName = url.substring(pkgname + "pkgname".length() + 1, pkgvercode - 1);
                    } else {
                        appName = url.substring(pkgname + "pkgname".length() + 1);
                    }

                    // Nothing is launched unless the named package is installed on the device.
                    if (!AppStoreUtils.isPackageInstalled(context, appName)) {
                        return;
                    }

                    if (appVerCode != null) {
                        try {
                            // Non-numeric text makes Integer.valueOf throw, and the catch below
                            // aborts the jump. An installed version equal to or above the target
                            // passes.
                            int targetVerCode = Integer.valueOf(appVerCode);
                            int installedVerCode = AppStoreUtils.getInstalledVersionCode(context, appName);
                            if (installedVerCode < targetVerCode) {
                                return;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            return;
                        }
                    }

                    Uri uri = Uri.parse(url.substring(0, pkgname - 1));
                    // This implicit intent carries no data_collection extra, unlike every other
                    // branch.
                    i = new Intent(Intent.ACTION_VIEW, uri);
                }
            }
            break;

            default:
                return;
        }

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
