package com.zaltator.android.appstore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button with a red badge in its top right corner that shows a count; 0 hides it.
 */
public class PromptImageView extends ImageView {
    private int promptNumber;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PromptImageView(Context context) {
        this(context, null);
    }

    public PromptImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPromptNumber(int number) {
        promptNumber = Math.max(number, 0);
        invalidate();
    }

    public int getPromptNumber() {
        return promptNumber;
    }

    public void clearPromptNumber() {
        setPromptNumber(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (promptNumber > 0) {
            float r = textPaint.getTextSize();
            float cx = getWidth() - r;
            canvas.drawCircle(cx, r, r, badgePaint);
            canvas.drawText(promptNumber < 100 ? String.valueOf(promptNumber) : "99+", cx,
                    r - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
