/*
 * Rotating hint built on TextSwitcher. A java.util.Timer fires on its own thread every three
 * seconds and posts message 1 to a Handler, which advances the index and sets the next text so the
 * in and out animations play. setTextContent and resume restart the cycle and pause stops it; the
 * active flag is checked in both the timer task and the handler, so no switch happens after pause.
 * A single entry is shown without a timer, and an empty list shows a fixed fallback string.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zaltator.android.appstore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalSwitchText extends TextSwitcher implements ViewSwitcher.ViewFactory {
    private static final String TAG = VerticalSwitchText.class.getSimpleName();

    private Handler handler;
    private ArrayList<String> texts;
    /**
     * Index of the text on screen; -1 means nothing from the list has been shown yet, so the first
     * tick shows entry 0.
     */
    private int currentIndex = -1;
    private Context context;
    private boolean active;
    private Timer timer;

    /**
     * Set while the fallback text is on screen, so it is not set again and the switch animation
     * does not replay.
     */
    private boolean showingEmpty;
    private String emptyText;

    public VerticalSwitchText(Context context) {
        super(context);
        this.context = context;

        active = true;
        texts = new ArrayList<>();
        // Handler() binds to the looper of the thread running the constructor, so setText runs
        // there and not on the timer thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    if(!active){
                        return;
                    }

                    int index = nextIndex();
                    if(index < texts.size() && index > -1){
                        setText(texts.get(index));
                    }
                }
            }
        };
        init();
    }

    public VerticalSwitchText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        active = true;
        texts = new ArrayList<>();
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    if(!active){
                        return;
                    }

                    int index = nextIndex();
                    if(index < texts.size() && index > -1){
                        setText(texts.get(index));
                    }
                }
            }
        };
        init();
    }

    private void init(){
        // This view is its own factory, so all child TextViews of the switcher share the style
        // built in makeView.
        setFactory(this);
        setInAnimation(AnimationUtils.loadAnimation(context, R.anim.text_in_anim));
        setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.text_out_anim));
        emptyText = getContext().getString(R.string.find_more_apps);
    }

    private void startTimer(){
        if(timer != null){
            timer.cancel();
        }
        timer = new Timer();
        // The first switch comes after 1 second, then one every 3 seconds; any earlier timer is
        // cancelled first, so only one runs.
        timer.scheduleAtFixedRate(new SwitchTask(), 1000, 3000);
    }

    private int nextIndex(){
        int length = texts.size();

        if(length == 0){
            currentIndex = -1;
        }else {
            // Wraps around: with three texts the index goes -1, 0, 1, 2, 0.
            currentIndex = (currentIndex + 1) % length;
        }
        return currentIndex;
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.zkas_font_color_search_input));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.sp14));
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
        textView.setLayoutParams(params);
        return textView;
    }

    public void setTextContent(List<String> datalist) {
        // The old cycle is stopped before new data is applied.
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        currentIndex = -1;
        if(datalist == null || datalist.isEmpty()){
            if(!showingEmpty){
                setText(emptyText);
                showingEmpty = true;
            }
            return;
        }

        showingEmpty = false;
        texts.clear();
        texts.addAll(datalist);
        Log.d(TAG, "datalist.size="+texts.size());
        // A single text is shown at once with index 0, since there is nothing to switch to.
        if(texts.size() == 1){
            currentIndex = 0;
            setText(texts.get(currentIndex));
        }else if(texts.size() > 1) {
            // With several texts, the first one appears after the timer's 1-second delay.
            startTimer();
        }
    }

    public int getCurrentIndex(){
        return currentIndex;
    }

    public void pause(){
        // Clearing active also drops a message the timer has already queued.
        active = false;
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    public void resume(){
        active = true;

        if(timer != null){
            timer.cancel();
            timer = null;
        }

        if(texts.isEmpty()){
            if(!showingEmpty){
                setText(emptyText);
                showingEmpty = true;
            }
            return;
        }

        showingEmpty = false;

        if(texts.size() == 1){
            setText(texts.get(0));
        }else if(texts.size() > 1) {
            // resume keeps currentIndex, so the cycle continues where pause left it.
            startTimer();
        }
    }

    private class SwitchTask extends TimerTask{
        @Override
        public void run() {
            // Runs on the timer thread; it only posts a message and does not touch the views.
            if(!active){
                return;
            }
            handler.sendEmptyMessage(1);
        }
    }
}
