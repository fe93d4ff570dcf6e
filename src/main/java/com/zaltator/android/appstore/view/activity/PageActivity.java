/*
 * Shows a recommendation list page whose page ID comes from the PageID query parameter of the
 * launching URI, under a search bar whose hint cycles through hot search words. Half a second
 * after the layout is set, a main-looper callback adds the list fragment, wires the search views
 * and requests hotwords. The request callback fills the shared hotword list and index and starts a
 * five-second hint rotation in the handler. The click listener, handler and callback all read or
 * write that list and index, and onDestroy cancels the pending rotation.
 */
package com.zaltator.android.appstore.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.SearchStyle;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.manager.RequestManager;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.fragment.MainListFragment;

import java.util.ArrayList;

public class PageActivity extends FragmentActivity {

    /**
     * Null until the delayed setup runs; the handler and the hotword callback both write the hint
     * text into it.
     */
    private TextView searchHint;
    
    private ArrayList<String> hotwords = new ArrayList<String>();
    /**
     * -1 means no hotword shown yet; the callback sets it to 0 once words load, and the small
     * search button reads it.
     */
    private int hotwordIndex = -1;
    
    // Rotates the search hint through the hotwords every 5 seconds
    private Handler hintHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            int size = hotwords.size();
            if (size > 0) {
                // Wraps around the list, e.g. with three words an index of 2 becomes (2+1)%3 = 0.
                hotwordIndex = (hotwordIndex + 1) % size;
                String hotword = hotwords.get(hotwordIndex);
                searchHint.setText(getString(R.string.as_search_hint_text) + " " + hotword);
                
                // Re-arms only while the list is non-empty, so clearing the list stops the
                // rotation at the next tick.
                this.sendEmptyMessageDelayed(0, 5 * 1000);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeActivity in onDestroy.
        ActivityTracker.addActivity(this);

        AppStoreUtils.setLightStatusBar(this);
        setContentView(R.layout.as_activity_page);

        // Setup is posted to the main looper 500 ms after the layout is set, so the view lookups
        // and fragment commit happen on the UI thread.
        hintHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setupContent();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        loadHotwords();
                    }

                }).run();
            }

        }, 500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Message 0 is the only kind this class sends, so this cancels any pending hint rotation.
        hintHandler.removeMessages(0);

        ActivityTracker.removeActivity(this);
    }

    private void setupContent() {
        // Default when the URI is missing or lacks PageID; e.g. a URI ending in ?PageID=B gives
        // "B". The catch keeps the default on any failure.
        String pageId = "A";
        try {
            Uri uri = getIntent().getData();
            if (uri != null && uri.getQueryParameter("PageID") != null) {
                pageId = uri.getQueryParameter("PageID");
            }
            Log.e("PageActivity", "URI_DATA : " + uri + ", pageId : " + pageId);
        } catch (Throwable ignored) {
            Log.e("PageActivity", "PageActivity", ignored);
        }
        MainListFragment fragment = new MainListFragment();
        fragment.setPageId(pageId);
        fragment.setTitle(getString(R.string.as_tab_recommend_text));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_fragment_container, fragment);
        // Allows the commit even if state was already saved, since it runs from a delayed callback
        // rather than directly in onCreate.
        transaction.commitAllowingStateLoss();
        
        searchHint = (TextView) findViewById(R.id.zkas_id_search_edit);
        searchHint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PageActivity.this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.search_fade_in, R.anim.search_hold_out);
            }

        });
        
        ImageView searchBtnSmall = (ImageView) findViewById(R.id.zkas_id_search_btn);
        searchBtnSmall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PageActivity.this, SearchActivity.class);
                
                // Passes the hotword currently in the hint; the size check avoids reading index -1
                // before any words load.
                if (hotwords.size() > 0) {
                    intent.putExtra("keyword", hotwords.get(hotwordIndex));
                }
                
                startActivity(intent);
            }

        });
        
    }

    private void loadHotwords() {
        RequestManager.getInstance().requestHotwords(null, new StatusCallback() {

            @Override
            public void reportStatus(String pageType, String actionType, int errorCode, int phoneStatus, boolean hasMore) {
                if (isDestroyed()) {
                    return;
                }
                
                // Reset before rebuilding so a repeated callback does not duplicate words.
                hotwords.clear();
                hotwordIndex = -1;
                
                ArrayList<SearchStyle> list = AppInfoManager.getInstance().getSearchHotwords();

                if (list != null && list.size() > 0) {
                    for (SearchStyle style : list) {
                        hotwords.add(style.hotword);
                    }
                }
                
                if (hotwords.size() > 0) {
                    String firstHotword = hotwords.get(0);
                    searchHint.setText(getString(R.string.as_search_hint_text) + " " + firstHotword);
                    
                    // Matches the first word just shown, so the next tick moves to index 1.
                    hotwordIndex = 0;
                    // Rotation is scheduled only with two or more words; a single word stays
                    // fixed.
                    if (hotwords.size() > 1) {
                        hintHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                    }
                } else {
                    // No words, so any pending rotation is cancelled.
                    hintHandler.removeMessages(0);
                }
                
            }
            
            @Override
            public void reportFailure(String pageType, String actionType, Throwable exception, int errorCode, String errorMessage) {
                // A failure leaves the current list and hint unchanged.
                if (isDestroyed()) {
                    return;
                }
            }

        });
    }
    
}
