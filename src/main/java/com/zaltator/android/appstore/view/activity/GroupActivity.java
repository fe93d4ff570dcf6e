/*
 * Hosts one secondary screen chosen by the "type" intent extra: onCreate reads the extras, adjusts
 * the action bar and commits at most one fragment into the container, or finishes early when
 * required data is missing. The fragment is kept in currentFragment only for the upgrade, upgrade
 * history, uninstall and install record screens. For those screens, action bar menu clicks and the
 * back key are routed to that fragment. Lifecycle events are reported to ActivityTracker, and some
 * screens also register with BusRegistry at the end of onCreate.
 */
package com.zaltator.android.appstore.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.Category;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.utils.BusRegistry;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.videoplayer.MyVideoPlayer;
import com.zaltator.android.appstore.view.ActionBarView;
import com.zaltator.android.appstore.view.fragment.AppListFragment;
import com.zaltator.android.appstore.view.fragment.AppUpgradeUninstallFragment;
import com.zaltator.android.appstore.view.fragment.CategoryListFragment;
import com.zaltator.android.appstore.view.fragment.GameCatsListFragment;
import com.zaltator.android.appstore.view.fragment.MainListFragment;
import com.zaltator.android.appstore.view.fragment.OneKeyInstallFragment;
import com.zaltator.android.appstore.view.fragment.SettingsFragment;
import com.zaltator.android.appstore.view.fragment.SuggestFeedbackFragment;

import java.util.ArrayList;

/**
 * 二级页面的承载容器，复用性设计
 */
public class GroupActivity extends FragmentActivity implements ActionBarView.ActionBarProvider,
        ActionBarView.ActionBarListener {

    /**
     * Shown as the action bar title and used as the fallback "from" value for the app list
     * screens; may be null.
     */
    private String title;
    private String type;
    /**
     * The "type", "category" and "page" screens read ids[0], and the "type" screen also reads
     * ids[1] when present.
     */
    private String[] ids;
    private DataCollectionInfo dataCollection;
    private ViewGroup fragmentContainer;
    /**
     * Set by the category, onekey, sub_cats, upgrade, uninstall and install_record branches; when
     * true, onCreate registers this activity with BusRegistry after the fragment is committed.
     */
    private boolean clearOnExit;

    /**
     * Assigned only in the upgrade family branch; for every other screen it stays null, so
     * onActionItemSelected and onKeyDown add no fragment handling.
     */
    private Fragment currentFragment;

    private ActionBarView actionBar;
    private View actionBarDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with ActivityTracker.removeActivity in onDestroy.
        ActivityTracker.addActivity(this);
        AppStoreUtils.setLightStatusBar(this);
        setContentView(R.layout.zkas_group_list_fragment_layout);
        actionBar = (ActionBarView) findViewById(R.id.as_action_bar_layout);
        // Menu clicks come back to onActionItemSelected, which forwards them to the current
        // fragment.
        actionBar.setOnTopMenuClickListener(this);
        actionBarDivider = findViewById(R.id.as_lines2);
        fragmentContainer = (ViewGroup) findViewById(R.id.zkas_id_group_fragment_container);
        Intent intent = getIntent();
        title = intent.getStringExtra("title"); // 可能为null
        actionBar.setTitle(title);
        actionBar.setOnBackButtonClickListener(new ActionBarView.OnBackButtonClickListener() {
            @Override
            public void onBackButtonClick(View view) {
                finish();
            }
        });
        type = intent.getStringExtra("type"); // 可能为null
        ids = intent.getStringArrayExtra("id"); // 可能为null
        dataCollection = (DataCollectionInfo) intent.getSerializableExtra("data_collection"); // 可能为null
        String from = intent.getStringExtra("ad_from"); // 可能为null
        String parentTitle = intent.getStringExtra("from_parent"); // 可能为null
        FragmentManager fm = getSupportFragmentManager();
        // The first three types need a non-empty ids array. If one of them arrives without ids,
        // none of the later branches match either, and no fragment is added.
        if (type != null && ids != null && ids.length > 0) {
            if (type.equals("type")) {
                // 打开分类列表页
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction ft = fm.beginTransaction();
                AppListFragment appListFragment = new AppListFragment();
                appListFragment.setListType(0);
                // With only one id, the category ids are not set on the fragment.
                if (ids.length > 1)
                    appListFragment.setCategoryIds(ids[0], ids[1]);
                // Builds the source label, e.g. parentTitle "Games" and title "Puzzle" give
                // "Games-Puzzle"; with no parent it is just the title, which may itself be null.
                if (parentTitle == null)
                    appListFragment.setFrom(title);
                else
                    appListFragment.setFrom(parentTitle + "-" + title);
                ft.replace(R.id.zkas_id_group_fragment_container, appListFragment, "AppListFragment");
                // Commits even if state was already saved; fragment state is discarded in
                // onSaveInstanceState anyway, and each creation rebuilds the fragment from the
                // intent.
                ft.commitAllowingStateLoss();
            } else if (type.equals("category")) {
                clearOnExit = true;
                // 打开分类详情页，游戏分类(B-05)使用GameCatsListFragment
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction ft = fm.beginTransaction();
                // Comparing with the literal first keeps this check from throwing on a null
                // element. The id "B-05" gets the tabbed GameCatsListFragment; any other id gets
                // CategoryListFragment.
                if ("B-05".equals(ids[0])) {
                    GameCatsListFragment fragment = new GameCatsListFragment();
                    fragment.setTitlePrefix(ids[0]);
                    ft.replace(R.id.zkas_id_group_fragment_container, fragment, "CategoryTabFragment");
                } else {
                    CategoryListFragment categoryListFragment = new CategoryListFragment();
                    categoryListFragment.setFrom(ids[0]);
                    categoryListFragment.setCategoryId(ids[0]);
                    ft.replace(R.id.zkas_id_group_fragment_container, categoryListFragment, "CategoryFragment");
                }
                ft.commitAllowingStateLoss();
                if (ids != null && ids.length > 0) {
                    // The action bar receives the same ids[0] source value as the fragment.
                    actionBar.setFrom(ids[0]);
                }
            } else if (type.equals("page")) {
                // 打开专题专辑详情页（跳转到MainListFragment中，是单独的一个列表）
                fragmentContainer.setVisibility(View.VISIBLE);
                FragmentTransaction ft = fm.beginTransaction();
                MainListFragment fragment = new MainListFragment();
                // The id "N" turns on special mode. The same ids[0] is always used as the cache
                // key and as the source when no "ad_from" extra was passed.
                if ("N".equals(ids[0])) {
                    fragment.enableSpecialMode();
                }
                if (dataCollection != null) {
                    fragment.setDataCollection(dataCollection);
                }
                // An explicit "ad_from" value takes precedence over the id.
                fragment.setFrom(from == null ? ids[0] : from);
                fragment.setCacheKey(ids[0]);
                ft.replace(R.id.zkas_id_group_fragment_container, fragment, "PageFragment");
                ft.commitAllowingStateLoss();
                actionBar.setFrom(ids[0]);
            }
        } else if (type != null && type.equals("apps")) {
            // 打开app列表页
            ArrayList apps = (ArrayList) intent.getSerializableExtra("apps");
            // Finishes without adding a fragment when the list is missing or empty; the early
            // return also skips the BusRegistry step.
            if (apps == null || apps.isEmpty()) {
                finish();
                return;
            }
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction ft = fm.beginTransaction();
            AppListFragment appListFragment = new AppListFragment();
            if (dataCollection != null)
                appListFragment.setDataCollection(dataCollection);
            // List type 2 shows the passed app list, while the "type" branch uses 0 with category
            // ids.
            appListFragment.setListType(2);
            appListFragment.setAppList(apps);
            appListFragment.setFrom(from == null ? title : from);
            ft.replace(R.id.zkas_id_group_fragment_container, appListFragment, "AppListFragment");
            ft.commitAllowingStateLoss();

        } else if (type != null && type.equals("onekey")) {
            // 打开一键装机页
            clearOnExit = true;
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.zkas_id_group_fragment_container, new OneKeyInstallFragment(), "OneKeyInstallFragment");
            ft.commitAllowingStateLoss();
            // The one-key install screen is shown with the action bar and its divider hidden.
            actionBar.setVisibility(View.GONE);
            actionBarDivider.setVisibility(View.GONE);
        } else if (type != null && type.equals("sub_cats")) {
            // 显示子分类目录
            Category cat = (Category) intent.getSerializableExtra("parent");
            // Without the parent category the screen cannot be built, so it logs and finishes. The
            // return comes before clearOnExit is set, so nothing is registered.
            if (cat == null) {
                Log.e("GroupActivity", "parent is null");
                finish();
                return;
            }
            clearOnExit = true;
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction ft = fm.beginTransaction();
            GameCatsListFragment fragment = new GameCatsListFragment();
            if (parentTitle != null)
                fragment.setTitlePrefix(parentTitle);
            fragment.setCategoryModule(cat);
            ft.replace(R.id.zkas_id_group_fragment_container, fragment, "CategoryTabFragment");
            ft.commitAllowingStateLoss();
        } else if (type != null && type.equals("settings")) {
            //设置页
            hideSearchButton();
            tintActionBarBlue();
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction ft = fm.beginTransaction();
            SettingsFragment settings = new SettingsFragment();
            settings.setDataType("AppSettings");
            // The same tag is also used by the category, sub_cats and upgrade family branches.
            ft.replace(R.id.zkas_id_group_fragment_container, settings, "CategoryTabFragment");
            ft.commitAllowingStateLoss();

        } else if (type != null
                && (type.equals("upgrade") || type.equals("upgrade_history") || type.equals("uninstall") || type
                .equals("install_record"))) {
            //更新、更新记录、卸载、安装记录页
            if (!type.equals("upgrade"))
                hideSearchButton();

            if (type.equals("upgrade") || type.equals("install_record") || type.equals("uninstall"))
                clearOnExit = true;

            fragmentContainer.setVisibility(View.VISIBLE);
            // Maps the screen to a fragment mode: upgrade 1, upgrade_history 2, uninstall 3,
            // install_record 4. The enclosing condition admits only these four types, so the value
            // 0 is always overwritten.
            int mode = 0;
            if (type.equals("upgrade")) {
                mode = 1;
            } else if (type.equals("upgrade_history")) {
                mode = 2;
            } else if (type.equals("uninstall")) {
                mode = 3;
            } else if (type.equals("install_record")) {
                mode = 4;
            }
            final String fm_tag = "CategoryTabFragment";
            FragmentTransaction ft = fm.beginTransaction();
            AppUpgradeUninstallFragment fragment = new AppUpgradeUninstallFragment();
            if (type.equals("upgrade")) {
                // Only the upgrade screen also passes its source value to the action bar; the
                // other three pass it to the fragment alone.
                actionBar.setFrom("6-7");
                fragment.setFrom("6-7");
            } else if (type.equals("uninstall")) {
                fragment.setFrom("6-10");
            } else if (type.equals("install_record")) {
                fragment.setFrom("6-9");
            } else if (type.equals("upgrade_history")) {
                fragment.setFrom("6-7-13");
            }
            // Kept so that menu selections and the back key can reach this fragment later.
            currentFragment = fragment;
            fragment.setMode(mode);
            // Lets the fragment get the action bar through getActionBarView.
            fragment.setActionBarProvider(this);
            ft.replace(R.id.zkas_id_group_fragment_container, fragment, fm_tag);
            ft.commitAllowingStateLoss();
            // The upgrade screen adds an upgrade history menu item; selecting it goes through
            // onActionItemSelected to this fragment.
            if (mode == 1) {
                ActionBarView.ActionBarMenuItem upgradeMenuItem = new ActionBarView.ActionBarMenuItem(
                        getResources().getDrawable(R.drawable.as_ic_upgrade_history));
                upgradeMenuItem.setTitle(getResources().getString(R.string.upgrade_history_title));
                actionBar.addMenuItem(upgradeMenuItem);
            }
        } else if (type != null && type.equals("about")) {
            //关于页
            hideSearchButton();
            tintActionBarBlue();
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction ft = fm.beginTransaction();
            SettingsFragment about = new SettingsFragment();
            about.setDataType("AboutSettings");
            ft.replace(R.id.zkas_id_group_fragment_container, about, "About_AppStore");
            ft.commitAllowingStateLoss();
        } else if (type != null && type.equals("feedback")) {
            //反馈页
            hideSearchButton();
            tintActionBarBlue();
            fragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction ft = fm.beginTransaction();
            SuggestFeedbackFragment feedback = new SuggestFeedbackFragment();
            // Shows the submit view and sends its clicks to the feedback fragment, which is used
            // as the click listener.
            actionBar.getSubmitView().setVisibility(View.VISIBLE);
            actionBar.getSubmitView().setOnClickListener(feedback);
            ft.replace(R.id.zkas_id_group_fragment_container, feedback, "Feedback_Suggestion");
            ft.commitAllowingStateLoss();
        }
        if (clearOnExit) {
            BusRegistry.getInstance().registerActivity(this);
        }
    }

    /**
     * Recolors the title text, back icon and submit text to the primary blue; each view is
     * null-checked and skipped if absent.
     */
    private void tintActionBarBlue() {
        TextView title = actionBar.getTitleView();
        if (title != null) {
            title.setTextColor(getResources().getColor(R.color.as_primary_blue));
        }
        ImageView back = actionBar.getBackView();
        if (back != null) {
            back.setImageResource(R.drawable.as_actionbar_back_blue);
        }
        TextView done = actionBar.getSubmitView();
        if (done != null) {
            done.setTextColor(getResources().getColor(R.color.as_primary_blue));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 不保存fragment的状态
        outState.remove("android:support:fragments");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause report, which is sent from onStop rather than onPause.
        ActivityTracker.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // The video player gets the back press first; a true result consumes it and the activity
        // stays open.
        if (MyVideoPlayer.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onActionItemSelected(ActionBarView.ActionBarMenuItem item) {
        //分发menu事件到当前fragment
        item.onClick();
        if (currentFragment != null && currentFragment instanceof ActionBarView.ActionBarListener)
            ((ActionBarView.ActionBarListener) currentFragment).onActionItemSelected(item);
    }

    /**
     * 安装记录页处于编辑模式时，back键只退出编辑模式
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the install record screen intercepts back. While its fragment is in edit mode, the
        // key leaves edit mode and is consumed. In any other case default key handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && type != null && type.equals("install_record") && currentFragment != null
                && currentFragment instanceof AppUpgradeUninstallFragment) {
            boolean isEdit = ((AppUpgradeUninstallFragment) currentFragment).isEditMode();
            if (isEdit) {
                ((AppUpgradeUninstallFragment) currentFragment).exitEditMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void hideSearchButton() {
        // The search button is looked up inside the action bar; if it is not found, nothing
        // changes.
        View searchBtn = actionBar.findViewById(R.id.as_actionbar_search_btn);
        if (searchBtn != null) {
            searchBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public ActionBarView getActionBarView() {
        return actionBar;
    }
}
