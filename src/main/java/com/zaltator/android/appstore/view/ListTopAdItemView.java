package com.zaltator.android.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.model.AppSection;

/**
 * The advert image a section may carry above its apps (img_url, adcontent, adurl); a tap hands
 * the section to the listener.
 */
public class ListTopAdItemView extends ImageView {

    public interface OnTopAdClickListener {
        void onTopAdClick(AppSection section);
    }

    private AppSection section;
    private OnTopAdClickListener topAdClickListener;

    public ListTopAdItemView(Context context) {
        this(context, null);
    }

    public ListTopAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_XY);
        setOnClickListener(v -> {
            if (section != null && topAdClickListener != null) {
                topAdClickListener.onTopAdClick(section);
            }
        });
    }

    public void setSection(AppSection section) {
        this.section = section;
        setContentDescription(section.adcontent);
        Glide.with(getContext().getApplicationContext()).load(section.img_url).into(this);
    }

    public void setOnTopAdClickListener(OnTopAdClickListener listener) {
        this.topAdClickListener = listener;
    }
}
