package com.zaltator.android.appstore.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.h5.H5Interface;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.view.ActionBarView;
import com.zaltator.android.appstore.view.zkwebview.AppStoreWebView;

/**
 * A web page inside the store (extras url, title, data_collection), with the H5Interface bridge
 * exposed to its JavaScript as window.AppStore. Back goes back in the page's history first.
 */
public class H5Activity extends Activity implements H5Interface.H5Host {
    public static final String JS_NAME = "AppStore";

    private ActionBarView actionBar;
    private AppStoreWebView webView;
    private H5Interface h5Interface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.addActivity(this);
        setContentView(R.layout.as_activity_h5);
        actionBar = (ActionBarView) findViewById(R.id.as_action_bar_layout);
        actionBar.setTitle(getIntent().getStringExtra("title"));
        actionBar.findViewById(R.id.as_actionbar_search_btn).setVisibility(View.GONE);
        actionBar.setOnBackButtonClickListener(view -> onBackPressed());
        webView = (AppStoreWebView) findViewById(R.id.as_h5_webview);
        webView.setDc((DataCollectionInfo) getIntent().getSerializableExtra("data_collection"));
        h5Interface = new H5Interface(this, webView);
        webView.addJavascriptInterface(h5Interface, JS_NAME);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
        h5Interface.onCreate2();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onResume(this);
        h5Interface.onResume2();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onPause(this);
        h5Interface.onStop2();
    }

    @Override
    protected void onDestroy() {
        h5Interface.onDestroy2();
        webView.destroy();
        ActivityTracker.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void setActionBarTitle(String title) {
        actionBar.setTitle(title);
    }

    @Override
    public void setFullscreen(boolean isFullScreen) {
        actionBar.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void setActionBarColor(int color) {
        actionBar.setBackgroundColor(color);
    }
}
