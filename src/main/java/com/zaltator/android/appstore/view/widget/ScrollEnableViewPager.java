/*
 * A MyViewPager whose paging can be switched off by refusing to intercept touch events, so child
 * views keep every gesture while it is disabled.
 */
package com.zaltator.android.appstore.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollEnableViewPager extends MyViewPager {

    private boolean scrollEnabled = true;

    public ScrollEnableViewPager(Context context) {
        super(context);
    }

    public ScrollEnableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(!scrollEnabled){
            // Only interception is switched off; touches that reach the pager itself still go to
            // the inherited onTouchEvent.
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setEnableScroll(boolean enableScroll) {
        this.scrollEnabled = enableScroll;
    }
}
