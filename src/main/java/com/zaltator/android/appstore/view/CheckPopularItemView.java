package com.zaltator.android.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;

/**
 * One checkable app cell: icon, name and a check box. Checking it reports to the CheckListener.
 */
public class CheckPopularItemView extends LinearLayout {

    public interface CheckListener {
        void onCheckedChanged(View itemView, AppInfo appInfo, boolean isChecked);
    }

    private final ImageView iconView;
    private final TextView nameView;
    private final CheckBox checkBox;
    private AppInfo appInfo;
    private CheckListener listener;

    public CheckPopularItemView(Context context) {
        this(context, null);
    }

    public CheckPopularItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int size = getResources().getDimensionPixelSize(R.dimen.dp40);
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.zkas_app_default_icon_small);
        addView(iconView, new LayoutParams(size, size));
        nameView = new TextView(context);
        nameView.setSingleLine(true);
        addView(nameView);
        checkBox = new CheckBox(context);
        checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            if (listener != null && appInfo != null) {
                listener.onCheckedChanged(CheckPopularItemView.this, appInfo, isChecked);
            }
        });
        addView(checkBox);
        setOnClickListener(v -> checkBox.toggle());
    }

    public void setAppInfo(AppInfo info, boolean checked) {
        appInfo = info;
        nameView.setText(info.name);
        if (info.icon_url != null) {
            Glide.with(getContext().getApplicationContext()).load(info.icon_url).into(iconView);
        }
        checkBox.setChecked(checked);
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setOnCheckedChangeListener(CheckListener l) {
        listener = l;
    }
}
