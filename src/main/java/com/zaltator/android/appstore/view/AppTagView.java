/*
 * Small rounded label that sizes itself to fit its text, fills a rounded-rectangle clip with a
 * background colour, and draws the text in white by default. onMeasure sizes the view from the
 * text's font metrics and padding, and hides the view when the available width is too small.
 * onLayout rebuilds the clip path whenever the size changes. onDraw clips to that path, fills it
 * and draws the text.
 */
package com.zaltator.android.appstore.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zaltator.android.appstore.R;

@SuppressLint({"NewApi", "ResourceAsColor"})
public class AppTagView extends View {

    private Path clipPath = new Path();
    private TextPaint textPaint = new TextPaint();
    private String text;
    // Filled with drawColor in onDraw instead of being passed to View, so the default of 0 fills
    // with transparent.
    private int backgroundColor;

    public AppTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //初始化绘制小标签的一些属性
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(getResources().getDimension(R.dimen.sp10));
        textPaint.setColor(Color.WHITE);
    }

    public AppTagView(Context context){
        this(context, null);
    }

    public AppTagView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public void setText(String text) {
        this.text = text;
        // Only a relayout is requested, since the text decides the measured size.
        requestLayout();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no text, the size from the superclass measure stands.
        if (text != null && text.length() > 0){
            Paint.FontMetricsInt fontMetricsInt= textPaint.getFontMetricsInt();
            int heightmode = View.MeasureSpec.getMode(heightMeasureSpec);
            int modeheight = View.MeasureSpec.getSize(heightMeasureSpec);
            //需要的高度
            int heightSay = fontMetricsInt.descent - fontMetricsInt.ascent + getPaddingTop() + getPaddingBottom();
            switch (heightmode) {
                case View.MeasureSpec.AT_MOST:
                    // AT_MOST takes the smaller of the limit and the needed height, then raises it
                    // to the suggested minimum; e.g. limit 50, need 30 and minimum 0 give 30.
                    modeheight = modeheight < heightSay ? modeheight : heightSay;
                    modeheight = modeheight > getSuggestedMinimumHeight() ? modeheight : getSuggestedMinimumHeight();
                    break;
                case View.MeasureSpec.EXACTLY:
                    break;
                case View.MeasureSpec.UNSPECIFIED:
                    modeheight = getSuggestedMinimumHeight();
                    modeheight = heightSay > modeheight ? heightSay : modeheight;
                    break;
                default:
                    modeheight = 0;
                    break;
            }

            int widthmode = View.MeasureSpec.getMode(widthMeasureSpec);
            int modewidth = View.MeasureSpec.getSize(widthMeasureSpec);
            //需要的宽度
            int widthsay = (int)textPaint.measureText(text) + getPaddingLeft() + getPaddingRight();
            switch (widthmode) {
                case View.MeasureSpec.AT_MOST:
                    // When the text does not fit, the view is hidden but the available width is
                    // kept as the measured width.
                    if(widthsay > modewidth){
                        // 当宽度不够，且不会增大view，我们就隐藏他吧。
                        setVisibility(View.GONE);
                    } else {
                        modewidth = widthsay;
                    }
                    // The suggested minimum is applied last, so it can exceed both the limit and
                    // the text width.
                    modewidth = modewidth > getSuggestedMinimumWidth() ?
                            modewidth : getSuggestedMinimumWidth();
                    break;
                case View.MeasureSpec.EXACTLY:
                    if(modewidth < widthsay){
                        setVisibility(View.GONE);
                    }
                    break;
                case View.MeasureSpec.UNSPECIFIED:
                    modewidth = getSuggestedMinimumWidth();
                    modewidth = widthsay > modewidth ? widthsay : modewidth;
                    break;
                default:
                    modewidth = 0;
                    break;
            }
            setMeasuredDimension(modewidth, modeheight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed){
            // 按最新的宽高重建圆角裁剪路径，不支持圆角时退回矩形
            clipPath.reset();
            try {
                // Both corner radii are 8, in pixels, with no density scaling.
                clipPath.addRoundRect(0, 0, getWidth(), getHeight(), 8, 8, Path.Direction.CW);
            }catch (Throwable e){
                clipPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving first and restoring to this count keeps the clip from leaking into later drawing
        // on the same canvas.
        int saveCount = canvas.save();
        // 按照背影的样子，裁剪一下
        canvas.clipPath(clipPath);
        canvas.drawColor(backgroundColor);
        if(text != null && text.length() > 0){
            // x轴起始点，就是背景的左边。
            float x = getPaddingLeft();
            // 文字基线，使文字在垂直方向上居中
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // ascent is negative, so subtracting ascent minus descent adds the full text height;
            // e.g. height 40, no padding, ascent -10 and descent 3 give (40 + 13) / 2 - 1 = 25.5.
            float y = (getHeight() - getPaddingBottom() - getPaddingTop() -
                    (fontMetrics.ascent - fontMetrics.descent)) / 2.0f - 1;
            canvas.drawText(text, x, y,textPaint);
        }
        canvas.restoreToCount(saveCount);
    }
}
