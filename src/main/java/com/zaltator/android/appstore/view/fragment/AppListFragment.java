/*
 * Shows a list of apps whose source depends on listType, with the inputs for each type set through
 * the setters before data is requested. Types 0 and 1 load through AppManager into the shared
 * loadCallback. Type 2 has no request: it reports success straight to the callback, and
 * getListData then returns the list given by the caller. The empty view is used only if
 * initLoadListener has been called.
 */
package com.zaltator.android.appstore.view.fragment;

import android.os.Handler;
import android.view.View;

import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.model.AppInfo;

import java.util.ArrayList;

/**
 * List types: 0 is a category's apps (setCategoryIds takes the parent and the sub category id), 1 is
 * the apps of relatedApp's developer, and 2 is the list from setAppList. Any other value requests
 * nothing.
 */
public class AppListFragment extends MainListFragment {
    private ArrayList<AppInfo> appList;
    private int listType;
    private String parentCategoryId;
    private String categoryId;
    private AppInfo relatedApp;
    /**
     * Zero means no colour, so a colour value of 0 is never applied.
     */
    private int backgroundColor;

    public void setCategoryIds(String parentCategoryId, String categoryId) {
        this.parentCategoryId = parentCategoryId;
        this.categoryId = categoryId;
    }

    public void setRelatedApp(AppInfo appInfo) {
        this.relatedApp = appInfo;
    }

    public void setAppList(ArrayList<AppInfo> appList) {
        this.appList = appList;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * Must be called by the user of this fragment; nothing shown calls it. Without it, no empty
     * view or list switch is set here.
     */
    public void initLoadListener() {
        setOnDataLoadedListener(new MainListFragment.OnDataLoadedListener() {
            @Override
            public void onDataLoaded() {
                if (AppListFragment.this.getDataCount() < 1) {
                    AppListFragment.this.showEmptyView(com.zaltator.android.appstore.R.string.none_developer_related_apps, 0);
                } else {
                    AppListFragment.this.showList();
                }
            }
        });
    }

    @Override
    protected void requestData() {
        switch (this.listType) {
            case 0:
                AppManager.getInstance().loadCategoryContent(this.parentCategoryId, this.categoryId, this.loadCallback);
                return;
            case 1:
                // Type 1 dereferences relatedApp, so setRelatedApp must be called first.
                AppManager.getInstance().loadSameDeveloperApps(this.relatedApp.developer, this.relatedApp.id, this.loadCallback);
                return;
            case 2:
                // Posting on a Handler made for the current thread delays the callback until after
                // requestData has returned, in the same order as an asynchronous load.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppListFragment.this.loadCallback.reportStatus("Page", "LocalApps", 0, 0, true);
                    }
                });
                return;
            default:
                return;
        }
    }

    @Override
    protected View createContentView() {
        View view = super.createContentView();
        // The background is set only when both contentView and a colour are present.
        if (!(this.contentView == null || this.backgroundColor == 0)) {
            this.contentView.setBackgroundColor(this.backgroundColor);
        }
        return view;
    }

    @Override
    protected Object getListData() {
        if (this.listType == 2) {
            if (this.appList != null && !this.appList.isEmpty()) {
                return this.appList;
            }
            // An empty or missing list for type 2 finishes the activity, and the method still goes
            // on to return super.getListData.
            getActivity().finish();
        }
        return super.getListData();
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
