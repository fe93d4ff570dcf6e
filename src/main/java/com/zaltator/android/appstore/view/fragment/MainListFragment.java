package com.zaltator.android.appstore.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.RequestManager;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AdIcon;
import com.zaltator.android.appstore.model.AdIconSet;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.AppItem;
import com.zaltator.android.appstore.model.AppSection;
import com.zaltator.android.appstore.model.Banner;
import com.zaltator.android.appstore.model.BannerGroup;
import com.zaltator.android.appstore.model.BannerModule;
import com.zaltator.android.appstore.model.BaseModule;
import com.zaltator.android.appstore.model.Category;
import com.zaltator.android.appstore.model.Comment;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.model.Divider;
import com.zaltator.android.appstore.model.MenuConfig;
import com.zaltator.android.appstore.model.SearchResult;
import com.zaltator.android.appstore.view.AppScoreItemTitle;
import com.zaltator.android.appstore.view.AppScoreItemView;
import com.zaltator.android.appstore.view.AppScoreListHeadView;
import com.zaltator.android.appstore.view.Availability;
import com.zaltator.android.appstore.view.ListAdIconsView;
import com.zaltator.android.appstore.view.ListAppItemView;
import com.zaltator.android.appstore.view.ListAppRecommendItemView;
import com.zaltator.android.appstore.view.ListBatchItemView;
import com.zaltator.android.appstore.view.ListCatItemView;
import com.zaltator.android.appstore.view.ListDividerItemView;
import com.zaltator.android.appstore.view.ListH4ItemView;
import com.zaltator.android.appstore.view.ListLableTitleView;
import com.zaltator.android.appstore.view.ListMainGameImageItemView;
import com.zaltator.android.appstore.view.ListMainGameVideoItemView;
import com.zaltator.android.appstore.view.ListMainItemView;
import com.zaltator.android.appstore.view.ListMoreItemView;
import com.zaltator.android.appstore.view.ListPopularItemView;
import com.zaltator.android.appstore.view.ListScrollBannerView;
import com.zaltator.android.appstore.view.ListSettingsItem;
import com.zaltator.android.appstore.view.ListSingleBannerView;
import com.zaltator.android.appstore.view.ListTopAdItemView;
import com.zaltator.android.appstore.view.RankBannerPopularItemView;
import com.zaltator.android.appstore.view.SuggestWordView;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.AppDetailInfoActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.activity.H5Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The store's list page: the home tabs "A", "B", "C", the pages opened from banners and icons, and
 * the base of the app, category, settings, user, comment and related lists. It loads its page
 * through requestData (RequestManager.requestPage for a page id), reads the modules the load
 * stored in AppInfoManager under the key the load reports, and shows them through
 * MainListAdapter. A failed or empty first load shows the refreshable waiting view.
 */
public class MainListFragment extends BaseListLoadingFragment implements ListMainItemView.OnAppItemClickListener,
        ListScrollBannerView.OnBannerClickListener, ListAdIconsView.OnAdIconClickListener,
        ListTopAdItemView.OnTopAdClickListener, ListMoreItemView.OnMoreItemClickListener,
        ListCatItemView.OnCatItemClickListener, ListSettingsItem.OnSettingsItemClickListener, Availability {

    public interface OnDataLoadedListener {
        void onDataLoaded();
    }

    public interface TitleAlphaCallback {
        void applyTitleAlpha(String tabKey, float alpha, boolean ignoreSetSysUiVisibility);
    }

    protected MainListAdapter listAdapter;
    protected MainListAdapter adapter;
    protected View contentView;
    /**
     * The AppInfoManager key the last load reported; getDatas reads the modules under it.
     */
    protected String mDataType;
    protected float scaleFactor = 1.0f;

    /**
     * One callback for every load a list starts; the four names are the ones the lists use.
     */
    protected final StatusCallback loadCallback = new StatusCallback() {
        @Override
        public void reportStatus(String compName, String eventKey, int status, int progress, boolean noMore) {
            if (isViewDetached() || listView == null) {
                return;
            }
            mDataType = eventKey;
            notifyDataChanged();
            if (noMore) {
                onNoMoreData();
            }
            finishLoading();
            showList();
            if (onDataLoadedListener != null) {
                onDataLoadedListener.onDataLoaded();
            } else if (getDataCount() == 0) {
                onEmptyState(eventKey);
            }
        }

        @Override
        public void reportFailure(String compName, String eventKey, Throwable e, int status, String msg) {
            if (isViewDetached() || listView == null) {
                return;
            }
            if (getDataCount() > 0) {
                showLoadMorePrompt();
            } else {
                loadingInProgress = false;
                hideFooter();
                onEmptyState(msg);
            }
        }
    };
    protected final StatusCallback dataCallback = loadCallback, dataListener = loadCallback, menuData = loadCallback;

    private String tabKey;
    private String tabTitle;
    private String pageId;
    private String cacheKey;
    private String title;
    private String from;
    private boolean tabSelected;
    private boolean specialMode;
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private DataCollectionInfo dataCollection;
    private TitleAlphaCallback titleAlphaCallback;
    private OnDataLoadedListener onDataLoadedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (!dataLoaded) {
            dataLoaded = true;
            showLoading();
            refreshData();
        }
        return root;
    }

    @Override
    protected View createContentView() {
        contentView = super.createContentView();
        adapter = listAdapter;
        if (adapter != null) {
            adapter.fragment = this;
            adapter.dataKey = getPageId();
            adapter.setFrom(from);
            adapter.setDc(dataCollection);
        }
        initExtraViews();
        return contentView;
    }

    @Override
    protected ListAdapter createAdapter() {
        if (listAdapter == null) {
            listAdapter = new MainListAdapter();
            listAdapter.setOnAppItemClickListener(this);
            listAdapter.setOnBannerClickListener(this);
            listAdapter.setOnAdIconClickListener(this);
            listAdapter.setOnMoreItemClickListener(this);
            listAdapter.setOnTopAdClickListener(this);
        }
        return listAdapter;
    }

    protected void initExtraViews() {
    }

    /**
     * Loads the next page of this list's page id; lists of other data override it.
     */
    @Override
    protected void requestData() {
        String page = getPageId();
        if (page != null) {
            RequestManager.getInstance().requestPage(page, loadCallback);
        }
    }

    protected void loadData() {
        requestData();
    }

    /**
     * Loads the list again from its first page.
     */
    protected void refreshData() {
        if (getPageId() != null) {
            AppInfoManager.getInstance().addTypePage(getPageId(), 0);
        }
        loadData();
    }

    protected Object getDatas() {
        return getDataKey() == null ? null : AppInfoManager.getInstance().getModules(getDataKey());
    }

    protected Object getListData() {
        return getDatas();
    }

    public String getDataKey() {
        return mDataType;
    }

    public void notifyDataChanged() {
        if (listAdapter != null) {
            listAdapter.setData(getListData());
        }
    }

    public int getDataCount() {
        return listAdapter == null ? 0 : listAdapter.getDataCount();
    }

    public void showLoading() {
        hideEmptyView();
        if (getDataCount() == 0) {
            showWaitingMessageRes(R.string.as_list_loading_prompt);
        }
    }

    public void showList() {
        showContent();
    }

    public void setOnDataLoadedListener(OnDataLoadedListener listener) {
        this.onDataLoadedListener = listener;
    }

    /**
     * A load that failed or brought nothing, with nothing on screen.
     */
    public void onEmptyState(String message) {
        onEmptyState();
    }

    /**
     * Shows the failure text with a tap to load again.
     */
    protected void onEmptyState() {
        showWaitingWithTextRes(R.string.as_list_load_failed_prompt, R.string.as_refresh_btn_again, view -> {
            showLoading();
            refreshData();
        });
    }

    protected float getItemScale(int index) {
        return scaleFactor;
    }

    protected void handleAction(String action) {
    }

    public void onTabSelected() {
        tabSelected = true;
        if (titleAlphaCallback != null && tabKey != null) {
            titleAlphaCallback.applyTitleAlpha(tabKey, scrollRatio, false);
        }
    }

    public void onTabUnselected() {
        tabSelected = false;
    }

    public void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * The scroll ratio also drives the home screen's title background while this tab shows.
     */
    @Override
    protected float computeScrollRatio(int position) {
        scrollRatio = super.computeScrollRatio(position);
        if (tabSelected && titleAlphaCallback != null) {
            titleAlphaCallback.applyTitleAlpha(tabKey, scrollRatio, false);
        }
        return scrollRatio;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        super.onScrollStateChanged(view, state);
        scrollState = state;
    }

    /**
     * True while the list moves; the rows count an exposure only when it stands still.
     */
    @Override
    public boolean isAvailable() {
        return scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public void setTitleAlphaCallback(TitleAlphaCallback callback) {
        this.titleAlphaCallback = callback;
    }

    public void enableSpecialMode() {
        this.specialMode = true;
    }

    public void setDataCollection(DataCollectionInfo dataCollection) {
        this.dataCollection = dataCollection;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The page to load: the one set, else the cache key, else the tab key.
     */
    public String getPageId() {
        return pageId != null ? pageId : cacheKey != null ? cacheKey : tabKey;
    }

    private String source() {
        return from != null ? from : getPageId();
    }

    @Override
    public void onAppItemClick(AppInfo appInfo) {
        Intent intent = new Intent(getActivity(), AppDetailActivity.class);
        intent.putExtra("app_id", appInfo.id);
        intent.putExtra("id", appInfo.pkg);
        intent.putExtra("from_bind", !TextUtils.isEmpty(appInfo.bindId));
        intent.putExtra("data_collection", appInfo.dataCollectionInfo);
        startActivity(intent);
    }

    @Override
    public void onBannerClick(Banner banner) {
        Banner.RedirectInfo info = banner.redirectInfo;
        if (Banner.REDIRECT_APPDETAIL.equals(banner.redirectType)) {
            Intent intent = new Intent(getActivity(), AppDetailActivity.class);
            intent.putExtra("app_id", info.AppIDforDetail);
            intent.putExtra("from_banner", true);
            intent.putExtra("data_collection", banner.dataCollectionInfo);
            startActivity(intent);
        } else if (Banner.REDIRECT_PAGE.equals(banner.redirectType)) {
            openGroup("page", banner.title, new String[]{info.PageID}, banner.dataCollectionInfo);
        } else if (Banner.REDIRECT_H5.equals(banner.redirectType)) {
            openUrl(info.RedirectURL, banner.title);
        } else if (Banner.REDIRECT_APPS.equals(banner.redirectType) && info.AppInfoList != null) {
            Intent intent = groupIntent("apps", banner.title, null, banner.dataCollectionInfo);
            intent.putExtra("apps", info.AppInfoList);
            startActivity(intent);
        } else if (Banner.REDIRECT_DOWNLOAD.equals(banner.redirectType) && info.AppInfoList != null) {
            for (AppInfo app : info.AppInfoList) {
                if (app.flag == 0 || app.flag == 1) {
                    AppManager.getInstance().startDownloadAppWithTrack(app, source(), "b", banner.dataCollectionInfo);
                }
            }
        }
    }

    @Override
    public void onAdIconClick(AdIcon adIcon) {
        openGroup(adIcon.target, adIcon.title, new String[]{adIcon.pageID}, null);
    }

    @Override
    public void onTopAdClick(AppSection section) {
        openUrl(section.adurl, section.title);
    }

    @Override
    public void onMoreItemClick(String itemId, String title, String extra) {
        openGroup("page", title, new String[]{itemId}, dataCollection);
    }

    @Override
    public void onCatItemClick(Category.CategoryInfo info) {
        Intent intent = groupIntent("type", info.title,
                new String[]{info.parent != null ? info.parent.id : null, info.id}, null);
        if (info.parent != null) {
            intent.putExtra("from_parent", info.parent.title);
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(MenuConfig.MenuItem2 item) {
        onMenuItemClick(item);
    }

    public void onMenuItemClick(MenuConfig.MenuItem2 item) {
        handleItemAction(item);
    }

    public void handleItemAction(MenuConfig.MenuItem2 item) {
    }

    /**
     * Opens the review page of an app's comment list; the list reloads when it reports a review.
     */
    void openReview(AppInfo appInfo, Comment comment) {
        Intent intent = new Intent(getActivity(), AppDetailInfoActivity.class);
        intent.putExtra("type", "score2");
        intent.putExtra("title", appInfo.name);
        intent.putExtra("appInfo", appInfo);
        if (comment != null) {
            intent.putExtra("comment", comment.comment);
            intent.putExtra("star", comment.star);
        }
        startActivityForResult(intent, 0);
    }

    private Intent groupIntent(String type, String title, String[] ids, DataCollectionInfo dc) {
        Intent intent = new Intent(getActivity(), GroupActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("id", ids);
        intent.putExtra("data_collection", dc);
        return intent;
    }

    private void openGroup(String type, String title, String[] ids, DataCollectionInfo dc) {
        startActivity(groupIntent(type, title, ids, dc));
    }

    private void openUrl(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(getActivity(), H5Activity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Turns the list's modules into rows (ListEntryItem: a view type and the data it binds) and
     * makes and binds the item view of each row.
     */
    public static class MainListAdapter extends BaseAdapter {
        public static final int TYPE_APP = 0;
        public static final int TYPE_BANNER = 1;
        public static final int TYPE_AD_ICONS = 2;
        public static final int TYPE_SMALL_BANNER = 3;
        public static final int TYPE_TITLE = 4;
        public static final int TYPE_POPULAR = 5;
        public static final int TYPE_H4 = 6;
        public static final int TYPE_RANK = 7;
        public static final int TYPE_BATCH = 8;
        public static final int TYPE_CATEGORY = 9;
        public static final int TYPE_SETTINGS = 10;
        public static final int TYPE_COMMENT_TITLE = 11;
        public static final int TYPE_COMMENT = 12;
        public static final int TYPE_SCORE_HEAD = 13;
        public static final int TYPE_DIVIDER = 14;
        public static final int TYPE_APP_RECOMMEND = 15;
        public static final int TYPE_GAME_IMAGE = 16;
        public static final int TYPE_GAME_VIDEO = 17;
        public static final int TYPE_TOP_AD = 18;
        public static final int TYPE_WORD = 19;
        private static final int TYPE_COUNT = 20;

        public static class ListEntryItem {
            public int type;
            public Object data;
        }

        protected final ArrayList<ListEntryItem> items = new ArrayList<>();
        private int dataCount;
        MainListFragment fragment;
        String dataKey;
        protected String from;
        protected DataCollectionInfo dc;
        private ListMainItemView.OnAppItemClickListener appItemClickListener;
        private ListScrollBannerView.OnBannerClickListener bannerClickListener;
        private ListAdIconsView.OnAdIconClickListener adIconClickListener;
        private ListMoreItemView.OnMoreItemClickListener moreItemClickListener;
        private ListTopAdItemView.OnTopAdClickListener topAdClickListener;
        private SuggestWordView.OnWordClickListener wordClickListener;

        /**
         * Takes a list of modules (anything else shows nothing) and rebuilds the rows.
         */
        public void setData(Object data) {
            items.clear();
            dataCount = 0;
            if (data instanceof Collection) {
                dataCount = ((Collection<?>) data).size();
                for (Object module : (Collection<?>) data) {
                    addEntries(module);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * How many modules the last setData brought.
         */
        public int getDataCount() {
            return dataCount;
        }

        protected void addEntry(int type, Object data) {
            ListEntryItem item = new ListEntryItem();
            item.type = type;
            item.data = data;
            items.add(item);
        }

        protected void addEntries(Object module) {
            if (module instanceof AppInfo) {
                addEntry(appType((AppInfo) module), module);
            } else if (module instanceof BannerGroup) {
                addEntry(TYPE_BANNER, ((BannerGroup) module).banners);
            } else if (module instanceof BannerModule) {
                for (Banner banner : ((BannerModule) module).banners) {
                    addEntry(TYPE_SMALL_BANNER, banner);
                }
            } else if (module instanceof AdIconSet) {
                addEntry(TYPE_AD_ICONS, module);
            } else if (module instanceof AppSection) {
                addSection((AppSection) module);
            } else if (module instanceof Category) {
                addEntry(TYPE_CATEGORY, module);
            } else if (module instanceof MenuConfig.MenuItem2) {
                MenuConfig.MenuItem2 item = (MenuConfig.MenuItem2) module;
                addDivider(item.prevDivider);
                addEntry(TYPE_SETTINGS, item);
                addDivider(item.postDivider);
            } else if (module instanceof Comment) {
                Comment comment = (Comment) module;
                if (comment.isMyself || comment.isFirst) {
                    addEntry(TYPE_COMMENT_TITLE, comment);
                }
                addEntry(TYPE_COMMENT, comment);
            } else if (module instanceof AppItem) {
                addEntry(TYPE_SCORE_HEAD, ((AppItem) module).appInfo);
            } else if (module instanceof SearchResult) {
                for (String word : ((SearchResult) module).words) {
                    addEntry(TYPE_WORD, word);
                }
                for (AppInfo app : ((SearchResult) module).apps) {
                    addEntry(TYPE_APP, app);
                }
            } else if (module instanceof Divider) {
                addEntry(TYPE_DIVIDER, module);
            }
        }

        private void addDivider(int divider) {
            if (divider == MenuConfig.DIVIDER_LARGE) {
                addEntry(TYPE_DIVIDER, Divider.makeLargeDivider());
            } else if (divider == MenuConfig.DIVIDER_SMALL) {
                addEntry(TYPE_DIVIDER, Divider.makeSmallDivider());
            }
        }

        /**
         * A single app's style on this page: 1 its advert image, 2 a game image, 3 a game video
         * (each only with the image or video url set), anything else a plain row.
         */
        private int appType(AppInfo app) {
            Integer style = dataKey == null || app.style == null ? null : app.style.get(dataKey);
            if (style == null) {
                return TYPE_APP;
            }
            if (style == 1 && !TextUtils.isEmpty(app.adimage)) {
                return TYPE_APP_RECOMMEND;
            } else if (style == 2 && !TextUtils.isEmpty(app.adimage)) {
                return TYPE_GAME_IMAGE;
            } else if (style == 3 && !TextUtils.isEmpty(app.videourl)) {
                return TYPE_GAME_VIDEO;
            }
            return TYPE_APP;
        }

        /**
         * A section: its advert, its title unless hidden, then its apps by style (four or three
         * across, a ranking banner, or one row each) and the batch install button.
         */
        private void addSection(AppSection section) {
            if (!TextUtils.isEmpty(section.img_url)) {
                addEntry(TYPE_TOP_AD, section);
            }
            if (!AppSection.TITLE_HIDDEN.equals(section.titleAlign) && !TextUtils.isEmpty(section.title)) {
                addEntry(TYPE_TITLE, section);
            }
            int per = section.style == AppSection.LIST_STYLE_QUATARY_HORIZONTAL ? 4
                    : section.style == AppSection.LIST_STYLE_TRIPLE_RCMD ? 3 : 0;
            if (section.style == AppSection.LIST_STYLE_TRIPLE_RANK) {
                addEntry(TYPE_RANK, section);
            } else if (per > 0) {
                for (int i = 0; i < section.apps.size(); i += per) {
                    addEntry(per == 4 ? TYPE_H4 : TYPE_POPULAR,
                            new ArrayList<>(section.apps.subList(i, Math.min(i + per, section.apps.size()))));
                }
            } else {
                for (AppInfo app : section.apps) {
                    addEntry(TYPE_APP, app);
                }
            }
            if (section.batchDownload) {
                addEntry(TYPE_BATCH, section);
            }
        }

        public void releaseItems() {
            items.clear();
            dataCount = 0;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).data;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view = convertView != null ? convertView : createItemView(type, parent);
            bindItemView(view, type, getItem(position), position);
            return view;
        }

        protected View createItemView(int type, ViewGroup parent) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = null;
            switch (type) {
                case TYPE_BANNER:
                    view = new ListScrollBannerView(context);
                    break;
                case TYPE_AD_ICONS:
                    view = new ListAdIconsView(context);
                    break;
                case TYPE_SMALL_BANNER:
                    view = new ListSingleBannerView(context);
                    break;
                case TYPE_TITLE:
                    view = new ListLableTitleView(context);
                    break;
                case TYPE_DIVIDER:
                    view = new ListDividerItemView(context);
                    break;
                case TYPE_TOP_AD:
                    view = new ListTopAdItemView(context);
                    break;
                default:
                    break;
            }
            if (view != null) {
                // The rows made in code get a list row's layout params, which the title and
                // divider styles change.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return view;
            }
            switch (type) {
                case TYPE_POPULAR:
                    return inflater.inflate(R.layout.as_list_item_popular, parent, false);
                case TYPE_H4:
                    return inflater.inflate(R.layout.as_list_item_h4, parent, false);
                case TYPE_RANK:
                    return inflater.inflate(R.layout.as_list_item_rank_banner, parent, false);
                case TYPE_BATCH:
                    return inflater.inflate(R.layout.as_list_item_batch, parent, false);
                case TYPE_CATEGORY:
                    return inflater.inflate(R.layout.as_list_item_cat, parent, false);
                case TYPE_SETTINGS:
                    return inflater.inflate(R.layout.as_list_item_settings, parent, false);
                case TYPE_COMMENT_TITLE:
                    return inflater.inflate(R.layout.as_score_item_title, parent, false);
                case TYPE_COMMENT:
                    return inflater.inflate(R.layout.as_score_item, parent, false);
                case TYPE_SCORE_HEAD:
                    return inflater.inflate(R.layout.as_score_list_head, parent, false);
                case TYPE_APP_RECOMMEND:
                    return inflater.inflate(R.layout.as_list_item_app_recommend, parent, false);
                case TYPE_GAME_IMAGE:
                    return inflater.inflate(R.layout.as_list_item_main_game_image, parent, false);
                case TYPE_GAME_VIDEO:
                    return inflater.inflate(R.layout.as_list_item_main_game_video, parent, false);
                case TYPE_WORD:
                    return inflater.inflate(R.layout.as_suggest_word_item, parent, false);
                default:
                    return inflater.inflate(R.layout.as_list_item_app, parent, false);
            }
        }

        @SuppressWarnings("unchecked")
        public void bindItemView(View view, int type, Object data, int position) {
            Availability scroll = fragment;
            switch (type) {
                case TYPE_APP: {
                    ListAppItemView item = (ListAppItemView) view;
                    item.setFrom(from);
                    item.setDc(((AppInfo) data).dataCollectionInfo);
                    item.setScrollStateGetter(scroll);
                    item.setOnAppItemClickListener(appItemClickListener);
                    item.setAppInfo((AppInfo) data);
                    break;
                }
                case TYPE_BANNER: {
                    ListScrollBannerView banner = (ListScrollBannerView) view;
                    banner.setOnBannerClickListener(bannerClickListener);
                    banner.setBanners((List<Banner>) data);
                    break;
                }
                case TYPE_AD_ICONS:
                    ((ListAdIconsView) view).setOnAdIconClickListener(adIconClickListener);
                    ((ListAdIconsView) view).setAdIconSet((AdIconSet) data);
                    break;
                case TYPE_SMALL_BANNER: {
                    ListSingleBannerView banner = (ListSingleBannerView) view;
                    banner.setFrom(from);
                    banner.setScrollStateGetter(scroll);
                    banner.setBannerClickListener(bannerClickListener);
                    banner.setBanner((Banner) data);
                    break;
                }
                case TYPE_TITLE:
                    ((ListLableTitleView) view).setText(((AppSection) data).title);
                    if (AppSection.TITLE_CENTER.equals(((AppSection) data).titleAlign)) {
                        ((ListLableTitleView) view).applyCenterStyle();
                    }
                    break;
                case TYPE_POPULAR:
                case TYPE_H4:
                case TYPE_RANK:
                    bindAppGroup(view, type, data, scroll);
                    break;
                case TYPE_BATCH:
                    ((ListBatchItemView) view).setFrom(from);
                    ((ListBatchItemView) view).setDc(((AppSection) data).dataCollectionInfo);
                    ((ListBatchItemView) view).setData((AppSection) data);
                    break;
                case TYPE_CATEGORY:
                    ((ListCatItemView) view).setCatInfos((Category) data);
                    ((ListCatItemView) view).setOnCatItemClickListener(fragment);
                    break;
                case TYPE_SETTINGS:
                    ((ListSettingsItem) view).setData((MenuConfig.MenuItem2) data);
                    ((ListSettingsItem) view).setOnSettingsItemClickListener(fragment);
                    break;
                case TYPE_COMMENT_TITLE: {
                    final Comment comment = (Comment) data;
                    final AppInfo app = appOfScoreList();
                    ((AppScoreItemTitle) view).setOnClickListener(v -> fragment.openReview(app, comment));
                    ((AppScoreItemTitle) view).setInfo(comment);
                    break;
                }
                case TYPE_COMMENT:
                    ((AppScoreItemView) view).setInfo((Comment) data);
                    break;
                case TYPE_SCORE_HEAD: {
                    final AppInfo app = (AppInfo) data;
                    ((AppScoreListHeadView) view).setFrom(from);
                    ((AppScoreListHeadView) view).setListener(v -> fragment.openReview(app, null));
                    ((AppScoreListHeadView) view).setAppInfo(app);
                    break;
                }
                case TYPE_DIVIDER:
                    Divider.overlayStyle(view, ((Divider) data).large);
                    break;
                case TYPE_APP_RECOMMEND:
                    ((ListAppRecommendItemView) view).setFrom(from);
                    ((ListAppRecommendItemView) view).setScrollStateGetter(scroll);
                    ((ListAppRecommendItemView) view).setOnAppItemClickListener(appItemClickListener);
                    ((ListAppRecommendItemView) view).setAppInfo((AppInfo) data);
                    break;
                case TYPE_GAME_IMAGE:
                    ((ListMainGameImageItemView) view).setFrom(from);
                    ((ListMainGameImageItemView) view).setScrollStateGetter(scroll);
                    ((ListMainGameImageItemView) view).setOnAppItemClickListener(appItemClickListener);
                    ((ListMainGameImageItemView) view).setAppInfo((AppInfo) data);
                    break;
                case TYPE_GAME_VIDEO:
                    ((ListMainGameVideoItemView) view).setFrom(from);
                    ((ListMainGameVideoItemView) view).setPosition(position);
                    ((ListMainGameVideoItemView) view).setScrollStateGetter(scroll);
                    ((ListMainGameVideoItemView) view).setOnAppItemClickListener(appItemClickListener);
                    ((ListMainGameVideoItemView) view).setAppInfo((AppInfo) data);
                    break;
                case TYPE_TOP_AD:
                    ((ListTopAdItemView) view).setOnTopAdClickListener(topAdClickListener);
                    ((ListTopAdItemView) view).setSection((AppSection) data);
                    break;
                case TYPE_WORD:
                    ((SuggestWordView) view).setWordClickListener(wordClickListener);
                    ((SuggestWordView) view).setText((String) data);
                    break;
                default:
                    break;
            }
        }

        @SuppressWarnings("unchecked")
        private void bindAppGroup(View view, int type, Object data, Availability scroll) {
            if (type == TYPE_H4) {
                ListH4ItemView row = (ListH4ItemView) view;
                row.setFrom(from);
                row.setDc(dc);
                row.setScrollStateGetter(scroll);
                row.setOnAppItemClickListener(appItemClickListener);
                row.setAppInfos((List<AppInfo>) data);
                return;
            }
            ListPopularItemView row = (ListPopularItemView) view;
            row.setFrom(from);
            row.setDc(dc);
            row.setScrollStateGetter(scroll);
            row.setOnAppItemClickListener(appItemClickListener);
            if (type == TYPE_RANK) {
                AppSection section = (AppSection) data;
                row.setAppGroup(section);
                ((RankBannerPopularItemView) row).setDisplayMode(TextUtils.isEmpty(section.rankBackground) ? 0 : 1);
                ((RankBannerPopularItemView) row).setBgUrl(section.rankBackground);
                row.setAppInfos(section.apps);
            } else {
                row.setAppInfos((List<AppInfo>) data);
            }
        }

        private AppInfo appOfScoreList() {
            for (ListEntryItem item : items) {
                if (item.type == TYPE_SCORE_HEAD) {
                    return (AppInfo) item.data;
                }
            }
            return null;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setDc(DataCollectionInfo dc) {
            this.dc = dc;
        }

        public void setOnAppItemClickListener(ListMainItemView.OnAppItemClickListener listener) {
            this.appItemClickListener = listener;
        }

        public void setOnBannerClickListener(ListScrollBannerView.OnBannerClickListener listener) {
            this.bannerClickListener = listener;
        }

        public void setOnAdIconClickListener(ListAdIconsView.OnAdIconClickListener listener) {
            this.adIconClickListener = listener;
        }

        public void setOnMoreItemClickListener(ListMoreItemView.OnMoreItemClickListener listener) {
            this.moreItemClickListener = listener;
        }

        public void setOnTopAdClickListener(ListTopAdItemView.OnTopAdClickListener listener) {
            this.topAdClickListener = listener;
        }

        public void setOnWordClickListener(SuggestWordView.OnWordClickListener listener) {
            this.wordClickListener = listener;
        }
    }

    /**
     * The search screen's result list: suggestion words and apps, or plain result apps.
     */
    public static class ListEntry extends MainListAdapter {
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setAppInfos(ArrayList<AppInfo> apps) {
            setData(apps);
        }

        public void setSuggestions(ArrayList<BaseModule> suggestions, String from) {
            setFrom(from);
            setData(suggestions);
        }
    }
}
