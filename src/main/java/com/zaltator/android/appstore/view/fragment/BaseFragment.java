/*
 * Records whether the fragment currently has a view, so that asynchronous callbacks can check
 * isViewDetached before they touch views or resources. The flag is true until onCreateView runs
 * and true again after onDestroyView. A subclass that overrides onCreateView must call super, or
 * the flag stays true.
 */
package com.zaltator.android.appstore.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment {
    protected boolean viewDetached = true;
    protected boolean dataLoaded = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.viewDetached = false;
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewDetached = true;
    }

    public boolean isViewDetached() {
        return this.viewDetached;
    }
}
