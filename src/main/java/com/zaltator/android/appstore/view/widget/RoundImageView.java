/*
 * An ImageView that clips all of its drawing, background included, to a rounded rectangle matching
 * the view's laid-out size. The corner radius is in pixels, 24 by default or taken from the first
 * RoundImageView attribute, and a radius of 0 turns clipping off.
 */
package com.zaltator.android.appstore.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaltator.android.appstore.R;

/**
 * 圆角图片。
 */
public class RoundImageView extends ImageView{

    private Path clipPath;
    private RectF bounds;

    private int roundRadius = 24;

    public RoundImageView(Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        roundRadius = array.getDimensionPixelSize(0, roundRadius);
        array.recycle();
        initShape();
    }

    private void initShape(){
        // Ensures draw is called, so the clip is always applied.
        setWillNotDraw(false);
        clipPath = new Path();
        bounds = new RectF();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds come from the measured size with the origin at 0,0 in local coordinates, and the
        // path is rebuilt on every layout pass.
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        updateClipPath();
    }

    @Override
    public void draw(Canvas canvas) {
        System.currentTimeMillis();
        if(roundRadius > 0){
            // Clipping before super.draw keeps the background, the image and the foreground inside
            // the rounded shape.
            canvas.clipPath(clipPath);
        }
        super.draw(canvas);
    }


    public void setmRoundRadius(int roundRadius){
        this.roundRadius = roundRadius;
        // Uses the bounds from the last layout; before the first layout they are empty, and the
        // next onLayout rebuilds the path anyway.
        updateClipPath();
        // postInvalidate may be called from any thread.
        postInvalidate();
    }

    private void updateClipPath(){
        clipPath.reset();
        clipPath.addRoundRect(bounds, roundRadius, roundRadius, Path.Direction.CW);
    }

}
