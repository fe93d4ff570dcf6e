/*
 * Supplies no content of its own: createContentView returns null.
 */
package com.zaltator.android.appstore.view.fragment;

import android.view.View;

public class AppDetailSameDeveloperFragment extends BaseLoadingFrangment {
    @Override
    protected View createContentView() {
        return null;
    }
}
