/*
 * A TextView that shrinks its font one pixel at a time until the text fits the width inside its
 * padding, never going below 10 px or above the size it started with. The start size is captured
 * once at construction and falls back to 20 px when it is 10 px or less. Fitting reruns on every
 * text change and on every width change.
 */
package com.zaltator.android.appstore.view.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoTextView extends TextView {

    private static float MIN_TEXT_SIZE = 10;
    private static float DEFAULT_TEXT_SIZE = 20;
    private Paint paint;
    private float minSize;
    private float maxTextSize;

    public AutoTextView(Context context) {
        super(context);
        initPaint();
    }

    public AutoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.set(getPaint());
        // getTextSize returns pixels, so both limits are pixel values.
        maxTextSize = getTextSize();
        if(maxTextSize <= MIN_TEXT_SIZE){
            maxTextSize = DEFAULT_TEXT_SIZE;
        }
        minSize = MIN_TEXT_SIZE;
    }

    private void fitTextToWidth(String text, int textViewWidth) {
        // Width is 0 before the first layout, including the setText calls made by the TextView
        // constructor before initPaint runs, so returning here keeps the not-yet-created paint
        // from being used.
        if (textViewWidth <= 0) {
            return;
        }
        int availableWidth = textViewWidth - getPaddingLeft() - getPaddingRight();
        float textSize = maxTextSize;
        paint.setTextSize(textSize);

        // Example: starting from 20 px, text that fits only at 17 px tries 19, 18 and 17 and stops
        // there, while text that never fits ends at 10 px.
        while (textSize > minSize && paint.measureText(text) > availableWidth) {
            textSize -= 1;
            // Clamps and stops without measuring at the minimum size, so the text can still be
            // wider than the space at 10 px.
            if (textSize <= minSize) {
                textSize = minSize;
                break;
            }
            paint.setTextSize(textSize);
        }
        // the size was measured in pixels
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        int width = getWidth();
        fitTextToWidth(text.toString(), width);
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Only the width affects fitting, so height-only changes are skipped.
        if(w != oldw){
            fitTextToWidth(getText().toString(), w);
        }
    }
}
