/*
 * Shows the URL carried as the launching intent's data in an AthenaUrlWebView and finishes at once
 * when there is none. The back key walks the web view's history before normal back handling.
 */
package com.cylara.willcloud.athenasdk.views;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.cylara.willcloud.athenasdk.util.Logger;

public class WebViewActivity extends Activity {

    private AthenaUrlWebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new AthenaUrlWebView(this);
        setContentView(webView);
        loadUrlFromIntent();
    }

    private void loadUrlFromIntent() {
        if (webView != null) {
            Uri dataUri = getIntent().getData();
            String uriString = dataUri == null ? null : dataUri.toString();
            // A missing or empty data URI closes the activity without loading anything.
            if (TextUtils.isEmpty(uriString)) {
                finish();
                return;
            }
            webView.loadUrl(uriString);

            Logger.debug("initView mWebview.getUrl()=" + webView.getUrl());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug("KEYCODE = " + keyCode + ", Event = " + event.toString() + " , mWebview.canGoBack() "
                + webView.canGoBack() + ",  mWebview.getUrl()=" + webView.getUrl());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back press, so the activity stays open until the page
            // history is used up.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
