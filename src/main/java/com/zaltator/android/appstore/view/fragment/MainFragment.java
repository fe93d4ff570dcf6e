/*
 * Runs the store's home screen: a search bar that cycles hot words, a download-manager button with
 * a count badge, a four-page pager switched through a custom tab row, and promotional popup and
 * banner windows. onCreateView builds the views, creates the pager adapter and tab items, and
 * selects page 0. It also registers the gift-count callback, the data observer and the network
 * listener, which onDestroyView removes again. A tap on a tab goes through selectTabIndex, which
 * tells the adapter which page fragment is selected, recolors the tab row and moves the pager.
 * onPageSelected then records the current index and key that search, badges, double-tap scrolling
 * and title fading all read. Hot words and plugin adverts arrive through StatusCallback objects,
 * and their UI work is posted to a main-looper Handler.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.graphics.drawable.ArgbEvaluator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.GiftListenerConfig;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.Advert;
import com.zaltator.android.appstore.model.SearchStyle;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.RequestManager;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.BusRegistry;
import com.zaltator.android.appstore.utils.CacheKeeper;
import com.zaltator.android.appstore.videoplayer.MyVideoPlayer;
import com.zaltator.android.appstore.view.PromptImageView;
import com.zaltator.android.appstore.view.VerticalSwitchText;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.DownloadActivity;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.activity.H5Activity;
import com.zaltator.android.appstore.view.activity.SearchActivity;
import com.zaltator.android.appstore.view.widget.AM12PopupWindow;
import com.zaltator.android.appstore.view.widget.AM13PopupWindow;
import com.zaltator.android.appstore.view.widget.MyViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MainFragment extends BaseFragment implements GiftListenerConfig.GiftCountListener, MainListFragment.TitleAlphaCallback{
    /**
     * Titles for a three-tab layout, read only by getCount when isFourTabLayout returns false,
     * which it never does in this class.
     */
    private static final int[] legacyTabTitleIds = { R.string.as_tab_recommend_text, R.string.as_tab_software_text, R.string.as_tab_game_text };
    /**
     * Tab keys indexed by pager position: 0 is A, 1 is B, 2 is C and 3 is US. The same strings
     * serve as page titles, adapter map keys and the search "from" extra.
     */
    private static final String[] tabKeys = { "A", "B", "C", "US" };
    /**
     * Static key of the last tab chosen through TabPagerAdapter.selectTab, shared by every
     * instance and readable via getSelectedTab. It is null until a tab is selected and again after
     * clearSelectedTab.
     */
    private static String selectedTab = null;
    public static String getSelectedTab() {
        return selectedTab;
    }
    public static void clearSelectedTab() {
        selectedTab = null;
    }

    /**
     * The three arrays below are indexed by the same position as tabKeys, so the plain icon,
     * selected icon and title for position i must stay in that order.
     */
    private static int[] tabIconIds = { R.drawable.as_tab_recommend, R.drawable.as_tab_game, R.drawable.as_tab_app, R.drawable.as_tab_user };
    private static int[] tabSelectedIconIds = { R.drawable.as_tab_recommend_selected, R.drawable.as_tab_game_selected, R.drawable.as_tab_app_selected, R.drawable.as_tab_user_selected };
    private static int[] tabTitleIds = { R.string.as_tab_recommend_text, R.string.as_tab_game_text, R.string.as_tab_software_text, R.string.as_tab_user_text };
    /**
     * Fixed to true, so getCount always returns 4 and the tab row always holds four items.
     */
    private static boolean isFourTabLayout() {
        return true;
    }
    private LinearLayout topArea;
    private View fitTopView;
    private View searchExtArea;

    /**
     * Starts at -1 so the first applyTitleAlpha call for the current tab differs from it and is
     * applied.
     */
    private float lastTitleAlpha = -1.0f;

    /**
     * Pager position last reported by onPageSelected; updateTabPrompts hides the badge while it is
     * 3.
     */
    private int currentTabIndex;

    private ViewGroup rootView;
    private PromptImageView downloadButton;
    private MyViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TextView[] legacyTabTextViews = new TextView[3];

    private ImageView[] tabIconViews = new ImageView[4];
    private TextView[] tabTitleViews = new TextView[4];
    private View[] tabPromptViews = new View[4];
    private String currentTabKey = "A"; // one of tabKeys
    private StatusCallback hotwordCallback;
    /**
     * Supplies the four page fragments and remembers each one under its tab key, so selectTab and
     * getFragmentByKey can reach it later. A fragment only enters the map once the pager asks
     * getItem to create it.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private HashMap<String, Fragment> fragmentsByKey = new HashMap<String, Fragment>();
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 get a MainListFragment and 3 gets a UserFragment. Each gets its
            // key, the key again as title through getPageTitle, and this outer fragment as the
            // title-alpha callback so scrolling can fade the search bar.
            switch (position) {
                case 0:
                    MainListFragment mainListFragment = new MainListFragment();
                    // Only the first page is marked selected at creation, matching the page
                    // onCreateView selects first.
                    mainListFragment.onTabSelected();
                    mainListFragment.setTabKey("A");
                    mainListFragment.setTabTitle(getPageTitle(position).toString());
                    mainListFragment.setTitleAlphaCallback(MainFragment.this);
                    fragmentsByKey.put("A", mainListFragment);
                    return mainListFragment;
                case 1:
                    MainListFragment gameListFragment = new MainListFragment();
                    gameListFragment.setTabKey("B");
                    gameListFragment.setTabTitle(getPageTitle(position).toString());
                    gameListFragment.setTitleAlphaCallback(MainFragment.this);
                    fragmentsByKey.put("B", gameListFragment);
                    return gameListFragment;
                case 2:
                    MainListFragment softwareListFragment = new MainListFragment();
                    softwareListFragment.setTabKey("C");
                    softwareListFragment.setTabTitle(getPageTitle(position).toString());
                    softwareListFragment.setTitleAlphaCallback(MainFragment.this);
                    fragmentsByKey.put("C", softwareListFragment);
                    return softwareListFragment;
                case 3:
                    UserFragment userFragment = new UserFragment();
                    userFragment.setTabKey("US");
                    userFragment.setTabTitle(getPageTitle(position).toString());
                    userFragment.setTitleAlphaCallback(MainFragment.this);
                    fragmentsByKey.put("US", userFragment);
                    return userFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Both branches return the length of a static array; with the four-tab layout this is
            // 4, the size of tabIconIds.
            if (isFourTabLayout()) {
                return tabIconIds.length;
            } else {
              return legacyTabTitleIds.length;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Both branches return the tab key, so the page titles are A, B, C and US rather than
            // display strings.
            if (isFourTabLayout()) {
                return tabKeys[position];
            } else {
                return tabKeys[position];
            }
        }

        /**
         * Returns null for a null or empty key, and for any key whose fragment getItem has not yet
         * created.
         */
        public Fragment getFragmentByKey(String key) {
            if (!TextUtils.isEmpty(key)) {
                return fragmentsByKey.get(key);
            }
            return null;
        }

        /**
         * Maps index 0..3 to its tab key and reports exposure. It then updates the static
         * selectedTab and calls onTabSelected on the fragment for that key and onTabUnselected on
         * every other fragment already created.
         */
        public void selectTab(int index) {
            String tabKey = null;
            if (index == 0) {
                tabKey = "A";
            } else if (index == 1) {
                tabKey = "B";
            } else if (index == 2) {
                tabKey = "C";
            } else if (index == 3) {
                tabKey = "US";
            }

            // Exposure is reported only for the three list tabs, not for index 3 (US).
            if (index > -1 && index < 3) {
                DataCollectHelper.amendExposureOnTabClick(tabKey);
            }
            if (index > -1 && index < 4) {
                selectedTab = tabKey;
            }
            // Walks all four keys; the null check skips keys whose fragments have not been created
            // yet.
            for (String key : tabKeys) {
                MainListFragment fragment = (MainListFragment) fragmentsByKey.get(key);
                if (fragment != null) {
                    if (tabKey.equals(key)) {
                        fragment.onTabSelected();
                    } else {
                        fragment.onTabUnselected();
                    }
                }
            }
        }
    }

    //用于底部Tab更新角标
    private int lastPromptCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.as_fragment_main, container, false);
        fitTopView = rootView.findViewById(R.id.viewFitTop);
        searchExtArea = rootView.findViewById(R.id.search_ext_area);
        BusRegistry.getInstance().fitView(getContext(), fitTopView);
        topArea = (LinearLayout) rootView.findViewById(R.id.top_area);
        searchSwitchText = (VerticalSwitchText) rootView.findViewById(R.id.zkas_id_search_edit);
        // Shared by the top area, the extra search area and the search icon. It opens
        // SearchActivity with the current tab key as "from", and adds the switcher's current hot
        // word as "keyword" when its index falls inside hotwords. Example: index 2 with three hot
        // words passes the third word; index -1 or an empty list passes none.
        View.OnClickListener clickListener = (view -> {
            try {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("from", currentTabKey);
                 int index = searchSwitchText.getCurrentIndex();
                 if(hotwords != null && index > -1 && index < hotwords.size()){
                    intent.putExtra("keyword", hotwords.get(index));
                 }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.search_fade_in, R.anim.search_hold_out);
            } catch (Throwable ex) {
                // Any failure while opening the search screen is logged instead of escaping from
                // the tap.
                Log.e("MainFragment", "MainFragment", ex);
            }
        });
        topArea.setOnClickListener(clickListener);
        searchExtArea.setOnClickListener(clickListener);
        searchArea = rootView.findViewById(R.id.zkas_id_search_area);
        //更改标题栏的高度：状态栏高度 + ActionBar高度
        searchBgView = rootView.findViewById(R.id.search_bgview);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) searchBgView.getLayoutParams();
        if (params != null) {
            params.height = BusRegistry.getInstance().getStatusBarHeight(getContext()) + getResources().getDimensionPixelOffset(R.dimen.siui_actionbar_height);
            searchBgView.setLayoutParams(params);
        }

        ImageView searchImageView = (ImageView) rootView.findViewById(R.id.zkas_id_search_btn);
        searchImageView.setOnClickListener(clickListener);

        downloadButton = (PromptImageView)rootView.findViewById(R.id.zkas_id_download_manage_btn);
        // Mode 1 is sent when the badge shows a positive number, and mode 0 otherwise; the number
        // comes from onGiftCountChanged.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DownloadActivity.class);
                if (downloadButton.getPromptNumber() > 0) {
                    intent.putExtra("mode", 1);
                } else {
                    intent.putExtra("mode", 0);
                }
                startActivity(intent);
            }
        });

        viewPager = (MyViewPager) rootView.findViewById(R.id.zkas_id_main_viewpager);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Returning false leaves every touch to the pager's own handling.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        pagerAdapter = new TabPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        LinearLayout tabArea = (LinearLayout) rootView.findViewById(R.id.main_tab_bar_area);
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.tab_icon_layout);

        viewPager.setScrollEnabled(false);

        // The main tab bar area is hidden; the tab items below are added to tab_icon_layout
        // instead.
        tabArea.setVisibility(View.GONE);

        // A limit of 5 exceeds the four pages, so every page fragment is created and kept rather
        // than destroyed when off screen.
        viewPager.setOffscreenPageLimit(5);

        // Weight 1 on each item gives the four tabs equal width in the row.
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params0.weight = 1;

        // Builds one tab view per page. The view id is set to the index so tabClickListener can
        // map it back to a position, and the icon, title and badge container go into arrays
        // indexed the same way.
        for (int index = 0; index < pagerAdapter.getCount(); index++) {
            RelativeLayout tabItem = (RelativeLayout) inflater.inflate(R.layout.as_tab_item_template, null, false);
            tabItem.setOnClickListener(tabClickListener);
            tabItem.setOnLongClickListener(tabLongClickListener);
            tabItem.setId(index);
            tabIconViews[index] = (ImageView) tabItem.findViewById(R.id.tab_icon);
            tabIconViews[index].setScaleType(ImageView.ScaleType.CENTER);
            tabTitleViews[index] = (TextView) tabItem.findViewById(R.id.tab_title);
            tabTitleViews[index].setText(tabTitleIds[index]);
            tabTitleViews[index].setGravity(Gravity.CENTER);

            tabTitleViews[index].setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

            tabPromptViews[index] = tabItem.findViewById(R.id.number_prompt_container);

            linearLayout.addView(tabItem, params0);
        }

        // Selects the first tab before the listeners below are registered, so the starting state
        // is page 0 with tab key A.
        selectTabIndex(0);

        // Each registration from here on has a matching removal in onDestroyView.
        AppStoreWrapper.addCountCallback(this);
        //更新底部Tab角标
        updateTabPrompts();
        fetchHotwords();
        updateNewsIcon();
        AppInfoManager.getInstance().registerDataObserver(dataObserver);
        NetworkMonitor.getInstance().addListener(pluginListener);
        updateStatusBarStyle();
        loadPlugins();
        return rootView;
    }
    /**
     * Static flags shared across instances and only ever set to true, in loadPlugins. A true value
     * from an earlier load in the same process therefore also steers the banner-only branch there.
     */
    public static boolean pluginPopupShown = false;
    public static boolean pluginBannerShown = false;

    /**
     * Stores the current time as the last time the plugin popup was shown.
     */
    static void markPluginShownToday() {
        recordPluginTimestamp();
    }
    private AM12PopupWindow popupWindow;
    private AM13PopupWindow bannerView;
    /**
     * Creates the popup and banner windows and asks AppManager to load the installed page. Its
     * callback picks at most one active banner (type B) and at most one active popup (type A).
     * shouldShowPlugin limits the popup to once per day; when both are active, the banner appears
     * only after the popup closes.
     */
    public void loadPlugins() {
        popupWindow = new AM12PopupWindow(getActivity());
        bannerView = new AM13PopupWindow(getActivity());
        final StatusCallback callback = new StatusCallback() {
            @Override
            public void reportStatus(String strMessage, String tag, int i, int i2, boolean z) {
                ArrayList<Advert> alparray = AppInfoManager.getInstance().getPluginsByType("A");
                ArrayList<Advert> bnrarray = AppInfoManager.getInstance().getPluginsByType("B");
                // The current time uses fixed-width, zero-padded fields, so string comparison
                // orders it like time as long as start_time and end_time use the same pattern.
                // Both bounds are exclusive.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatTime = sdf.format(new Date().getTime());
                // The first banner whose window contains the current time is loaded and wired to
                // openPluginTarget; the break ignores later entries.
                if (bnrarray != null && bnrarray.size() > 0) {
                    for (int i1 = 0; i1 < bnrarray.size(); i1++) {
                        if (formatTime.compareTo(bnrarray.get(i1).start_time) > 0
                                && formatTime.compareTo(bnrarray.get(i1).end_time) < 0) {
                            final Advert advert = bnrarray.get(i1);
                            bannerView.loadImage(advert.image_url);
                            bannerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openPluginTarget(advert);
                                }
                            });
                            pluginBannerShown = true;
                            break;
                        }
                    }
                }
                if (alparray != null && alparray.size() > 0) {
                    for (int i1 = 0; i1 < alparray.size(); i1++) {
                        if (formatTime.compareTo(alparray.get(i1).start_time) > 0
                                && formatTime.compareTo(alparray.get(i1).end_time) < 0) {
                            // If the popup was already shown today, the loop stops with no popup,
                            // leaving only the banner branch below.
                            if(!shouldShowPlugin()) break;
                            final Advert advert = alparray.get(i1);
                            popupWindow.loadImage(advert.image_url);
                            // With a banner waiting, closing the popup posts bannerView.show so
                            // the banner follows it. This applies to a direct close and to a close
                            // after a click.
                            if (pluginBannerShown) {
                                final AM12PopupWindow.OnCloseListener listener = new AM12PopupWindow.OnCloseListener() {

                                    @Override
                                    public void onClose() {
                                        uiHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                bannerView.show(rootView);
                                            }
                                        });
                                    }
                                };
                                popupWindow.setOnCloseListener(listener);
                                popupWindow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openPluginTarget(advert);
                                        popupWindow.dismissWithCallback(listener);
                                    }
                                });

                            } else if(!pluginBannerShown) {
                                popupWindow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openPluginTarget(advert);
                                        popupWindow.dismiss();
                                    }
                                });
                            }
                            // Showing the window is posted to uiHandler so it runs on the main
                            // looper.
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    popupWindow.show(rootView);
                                }
                            });
                            // Recording the time here makes shouldShowPlugin return false for the
                            // rest of the same day.
                            markPluginShownToday();
                            pluginPopupShown = true;
                            break;
                        }
                    }
                }

                // The banner is shown directly only when no popup was shown, because otherwise the
                // popup's close listener shows it.
                if (!pluginPopupShown && pluginBannerShown) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bannerView.show(rootView);
                        }
                    });
                }

            }

            // Failures are only logged, and no window is shown.
            @Override
            public void reportFailure(String tag, String type, Throwable throwable, int errorCode, String errorMessage) {
                if (throwable == null) {
                    Log.i("MainFragment","parse plugins result fail");
                } else {
                    Log.i("MainFragment",throwable.getMessage());
                }
            }
        };
        AppManager.getInstance().loadInstalledPage(callback);
    }

    /**
     * Reports the click, then routes by redirect_type. Page and Apps open GroupActivity, AppDetail
     * opens AppDetailActivity, H5 opens H5Activity with RedirectURL, and Download starts downloads
     * directly. Any other type does nothing beyond the report.
     */
    public void openPluginTarget(Advert ad) {
        DataCollectHelper.reportPluginClick(ad.plugin_type, ad.dataCollectionInfo);
        if ("Page".equals(ad.redirect_type)) {
            Intent intent = new Intent(getActivity(), GroupActivity.class);
            intent.putExtra("title", ad.title);
            intent.putExtra("type", "page");
            // The page id is wrapped in a one-element array for the "id" extra.
            intent.putExtra("id", new String[]{ad.redirectInfo.PageID});
            intent.putExtra("data_collection",ad.dataCollectionInfo);
            intent.putExtra("ad_from", "Board");
            startActivity(intent);
        } else if ("AppDetail".equals(ad.redirect_type)) {
            Intent intent = new Intent(getActivity(), AppDetailActivity.class);
            intent.putExtra("app_id", String.valueOf(ad.redirectInfo.AppIDforDetail));
            intent.putExtra("data_collection", ad.dataCollectionInfo);
            startActivity(intent);
        } else if ("H5".equals(ad.redirect_type)) {
            Intent intent = new Intent(getActivity(), H5Activity.class);
            intent.putExtra("url", ad.redirectInfo.RedirectURL);
            intent.putExtra("title", ad.title);
            intent.putExtra("data_collection", ad.dataCollectionInfo);
            startActivity(intent);
        } else if ("Apps".equals(ad.redirect_type)) {
            Intent intent = new Intent(getActivity(), GroupActivity.class);
            intent.putExtra("title",ad.title);
            intent.putExtra("type", "apps");
            intent.putExtra("data_collection", ad.dataCollectionInfo);
            intent.putExtra("apps",ad.redirectInfo.AppInfoList);
            intent.putExtra("ad_from", "AppTarget");
            startActivity(intent);
        } else if ("Download".equals(ad.redirect_type)) {
            // Only entries whose flag is 0 or 1 are submitted, and the toast reports how many.
            // Example: flags 0, 2 and 1 submit two downloads and the toast shows 2. A null or
            // empty list shows no toast.
            ArrayList<AppInfo> infos = ad.redirectInfo.AppInfoList;
            if (infos != null && infos.size() > 0) {
                int submitted = 0;
                for (AppInfo info : infos) {
                    if (info.flag == 0 || info.flag == 1) {
                        // The track label comes from plugin_type: A gives Bounced, B gives Plugin,
                        // and an empty or other value keeps the default.
                        String extraInfo = "unkown";
                        if (!TextUtils.isEmpty(ad.plugin_type)) {
                            if ("A".equals(ad.plugin_type))
                                extraInfo = "Bounced";
                            else if ("B".equals(ad.plugin_type))
                                extraInfo = "Plugin";
                        }

                        AppManager.getInstance().startDownloadAppWithTrack(info, extraInfo, "p", ad.dataCollectionInfo);
                        submitted++;
                    }
                }
                Toast.makeText(getContext(), getResources().getString(R.string.onekey_install_submit_tip, submitted), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Returns true when no timestamp is stored or when the stored time falls on a different day of
     * the year than now. A stored time on the same day of the year returns false.
     */
    private static boolean shouldShowPlugin() {
        PreferencesCenter preferencesCenter = PreferencesCenter.getInstance();
        SharedPreferences preferences = preferencesCenter.getPreferences();
        String timestampStr = preferences.getString("plugin_timestamp","");
        if("".equals(timestampStr)) {
            Log.e("MainFragment", "NoRecord!");
            return true;
        }

        // recordPluginTimestamp writes the value as decimal epoch milliseconds, so it parses back
        // as a long.
        long timestamp = Long.valueOf(timestampStr);
        Calendar now = Calendar.getInstance();
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(timestamp);

        if (now.get(Calendar.DAY_OF_YEAR) != saved.get(Calendar.DAY_OF_YEAR)) {
            Log.e("MainFragment", "Span Day, Show Plugin");
            return true;
        } else {
            Log.e("MainFragment", "Same Day, hide Plugin");
            return false;
        }
    }
    private static void recordPluginTimestamp() {
        PreferencesCenter preferencesCenter = PreferencesCenter.getInstance();
        SharedPreferences preferences = preferencesCenter.getPreferences();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later shouldShowPlugin call in this process sees the new value.
        preferences.edit().putString("plugin_timestamp",""+System.currentTimeMillis()).apply();
    }
    private VerticalSwitchText searchSwitchText;
    private View searchBgView;
    private View searchArea;

    /**
     * Hot words shown in the search switcher. The hotword callback fills it, and the search click
     * listener reads it to pick the keyword.
     */
    private ArrayList<String> hotwords = new ArrayList<>();
    /**
     * Bound to the main looper. Message 0 carries a hot word list for the switcher, and Runnables
     * posted from the plugin and data callbacks also run here.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 0 carrying a list is acted on; other messages are ignored.
            if(msg.what == 0 && msg.obj != null){
                ArrayList<String> data = (ArrayList<String>)msg.obj;
                searchSwitchText.setTextContent(data);
            }
        };
    };
    private NetworkMonitor.NetworkListener pluginListener = new NetworkMonitor.NetworkListener() {
        
        @Override
        public void onNetworkDisconnected() {
        
        }
        
        // On reconnect, any pending refresh is removed and a new one is posted 5 seconds later, so
        // several connect events close together lead to a single hot word request.
        @Override
        public void onNetworkConnected() {
            // Skips the refresh once the view is gone.
            if(isViewDetached()){
                return;
            }
            AppStoreUtils.getMainHandler().removeCallbacks(hotwordRefreshTask);
            AppStoreUtils.getMainHandler().postDelayed(hotwordRefreshTask,5000);
        }
    };
    private Runnable hotwordRefreshTask = new Runnable() {
        
        @Override
        public void run() {
            fetchHotwords();
        }
    };
    /**
     * Creates the callback once and reuses it for every request; each call asks RequestManager for
     * hot words with the key A.
     */
    private void fetchHotwords(){
        if (hotwordCallback == null) {
			hotwordCallback = new StatusCallback() {
                @Override
                public void reportStatus(String strMessage, String tag, int i, int i2, boolean z) {
                    if (isViewDetached()) {
                        return;
                    }
                    // The list is cleared first, so a response with no hot words leaves it empty
                    // and cancels any pending switcher update below.
                    hotwords.clear();
                    ArrayList<SearchStyle> hotwordsResponse = null;
                    hotwordsResponse = AppInfoManager.getInstance().getSearchHotwords();
                    if (hotwordsResponse != null && hotwordsResponse.size() > 0) {
                        for (SearchStyle style : hotwordsResponse) {
                            hotwords.add(style.hotword);
                        }
                    }
                    if (hotwords.size() > 0) {
                        // The switcher receives the list 5 seconds later through message 0. A
                        // later empty response cancels it with removeMessages(0).
                        Message msg = uiHandler
                                .obtainMessage(0);
                        msg.obj = hotwords;
                        uiHandler.sendMessageDelayed(msg, 5000);
                        // 搜索成功后，缓存搜索热词
                        CacheKeeper.getInstance().saveHotwords(hotwords);

                    } else {
                        uiHandler.removeMessages(0);
                    }
                }

                @Override
                public void reportFailure(String tag, String type, Throwable throwable, int errorCode, String errorMessage) {
                    Log.d("MainFragment", "ManagerCallback.onFailure(), strMsg=" + errorMessage);
                    // 搜索失败，读取上次缓存的搜索热词
                    ArrayList<String> wordCache = CacheKeeper.getInstance()
                            .getHotwords();
                    // With no cache, the current list and any pending message stay as they are.
                    if (wordCache != null) {
                        hotwords.clear();
                        hotwords.addAll(wordCache);
                        Message msg = uiHandler
                                .obtainMessage(0);
                        msg.obj = wordCache;
                        uiHandler.sendMessageDelayed(msg, 5000);
                    }
                }
            };
        }
        RequestManager.getInstance().requestHotwords("A", hotwordCallback);
        
    }
    @Override
    public void onResume() {
        super.onResume();
        searchSwitchText.resume();
    }
    @Override
    public void onPause() {
        super.onPause();
        searchSwitchText.pause();
    }

    @Override
    public void onDestroyView() {
        // Undoes onCreateView's registrations and clears the tab-3 flag. It also drops any pending
        // switcher message so it cannot reach the destroyed view.
        super.onDestroyView();
        AppStoreWrapper.getInstance().updateTmpFlag(false);
        AppStoreWrapper.removeCountCallback(this);
        uiHandler.removeMessages(0);
        AppInfoManager.getInstance().unregisterDataObserver(dataObserver);
        NetworkMonitor.getInstance().removeListener(pluginListener);
    }

    /**
     * Tells the adapter first, then recolors every tab: the chosen one gets its selected icon and
     * title color and the pager moves there, while the rest revert. Choosing index 3 also sets
     * AppStoreWrapper's flag, which updateTabPrompts reads to hide the index-3 badge.
     */
    private void selectTabIndex(int index) {
        pagerAdapter.selectTab(index);

        Log.e("MainFragment", "setImageTabSelector, index = " + index);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (index == i) {
                tabIconViews[i].setImageResource(tabSelectedIconIds[i]);
                viewPager.setCurrentItem(i);
                tabTitleViews[i].setTextColor(-15688360);
            } else {
                tabIconViews[i].setImageResource(tabIconIds[i]);
                tabTitleViews[i].setTextColor(-6579301);
            }
        }
        this.topArea.setVisibility(View.VISIBLE);
        if (index == 3) {
            AppStoreWrapper.getInstance().updateTmpFlag(true);
        }
        
    }


    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The double-tap check runs before the switch, using the tab key that is still current
            // at this point.
            handleTabInteraction(v, 0);

            // The view id was set to the tab index in onCreateView; ids outside 0..3 do nothing.
            switch (v.getId()) {
                case 0:
                    selectTabIndex(0);
                    break;
                case 1:
                    selectTabIndex(1);
                    break;
                case 2:
                    selectTabIndex(2);
                    break;
                case 3:
                    selectTabIndex(3);
                    break;
            }
        }
    };

    private View.OnLongClickListener tabLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press scrolls the current list to the top; returning false leaves the event
            // unconsumed.
            handleTabInteraction(v, 1);
            return false;
        }
    };

    private MyViewPager.OnPageChangeListener pageChangeListener = new MyViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // Keeps currentTabIndex and currentTabKey in step with the pager and stops any playing
        // video. It then refreshes the tab row and the badge, which hides while index 3 is
        // current.
        @Override
        public void onPageSelected(int index) {
            currentTabIndex = index;
            currentTabKey = tabKeys[index];
            MyVideoPlayer.releaseAllVideos();
            selectTabIndex(index);

            updateTabPrompts();
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Type 53 refreshes the news icon on the main thread through uiHandler; type 900 refreshes the
     * tab badge directly.
     */
    private AppInfoManager.AppInfoObserver dataObserver = new AppInfoManager.AppInfoObserver() {
        @Override
        public void onDataChanged(String dataType) {
            if (dataType == "53") {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNewsIcon();
                    }
                });
            } else if (dataType == "900") {
                updateTabPrompts();
            }
        }
    };

    /**
     * Zero clears the download button's badge, and any other value is shown as its number. That
     * number also selects mode 1 in the download button's click.
     */
    @Override
    public void onGiftCountChanged(int num) {
        if (num == 0) {
            downloadButton.clearPromptNumber();
        } else {
            downloadButton.setPromptNumber(num);
        }
    }

    /**
     * Shows the count of type-900 entries on the index-3 tab badge. The AppStoreWrapper flag hides
     * it outright; otherwise the view changes only when the count differs from lastPromptCount.
     * Counts of 100 or more show 99+, so 120 gives 99+ and 42 gives 42. A count of zero, or index
     * 3 being current, hides the badge.
     */
    private void updateTabPrompts() {
        Log.e("MainFragment", "updateTabNumPromptors+");
        long startTime = System.currentTimeMillis();

        View v = tabPromptViews[3];
        if (AppStoreWrapper.getInstance().updateTmpFlag(null)) {
            v.setVisibility(View.GONE);
            return;
        }

        ArrayList<AppInfo> appInfos = AppInfoManager.getInstance().getAppInfos("900");
        if (appInfos != null && lastPromptCount != appInfos.size()) {
            if (appInfos.size() > 0 && currentTabIndex != 3) {
                ((TextView) v.findViewById(R.id.number_prompt_core)).setText((appInfos.size() < 100 ? String.valueOf(appInfos.size()) : "99+"));
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }

            // Remembered so the next call with the same count skips the view update.
            lastPromptCount = appInfos.size();
            long endTime = System.currentTimeMillis();
            Log.e("MainFragment", "update consume : " + (endTime - startTime));
        }
    }

    /**
     * Hides the news icon, then shows it only when ServerProtocol's token and clientId are both
     * non-empty. token is loaded as the image through Glide, and clientId becomes the url that
     * H5Activity opens on tap.
     */
    private void updateNewsIcon() {
        //新闻标签
        ImageView newsIcon = (ImageView)rootView.findViewById(R.id.news_icon);
        newsIcon.setVisibility(View.GONE);
        if (ServerProtocol.getInstance().token == null || ServerProtocol.getInstance().token.length() == 0 ||
            ServerProtocol.getInstance().clientId == null || ServerProtocol.getInstance().clientId.length() == 0 ) {
            return;
        }

        if (rootView == null) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNewsIcon();
                }
            }, 5000);
        }

        // Glide is given the application object, so the load follows the application's lifecycle
        // rather than this fragment's.
        Glide.with(AppStoreApplication.getInstance()).load(ServerProtocol.getInstance().token).into(newsIcon);
        newsIcon.setVisibility(View.VISIBLE);
        newsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), H5Activity.class);
                intent.putExtra("url", ServerProtocol.getInstance().clientId);
                intent.putExtra("title", " ");
                startActivity(intent);
            }
        });

    }

    /**
     * Called by the page fragments, and acts only for the current tab's key and a changed alpha.
     * It sets the background view's alpha and blends the search box color between two fixed ARGB
     * values, with alpha capped at 1. Unless told to skip it, it sets bit 0x2000 of the system UI
     * visibility above 0.8 and clears it otherwise. Example: 0.9 sets the bit, 0.5 clears it.
     */
    @Override
    public void applyTitleAlpha(String tabKey, float alpha, boolean ignoreSetSysUiVisibility) {
        if (alpha != lastTitleAlpha && tabKey == currentTabKey) {
            if (searchBgView != null) {
                try {
                    searchBgView.setAlpha(alpha);
                    ArgbEvaluator evaluator = ArgbEvaluator.getInstance();
            
                    int color = (int) evaluator.evaluate(Math.min(alpha, 1.0f), -1,
                            -1315861);
                    // mutate gives this drawable its own state, so recoloring it does not change
                    // other users of the same resource.
                    GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.as_shape_home_search_bg).mutate();

                    drawable.setColor(color);
                    searchArea.setBackground(drawable);
                    lastTitleAlpha = alpha;
                    if (!ignoreSetSysUiVisibility) {
                        View decorView = getActivity().getWindow().getDecorView();
                        int orignal = decorView.getSystemUiVisibility();
                        int values = alpha > 0.8 ? orignal | 0x2000 : orignal & ~0x2000;
                        decorView.setSystemUiVisibility(values);
                        Log.e("MainFragment",
                                "setSystemUiVisibility, values = 0x" + Integer.toHexString(values));
                    }
                } catch (Throwable ex) {
                    // Any failure during the update is logged and swallowed.
                    Log.e("MainFragment", "MainFragment", ex);
                }
            }
        }
    }

    /**
     * Mode 0 (click) treats two taps on the same tab view less than 400 ms apart as a double tap
     * and scrolls the current list to the top, using the tap time stored on the view as a tag.
     * Example: taps at uptime 1000 and 1300 differ by 300, so the second tap scrolls. Mode 1 (long
     * press) scrolls at once. Only MainListFragment pages scroll.
     */
    private void handleTabInteraction(View view, int interactionMode) {
        if (view != null) {
            switch (interactionMode) {
                case 0:
                    // 两次点击间隔在400ms以内视为双击，列表返回顶部
                    Object timestampTag = view.getTag(R.id.tab_menu_click_timestamp);
                    if (timestampTag != null) {
                        long timestamp = (long) timestampTag;
                        if (SystemClock.uptimeMillis() - timestamp < 400) {
                            Fragment fragment = pagerAdapter.getFragmentByKey(currentTabKey);
                            if (fragment != null && fragment instanceof MainListFragment) {
                                ((MainListFragment) fragment).scrollToTop();
                            }
                        }
                    }
                    // Each tap overwrites the stored time, so three quick taps count as two double
                    // taps.
                    view.setTag(R.id.tab_menu_click_timestamp, SystemClock.uptimeMillis());
                    break;
                case 1:
                    Fragment fragment = pagerAdapter.getFragmentByKey(currentTabKey);
                    if (fragment != null && fragment instanceof MainListFragment) {
                        ((MainListFragment) fragment).scrollToTop();
                    }
                    break;
            }
        }
    }

    /**
     * After 400 ms on the main thread, sets bit 0x2000 of the system UI visibility if no page
     * cache exists, and leaves the flags alone otherwise. The null check covers the fragment
     * having been detached in the meantime.
     */
    private void updateStatusBarStyle() {
        AppStoreUtils.postToMainThreadDelayed(()->{
            if (getActivity() == null) {
                return;
            }
            if (!CacheKeeper.getInstance().hasPageCache()) {
                View decorView = getActivity().getWindow().getDecorView();
                int orignal = decorView.getSystemUiVisibility();
                int values = orignal | 0x2000;
                decorView.setSystemUiVisibility(values);
                Log.e("MainFragment", "update StatusBar Black On No Data");
            } else {
                Log.e("MainFragment", "update StatusBar Has PageCache");
            }
        }, 400);
    }
}
