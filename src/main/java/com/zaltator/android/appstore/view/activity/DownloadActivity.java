/*
 * Download management screen: on creation it reports itself to ActivityTracker, registers with
 * BusRegistry, asks AppManager to check for upgrades, titles the action bar, hides its search
 * button and places a DownloadTaskFragment in the download container. Back on the action bar
 * finishes the activity, and resume, stop and destroy are passed on to ActivityTracker.
 */
package com.zaltator.android.appstore.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.utils.BusRegistry;
import com.zaltator.android.appstore.view.ActionBarView;
import com.zaltator.android.appstore.view.fragment.DownloadTaskFragment;

/***
 * 下载管理界面
 */
public class DownloadActivity extends FragmentActivity {
    private ActionBarView actionBarView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityTracker.addActivity(this);

        AppStoreUtils.setLightStatusBar(this);
        setContentView(R.layout.zkas_download_activity_layout);

        BusRegistry.getInstance().register(this);

        // The upgrade check is requested on every creation, before the action bar and fragment are
        // set up.
        AppManager.getInstance().checkUpgrade();
        actionBarView = (ActionBarView) findViewById(R.id.as_action_bar_layout);

        actionBarView.setTitle(getString(R.string.as_manger));
        actionBarView.setOnBackButtonClickListener(new ActionBarView.OnBackButtonClickListener() {
            @Override
            public void onBackButtonClick(View view) {
                finish();
            }
        });

        View searchView = actionBarView.findViewById(R.id.as_actionbar_search_btn);
        // The null check keeps creation working if the action bar layout has no search button.
        if (null != searchView) {
            searchView.setVisibility(View.GONE);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // replace rather than add, so the container ends up holding only this fragment even if it
        // already had content.
        fragmentTransaction.replace(R.id.download_fragment_container,
                new DownloadTaskFragment(), "DownloadTaskFragment");
        // Commits even if the activity state was already saved.
        fragmentTransaction.commitAllowingStateLoss();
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
    protected void onDestroy() {

        super.onDestroy();
        ActivityTracker.removeActivity(this);
    }
}
