/*
 * Draws a spacer row between list items by stretching a drawable over the view's full bounds. The
 * height comes from a dimension resource unless the parent fixes it. The empty click listener
 * makes the row clickable, so taps on it are consumed instead of passing through.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zaltator.android.appstore.R;

public class ListDividerItemView extends View {

    private Drawable dividerDrawable;

    /**
     * Preferred height in pixels, read once at construction.
     */
    private int dividerHeight;

    public ListDividerItemView(Context context) {
        this(context, null);
    }

    public ListDividerItemView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ListDividerItemView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        Resources rs = getResources();
        dividerHeight = rs.getDimensionPixelSize(R.dimen.zkas_list_item_interval_hight);
        dividerDrawable = rs.getDrawable(R.drawable.zkas_list_item_interval);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The result of the super call is replaced by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = 0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int textHeight = dividerHeight;
        switch (heightMode) {
            // Takes the preferred height capped by the limit, then raises it to the minimum
            // height. With a preferred 24 px, a 10 px limit and a 16 px minimum, 24 is capped to
            // 10 and then raised to 16.
            case MeasureSpec.AT_MOST:
                height = textHeight <= heightSize ? textHeight : heightSize;
                height = height > getSuggestedMinimumHeight() ? height : getSuggestedMinimumHeight();
                break;

            case MeasureSpec.EXACTLY:
                // An exact height from the parent wins over the resource.
                height = heightSize;
                break;

            case MeasureSpec.UNSPECIFIED:
                // With no limit, the larger of the minimum and the preferred height is used.
                height = getSuggestedMinimumHeight();
                height = textHeight > height ? textHeight : height;
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are reset on each draw so the drawable always follows the current size.
        dividerDrawable.setBounds(0, 0, getWidth(), getHeight());
        dividerDrawable.draw(canvas);
    }
}
