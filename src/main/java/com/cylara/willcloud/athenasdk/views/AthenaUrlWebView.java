/*
 * A WebView preconfigured for loading pages. Every constructor runs configureSettings(), which
 * turns on JavaScript, caching, wide-viewport scaling, file access and image loading. It also
 * installs a WebViewClient that logs page start, page finish and SSL errors and leaves each
 * decision to the default WebViewClient behaviour.
 */
package com.cylara.willcloud.athenasdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylara.willcloud.athenasdk.util.Logger;

public class AthenaUrlWebView extends WebView {
    public AthenaUrlWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureSettings();
    }


    public AthenaUrlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSettings();
    }



    public AthenaUrlWebView(Context context) {
        super(context);
        configureSettings();
    }
    
    /**
     * Runs right after super() in each constructor, so the settings are in place before any caller
     * can load a URL.
     */
    private void configureSettings(){
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        // Lets page scripts open windows through window.open without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with overview mode, lays the page out at its viewport width and zooms out to
        // fit the view.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setAllowFileAccess(true);
        
        settings.setLoadsImagesAutomatically(true);

        this.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning the default false lets this WebView load the URL itself instead of
                // handing it to another app.
                return super.shouldOverrideUrlLoading(view, url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Logger.debug("onPageStarted url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                
                Logger.debug("onPageFinished url=" + url);
                
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.debug("onReceivedSslError");
                
                // The default handling cancels the load on an SSL error, so such pages are not
                // shown.
                super.onReceivedSslError(view, handler, error);
            }
        });
    }
}
