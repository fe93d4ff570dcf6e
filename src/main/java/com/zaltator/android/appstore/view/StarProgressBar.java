/*
 * Draws a rounded track across the whole view and, on top of it in a second color, a rounded fill
 * from the left edge covering progress percent of the width. The colors, the corner radius and the
 * starting progress of 50 are set in init, and setProgress triggers a redraw.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zaltator.android.appstore.R;

public class StarProgressBar extends View {

    private Paint paint;
    private int backgroundColor;
    private int progressColor;
    /**
     * Percent of the width to fill; the fill scales linearly, so values are expected to lie
     * between 0 and 100.
     */
    private int progress;

    private int cornerRadius;

    private void init() {
        backgroundColor = getResources().getColor(R.color.cd8d8d8);
        progressColor = getResources().getColor(R.color.c4586e2);
        progress = 50;
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.dp3);

        paint = new Paint();
        paint.setColor(backgroundColor);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public StarProgressBar(Context context) {
        super(context);
        init();
    }

    public StarProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StarProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public StarProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();

        RectF rectF = new RectF(0, 0, width, height);

        // The full-width track is drawn first, so the progress shape covers it from the left.
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        paint.setColor(progressColor);
        // For progress 50 on a view 200 px wide, the fill rectangle ends at x = 100; dividing by
        // 100.f keeps the fraction in floating point.
        rectF.set(0, 0, progress / 100.f * width, height);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }
}
