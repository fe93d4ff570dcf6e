/*
 * Shows the details of one app: it resolves an AppInfo from the launching intent, hosts an
 * AppDetailFragment configured with the intent's flags, and fades the action bar title in as that
 * fragment scrolls. The app id comes from the app_id extra or else the data URI, and the package
 * name from the id extra or else the URI. from_bind picks a different AppInfoManager lookup and
 * also decides whether the app's external stats are kept. Creation, resume, stop and destroy are
 * reported to ActivityTracker.
 */
package com.zaltator.android.appstore.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.BusRegistry;
import com.zaltator.android.appstore.videoplayer.MyVideoPlayer;
import com.zaltator.android.appstore.view.ActionBarView;
import com.zaltator.android.appstore.view.fragment.AppDetailFragment;

/***
 * 应用详情界面
 */
public class AppDetailActivity extends FragmentActivity implements View.OnScrollChangeListener {
    private ActionBarView actionBarView;
    private AppDetailFragment detailFragment;
    private AppInfo appInfo;

    /**
     * Scroll distance in pixels at which the title reaches full opacity.
     */
    private int maxOffset;

    private String appId;
    private String packageName;
    private DataCollectionInfo collectionData;
    private boolean fromBind = false; //判断当前是否是360的跳转
    private boolean fromSearch = false;

    /**
     * Handed to the fragment unchanged as its source.
     */
    private String fromBanner;
    /**
     * Used as AppInfo.source only when no stored AppInfo is found.
     */
    private String appSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityTracker.addActivity(this);

        AppStoreUtils.setLightStatusBar(this);
        setContentView(R.layout.as_activity_appdetail);

        AppStoreWrapper.getInstance().enablePrompt();


        BusRegistry.getInstance().register(this);

        actionBarView = (ActionBarView) findViewById(R.id.as_action_bar_layout);
        actionBarView.setFrom("AppDetail");
        actionBarView.setBackground(null);

        actionBarView.setOnBackButtonClickListener(new ActionBarView.OnBackButtonClickListener() {
            @Override
            public void onBackButtonClick(View view) {
                finish();
            }
        });

        maxOffset = getResources().getDimensionPixelOffset(R.dimen.as_detail_max_offset);

        Intent intent = getIntent();

        fromSearch = intent.getBooleanExtra("from_search", false);
        fromBanner = intent.getStringExtra("from_banner");
        fromBind = intent.getBooleanExtra("from_bind", false);
        collectionData = (DataCollectionInfo) intent.getSerializableExtra("data_collection");
        appSource = intent.getStringExtra("app_source");
        Log.e("AppDetailActivity", "mFromSearch = " + fromSearch + ", mFromBind = " + fromBind);
        // Must run before initFragment, which hands the resolved appInfo to the fragment.
        loadAppInfo();

        initFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // After the super call fills outState, the support library's fragment entry is removed, so
        // a recreated activity does not restore the old fragment alongside the one onCreate adds.
        super.onSaveInstanceState(outState);

        //取消 fragment 状态保存
        outState.remove("android:support:fragments");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tracker is told of a pause in onStop, not in onPause.
        ActivityTracker.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // The video player gets the back press first; when it reports that it handled it, the
        // activity stays open.
        if (MyVideoPlayer.handleBackPress())
            return;
        super.onBackPressed();
    }



    @Override
    protected void onDestroy() {

        super.onDestroy();
        ActivityTracker.removeActivity(this);
    }

    private void loadAppInfo() {
        Intent intent = getIntent();
        // Read before parseIntent, which takes appId from the URI only when this extra is empty.
        appId = intent.getStringExtra("app_id");

        parseIntent(intent);
        // from_bind chooses the 360 search lookup instead of the regular one.
        if (!fromBind) {
            appInfo = AppInfoManager.getInstance().getAppInfoByAppId(appId);
        } else {
            appInfo = AppInfoManager.getInstance().get360SearchAppInfoByAppId(appId);
        }

        //如果没有加载到数据
        if (appInfo == null) {
            // With no stored data, a blank AppInfo is used so the screen can still open with just
            // the ids.
            appInfo = new AppInfo();
            appInfo.source = appSource;
        }

        // Ids from the intent overwrite those in the stored AppInfo; empty values leave them
        // unchanged.
        if (!TextUtils.isEmpty(appId)) {
            appInfo.id = appId;
        }
        if (!TextUtils.isEmpty(packageName)) {
            appInfo.pkg = packageName;
        }

        Log.e("AppDetailActivity", "loadAppInfo : app_id : " + appId + ", pkg : " + packageName);
    }

    private void parseIntent(Intent intent) {

        packageName = intent.getStringExtra("id");
        Uri data = intent.getData();

        // Example: a URI ending in ?id=com.example&app_id=42 with no extras gives packageName
        // com.example and appId 42; a non-empty extra takes precedence over the query.
        if (TextUtils.isEmpty(packageName) && (data != null) && (data.getQueryParameter("id") != null)) {
            packageName = data.getQueryParameter("id");
        }

        if (TextUtils.isEmpty(appId) && (data != null) && (data.getQueryParameter("app_id") != null)) {
            appId = data.getQueryParameter("app_id");
        }

        Log.e("AppDetailActivity", "URI_DATA : " + data + ", mAppId : " + appId + ", mPackageName :" + packageName);
    }

    private void initFragment() {
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        detailFragment = new AppDetailFragment();
        detailFragment.setScrollListener(this);
        detailFragment.setFromSearch(fromSearch);
        detailFragment.setFromSource(fromBanner);
        detailFragment.setFromBind(fromBind);

        if (collectionData != null) {
            detailFragment.setStatSource(collectionData);
        }

        //如果不是从360跳转而来的，清除统计信息
        if (!fromBind && appInfo != null) {
            appInfo.clearExtStats();
        }

        if (appInfo != null) {
            Log.d("AppDetailActivity", "initFragment: " + appId);
        }
        detailFragment.setAppInfo(appInfo);

        transaction.add(R.id.root_layout, detailFragment);

        // Allows the add to go through even if the state was already saved.
        transaction.commitAllowingStateLoss();
    }


    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The title shows the app name once scrolled and its alpha grows with scroll, e.g. scrollY
        // 50 with maxOffset 200 gives 0.25.
        actionBarView.setTitle((scrollY > 0) ? appInfo.name : "");
        actionBarView.getTitleView().setAlpha(scrollY * 1.0f / maxOffset);
    }

    public void setAppInfo(AppInfo appInfo) {
        // A null argument keeps the current info, so onScrollChange still has a name to show.
        if (appInfo != null) {
            this.appInfo = appInfo;
        }
    }
}
