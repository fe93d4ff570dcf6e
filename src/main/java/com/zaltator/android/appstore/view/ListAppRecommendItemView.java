/*
 * Shows one recommended app as a list row: an embedded app item view carries the app details, and
 * this view adds a promotional preview image and an optional colored badge. Binding waits for the
 * view to be attached. While detached, setAppInfo only stores the app, and onAttachedToWindow
 * replays it; detaching resets the preview to the placeholder. The stats collector, scroll-state
 * getter and click listener are passed straight to the inner item view. A tap goes to the
 * registered listener, or else opens the detail screen.
 */
package com.zaltator.android.appstore.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ListAppRecommendItemView extends LinearLayout {
    /**
     * Last app passed to setAppInfo, kept even while detached so that it can be bound on attach.
     */
    private AppInfo appInfo;
    private ListAppItemView appItemView;
    private DataCollectionInfo statsCollector;
    private Availability scrollStateGetter;

    /**
     * Forwards to the inner item view, which is assigned only in onFinishInflate, so this must be
     * called after inflation.
     */
    public void setDc(DataCollectionInfo statsCollector) {
        this.statsCollector = statsCollector;
        this.appItemView.setDc(this.statsCollector);
    }

    public void setScrollStateGetter(Availability getter) {
        this.scrollStateGetter = getter;
        this.appItemView.setScrollStateGetter(this.scrollStateGetter);
    }

    private ListMainItemView.OnAppItemClickListener itemClickListener;
    private ImageView previewImage;
    private TextView badgeView;
    /**
     * Tracks window attachment; setAppInfo binds views only while this is true.
     */
    private boolean attached = false;

    public ListAppRecommendItemView(Context context) {
        this(context, null);
    }

    public ListAppRecommendItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListAppRecommendItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The registered listener takes priority. Without one, the row starts
                // AppDetailActivity itself, passing the app's id as "app_id" and its package as
                // "id". With no app bound, the tap does nothing.
                if (null != itemClickListener && null != appInfo) {
                    itemClickListener.onAppItemClick(appInfo);
                } else if (null != appInfo) {
                    Intent intent = new Intent(view.getContext(), AppDetailActivity.class);
                    intent.putExtra("app_id", appInfo.id);
                    intent.putExtra("id", appInfo.pkg);
                    view.getContext().startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        appItemView = (ListAppItemView) findViewById(R.id.zkas_id_list_item_app_container);
        appItemView.setTextViewLayoutStyle(4);
        previewImage = (ImageView) findViewById(R.id.image_view);
        badgeView = (TextView) findViewById(R.id.app_badge);
        // The divider_line view is hidden for this row type.
        findViewById(R.id.divider_line).setVisibility(View.GONE);
    }

    public void setAppInfo(AppInfo app) {
        this.appInfo = app;
        // A null app is still stored, but the views keep whatever was bound before.
        if (isAttached() && null != app) {
            appItemView.setAppInfo(app);
            if (app.badge != null && !TextUtils.isEmpty(app.badge.name)) {
                badgeView.setText(app.badge.name);
                badgeView.setTextColor(app.badge.txtcolor);
                Drawable d = getResources().getDrawable(R.drawable.as_badge_bg_template);
                // mutate gives this badge its own drawable state, so setting its color does not
                // recolor other views that loaded the same template resource.
                GradientDrawable gd = (GradientDrawable)d.mutate();
                gd.setColor(app.badge.bgcolor);
                badgeView.setBackground(gd);
                badgeView.setVisibility(VISIBLE);
            } else {
                badgeView.setVisibility(GONE);
            }
            // With no ad image URL the preview shows the placeholder.
            if (app.adimage != null && app.adimage.length() > 0) {
                loadAdImage();
            } else {
                previewImage.setImageResource(R.drawable.zkas_app_default_preview);
            }
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setFrom(String from) {
        appItemView.setFrom(from);
    }

    private void loadAdImage() {
        // Loading through the application instance ties the request to the application rather than
        // to this view's screen.
        Glide.with(AppStoreApplication.getInstance())
                .load(appInfo.adimage)
                .into(previewImage);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before replaying setAppInfo, which would otherwise see the view as detached and skip
        // the binding.
        attached = true;
        if (appInfo != null) {
            setAppInfo(appInfo);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // The placeholder stays until the next attach binds the app again.
        previewImage.setImageResource(R.drawable.zkas_app_default_preview);
    }

    public boolean isAttached() {
        return attached;
    }

    public void setOnAppItemClickListener(ListMainItemView.OnAppItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.appItemView.setOnAppItemClickListener(itemClickListener);
    }
}
