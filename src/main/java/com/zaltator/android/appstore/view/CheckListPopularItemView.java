package com.zaltator.android.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zaltator.android.appstore.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of checkable app cells (CheckPopularItemView), one per app given to setData. With click
 * events disabled only a cell's check box takes taps, not the whole cell.
 */
public class CheckListPopularItemView extends LinearLayout {

    private final ArrayList<CheckPopularItemView> cells = new ArrayList<>();
    private CheckPopularItemView.CheckListener listener;
    private boolean clickEventEnable = true;
    private boolean briefMode;
    private String from;

    public CheckListPopularItemView(Context context) {
        this(context, null);
    }

    public CheckListPopularItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setBriefMode(boolean briefMode) {
        this.briefMode = briefMode;
    }

    public void setClickEventEnable(boolean enable) {
        clickEventEnable = enable;
    }

    /** One cell per app; checked.get(i) is the i-th cell's first state. */
    public void setData(List<AppInfo> apps, List<Boolean> checked) {
        removeAllViews();
        cells.clear();
        for (int i = 0; i < apps.size(); i++) {
            AppInfo app = apps.get(i);
            CheckPopularItemView cell = new CheckPopularItemView(getContext());
            cell.setAppInfo(app, i < checked.size() && checked.get(i));
            cell.setOnCheckedChangeListener(listener);
            cell.setClickable(clickEventEnable);
            cells.add(cell);
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnCheckedChangeListener(CheckPopularItemView.CheckListener l) {
        listener = l;
        for (CheckPopularItemView cell : cells) {
            cell.setOnCheckedChangeListener(l);
        }
    }
}
