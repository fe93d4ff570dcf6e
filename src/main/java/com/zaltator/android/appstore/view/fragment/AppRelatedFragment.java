/*
 * Shows apps recommended for appInfo. requestData asks AppManager.loadRecommendApps, with "2" as
 * the second argument, to fill the shared load callback. getListData then reads the stored results
 * from AppInfoManager under getDataKey. The top shade view is made visible in onCreateView. The
 * list uses RelatedListAdapter, whose only added binding writes the from value onto popular rows.
 * handleAction and onEmptyState are overridden as empty methods, so those two hooks do nothing
 * here.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.view.ListPopularItemView;

import java.util.ArrayList;

public class AppRelatedFragment extends MainListFragment {
    private AppInfo appInfo;
    private ArrayList<AppInfo> appList = new ArrayList();
    private ArrayList<AppInfo> extraAppList = new ArrayList();
    private View topShadeView;
    private Context context;

    /**
     * A list adapter that also frees its own two lists of entry items when its items are released.
     */
    public static class RelatedListAdapter extends MainListFragment.MainListAdapter {
        private ArrayList<MainListFragment.MainListAdapter.ListEntryItem> entryItems;
        private ArrayList<MainListFragment.MainListAdapter.ListEntryItem> extraEntryItems;

        @Override
        public void bindItemView(View view, int type, Object data, int position) {
            super.bindItemView(view, type, data, position);
            // Expects a popular row's data to be a list of AppInfo and uses the from value of the
            // first one.
            if (type == TYPE_POPULAR) {
                try {
                    ((ListPopularItemView) view).setFrom(((AppInfo) ((ArrayList) data).get(0)).from);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void releaseItems() {
            // Clears and drops its own lists before the base adapter releases its items.
            if (this.entryItems != null) {
                this.entryItems.clear();
                this.entryItems = null;
            }
            if (this.extraEntryItems != null) {
                this.extraEntryItems.clear();
                this.extraEntryItems = null;
            }
            super.releaseItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Captured before super.onCreateView, so it is already set while the base class builds the
        // view.
        this.context = getActivity();
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        // The base layout must contain this view, or setVisibility would throw on null.
        this.topShadeView = view.findViewById(com.zaltator.android.appstore.R.id.zkas_item_top_shade);
        this.topShadeView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected void requestData() {
        AppManager.getInstance().loadRecommendApps(this.appInfo, "2", this.loadCallback);
        showLoading();
    }

    @Override
    protected Object getListData() {
        return AppInfoManager.getInstance().getAppInfos(getDataKey());
    }

    @Override
    protected ListAdapter createAdapter() {
        // The adapter is created once and reused.
        if (this.listAdapter == null) {
            this.listAdapter = new RelatedListAdapter();
            ((RelatedListAdapter) this.listAdapter).setOnAdIconClickListener(this);
            ((RelatedListAdapter) this.listAdapter).setOnAppItemClickListener(this);
            ((RelatedListAdapter) this.listAdapter).setOnBannerClickListener(this);
            ((RelatedListAdapter) this.listAdapter).setOnMoreItemClickListener(this);
            ((RelatedListAdapter) this.listAdapter).setOnTopAdClickListener(this);
        }
        return this.listAdapter;
    }

    @Override
    protected void handleAction(String action) {
    }

    @Override
    public void onEmptyState(String message) {
    }
}
