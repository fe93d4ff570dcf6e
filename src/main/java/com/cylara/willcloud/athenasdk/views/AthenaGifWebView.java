/*
 * A WebView that turns a quick press into a click. It records when a finger goes down and calls
 * performClick() when the finger lifts within 200 ms, and it consumes every touch event itself.
 */
package com.cylara.willcloud.athenasdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.cylara.willcloud.athenasdk.util.Logger;

import java.util.Calendar;

public class AthenaGifWebView extends WebView {
    public AthenaGifWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private long touchDownTime;

    public AthenaGifWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public AthenaGifWebView(Context context) {
        super(context);
        
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchDownTime = Calendar.getInstance().getTimeInMillis();
                break;
            case MotionEvent.ACTION_UP:
                long touchUpTime = Calendar.getInstance().getTimeInMillis();
                // For example, down at 1000 ms and up at 1150 ms gives 150, which counts as a
                // click; a 300 ms press is ignored.
                if (touchUpTime - touchDownTime < 200){
                    // click action
                    super.performClick();
                    Logger.info("AthenaWebView Clicked");
                }
                break;
            default:
                break;
        }
        // Returning true without calling super keeps WebView's own touch handling from running for
        // any event.
        return true;
    }
}
