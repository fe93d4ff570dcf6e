/*
 * A FrameLayout that applies system-window insets as padding except the top one, letting content
 * reach the top edge.
 */
package com.zaltator.android.appstore.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FitSystemWindowFrameLayout extends FrameLayout {

    public FitSystemWindowFrameLayout(Context context) {
        this(context, null);
    }

    public FitSystemWindowFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitSystemWindowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this flag, fitSystemWindows would not apply the insets as padding.
        setFitsSystemWindows(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Drop the top inset; the other insets still apply
        insets.top = 0;
        super.fitSystemWindows(insets);
        // Returning true consumes the insets, so views later in the dispatch do not receive them.
        return true;
    }
}
