/*
 * Vertical layout that pairs a WaitProgress with a centred message and switches them between the
 * waiting, refreshable and error states. Built in code, it creates both children itself; inflated
 * from XML, onFinishInflate adopts a WaitProgress and a TextView from its children, or replaces
 * all children with its own if either is absent. A tap on the layout, or on the progress view
 * while its refresh image shows, goes to the listener last given to showRefreshable. The children
 * exist only after the one-argument constructor or after inflation finishes, so the show methods
 * need one of these to have run first.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;

/***
 * 显示等待视图
 */
public class WaitingView extends LinearLayout {
    private WaitProgress progressView;
    private TextView messageView;
    /**
     * Forwards refresh-image taps to clickListener; it is created before any child is built so
     * initViews can hand it to the progress view.
     */
    private WaitProgress.OnRefreshClickListener refreshListener;

    public interface OnWaitingViewClickListener {
        void onWaitingViewClick(WaitingView view);
    }

    /**
     * Null until showRefreshable, so earlier taps do nothing; showError and showProgress keep
     * whatever was set.
     */
    private OnWaitingViewClickListener clickListener;

    /**
     * Creates no children; inflation adopts or builds them later in onFinishInflate.
     */
    public WaitingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    public WaitingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaitingView(Context context) {
        super(context);
        // Listeners come first because initViews passes refreshListener to the new progress view.
        initListeners();
        initViews();
    }

    private void initViews() {
        Context context = getContext();

        Resources resources = getResources();
        setOrientation(LinearLayout.VERTICAL);
        progressView = new WaitProgress(context);

        progressView.setOnRefreshClickListener(refreshListener);

        addView(progressView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        messageView = new TextView(context);
        // The dimension is read in pixels, so it is applied with COMPLEX_UNIT_PX to avoid a second
        // scaling.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.as_wait_view_text_size));
        messageView.setTextColor(resources.getColor(R.color.as_wait_view_text_color));
        messageView.setSingleLine(false);
        messageView.setGravity(Gravity.CENTER);
        int topMargin = resources.getDimensionPixelSize(R.dimen.as_wait_textview_top_margin);

        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = topMargin;

        addView(messageView, messageParams);

        setGravity(Gravity.CENTER);

        setBackgroundColor(getResources().getColor(R.color.as_wait_view_bg));
    }

    private void initListeners() {
        refreshListener = new WaitProgress.OnRefreshClickListener() {
            @Override
            public void onRefreshClick(View view) {
                if (clickListener != null) {
                    clickListener.onWaitingViewClick(WaitingView.this);
                }
            }
        };

        // A tap on the whole layout reports the same event as the refresh image, in every state,
        // once clickListener is set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onWaitingViewClick(WaitingView.this);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (getChildCount() == 0) {
            initViews();
        } else {
            int count = getChildCount();
            // If there are several children of one type, the last one wins.
            for (int i = 0; i < count; ++i) {
                View child = getChildAt(i);
                if (child instanceof TextView) {
                    messageView = (TextView) child;
                } else if (child instanceof WaitProgress) {
                    progressView = (WaitProgress) child;
                }
            }

            if (progressView != null) {
                progressView.setOnRefreshClickListener(refreshListener);
            }
            // A partial layout is discarded and rebuilt, so both fields are set once inflation
            // finishes.
            if (messageView == null || progressView == null) {
                removeAllViews();
                initViews();
            }
        }
    }

    public void showProgress() {
        progressView.setVisibility(VISIBLE);
        // Clearing the progress view's background first makes startProgress set the animation
        // again after a refresh or error image.
        progressView.reset();
        progressView.startProgress();

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    public void showMessage(String msg) {
        // A null message keeps the previous text rather than clearing it.
        if (msg != null) {
            messageView.setText(msg);
        }

        progressView.setVisibility(VISIBLE);
        progressView.reset();
        progressView.startProgress();

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        // A non-clickable message lets taps on it reach the layout's own listener.
        messageView.setClickable(false);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Propagates to the progress view, whose own override stops its animation when it is
        // hidden.
        progressView.setVisibility(visibility);
    }

    public void showRefreshable(String msg, OnWaitingViewClickListener listener) {
        if (msg != null) {
            messageView.setText(msg);
        }
        // Kept after this call, so later taps in any state reach this listener until it is
        // replaced.
        clickListener = listener;
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        progressView.setVisibility(VISIBLE);
        progressView.showRefresh();
    }

    public void showError(String msg) {
        if (msg != null) {
            messageView.setText(msg);
        }

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        // The error image does not forward taps, but the layout's own listener still does.
        progressView.showError();
    }

    public boolean isProgressRunning() {
        // A hidden progress view counts as not running even if its animation flag is still set.
        if (progressView.getVisibility() == VISIBLE) {
            return progressView.isAnimationRunning();
        } else {
            return false;
        }
    }

    public void stopProgress() {
        if (progressView.getVisibility() == VISIBLE) {
            progressView.stopProgress();
        }
    }
}
