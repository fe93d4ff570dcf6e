package com.cylara.willcloud.athenasdk.module;

import android.widget.ImageView;

/**
 * How much of the screen the ad takes: 1 the screen above the logo panel, 0 the full screen,
 * -1 another size.
 */
public class AdSizeMode {
    private final int mode;

    public AdSizeMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** Screen-sized modes fill the area and crop; another size is stretched to fit. */
    public ImageView.ScaleType getScaleType() {
        return mode == -1 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP;
    }
}
