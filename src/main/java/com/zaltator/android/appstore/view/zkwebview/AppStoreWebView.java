package com.zaltator.android.appstore.view.zkwebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltator.android.appstore.model.DataCollectionInfo;

/**
 * The store's web view: JavaScript and DOM storage on, links open inside it, and it carries the
 * data-collection info of the page that opened it for the bridge's reports.
 */
public class AppStoreWebView extends WebView {
    private DataCollectionInfo dc;

    public AppStoreWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AppStoreWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }

    public DataCollectionInfo getDc() {
        return dc;
    }

    public void setDc(DataCollectionInfo dc) {
        this.dc = dc;
    }
}
