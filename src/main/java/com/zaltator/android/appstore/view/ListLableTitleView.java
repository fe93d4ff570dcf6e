/*
 * Displays a section title as a single-line TextView with end ellipsis. By default it is
 * bottom-left aligned with horizontal padding, and on attach its height is set from a resource.
 * applyCenterStyle switches it to a centered bold title framed as "- text -" with its own height,
 * and the alignment field stops onAttachedToWindow from undoing that. The empty click listener
 * makes the title consume taps.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltator.android.appstore.R;

public class ListLableTitleView extends TextView {

    /**
     * Either "Left" or "Center"; only "Left" lets onAttachedToWindow resize the view.
     */
    private String alignment = "Left";

    public ListLableTitleView(Context context) {
        this(context, null);
    }

    public ListLableTitleView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ListLableTitleView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Resources rs = getResources();
        // The size is a pixel dimension, so COMPLEX_UNIT_PX keeps setTextSize from scaling it
        // again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                rs.getDimensionPixelSize(R.dimen.zkas_list_item_title_text_size));
        setTextColor(rs.getColor(R.color.zkas_list_item_title_text_color));
        setGravity(Gravity.BOTTOM | Gravity.LEFT);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        int horzPadding =
                rs.getDimensionPixelSize(R.dimen.zkas_list_item_title_horz_padding);
        setPadding(horzPadding, 0, horzPadding, 0);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Call after the title text is set: with empty text only gravity and typeface change, and the
     * framed label and height are never applied. The view also needs layout params, which it has
     * once added to a parent.
     */
    public void applyCenterStyle() {
        alignment = "Center";
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        if (!TextUtils.isEmpty(getText())) {
            CharSequence cate = getText();
            // For a title "Games" the string is "- Games -": span 0-2 covers the leading "- ", 2-7
            // the title, and 7-9 the trailing " -".
            SpannableString spannableString = new SpannableString("- " + getText() + " -");
            int subTextSize = getResources().getDimensionPixelSize(R.dimen.sp14);
            // Both dashes are drawn grey and normal weight, while the title between them is bold
            // and dark, all at the sp14 size.
            TextAppearanceSpan mainTextSpanStyle = new TextAppearanceSpan("sans-serif-normal",
                    0, subTextSize, ColorStateList.valueOf(0xFF9B9B9B), null);
            TextAppearanceSpan minusTextSpanStyle = new TextAppearanceSpan("sans-serif-normal",
                    Typeface.BOLD, subTextSize, ColorStateList.valueOf(0xFF212121), null);
            TextAppearanceSpan leftRightTextSpanStyle = new TextAppearanceSpan("sans-serif-normal",
                    0, subTextSize, ColorStateList.valueOf(0xFF9B9B9B), null);
            spannableString.setSpan(mainTextSpanStyle, 0, "- ".length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(minusTextSpanStyle, "- ".length(), "- ".length() + cate.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(leftRightTextSpanStyle, "- ".length() + cate.length(),
                    "- ".length() + cate.length() + " -".length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            setText(spannableString);
            ViewGroup.LayoutParams params = getLayoutParams();
            // Full width with a fixed height, replacing the default title height.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = getResources().getDimensionPixelSize(R.dimen.dp36);
            setLayoutParams(params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs on each attach, so a Left title always gets its resource height back, while a
        // centered one keeps the height set by applyCenterStyle.
        if ("Left".equals(alignment)) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = getResources().getDimensionPixelSize(R.dimen.as_list_item_title_height);
            setLayoutParams(params);
        }
    }
}
