package com.zaltator.android.appstore.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * One of the four app cells of an H4 row (hot apps in search, quaternary sections): icon and name.
 */
public class H4ItemView extends PopularItemView {

    public H4ItemView(Context context) {
        this(context, null);
    }

    public H4ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBriefMode(true);
    }
}
