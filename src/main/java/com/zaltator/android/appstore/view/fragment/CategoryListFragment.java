/*
 * Shows the apps of a single category: loadData requests the list for the stored categoryId from
 * AppManager and at once calls onNoMoreData, so the list is treated as one page and scrolling asks
 * for nothing more.
 */
package com.zaltator.android.appstore.view.fragment;

import com.zaltator.android.appstore.manager.AppManager;

public class CategoryListFragment extends MainListFragment {

    private String categoryId;

    @Override
    protected void loadData() {
        AppManager.getInstance().loadCategoryList(categoryId, dataListener);
        onNoMoreData();
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return this.categoryId;
    }
}
