/*
 * Adds paging to a list fragment: it builds the ListView inside the base loading frame, watches
 * scrolling, and when the user nears the end calls requestData through loadMore if the network is
 * up. A single footer row shows one of three states (tap to load, loading, or error). It is built
 * lazily, attached only when a state needs it, and dropped once everything is loaded. Subclasses
 * report back through finishLoading, showLoadMorePrompt or onNoMoreData, which clear
 * loadingInProgress or set allLoaded, and these two flags decide whether a scroll may start
 * another load. Network changes arrive through onNetworkChanged, which retries a pending load or
 * shows the error footer.
 */
package com.zaltator.android.appstore.view.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.BusRegistry;
import com.zaltator.android.appstore.view.WaitProgress;

/**
 * @description 实现上拉时的加载更多
 */
public abstract class BaseListLoadingFragment extends BaseLoadingFrangment implements AbsListView.OnScrollListener {

    /**
     * Set by loadMore and cleared by finishLoading or showLoadMorePrompt; while true, onScroll
     * starts no new load, even when loadMore only showed the offline error.
     */
    protected boolean loadingInProgress = false;
    /**
     * Once true, onScroll returns before its load check and showLoadMorePrompt shows nothing.
     */
    protected boolean allLoaded = false;
    protected float scrollRatio;
    protected int listTopBottomPadding = 0;
    protected int itemVerticalPadding = 0;
    protected int listPadding = 0;
    protected WaitProgress footerProgress;
    protected TextView footerText;
    protected LinearLayout footerView;
    protected ListView listView;

    /**
     * Called once while the content view is built; a null adapter leaves the list without one and
     * keeps the footer attached.
     */
    protected abstract ListAdapter createAdapter();

    /**
     * Starts fetching the next page; the subclass must later call finishLoading,
     * showLoadMorePrompt or onNoMoreData, or loadingInProgress stays true and scrolling triggers
     * nothing more.
     */
    protected abstract void requestData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View createContentView() {
        // Runs from the base class's onCreateView after inflater has been set, which getFooterView
        // below needs.
        listPadding = listTopBottomPadding = getResources().getDimensionPixelSize(R.dimen.main_list_top_bottom_item_padding);
        itemVerticalPadding = getResources().getDimensionPixelSize(R.dimen.main_list_item_vertical_padding);
        listView = new ListView(getActivity());
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // An empty BitmapDrawable serves as an invisible divider between rows.
        listView.setDivider(new BitmapDrawable());
        listView.setVerticalScrollBarEnabled(false);
        // The footer goes in before setAdapter so the ListView wraps the adapter with footer
        // support, letting addFooter re-add it later; removing it right after means no footer
        // shows until a load state asks for one.
        listView.addFooterView(getFooterView());
        ListAdapter adapter = createAdapter();
        if(adapter != null) {
            listView.setAdapter(adapter);
            listView.removeFooterView(footerView);
        }
        listView.setOnScrollListener(this);
        return listView;
    }

    /**
     * 设置底部留白
     */
    public void setBottomPadding(int bottomPadding){
        // Keeps the other three paddings; listView must already exist, so call this only after the
        // content view is created.
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bottomPadding);
    }

    /**
     * Inflates the footer only when none is cached; after removeFooter clears the field, the next
     * call builds a fresh one. Its click calls loadMore, but only the tap-to-load state leaves it
     * clickable.
     */
    protected LinearLayout getFooterView() {
        if (footerView == null) {
            footerView = (LinearLayout) inflater.inflate(R.layout.as_list_footer, listView, false);
            footerProgress = (WaitProgress) footerView.findViewById(R.id.as_footprogress);
            footerText = (TextView) footerView.findViewById(R.id.as_loading_text);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMore();
                }
            });
        }
        return footerView;
    }

    protected void addFooter() {
        // Skips when any footer is already attached, so repeated state changes never stack
        // footers.
        if (listView.getFooterViewsCount() < 1) {
            footerView = getFooterView();
            if (footerView != null) {
                listView.addFooterView(footerView);
            }
        }
    }

    /**
     * Idle state: refresh icon and a clickable footer, so a tap calls loadMore.
     */
    private void showTapToLoad(final String text) {
        addFooter();
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.VISIBLE);
            footerProgress.showRefresh();
            footerText.setText(text);
            footerView.setClickable(true);
        }
    }

    /**
     * Busy state: running progress with clicks off, so a tap can't start a second request.
     */
    private void showLoadingFooter(final String text) {
        addFooter();
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.VISIBLE);
            footerProgress.startProgress();
            footerText.setText(text);
            footerView.setClickable(false);
        }
    }

    /**
     * Failure state: error icon, not clickable.
     */
    private void showErrorFooter(final String text) {
        addFooter();
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.VISIBLE);
            footerProgress.showError();
            footerText.setText(text);
            footerView.setClickable(false);
        }
    }

    protected void removeFooter() {
        if (listView == null) {
            return;
        }

        if (listView.getFooterViewsCount() <= 0) {
            return;
        }

        if(null == footerView){
            return;
        }
        // Clearing the field after detaching makes hideFooter and onNetworkChanged do nothing
        // until a footer is built again.
        listView.removeFooterView(footerView);
        footerView = null;

    }

    protected void hideFooter() {
        if ((listView == null) || (footerView == null)) {
            return;
        }
        footerView.setVisibility(View.GONE);
        // Stops the animation as well, so a hidden footer doesn't keep running.
        footerProgress.stopProgress();
    }

    protected void onNetworkChanged(boolean state) {
        if ((listView == null) || (footerView == null)) {
            return;
        }
        // On reconnect, only a visible footer (a pending or failed load) causes a retry; a hidden
        // footer means nothing is waiting.
        if (state) {
            if (footerView.getVisibility() == View.VISIBLE) {
                loadMore();
            }
        }
        else {
            showErrorFooter(AppStoreApplication.getInstance().getString(R.string.as_network_unavailable));
        }
    }

    public void loadMore() {
        if (NetworkMonitor.getInstance().isNetworkConnected()) {
            showLoadingFooter(getString(R.string.loading));
            requestData();
        }
        else {
            showErrorFooter(getString(R.string.network_is_unreachable));
        }
        // Set even when offline, so an error footer blocks further scroll-triggered loads until a
        // subclass callback clears the flag.
        loadingInProgress = true;
    }

    protected void finishLoading() {
        loadingInProgress = false;
        hideFooter();
    }

    protected void showLoadMorePrompt() {
        // Clears the busy flag so the next scroll near the end may load again.
        loadingInProgress = false;
        if (!allLoaded) {
            showTapToLoad(AppStoreApplication.getInstance().getString(R.string.click_to_load_more));
        }
    }

    /**
     * Marks the list complete and detaches the footer; while allLoaded stays true, onScroll loads
     * nothing.
     */
    protected void onNoMoreData() {
        allLoaded = true;
        removeFooter();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // 只有接近列表底部时才触发加载；加载中时不再处理新的加载请求
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // At the top the pixel offset is used; past the third item the Integer.MAX_VALUE marker
        // pins the ratio at 1, and positions 1 and 2 leave it untouched.
        if (firstVisibleItem < 1) {
            computeScrollRatio(getScrollOffset());
        }
        else {
            if (firstVisibleItem > 2) computeScrollRatio(Integer.MAX_VALUE);
        }
        // 若全部加载完成，则不再处理新的加载请求
        if (allLoaded) {
            return;
        }
        if (totalItemCount > 0){
            // The load point is five items before the end but never below five: with 20 items,
            // first 10 plus 6 visible gives 16 >= 15 and loads; with 3 items, 0 + 3 < 5, so a
            // short list never auto-loads.
            final boolean loadMore = (firstVisibleItem + visibleItemCount) >= Math.max(totalItemCount - 5, 5);
            if (loadMore && !loadingInProgress) {
                loadMore();
            }
        }
    }

    /**
     * Divides the offset by the large item width minus status bar and action bar heights, capped
     * at 1: with 600 - 50 - 150 = 400, an offset of 200 gives 0.5 and 500 gives 1.0.
     */
    protected float computeScrollRatio(int position){
        if (position == Integer.MAX_VALUE){
            return 1.0f;
        }
        else {
            final int largeItemWidth =  AppStoreUtils.getLargeItemWidth();
            final int statusBar = BusRegistry.getInstance().getStatusBarHeight(getContext());
            final int actionBarHeight = getResources().getDimensionPixelOffset(R.dimen.siui_actionbar_height);
            final float range = largeItemWidth - statusBar - actionBarHeight;
            float ratio = position * 1.0f / range;
            if (ratio>1.0f)ratio=1.0f;
            return ratio;
        }
    }
    public int getScrollOffset(){
        View firstChild = listView.getChildAt(0);
        if (firstChild == null) {
            return 0;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int top = firstChild.getTop();
        // Estimates scrolled pixels assuming every row is as tall as the first visible one:
        // position 2, height 300, top -40 gives 40 + 600 = 640.
        return -top+firstVisiblePosition * firstChild.getHeight();
    }
}
