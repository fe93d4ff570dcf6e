/*
 * A toggleable text chip that switches between selected and normal backgrounds and text colours
 * read from four ReportTextView style attributes. A click flips the state and reports the view's
 * text to an OnProblemClickListener. setClicked changes the state from code without notifying that
 * listener.
 */
package com.zaltator.android.appstore.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.view.fragment.AppDetailReportFragment;

public class ReportTextView extends TextView implements View.OnClickListener {

    private AppDetailReportFragment.OnProblemClickListener reportListener;
    private Drawable selectedBackground;
    private Drawable normalBackground;

    private int selectedColor;
    private int normalColor;

    /**
     * The styled backgrounds and colours are applied only on a click or a setClicked call, not at
     * construction.
     */
    private boolean clicked = false;


    public ReportTextView(Context context) {
        super(context);
        initAttributes(null);
    }

    public ReportTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ReportTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public ReportTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        // Indices follow the styleable's attribute order: 0 selected background, 1 selected
        // colour, 2 normal background, 3 normal colour. Unset drawables read as null, and the
        // colours fall back to the c212121 and cfafafa resources.
        TypedArray a =  getContext().obtainStyledAttributes(attrs, R.styleable.ReportTextView);

        selectedBackground = a.getDrawable(0);
        normalBackground = a.getDrawable(2);
        selectedColor = a.getColor(1, getResources().getColor(R.color.c212121));
        normalColor = a.getColor(3, getResources().getColor(R.color.cfafafa));

        a.recycle();
        // Resolves to View.setOnClickListener, because the class is a View.OnClickListener, so
        // clicks reach onClick below.
        setOnClickListener(this);
    }

    /**
     * An overload, not an override: it stores the report callback and leaves View's click handling
     * in place.
     */
    public void setOnClickListener(AppDetailReportFragment.OnProblemClickListener listener) {
        reportListener = listener;
    }

    public void setClicked(boolean b) {
        clicked = b;
        // Sets the same visuals as a click but does not call the report listener.
        setBackground(clicked? selectedBackground : normalBackground);
        setTextColor(clicked ? selectedColor : normalColor);
        invalidate();
    }

    @Override
    public void onClick(View view) {
        clicked = !clicked;
        setBackground(clicked? selectedBackground : normalBackground);
        setTextColor(clicked ? selectedColor : normalColor);
        if(reportListener != null) {
            // The text is reported on both select and deselect, so a listener reads getClicked to
            // tell which one happened.
            reportListener.onProblemClick(getText().toString());
        }
        invalidate();
    }

    public boolean getClicked() {
        return clicked;
    }
}
