/*
 * TextView that draws its own text and scrolls vertically through a list of strings, each string
 * moving up out of view as the next rises from below. A ValueAnimator runs from 0 to 1. Its start
 * listener picks the current and next strings, each update stores the fraction and redraws, and
 * its end listener advances the index and starts the animator again after a delay, so the cycle
 * repeats. setTextContent fits the strings to the view width with an ellipsis before the cycle
 * starts. onDraw then draws either the fallback string, a single still string or the two moving
 * strings.
 */
package com.zaltator.android.appstore.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.zaltator.android.appstore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下切换文字的TextView
 */

@SuppressLint("AppCompatCustomView")
public class VerticalSwitchTextView extends TextView {
    private static final String TAG = VerticalSwitchTextView.class.getSimpleName();

    /**
     * Holds the already truncated strings; truncateTexts replaces the whole list rather than
     * changing it.
     */
    private ArrayList<String> texts = new ArrayList<>();
    private String currentText;
    private String nextText;
    /**
     * Index of the string moving out; the string after it, wrapping at the end of the list, is the
     * one moving in.
     */
    private int currentIndex = 0;
    private String ellipsis;
    private int ellipsisWidth;
    private String emptyText;

    private Paint paint;
    private Paint.FontMetricsInt fontMetrics;
    private int startDelay;
    /**
     * Total time per string in milliseconds; the wait before each move is period minus duration.
     */
    private int period = 2500;
    private int duration = 500;
    private ValueAnimator animator;
    /**
     * Animation progress from 0 to 1, which onDraw reads to offset both strings.
     */
    private float animFraction = 0;
    /**
     * True from setTextContent until the first animation starts; while it is true, onDraw shows
     * the first string without moving it.
     */
    private boolean firstRun = true;

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public VerticalSwitchTextView(Context context) {
        this(context, null);
    }

    public VerticalSwitchTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSwitchTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerticalSwitchTextView);
        try {
            // Attribute index 1 is the move duration and index 0 the period. Setting startDelay to
            // period minus duration keeps each cycle one period long: the defaults give a 2000 ms
            // wait and a 500 ms move.
            duration = ta.getInt(1, 500);
            period = ta.getInt(0, 2500);
            startDelay = period - duration;
        } finally {
            ta.recycle();
        }

        init();
    }

    private void init() {
        paint = getPaint();
        // With center alignment, drawText's x is the center of the text; onDraw passes half the
        // text width, which puts the left edge at 0.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(getCurrentTextColor());
        paint.setTextSize(getTextSize());

        ellipsis = getContext().getString(R.string.ellipsis);
        emptyText = getContext().getString(R.string.find_more_apps);
        // Measured once, so truncateTexts can reserve room for the ellipsis.
        ellipsisWidth = (int) paint.measureText(ellipsis);

        animator = ValueAnimator.ofFloat(0, 1).setDuration(duration);
        animator.setStartDelay(startDelay);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animFraction = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (texts == null || texts.isEmpty()) {
                    return;
                }

                ArrayList<String> list = texts;
                if (list == null || list.isEmpty()) {
                    return;
                }

                int size = list.size();
                if (firstRun) {
                    firstRun = false;
                }

                // Both strings are fixed when a cycle starts, so a redraw in the middle of the
                // move uses the same pair. With three strings and index 2, the current string is
                // entry 2 and the next wraps to entry 0.
                nextText = list.get((currentIndex + 1) % size);
                currentText = list.get((currentIndex) % size);

                Log.e(TAG, "onAnimationStart -> Animator Start, mCurrentIndex : " + currentIndex);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (texts == null || texts.isEmpty()) {
                    return;
                }

                int size = texts.size();
                // After the move, the next string becomes current; restarting with the delay holds
                // it still until the next move.
                currentIndex = (++currentIndex) % size;
                animator.setStartDelay(startDelay);
                animator.start();
                Log.e(TAG, "onAnimationEnd -> Animator Start, mCurrentIndex : " + currentIndex);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void setTextContent(List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Resetting this makes onDraw show entry 0 until the first cycle starts.
        firstRun = true;
        truncateTexts(list);
        currentIndex = 0;
        animator.end();

        // A single string is drawn still and is never animated.
        if (texts.size() > 1) {
            animator.start();
        }

        postInvalidate();
    }

    private void truncateTexts(List<String> list) {
        ArrayList<String> result = new ArrayList<>();
        // The width comes from layout; before the view is measured it is 0, and every entry then
        // becomes an empty string.
        int totalWidth = getWidth();
        Paint paint = this.paint;
        int ellipsisWidth = this.ellipsisWidth;
        String ellipsis = this.ellipsis;

        if (list == null || list.isEmpty()) {
            texts = result;
            return;
        }

        for (String text : list) {
            float displayWidth = totalWidth - ellipsisWidth;
            if (totalWidth <= 0) {
                result.add("");
            } else if (paint.measureText(text, 0, text.length()) < totalWidth) {
                result.add(text);
            } else if (displayWidth <= 0) {
                result.add(ellipsis);
            } else {
                // Adds up character widths until they pass the view width minus the ellipsis
                // width. With a width of 100, an ellipsis of 12 px and characters 10 px wide, the
                // sum first passes 88 at i = 8, so eight characters are kept.
                int textCount = text.length();
                float widths[] = new float[textCount];
                paint.getTextWidths(text, 0, text.length(), widths);
                float width = 0;
                for (int i = 0; i < textCount; i++) {
                    width += widths[i];
                    if (width > displayWidth) {
                        // 为什么这里要加上elipsis?
                        result.add(text.substring(0, i) + this.ellipsis);
                        break;
                    }
                }
            }
        }

        texts = result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ArrayList<String> list = texts;
        int count = list == null ? 0 : list.size();
        int height = getHeight();
        Paint paint = this.paint;

        if (fontMetrics == null) {
            fontMetrics = paint.getFontMetricsInt();
        }

        // fontMetrics.top is negative, so this centers the text vertically: for height 40, top -30
        // and bottom 8, the baseline is (40 - 8 + 30) / 2 = 31.
        int baseLine = (int) ((height - fontMetrics.bottom - fontMetrics.top) / 2);
        // Scroll offset in pixels; for height 40 and a fraction of 0.5 it is 20.
        int fractionHeight = Math.round(height * animFraction);

        if (count <= 0) {
            //没有更多的了
            String text = emptyText;
            int x = (int) (paint.measureText(text) / 2);
            canvas.drawText(text, x, baseLine, paint);
        } else if (count == 1 || firstRun) {
            //一个文本
            String text = list.get(0);
            int x = (int) (paint.measureText(text) / 2);
            canvas.drawText(text, x, baseLine, paint);
        } else {
            //滚动
            String currentText = this.currentText;
            String nextText = this.nextText;
            // The animator's start listener sets this pair; until then nothing is drawn.
            if (currentText == null || nextText == null) {
                return;
            }

            int x = (int) (paint.measureText(currentText) / 2);
            canvas.drawText(currentText, x, baseLine - fractionHeight, paint);

            x = (int) (paint.measureText(nextText) / 2);
            // The next string starts one full height below and reaches the baseline when the
            // fraction hits 1, while the current string leaves through the top.
            canvas.drawText(nextText, x, baseLine + height - fractionHeight, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the animator when the view leaves the window.
        if (animator != null) {
            animator.end();
        }
    }
}
