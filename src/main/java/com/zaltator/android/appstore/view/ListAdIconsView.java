package com.zaltator.android.appstore.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.model.AdIcon;
import com.zaltator.android.appstore.model.AdIconSet;

/**
 * A row of icon entries (categories, rankings, pages) of a page; a tap hands the icon to the
 * listener.
 */
public class ListAdIconsView extends LinearLayout {

    public interface OnAdIconClickListener {
        void onAdIconClick(AdIcon adIcon);
    }

    private OnAdIconClickListener adIconClickListener;

    public ListAdIconsView(Context context) {
        this(context, null);
    }

    public ListAdIconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdIconSet(AdIconSet set) {
        removeAllViews();
        if (set == null) {
            return;
        }
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        for (final AdIcon icon : set.adicons) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView image = new ImageView(getContext());
            Glide.with(getContext().getApplicationContext()).load(icon.img_url).into(image);
            cell.addView(image, new LayoutParams(size, size));
            TextView title = new TextView(getContext());
            title.setText(icon.title);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(title);
            cell.setOnClickListener(v -> {
                if (adIconClickListener != null) {
                    adIconClickListener.onAdIconClick(icon);
                }
            });
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnAdIconClickListener(OnAdIconClickListener listener) {
        this.adIconClickListener = listener;
    }
}
