/*
 * A ScrollView that declines to take over a gesture once its summed horizontal movement exceeds
 * its summed vertical movement, leaving horizontal swipes to its children.
 */
package com.zaltator.android.appstore.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DetailScrollView extends ScrollView {
    private float lastX;
    private float lastY;
    private float totalDx;
    private float totalDy;

    public DetailScrollView(Context context) {
        super(context);
    }

    public DetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The totals restart with each new gesture.
                totalDx = totalDy = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float newEventX = ev.getX();
                float newEventY = ev.getY();
                float dx = newEventX - lastX;
                // Absolute values, so back-and-forth motion still adds up: moves of (+5, 2) then
                // (-4, -3) give totalDx 9 and totalDy 5, and the gesture is not intercepted.
                dx = dx > 0 ? dx : -dx;
                totalDx += dx;
                float dy = newEventY - lastY;
                dy = dy > 0 ? dy : -dy;
                totalDy += dy;
                lastX = newEventX;
                lastY = newEventY;
                if (totalDx > totalDy) {
                    // Returning before super skips ScrollView's own intercept logic for this move.
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
