/*
 * Builds one app's detail page: a header item, an install button, a horizontal strip of
 * screenshots with an optional leading video, an introduction, a related-apps list and links to
 * sub-pages. onCreateView inflates the layout and wires the views in initViews, registers a
 * network listener, then starts two loads: the detail fetch and the related-apps search. Each load
 * picks its backend from the app's bindId and id. The callbacks set appInfoLoaded and
 * relatedLoaded, which the network listener and the retry button read so that they re-run only
 * unfinished loads. The setters must run before onCreateView, because initViews and both loads
 * read appInfo and fromBind.
 */
package com.zaltator.android.appstore.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayerStandard;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.behavior.BehaviorLogManager;
import com.zaltator.android.appstore.behavior.EventInfo;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.ExtSearchEngine;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.manager.WdjSearchEngine;
import com.zaltator.android.appstore.videoplayer.MyVideoPlayer;
import com.zaltator.android.appstore.view.LargeInstallButton;
import com.zaltator.android.appstore.view.ListAppItemView;
import com.zaltator.android.appstore.view.ListH4ItemView;
import com.zaltator.android.appstore.view.ListMainItemView;
import com.zaltator.android.appstore.view.WaitingView;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.AppDetailInfoActivity;
import com.zaltator.android.appstore.view.activity.ViewPagerActivity;
import com.zaltator.android.appstore.view.widget.DetailScrollView;

import java.util.ArrayList;

/**
 * The fragment is its own click listener for the jump links and the introduction, and its own
 * scroll listener for the fading divider.
 */
public class AppDetailFragment extends BaseFragment implements View.OnClickListener, View.OnScrollChangeListener {

    private boolean fromSearch;


    private String fromSource;

    public void setFromBind(boolean fromBind) {
        this.fromBind = fromBind;
    }

    /**
     * When true and appInfo has a bindId, jump_layout1 and jump_layout2 are hidden, and appInfo
     * keeps its external stats instead of having clearExtStats applied.
     */
    private boolean fromBind;

    public void setStatSource(DataCollectionInfo statSource) {
        this.statSource = statSource;
    }

    /**
     * Given to the install button once the detail loads, and passed to every exposure report from
     * showPopularApps.
     */
    private DataCollectionInfo statSource;

    public void setFromSearch(boolean fromSearch) {
        this.fromSearch = fromSearch;
    }

    public void setFromSource(String fromSource) {
        this.fromSource = fromSource;
    }

    /**
     * Feeds the screenshot strip from the list given to setItems. View type 1 marks a video and
     * can occur only at position 0.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.RecyclerViewHolder> {
        public Context context;
        public int itemWidth;
        public int itemHeight;
        public int itemSpacing;
        /**
         * Filled in each holder's constructor from dp16; every holder is built before its first
         * bind, so the value is ready when bindItemViewHolder reads it.
         */
        private int firstItemLeftMargin;

        public class RecyclerViewHolder extends RecyclerView.ViewHolder {

            public ImageView playButton;
            public ImageView imageView;

            public RecyclerViewHolder(View view) {
                super(view);
                ViewGroup itemView = (ViewGroup) view;

                playButton = (ImageView) itemView.findViewById(R.id.start_btn);
                imageView = (ImageView) itemView.findViewById(R.id.image_view);
                firstItemLeftMargin = context.getResources().getDimensionPixelSize(R.dimen.dp16);
            }

        }


        public RecyclerAdapter(Context context) {
            this.context = context;
            Resources res = context.getResources();
            itemWidth = res.getDimensionPixelSize(R.dimen.dp232);
            itemHeight = res.getDimensionPixelSize(R.dimen.dp132);
            itemSpacing = res.getDimensionPixelSize(R.dimen.dp2);
        }

        private ArrayList<ThumbnailItem> items;

        /**
         * Replaces the list reference and redraws the whole strip.
         */
        public void setItems(ArrayList<ThumbnailItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);

        }

        public RecyclerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            ViewGroup linearLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.appdetail_recyclerview_item, parent, false);

            RecyclerViewHolder viewHolder = new RecyclerViewHolder(linearLayout);

            return viewHolder;
        }


        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            bindItemViewHolder(holder, position);


        }


        public void bindItemViewHolder(RecyclerViewHolder holder, int position) {
            boolean isVideo = (getItemViewType(position) == 1);

            // Margins are set on every bind because holders are recycled; a holder that once
            // showed position 0 would otherwise keep the indent at a later position. The casts
            // need both views to sit directly in a FrameLayout in the item layout.
            ViewGroup.LayoutParams imageLayoutParams = holder.imageView.getLayoutParams();
            ((FrameLayout.LayoutParams) imageLayoutParams).leftMargin = position == 0 ? firstItemLeftMargin : 0;
            imageLayoutParams = holder.playButton.getLayoutParams();
            ((FrameLayout.LayoutParams) imageLayoutParams).leftMargin = position == 0 ? firstItemLeftMargin / 2 : 0;


            final ThumbnailItem item = items.get(position);

            // A video item opens the full-screen player from its play button. Its image click is
            // cleared so that a recycled holder does not keep an earlier gallery listener.
            if (isVideo) {
                holder.playButton.setVisibility(View.VISIBLE);
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JZVideoPlayerStandard.startFullscreen(context, JZVideoPlayerStandard.class, item.videoUrl, "");
                    }
                });
                holder.imageView.setOnClickListener(null);
            } else {
                // A screenshot hides the play button and clears its listener. Tapping the image
                // opens the gallery at the tapped URL, with thumbnailUrls as the list to page
                // through, and that list holds no video thumbnail.
                holder.playButton.setVisibility(View.GONE);
                holder.playButton.setOnClickListener(null);
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ViewPagerActivity.class);
                        intent.putExtra("hint", item.imageUrl);
                        intent.putStringArrayListExtra("imageList", thumbnailUrls);
                        context.startActivity(intent);
                    }
                });
            }
            // For a video item imageUrl holds the video thumbnail, so the same Glide load serves
            // both kinds.
            Glide.with(context).load(item.imageUrl).into(holder.imageView);


        }

        @Override
        public int getItemViewType(int position) {
            // Every position after 0 is a screenshot. The isEmpty check keeps items.get(0) from
            // being called on an empty list.
            if (position > 0 || items.isEmpty()) {
                return 2;
            }
            ThumbnailItem item = items.get(position);
            return item.isVideo ? 1 : 2;
        }

        @Override
        public int getItemCount() {
            // items stays null until setItems is first called, so the strip shows nothing before
            // then.
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }

        /**
         * This is an inner class of the adapter, so instances are made with thumbnailAdapter.new
         * ThumbnailItem().
         */
        class ThumbnailItem {
            boolean isVideo;
            String imageUrl;
            String videoUrl;
        }
    }


    private static final String TAG = "AppDetailFragment";

    private WaitingView waitingView;

    private AppInfo appInfo;
    private Context context;
    private ViewGroup rootView;
    private RecyclerView thumbnailList;
    private LinearLayoutManager thumbnailLayoutManager;
    private LinearLayout popularAppContainer;
    private LargeInstallButton installButton;
    private ListAppItemView appItemView;
    private ListH4ItemView popularAppsView;

    private ViewGroup introContainer;
    private TextView introTextView;

    private DetailScrollView scrollView;
    private View linesView;
    private View.OnScrollChangeListener scrollListener;

    /**
     * The scroll distance in pixels at which the divider line reaches full opacity.
     */
    private int maxScrollOffset;

    private RecyclerAdapter thumbnailAdapter;

    private boolean appInfoLoaded = false;
    private boolean relatedLoaded = false;

    /**
     * Holds only screenshot URLs for the gallery. showAppDetail clears and rebuilds it, so it
     * matches the current strip.
     */
    private ArrayList<String> thumbnailUrls = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Marks the view as live again before the loads below start, because their callbacks
        // return early while isViewDetached() is true.
        viewDetached = false;
        context = getActivity();
        rootView = (ViewGroup) inflater.inflate(R.layout.zkas_fragment_detail_layout, container, false);

        // The views must exist before the loads start, since the callbacks write into them. The
        // listener is registered first so that a reconnect during loading can retry.
        initViews();
        NetworkMonitor.getInstance().addListener(networkListener);
        loadAppDetail();
        loadRelatedApps();

        return rootView;
    }

    private void initViews() {
        initWaitingView();

        scrollView = rootView.findViewById(R.id.zkas_id_detail_container);
        linesView = rootView.findViewById(R.id.as_lines2);
        // Starts fully transparent; onScrollChange raises the alpha as the page scrolls.
        linesView.setAlpha(.0f);
        linesView.setVisibility(View.VISIBLE);
        maxScrollOffset = getResources().getDimensionPixelOffset(R.dimen.as_detail_max_offset);
        scrollView.setOnScrollChangeListener(this);

        popularAppContainer = rootView.findViewById(R.id.zkas_appdetail_popular_app_container);
        popularAppsView = rootView.findViewById(R.id.popular_apps_container);
        popularAppsView.setFrom("AppDetail");

        introContainer = (ViewGroup) rootView.findViewById(R.id.zkas_appdetail_intr_content);
        introContainer.setOnClickListener(this);
        introTextView = introContainer.findViewById(R.id.content_textview);

        thumbnailList = (RecyclerView) rootView.findViewById(R.id.appdetail_recyclerview);

        installButton = rootView.findViewById(R.id.install_layout);
        installButton.setFrom("AppDetail");

        rootView.findViewById(R.id.jump_layout1).setOnClickListener(this);
        rootView.findViewById(R.id.jump_layout2).setOnClickListener(this);
        rootView.findViewById(R.id.jump_layout3).setOnClickListener(this);
        rootView.findViewById(R.id.jump_layout4).setOnClickListener(this);

        Log.e(TAG, "mFromSearch = " + fromSearch
                + ", mFromBind = " + fromBind);
        // Jump link rules, checked in this order: a bound app with a bindId hides links 1 and 2;
        // an id that WdjSearchEngine recognises hides links 1, 2 and 4; otherwise link 1 alone is
        // hidden when the cloud account is unavailable. These rules use appInfo as it was at
        // creation, and the later detail fetch does not re-check them.
        if (appInfo != null && fromBind && !TextUtils.isEmpty(appInfo.bindId)) {
            rootView.findViewById(R.id.jump_layout1).setVisibility(View.GONE);
            rootView.findViewById(R.id.jump_layout2).setVisibility(View.GONE);
        } else if (appInfo != null && WdjSearchEngine.isWdjAppId(appInfo.id)) {
            rootView.findViewById(R.id.jump_layout1).setVisibility(View.GONE);
            rootView.findViewById(R.id.jump_layout2).setVisibility(View.GONE);
            rootView.findViewById(R.id.jump_layout4).setVisibility(View.GONE);
        } else if (!CloudAccountManager.getInstance().isAvailable()) {
            rootView.findViewById(R.id.jump_layout1).setVisibility(View.GONE);
        }

        appItemView = rootView.findViewById(R.id.app_detail_item_container);
        appItemView.setDividerVisibility(false);
        appItemView.setTextViewLayoutStyle(2);
        // Clicking the header item only logs the app.
        appItemView.setOnAppItemClickListener(new ListMainItemView.OnAppItemClickListener() {
            @Override
            public void onAppItemClick(AppInfo appInfo) {
                Log.e(TAG, "AppInfo : " + appInfo);
            }
        });
        appItemView.setFrom("AppDetail");
        appItemView.setInDetailPage(true);

        thumbnailLayoutManager = new LinearLayoutManager(getContext());
        thumbnailLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailList.setLayoutManager(thumbnailLayoutManager);
        // Adds a dp6 gap to the right of each thumbnail.
        thumbnailList.addItemDecoration(new ItemSpacingDecoration(getResources(), R.dimen.dp6, LinearLayoutManager.HORIZONTAL));
        thumbnailAdapter = new RecyclerAdapter(context);
        thumbnailList.setAdapter(thumbnailAdapter);
    }

    /**
     * Every item, the last one included, gets a trailing gap: on the right in a horizontal list,
     * below the item otherwise.
     */
    private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;
        private final int orientation;

        public ItemSpacingDecoration(Resources res, int spacingId, int orientation) {
            spacing = res.getDimensionPixelSize(spacingId);
            this.orientation = orientation;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                outRect.set(0, 0, spacing, 0);
            } else {
                outRect.set(0, 0, 0, spacing);
            }
        }
    }

    private void initWaitingView() {
        waitingView = (WaitingView) rootView.findViewById(R.id.as_wait_view);
        // A loading prompt shows when connected; when offline an error shows at once, and a later
        // reconnect starts the loads through networkListener.
        if (NetworkMonitor.getInstance().isNetworkConnected()) {
            waitingView.showMessage(getString(R.string.as_list_loading_prompt));
        } else {
            waitingView.showError(getString(R.string.as_network_unavailable));
        }
    }

    /**
     * Shared by both related-apps backends in loadRelatedApps.
     */
    private StatusCallback relatedCallback = new StatusCallback() {
        @Override
        public void reportStatus(String type, String id, int result, int totalCount, boolean hasMore) {
            // Set before the detached check, so a result that arrives after the view is gone still
            // counts as loaded.
            relatedLoaded = true;
            if (isViewDetached())
                return;

            ArrayList<AppInfo> appList = AppInfoManager.getInstance().getAppInfos(id);

            // Only result ids starting with the prefix 7001 fill the popular list. Any other
            // result is dropped, yet relatedLoaded stays true.
            if (id.startsWith("7001")) {
                showPopularApps(appList);
            }
        }

        @Override
        public void reportFailure(String type, String id, Throwable error, int responseCode, String errorMsg) {
            // Cleared so that a reconnect or a retry tap calls loadRelatedApps again.
            relatedLoaded = false;
            if (isViewDetached())
                return;
        }
    };

    /**
     * On reconnect it re-runs only the loads whose flags are still false; on disconnect it shows a
     * toast. Both return early once the view is detached.
     */
    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkConnected() {
            if (isViewDetached())
                return;

            if (!appInfoLoaded) {
                loadAppDetail();
            }

            if (!relatedLoaded) {
                loadRelatedApps();
            }
        }

        @Override
        public void onNetworkDisconnected() {
            if (isViewDetached())
                return;

            Toast.makeText(getActivity(), R.string.as_network_unavailable, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Attached to the waiting view's refresh prompt when the detail fetch fails.
     */
    private WaitingView.OnWaitingViewClickListener retryListener = new WaitingView.OnWaitingViewClickListener() {
        @Override
        public void onWaitingViewClick(WaitingView view) {
            if (!appInfoLoaded) {
                loadAppDetail();
            }

            if (!relatedLoaded) {
                loadRelatedApps();
            }
        }
    };

    /**
     * Backend choice: a non-empty bindId, or an id that ExtSearchEngine contains, searches by
     * tags; an id that WdjSearchEngine recognises sends no request and leaves relatedLoaded false;
     * any other id asks AppManager for recommendations.
     */
    private void loadRelatedApps() {
        if (!TextUtils.isEmpty(appInfo.bindId)) {
            ExtSearchEngine.getInstance().searchByTags(appInfo, "1", relatedCallback);
        } else if (!TextUtils.isEmpty(appInfo.id) && ExtSearchEngine.containsId(appInfo.id)) {
            ExtSearchEngine.getInstance().searchByTags(appInfo, "1", relatedCallback);
        } else if (!TextUtils.isEmpty(appInfo.id) && WdjSearchEngine.isWdjAppId(appInfo.id)) {
            return;
        } else {
            AppManager.getInstance().loadRecommendApps(appInfo, "1", relatedCallback);
        }
    }

    /**
     * With no appInfo nothing is requested, so appInfoLoaded stays false and the waiting view
     * stays up.
     */
    private void loadAppDetail() {
        if (appInfo == null)
            return;

        // A new callback is made on every call. It reads and replaces the appInfo field rather
        // than a captured copy.
        StatusCallback detailCallback = new StatusCallback() {
            @Override
            public void reportStatus(String type, String id, int result, int totalCount, boolean hasMore) {
                if (isViewDetached())
                    return;
                // Any success report hides the waiting view, even when no record is then found.
                hideWaitingView();

                // The result is read back from AppInfoManager by id. When it is null, nothing is
                // drawn and appInfoLoaded stays false, so a reconnect fetches again.
                AppInfo fetched = AppInfoManager.getInstance().getSingleAppInfoInType(id);
                if (fetched != null) {
                    appInfo = fetched;
                    if (statSource != null) {
                        installButton.setDc(statSource);
                    }
                    appInfoLoaded = true;
                    Log.e(TAG, "mFromSearch = " + fromSearch
                            + ", mFromBind = " + fromBind);
                    // Same rule as setAppInfo, applied again because the fetched object replaces
                    // the one passed in.
                    if (!fromBind) {
                        appInfo.clearExtStats();
                    }
                    appItemView.setAppInfo(appInfo);
                    showAppDetail(appInfo);
                    installButton.setAppInfo(appInfo);

                    if (getActivity() instanceof AppDetailActivity) {
                        ((AppDetailActivity) getActivity()).setAppInfo(appInfo);
                    }
                    // A bound app whose fetched record has tags runs the related search again with
                    // the new record.
                    if (!TextUtils.isEmpty(appInfo.bindId) && !TextUtils.isEmpty(appInfo.bindTags)) {
                        loadRelatedApps();
                    }
                    Log.d(TAG, "loadAppDetail success");
                }
            }

            @Override
            public void reportFailure(String type, String id, Throwable error, int responseCode, String errorMsg) {
                if (isViewDetached())
                    return;

                // When connected, a refreshable prompt wired to retryListener is shown; when
                // offline, only an error.
                appInfoLoaded = false;
                if (NetworkMonitor.getInstance().isNetworkConnected()) {
                    waitingView.showRefreshable(AppStoreApplication.getInstance().getString(R.string.as_list_load_failed_prompt) + getString(R.string.as_refresh_btn_again), retryListener);
                } else {
                    waitingView.showError(AppStoreApplication.getInstance().getString(R.string.as_network_unavailable));
                }

                Log.d(TAG, "loadAppDetail ManagerCallback: error-> " + errorMsg);
            }
        };

        Log.d(TAG, "loadAppDetail bindid=" + appInfo.bindId);
        // Same backend order as loadRelatedApps, but ids that WdjSearchEngine recognises go to
        // WdjSearchEngine.loadAppDetail instead of being skipped.
        if (!TextUtils.isEmpty(appInfo.bindId)) {
            ExtSearchEngine.getInstance().fetchAppDetail(appInfo.id, appInfo.pkg, detailCallback);
        } else if (!TextUtils.isEmpty(appInfo.id) && ExtSearchEngine.containsId(appInfo.id)) {
            ExtSearchEngine.getInstance().fetchAppDetail(appInfo.id, appInfo.pkg, detailCallback);
        } else if (!TextUtils.isEmpty(appInfo.id) && WdjSearchEngine.isWdjAppId(appInfo.id)) {
            WdjSearchEngine.getInstance().loadAppDetail(appInfo.id, appInfo.pkg, detailCallback);
        } else {
            AppManager.getInstance().loadAppDetail(appInfo.id, appInfo.pkg, detailCallback);
        }
    }

    /**
     * clearExtStats depends on fromBind at the time of this call, so setFromBind(true) must come
     * first if a bound app is to keep its stats.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        Log.e(TAG, "mFromSearch = " + fromSearch
                + ", mFromBind = " + fromBind);
        if (!fromBind && this.appInfo != null) {
            this.appInfo.clearExtStats();
        }
    }

    /**
     * Hides the section for a null or empty list. Otherwise it removes the current app by package
     * name, shows the rest, reports exposure and wires clicks to open each app's own page.
     */
    public void showPopularApps(ArrayList<AppInfo> data) {
        if (data == null) {
            popularAppContainer.setVisibility(View.GONE);
            return;
        }

        if (data.size() == 0) {
            popularAppContainer.setVisibility(View.GONE);
            return;
        }

        // Only the first entry with a matching package is removed. Any exception in this loop is
        // caught and the list is shown as it is.
        try {
            String nowPkg = appInfo.pkg;
            for (int i = 0; i < data.size(); i++) {
                if (nowPkg.equals(data.get(i).pkg)) {
                    data.remove(i);
                    break;
                }
            }
        } catch (Exception e) {

        }

        popularAppContainer.setVisibility(View.VISIBLE);
        popularAppsView.setAppInfos(data);
        if (data != null && !data.isEmpty()) {
            // Reports at most four apps: a list of 6 yields reports for entries 0 to 3.
            for (int i = 0; i < 4 && i < data.size(); i++) {
                DataCollectHelper.reportExplodeApp(data.get(i), "AppDetail", this.statSource);
            }
        }

        popularAppsView.setOnAppItemClickListener(new ListMainItemView.OnAppItemClickListener() {
            @Override
            public void onAppItemClick(AppInfo appInfo) {
                openAppDetail(appInfo);
            }
        });
    }

    /**
     * Renders the description as HTML and builds the strip: first a video item if videourl is set,
     * then screenshots capped so that the total is at most 5.
     */
    private void showAppDetail(AppInfo appInfo) {
        if (appInfo.desc != null)
            introTextView.setText(Html.fromHtml(appInfo.desc));
        // An empty screenshot list hides the whole strip, even when a video URL exists.
        if (appInfo.thumbnail_urls.isEmpty()) {
            Log.d(TAG, "isempty");
            thumbnailList.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "not empty");
            ArrayList<RecyclerAdapter.ThumbnailItem> items = new ArrayList<>(5);


            boolean hasVideo = false;
            if (!TextUtils.isEmpty(appInfo.videourl)) {
                RecyclerAdapter.ThumbnailItem videoItem = thumbnailAdapter.new ThumbnailItem();
                videoItem.isVideo = true;
                videoItem.imageUrl = appInfo.videothumb;
                videoItem.videoUrl = appInfo.videourl;
                items.add(videoItem);
                hasVideo = true;
            }

            int size = appInfo.thumbnail_urls.size();
            int max = 5;
            // The cap drops by one when there is a video. For example, a video with 8 screenshots
            // gives 4 screenshots, 5 items in all; with no video, 3 screenshots give 3 items.
            if (size > max + (hasVideo ? -1 : 0)) {
                size = max + (hasVideo ? -1 : 0);
            }

            // Cleared on every call, so that a redraw from onActivityResult does not append
            // duplicates.
            thumbnailUrls.clear();


            for (int i = 0; i < size; i++) {
                RecyclerAdapter.ThumbnailItem item = thumbnailAdapter.new ThumbnailItem();
                item.isVideo = false;
                item.imageUrl = appInfo.thumbnail_urls.get(i);
                items.add(item);


                thumbnailUrls.add(appInfo.thumbnail_urls.get(i));
            }

            thumbnailAdapter.setItems(items);
        }

    }

    private void hideWaitingView() {
        if (waitingView != null)
            waitingView.setVisibility(View.GONE);
    }

    /**
     * Every link opens the same activity with the current appInfo; the "type" extra picks the
     * sub-page. The result comes back through onActivityResult with request code 0.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, AppDetailInfoActivity.class);
        intent.putExtra("appInfo", appInfo);

        switch (view.getId()) {
            case R.id.jump_layout1:
                intent.putExtra("title", getString(R.string.user_evaluate));
                intent.putExtra("type", "score");
                break;
            case R.id.jump_layout2:
                intent.putExtra("title", getString(R.string.developer_related_apps));
                intent.putExtra("type", "samedeveloper");
                break;
            case R.id.jump_layout3:
                intent.putExtra("title", getString(R.string.app_permissions));
                intent.putExtra("type", "permission");
                break;

            case R.id.jump_layout4:
                intent.putExtra("title", getString(R.string.app_report_problem));
                intent.putExtra("type", "report");
                break;
            case R.id.zkas_appdetail_intr_content:
                intent.putExtra("title", getString(R.string.app_detail));
                intent.putExtra("type", "introduce");
                break;
            // Clicks from any other view start nothing.
            default:
                return;
        }
        startActivityForResult(intent, 0);
    }

    /**
     * Acts only on RESULT_OK with data present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // A submitted score bumps evaluation locally and redraws at once. It then fetches the
        // detail again, so server values replace the local count.
        if (appInfo != null && data.getBooleanExtra("scoreState", false)) {
            appInfo.evaluation += 1;
            showAppDetail(appInfo);
            loadAppDetail();
        }
    }

    /**
     * Opens another app's detail page and logs the tap as an event carrying the clicked app's id
     * and from, joined by "@".
     */
    public void openAppDetail(AppInfo appInfo) {
        BehaviorLogManager.getInstance().logEvent(new EventInfo(11, appInfo.id + "@" + appInfo.from));

        Intent intent = null;
        intent = new Intent(context, AppDetailActivity.class);


        intent.putExtra("app_id", appInfo.id);
        intent.putExtra("id", appInfo.pkg);

        // from_bind is true when the clicked app has a bindId, or when this page's own app id is
        // one that ExtSearchEngine contains.
        intent.putExtra("from_bind", !TextUtils.isEmpty(appInfo.bindId)
                || (!TextUtils.isEmpty(this.appInfo.id) && ExtSearchEngine.containsId(this.appInfo.id)));
        intent.putExtra("app_source", appInfo.source);

        startActivity(intent);
    }

    /**
     * Stops videos and unregisters the network listener, so reconnects no longer start loads for
     * this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyVideoPlayer.releaseAllVideos();
        NetworkMonitor.getInstance().removeListener(networkListener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Any playing video is released when the page leaves the foreground, and the full-screen
     * listener is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyVideoPlayer.setFullScreenListener(null);
        MyVideoPlayer.releaseAllVideos();
    }

    /**
     * Fades the divider in proportion to scroll; with maxScrollOffset 200 px, scrollY 50 gives
     * alpha 0.25. The event is then passed on to the outside listener, if one is set.
     */
    @Override
    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        linesView.setAlpha(scrollY * 1.0f / maxScrollOffset);
        if (scrollListener != null) {
            scrollListener.onScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

    /**
     * Holds only one outside listener; a new call replaces the old one, and null stops forwarding.
     */
    public void setScrollListener(View.OnScrollChangeListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
