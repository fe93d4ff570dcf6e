/*
 * Row combining a text label, a StarProgressBar and a percent text, all found by id after
 * inflation. setProgress updates the bar and the percent text in one call, so they show the same
 * number.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;

public class StarProgressBarLayout extends LinearLayout {

    private TextView labelView;
    private TextView progressView;
    private StarProgressBar progressBar;

    public StarProgressBarLayout(Context context) {
        super(context);
    }

    public StarProgressBarLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StarProgressBarLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StarProgressBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These fields stay null until inflation finishes, so setProgress and setLabel may only be
        // called after that.
        labelView = (TextView) findViewById(R.id.label_textview);
        progressView = (TextView) findViewById(R.id.progress_textview);
        progressBar = (StarProgressBar) findViewById(R.id.progress_bar);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // A progress of 75 shows "75%" next to a bar filled three quarters.
        progressView.setText(progress + "%");
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }
}
