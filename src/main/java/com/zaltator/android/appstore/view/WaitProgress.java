/*
 * Square View that shows one of three backgrounds: a frame animation while waiting, or a refresh
 * or error image once waiting ends. startProgress sets the animation background and posts a short
 * delayed task that starts the animation only if the view is attached; otherwise it records a
 * pending start that onAttachedToWindow replays. stopProgress clears every task queued on the
 * shared handler before posting its own stop, so a stop issued right after a start wins. Taps
 * reach the registered OnRefreshClickListener only while the refresh image is the current
 * background.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zaltator.android.appstore.R;

/***
 * 显示等待视图
 */
public class WaitProgress extends View {
    private static final String TAG = "WaitProgress";
    /**
     * Frame animation shown while waiting; it is started and stopped by the handler tasks below
     * and also stopped directly by setVisibility.
     */
    private AnimationDrawable waitAnimation;
    private Drawable refreshDrawable;
    private Drawable errorDrawable;
    /**
     * Background last set by this class, compared by identity to decide whether to swap the
     * background and whether a tap counts as a refresh; null after reset.
     */
    private Drawable currentDrawable;
    /**
     * Side length in pixels used only for measuring; it starts at the refresh image's intrinsic
     * width, and onMeasure may shrink it for good when space is tight.
     */
    private int drawableWidth = 0;
    private OnRefreshClickListener refreshClickListener;
    /**
     * True after a handler task started the animation and before one stopped it; setVisibility
     * stopping the animation does not clear it.
     */
    private boolean animating = false;
    /**
     * Set when a start ran while detached, so onAttachedToWindow can retry it.
     */
    private boolean pendingStart = false;
    /**
     * Bound to the thread that builds the view; stopProgress clears every task queued on it,
     * including a start that has not run yet.
     */
    private Handler handler = new Handler();
    private boolean attached = false;

    public interface OnRefreshClickListener {
        void onRefreshClick(View v);
    }

    public WaitProgress(Context context) {
        this(context, null);
    }

    public WaitProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaitProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = getResources();
        refreshDrawable = resources.getDrawable(R.drawable.as_ball_progress_refushed);
        errorDrawable = resources.getDrawable(R.drawable.as_ball_progress_refushed);
        waitAnimation = (AnimationDrawable) resources.getDrawable(R.drawable.wait_frame_anim);
        drawableWidth = refreshDrawable.getIntrinsicWidth();
        // Registered through super because the overridden setOnClickListener discards listeners;
        // taps are forwarded only while the refresh image is showing, not while waiting or on
        // error.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshClickListener != null && currentDrawable == refreshDrawable) {
                    refreshClickListener.onRefreshClick(v);
                }
            }
        });
    }

    /**
     * True only if a start task ran with no later stop and the animation is still the background;
     * showRefresh, showError or reset swap the background, so it turns false at once.
     */
    public boolean isAnimationRunning() {
        return animating && (waitAnimation == currentDrawable);
    }

    public void startProgress() {
        Log.d(TAG, "startprogress");

        // Skips the swap on repeated calls; after reset the field is null, so the background is
        // set again.
        if (waitAnimation != currentDrawable) {
            setBackground(waitAnimation);
            currentDrawable = waitAnimation;
        }

        // The start is deferred about 10 ms and checks attachment when it runs; a stopProgress
        // call in between removes this task before it runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "width=" + getWidth() + " isattached=" + isAttached());

                if (isAttached()) {
                    Log.d(TAG, "startprogress........");
                    waitAnimation.start();
                    animating = true;
                    pendingStart = false;
                } else {
                    // Not attached yet, so onAttachedToWindow will call startProgress again.
                    pendingStart = true;
                }
            }
        }, 10);
    }

    public void stopProgress() {
        Log.d(TAG, "stopprogress");

        // Dropping all queued tasks discards a start still pending from startProgress, so a quick
        // start followed by stop does not start the animation afterwards.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animating) {
                    Log.d(TAG, "stopprogress..........");
                    waitAnimation.stop();
                    animating = false;
                }

                // Cleared even when nothing was animating, so a later attach does not replay a
                // start that was cancelled.
                pendingStart = false;
            }
        }, 1);
    }

    public void showRefresh() {
        Log.d(TAG, "setrefresh");

        // The background is swapped before the stop is queued, so isAnimationRunning is false
        // immediately, though the animation itself stops a moment later.
        if (currentDrawable != refreshDrawable) {
            currentDrawable = refreshDrawable;
            setBackground(currentDrawable);
        }
        stopProgress();
    }

    public void showError() {
        Log.d(TAG, "seterror");

        if (currentDrawable != errorDrawable) {
            currentDrawable = errorDrawable;
            setBackground(currentDrawable);
        }
        stopProgress();
    }

    public void setOnRefreshClickListener(OnRefreshClickListener listener) {
        refreshClickListener = listener;
    }

    /**
     * Outside listeners are ignored so the internal refresh listener from the constructor cannot
     * be replaced; callers use setOnRefreshClickListener instead.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        attached = true;

        Log.d(TAG, "onattachtowindow start anim");

        // Replays a start that arrived while detached.
        if (pendingStart) {
            startProgress();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        attached = false;

        Log.d(TAG, "onDetachedFromWindow stop anim");

        // Also clears any pending start, so a view detached before its start ran stays idle when
        // attached again.
        stopProgress();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    public void setVisibility(int visibility) {

        // Only a real change is passed to View; the animation check below runs on every call.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
        }

        // Stops the animation directly, not through the handler, and leaves animating and
        // pendingStart as they are.
        if (visibility != View.VISIBLE && waitAnimation.isRunning()) {
            waitAnimation.stop();
            Log.d(TAG, "setVisibility stop anim");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingtop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        // Desired width is the drawable side plus horizontal padding, e.g. 48 + 8 + 8 = 64 for a
        // 48 px image with 8 px padding on each side.
        int dw = paddingLeft + paddingRight + drawableWidth;
        int width = resolveSize(dw, widthMeasureSpec, getSuggestedMinimumWidth());
        // When the parent allows less, the side shrinks to fit: with an AT_MOST limit of 40 and 16
        // px of padding it becomes 24 (never below 0), and the height pass below uses that value.
        if (width < dw) {
            drawableWidth = width - paddingLeft - paddingRight;
            if (drawableWidth < 0) {
                drawableWidth = 0;
            }
        }
        int dh = paddingtop + paddingBottom + drawableWidth;
        int height = resolveSize(dh, heightMeasureSpec, getSuggestedMinimumHeight());
        if (height < dh) {
            drawableWidth = height - paddingtop - paddingBottom;
            if (drawableWidth < 0) {
                drawableWidth = 0;
            }
        }
        // Both dimensions take the smaller side, so the view is always measured square.
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
    }

    /**
     * Resolves the desired size against the measure spec; unless the size is
     * exact, the result is not smaller than the suggested minimum.
     */
    private int resolveSize(int size, int measureSpec, int suggestedMin) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                if (size > suggestedMin) {
                    result = size;
                } else {
                    result = suggestedMin;
                }
                break;
            case MeasureSpec.AT_MOST:
                if (size > specSize) {
                    result = specSize;
                }

                // Unlike the framework's resolveSize, AT_MOST can return more than the spec size
                // when the minimum is larger, e.g. spec 40 with minimum 50 gives 50.
                if (result <= suggestedMin) {
                    result = suggestedMin;
                }
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    public void reset() {
        // Nulling the field makes the next startProgress, showRefresh or showError set its
        // background again.
        currentDrawable = null;
        setBackground(null);
    }
}
