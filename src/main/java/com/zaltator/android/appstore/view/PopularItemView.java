package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;

/**
 * One app cell of a popular (three across) row: icon, name and a label with the size. A click
 * goes to the row's listener, or opens the app's detail when none is set. Brief mode hides the
 * label.
 */
public class PopularItemView extends LinearLayout implements View.OnClickListener {
    protected final ImageView iconView;
    protected final TextView nameView;
    public final TextView label;
    protected AppInfo appInfo;
    protected DataCollectionInfo dc;
    protected String from;
    protected String groupTitle;
    protected Availability scrollStateGetter;
    private ListMainItemView.OnAppItemClickListener itemClickListener;

    public PopularItemView(Context context) {
        this(context, null);
    }

    public PopularItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int icon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(icon, icon));
        nameView = new TextView(context);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.CENTER);
        addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        if (appInfo == null) {
            return;
        }
        nameView.setText(appInfo.name);
        label.setText(ListMainItemView.formatSize(appInfo.size));
        Glide.with(getContext().getApplicationContext()).load(appInfo.icon_url)
                .apply(new RequestOptions().placeholder(R.drawable.zkas_app_default_icon_small)).into(iconView);
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setDc(DataCollectionInfo dc) {
        this.dc = dc;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public void setScrollStateGetter(Availability scrollStateGetter) {
        this.scrollStateGetter = scrollStateGetter;
    }

    public void setOnAppItemClickListener(ListMainItemView.OnAppItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setBriefMode(boolean briefMode) {
        label.setVisibility(briefMode ? View.GONE : View.VISIBLE);
    }

    public void setItemSpacing(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    /**
     * Background for the normal, selected and pressed states.
     */
    public void setStateDrawables(Drawable normal, Drawable selected, Drawable pressed) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{}, normal);
        setBackground(states);
    }

    @Override
    public void onClick(View v) {
        if (appInfo == null) {
            return;
        }
        if (itemClickListener != null) {
            itemClickListener.onAppItemClick(appInfo);
            return;
        }
        Intent intent = new Intent(getContext(), AppDetailActivity.class);
        intent.putExtra("app_id", appInfo.id);
        intent.putExtra("id", appInfo.pkg);
        intent.putExtra("data_collection", dc);
        getContext().startActivity(intent);
    }
}
