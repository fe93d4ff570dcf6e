/*
 * Describes a list divider in a large or a small form and restyles a view to match either form.
 * Instances come only from the two factories, because the constructor is private. overlayStyle
 * works on the view directly, setting its background colour, padding and layout size from
 * resources.
 */
package com.zaltator.android.appstore.model;

import android.view.View;
import android.view.ViewGroup;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;

public class Divider extends BaseModule {

    public volatile boolean large;
    public volatile int height;
    public volatile String img_url;
    public volatile int color;
    public volatile int padding;


    private Divider() {
    }

    public static Divider makeLargeDivider() {
        Divider divider = new Divider();
        divider.large = true;
        return divider;
    }

    public static Divider makeSmallDivider() {
        Divider divider = new Divider();
        // Only the small form records a padding, taken from the list item horizontal padding.
        // Height, colour and img_url stay at their defaults in both factories.
        divider.padding = AppStoreApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.zkas_list_item_horizontal_padding);
        divider.large = false;
        return divider;
    }

    /**
     * Does nothing for a null view. Otherwise the view must already have layout params, since they
     * are fetched and changed in place. Both forms span the parent's width and differ in colour,
     * height and horizontal padding.
     */
    public static void overlayStyle(View view, boolean large) {
        if (view == null) {
            return;
        }
        if (large) {
            view.setBackgroundColor(view.getResources().getColor(R.color.as_divider_large_bg));
            view.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = AppStoreApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.as_divider_large_height);
            view.setLayoutParams(params);
        } else {
            view.setBackgroundColor(view.getResources().getColor(R.color.as_divider_small_bg));
            int padding = AppStoreApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.zkas_list_item_horizontal_padding);
            view.setPadding(padding, 0, padding, 0);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = AppStoreApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.as_divider_small_height);
            view.setLayoutParams(params);
        }

    }
}
