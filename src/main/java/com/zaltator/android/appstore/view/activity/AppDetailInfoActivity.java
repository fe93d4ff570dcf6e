/*
 * Secondary detail screen that shows one fragment chosen by the type extra, with its title from
 * the title extra and its AppInfo from the appInfo extra. The types score, score2, introduce,
 * report, permission and samedeveloper each make the fragment container visible and replace its
 * content with the matching fragment. Any other value, or no type, leaves only the action bar. For
 * report and score2, the action bar's submit button is shown and its clicks go to the fragment.
 * Creation, resume, stop and destroy are reported to ActivityTracker.
 */
package com.zaltator.android.appstore.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.ActionBarView;
import com.zaltator.android.appstore.view.fragment.AppDetailIntroduceFragment;
import com.zaltator.android.appstore.view.fragment.AppDetailPermissionFragment;
import com.zaltator.android.appstore.view.fragment.AppDetailReportFragment;
import com.zaltator.android.appstore.view.fragment.AppDetailScore2Fragment;
import com.zaltator.android.appstore.view.fragment.AppDetailScoreFragment;
import com.zaltator.android.appstore.view.fragment.AppListFragment;

/**
 * 更多详情
 */
public class AppDetailInfoActivity extends FragmentActivity {
    private ActionBarView actionBarView;
    /**
     * Made visible only when type names one of the known fragments.
     */
    private ViewGroup fragmentContainer;
    /**
     * Null if the extra is absent; it is passed to the chosen fragment as is.
     */
    private AppInfo appInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.addActivity(this);
        AppStoreUtils.setLightStatusBar(this);
        setContentView(R.layout.activity_app_detail_info);
        actionBarView = (ActionBarView) findViewById(R.id.as_action_bar_layout);
        fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
        Intent intent = getIntent();
        // Compared with exact, case-sensitive strings below.
        String title = intent.getStringExtra("title");
        String type = intent.getStringExtra("type");
        appInfo = (AppInfo) intent.getSerializableExtra("appInfo");

        actionBarView.setTitle(title);


        actionBarView.setOnBackButtonClickListener(new ActionBarView.OnBackButtonClickListener() {
            @Override
            public void onBackButtonClick(View view) {
                finish();
            }
        });

        // The search button is hidden whatever the type.
        actionBarView.findViewById(R.id.as_actionbar_search_btn).setVisibility(View.GONE);
        FragmentManager fragmentManager = null;
        // Without a type, no fragment is added and the container is left as the layout defines it.
        if (type != null) {
            fragmentManager = getSupportFragmentManager();
            // Submit is shown before the branches; the matching branch below routes its clicks to
            // the fragment.
            if (type.equals("report")
                    || type.equals("score2")) {
                actionBarView.getSubmitView().setVisibility(View.VISIBLE);
            }

            // Each branch below makes the container visible, builds a fragment, gives it the
            // AppInfo and replaces the container content under a fixed tag.
            if (type.equals("score")) {
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                AppDetailScoreFragment fragment = new AppDetailScoreFragment();

                fragment.setAppInfo(appInfo);

                fragmentTransaction.replace(R.id.fragment_container, fragment, "AppDetailScoreFragment");
                fragmentTransaction.commitAllowingStateLoss();
            } else if (type.equals("score2")) {
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                AppDetailScore2Fragment fragment = new AppDetailScore2Fragment();

                fragment.setAppInfo(appInfo);
                // score2 receives an existing review; a missing star extra defaults to 0, and a
                // missing comment is passed as null.
                fragment.setOriginalReview(intent.getStringExtra("comment"),
                        intent.getIntExtra("star", 0));
                // Submit taps go straight to the fragment, which serves as the button's
                // View.OnClickListener.
                actionBarView.getSubmitView().setOnClickListener(fragment);
                fragmentTransaction.replace(R.id.fragment_container, fragment, "AppDetailIntroduceFragment");
                fragmentTransaction.commitAllowingStateLoss();
            } else if (type.equals("introduce")) {
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                AppDetailIntroduceFragment fragment = new AppDetailIntroduceFragment();

                fragment.setAppInfo(appInfo);

                fragmentTransaction.replace(R.id.fragment_container, fragment, "AppDetailIntroduceFragment");
                fragmentTransaction.commitAllowingStateLoss();
            } else if (type.equals("report")) {
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                AppDetailReportFragment fragment = new AppDetailReportFragment();

                fragment.setAppInfo(appInfo);

                // As with score2, the report fragment handles submit taps itself.
                actionBarView.getSubmitView().setOnClickListener(fragment);

                fragmentTransaction.replace(R.id.fragment_container, fragment, "AppDetailReportFragment");
                fragmentTransaction.commitAllowingStateLoss();
            } else if (type.equals("permission")) {
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                AppDetailPermissionFragment fragment = new AppDetailPermissionFragment();

                fragment.setAppInfo(appInfo);

                fragmentTransaction.replace(R.id.fragment_container, fragment, "AppDetailPermissionFragment");
                fragmentTransaction.commitAllowingStateLoss();
            } else if (type.equals("samedeveloper")) {
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                AppListFragment fragment = new AppListFragment();

                // List type 1 with the current app as the reference; initLoadListener is called
                // before the commit, before the fragment is added.
                fragment.setListType(1);
                fragment.setRelatedApp(appInfo);
                fragment.setFrom("AppDetail");
                fragment.initLoadListener();
                fragmentTransaction.replace(R.id.fragment_container, fragment, "AppDetailSameDeveloperFragment");
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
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
        // The tracker entry is removed after the superclass teardown.
        ActivityTracker.removeActivity(this);
    }
}
