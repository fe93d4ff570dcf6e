/*
 * Shows a row of category tabs with one app list per category beneath it, and only the list of the
 * selected tab is visible. The categories come from setCategoryModule when it was called before
 * the view was built; otherwise they come from an asynchronous load whose callback takes the first
 * module stored under the reported key. bindTabs builds one tab view and one AppListFragment per
 * category, adds all the lists in a single transaction, then hides every list except the selected
 * one. Each tab carries its index as its view tag, so onClick only updates selectedIndex and
 * reruns the color and visibility passes.
 */
package com.zaltator.android.appstore.view.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.BaseModule;
import com.zaltator.android.appstore.model.Category;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.StatusCallback;

import java.util.ArrayList;

public class GameCatsListFragment extends BaseFragment implements View.OnClickListener {

    private LayoutInflater inflater;
    private LinearLayout tabContainer;
    private FrameLayout contentContainer;
    private Category categoryModule;
    /**
     * tabViews, tabLines and listFragments are parallel arrays indexed by category position, and
     * all three are sized together in bindTabs.
     */
    private TextView[] tabViews;
    private View[] tabLines;
    private AppListFragment[] listFragments;
    private Category.CategoryInfo selectedCategory;
    private View contentView;
    private int selectedColor;
    private String titlePrefix;
    /**
     * Starts at 0, so the first category is selected when the tabs are first bound.
     */
    private int selectedIndex;
    private int previousIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        // The selected color is read once here, while the unselected color is looked up again on
        // each updateTabColors pass.
        selectedColor = getResources().getColor(R.color.as_item_selected_bg);
        previousIndex = -1;

        return createView();
    }

    protected View createView() {

        contentView = inflater.inflate(R.layout.as_fragment_game_cats, null, false);
        tabContainer = (LinearLayout) contentView.findViewById(R.id.cat_tab_container);
        contentContainer = (FrameLayout) contentView.findViewById(R.id.cat_content_container);

        // A Category handed in through setCategoryModule is bound at once; one whose mCatInfos is
        // null leaves the tab row empty and starts no load.
        if (categoryModule != null) {
            if (categoryModule.mCatInfos != null) {
                bindTabs();
            }
        } else {// 没加载到 才去加载
            loadCategories();
        }
        return contentView;
    }

    private void bindTabs() {
        // Returning early here lets both createView and the load callback call bindTabs without
        // checking first.
        if (categoryModule == null || categoryModule.mCatInfos == null)
            return;

        // Requires mCatInfos to hold an element at selectedIndex; with an empty list this get
        // throws.
        selectedCategory = categoryModule.mCatInfos.get(selectedIndex);

        listFragments = new AppListFragment[categoryModule.mCatInfos.size()];
        tabViews = new TextView[categoryModule.mCatInfos.size()];
        tabLines = new View[categoryModule.mCatInfos.size()];
        int cellWidth = getResources().getDimensionPixelOffset(R.dimen.as_cat_tab_width);
        int cellHeight = getResources().getDimensionPixelOffset(R.dimen.as_cat_tab_height);

        int catCount = categoryModule.mCatInfos.size();
        for (int i = 0; i < catCount; i++) {
            Category.CategoryInfo info = categoryModule.mCatInfos.get(i);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.as_game_tab_indicator, null);
            tabViews[i] = (TextView) view.findViewById(R.id.tab_indicator_text);
            // The tag holds the tab's position and is read back as an Integer in onClick.
            tabViews[i].setTag(i);
            tabViews[i].setText(info.title);
            tabViews[i].setOnClickListener(this);
            tabLines[i] = view.findViewById(R.id.tab_indicator_line);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellWidth, cellHeight);
            tabContainer.addView(view, lp);
        }

        // addPages must run before updateFragmentVisibility, which reads every entry of
        // listFragments.
        addPages();
        updateTabColors();

        updateFragmentVisibility();
    }

    private void addPages() {
        // All lists go into the content container in one transaction, each tagged with its index
        // as a string, such as "0", "1", "2".
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        for (int i = 0; i < listFragments.length; i++) {
            Category.CategoryInfo cat = categoryModule.mCatInfos.get(i);
            listFragments[i] = new AppListFragment();
            listFragments[i].setBackgroundColor(getResources().getColor(R.color.as_window_bg_color));
            // setCategoryIds is called only for child categories, and the parent is taken to be a
            // Category.
            if (cat.parent != null)
                listFragments[i].setCategoryIds(((Category) cat.parent).id, cat.id);
            // With the prefix "Games" and a category titled "Puzzle", the list title becomes
            // "Games-Puzzle"; with no prefix it is just "Puzzle".
            listFragments[i].setTitle(titlePrefix == null ? cat.title : titlePrefix + "-" + cat.title);
            listFragments[i].initLoadListener();
            transaction.add(R.id.cat_content_container, listFragments[i], i + "");
        }

        transaction.show(listFragments[0]);
        // commitAllowingStateLoss lets the commit run even after the activity state was saved, at
        // the price that this change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    public void setCategoryModule(Category category) {
        // This only skips the network load when it is called before the view is created; a later
        // call has no effect until createView runs again.
        this.categoryModule = category;
    }

    private void loadCategories() {
        // The callback does not receive the data itself; the categories are read from
        // AppInfoManager under the key it reports.
        AppManager.getInstance().loadCategoryList("B-05", new StatusCallback() {
            @Override
            public void reportStatus(String status, String key, int resultCode, int dataSize, boolean hasNext) {
                // Drops the result once the view is gone, because bindTabs touches views and the
                // fragment manager.
                if (isViewDetached())
                    return;
                ArrayList<BaseModule> list = AppInfoManager.getInstance().getModules(key);
                if (list != null && list.size() > 0) {
                    // Only the first module under the key is used, and it must be a Category.
                    categoryModule = (Category) list.get(0);
                    bindTabs();
                }
            }

            @Override
            public void reportFailure(String status, String key, Throwable error, int resultCode, String errMsg) {
                if (isViewDetached())
                    return;
                Log.e("GameCatsListFragment", "load failed");
            }
        });
    }

    /**
     * The selected tab gets the highlight color and a visible underline; the other tabs get the
     * common text color, and their underlines are GONE so they take no space.
     */
    private void updateTabColors() {
        for (int i = 0; i < tabViews.length; i++) {
            if (i == selectedIndex) {
                tabViews[i].setTextColor(selectedColor);
                tabLines[i].setVisibility(View.VISIBLE);
            } else {
                tabViews[i].setTextColor(getResources().getColor(R.color.as_common_text_color));
                tabLines[i].setVisibility(View.GONE);
            }
        }
    }

    private void updateFragmentVisibility() {
        // Sets visibility for every list in one transaction instead of tracking which tab was
        // shown before.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < listFragments.length; i++) {
            if (i == selectedIndex) {
                transaction.show(listFragments[i]);
            } else
                transaction.hide(listFragments[i]);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
        int index = (Integer) view.getTag();
        // Clicking the tab that is already selected changes nothing.
        if (selectedIndex == index)
            return;
        selectedIndex = index;
        updateTabColors();
        updateFragmentVisibility();
    }

    public void setTitlePrefix(String prefix) {
        // Read only in addPages, so it must be set before the tabs are bound.
        this.titlePrefix = prefix;
    }
}
