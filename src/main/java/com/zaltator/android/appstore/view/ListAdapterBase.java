package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.Resources;
import android.widget.BaseAdapter;

/**
 * Base of the app lists' adapters: a BaseAdapter that keeps the context it was made with.
 */
public abstract class ListAdapterBase extends BaseAdapter {

    private final Context context;

    public ListAdapterBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }
}
