/*
 * Lists the user evaluations of one app, with the app's own item always placed as the first row
 * above the comments. setAppInfo must be called before any loading. Without an app item,
 * requestData and loadAppDetail finish the activity instead. When the activity launched with
 * request code 0 returns -1 with an intent, the fragment passes that result on to its own
 * activity. It then reloads the app's details into appItem and reloads the comments from the first
 * page.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.ExtSearchEngine;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.AppItem;

import java.util.ArrayList;

public class AppDetailScoreFragment extends MainListFragment {
    private AppItem appItem;
    /**
     * Zero means the margin has not been measured yet. onResume computes it once, from resources.
     */
    private int emptyTopMargin = 0;

    @Override
    protected void requestData() {
        if (ensureAppItem()) {
            AppManager.getInstance().loadUserEvaluationList(this.appItem.appInfo, this.loadCallback);
        }
    }

    /**
     * Loads the comments again from their first page, in place of the ones shown, as the other
     * paged lists start again.
     */
    @Override
    protected void refreshData() {
        if (this.appItem != null) {
            // The comment pages are stored under a key built from the app id; for example, id 123
            // gives "eval-123".
            String dataType = "eval-" + this.appItem.appInfo.id;
            AppInfoManager.getInstance().clearModules(dataType);
            AppInfoManager.getInstance().addTypePage(dataType, 0);
        }
        super.refreshData();
    }

    public AppDetailScoreFragment() {
        setOnDataLoadedListener(new MainListFragment.OnDataLoadedListener() {
            @Override
            public void onDataLoaded() {
                // The threshold is one, not zero as in AppListFragment, and getListData always
                // adds the app item as the first row.
                if (AppDetailScoreFragment.this.getDataCount() <= 1) {
                    AppDetailScoreFragment.this.showEmptyView(com.zaltator.android.appstore.R.string.no_eval, AppDetailScoreFragment.this.emptyTopMargin);
                } else {
                    AppDetailScoreFragment.this.showList();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.emptyTopMargin == 0) {
            Resources resources = getContext().getResources();
            // The margin for the empty view is the pixel size of dp156 plus the pixel size of dp6.
            this.emptyTopMargin = resources.getDimensionPixelSize(com.zaltator.android.appstore.R.dimen.dp156) + resources.getDimensionPixelSize(com.zaltator.android.appstore.R.dimen.dp6);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reacts only to request code 0 with result -1 and a non-null intent, which is the result
        // the score screen sets on success.
        if (resultCode == -1 && intent != null && requestCode == 0) {
            getActivity().setResult(-1, intent);
            loadAppDetail();
            refreshData();
        }
    }

    private void loadAppDetail() {
        StatusCallback callback = new StatusCallback() {
            @Override
            public void reportStatus(String compName, String eventKey, int status, int progress, boolean explicit) {
                if (!AppDetailScoreFragment.this.isViewDetached()) {
                    // The callback's eventKey is used as the key for looking up the freshly loaded
                    // AppInfo. A null lookup leaves the current info in place.
                    AppInfo appInfo = AppInfoManager.getInstance().getSingleAppInfoInType(eventKey);
                    if (appInfo != null) {
                        AppDetailScoreFragment.this.appItem.appInfo = appInfo;
                        Log.d("AppDetailScoreFragment", "loadAppDetail success");
                    }
                }
            }

            @Override
            public void reportFailure(String compName, String eventKey, Throwable e, int status, String msg) {
                Log.d("AppDetailScoreFragment", "loadAppDetail failed");
            }
        };
        if (ensureAppItem()) {
            AppInfo appInfo = this.appItem.appInfo;
            // ExtSearchEngine is used when bindId is set, or when the id is non-empty and
            // ExtSearchEngine.containsId accepts it. Every other case, including an empty id, goes
            // to AppManager.
            if (!TextUtils.isEmpty(appInfo.bindId)) {
                ExtSearchEngine.getInstance().fetchAppDetail(appInfo.id, appInfo.pkg, callback);
            } else if (TextUtils.isEmpty(appInfo.id) || !ExtSearchEngine.containsId(appInfo.id)) {
                AppManager.getInstance().loadAppDetail(appInfo.id, appInfo.pkg, callback);
            } else {
                ExtSearchEngine.getInstance().fetchAppDetail(appInfo.id, appInfo.pkg, callback);
            }
        }
    }

    @Override
    protected Object getListData() {
        ArrayList comments = (ArrayList) super.getListData();
        ArrayList rows = new ArrayList();
        // For example, the comments [c1, c2] become [appItem, c1, c2], and null or empty comments
        // become [appItem].
        if (comments == null || comments.isEmpty()) {
            rows.add(this.appItem);
        } else {
            rows.addAll(comments);
            rows.add(0, this.appItem);
        }
        return rows;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appItem = new AppItem();
        this.appItem.appInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return this.appItem != null ? this.appItem.appInfo : null;
    }

    /**
     * Returns false and finishes the activity, when there is one, if setAppInfo was never called.
     */
    private boolean ensureAppItem() {
        if (this.appItem != null) {
            return true;
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
        return false;
    }
}
