/*
 * Renders a right-aligned "more" label with a trailing arrow icon, and when tapped reports its
 * stored key, value and extra strings to a listener. setParams supplies the data. Detaching from
 * the window clears key and value, so taps are ignored until setParams is called again. onMeasure
 * keeps the default width but chooses the height itself from minHeight, the height spec and the
 * suggested minimum height.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zaltator.android.appstore.R;

public class ListMoreItemView extends TextView {
    private String dataKey;
    private String dataValue;

    private String dataExtra;

    private OnMoreItemClickListener listener;

    /**
     * Preferred height in pixels from zkas_list_item_more_hight, used by onMeasure.
     */
    private int minHeight;

    public ListMoreItemView(Context context) {
        this(context, null);
    }

    public ListMoreItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListMoreItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();

        setText(R.string.as_list_more);
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.zkas_list_item_more_text_size));
        setTextColor(res.getColor(R.color.zkas_list_item_more_text_color));
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.zkas_icon_arrow, 0);
        setCompoundDrawablePadding(
                res.getDimensionPixelSize(R.dimen.zkas_list_item_more_text_icon_margin));
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener, key and value must all be set; extra may be null and is passed on
                // as it is.
                if (null != listener && null != dataKey && null != dataValue) {
                    listener.onMoreItemClick(dataKey, dataValue, dataExtra);
                }
            }
        });
        setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        int padding = res.getDimensionPixelSize(R.dimen.zkas_list_item_horizontal_padding);
        setPadding(padding, 0, padding, 0);

        minHeight = res.getDimensionPixelSize(R.dimen.zkas_list_item_more_hight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Called first only for its side effects; the measured size is replaced by
        // setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width, height, heightSize = 0;

        int widthSize;

        width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // Despite the names, both the mode and the size here come from the height spec.
        int widthMode = MeasureSpec.getMode(heightMeasureSpec);
        widthSize = MeasureSpec.getSize(heightMeasureSpec);
        int optimalHeight = minHeight;
        switch (widthMode) {
            // With no constraint, the height is the larger of minHeight and the suggested minimum
            // height.
            case MeasureSpec.UNSPECIFIED:
                heightSize = getSuggestedMinimumHeight();
                if (optimalHeight > heightSize) {
                    heightSize = optimalHeight;
                }
                break;
            case MeasureSpec.AT_MOST:
                // The height is the smaller of minHeight and the spec size, then raised to at
                // least the suggested minimum; for example minHeight 120, limit 90 and suggested
                // minimum 0 give 90.
                if (optimalHeight <= widthSize) {
                    heightSize = optimalHeight;
                } else {
                    heightSize = widthSize;
                }
                widthSize = getSuggestedMinimumHeight();
                if (heightSize <= widthSize) {
                    heightSize = widthSize;
                }
                break;
            case MeasureSpec.EXACTLY:
                // An exact height spec is used as it is, ignoring minHeight.
                heightSize = widthSize;
        }
        height = heightSize;
        setMeasuredDimension(width, height);
    }

    public void setOnMoreItemClickListener(OnMoreItemClickListener l) {
        listener = l;
    }

    public void setParams(String key, String value, String extra) {
        dataKey = key;
        dataValue = value;
        dataExtra = extra;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // dataExtra is kept, but with key and value null the click listener does nothing.
        dataKey = dataValue = null;
    }

    public interface OnMoreItemClickListener {
        void onMoreItemClick(String itemId, String title, String extra);
    }
}
