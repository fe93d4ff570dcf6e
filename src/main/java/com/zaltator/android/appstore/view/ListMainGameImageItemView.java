/*
 * Shows one game entry as an app row above a large preview image, and binds both only while the
 * view is attached to a window. Data set before attachment is kept in appInfo and replayed from
 * onAttachedToWindow. Detaching resets the image to the default preview. Setters for the
 * data-collection object, scroll state, source tag and click listener forward to the inner
 * ListAppItemView found during inflation, so they work only after onFinishInflate. A tap goes to
 * the registered listener if there is one, and otherwise opens AppDetailActivity for the app.
 */
package com.zaltator.android.appstore.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ListMainGameImageItemView extends FrameLayout {
    /**
     * Latest bound app; it may be set before attachment and is read again when the view attaches.
     */
    private AppInfo appInfo;
    private ListAppItemView appItemView;
    private ImageView previewImage;

    private ListMainItemView.OnAppItemClickListener itemClickListener;
    private DataCollectionInfo dataCenter;
    private Availability scrollStateGetter;
    /**
     * Tracks window attachment so setAppInfo can defer binding until the view is attached.
     */
    private boolean attached = false;

    public ListMainGameImageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener takes precedence over the default screen, and with no app bound a
                // tap does nothing.
                if (itemClickListener != null && appInfo != null) {
                    itemClickListener.onAppItemClick(appInfo);
                } else if (appInfo != null) {
                    Intent intent = new Intent(v.getContext(), AppDetailActivity.class);
                    // The detail screen gets the app id under app_id and the package name under
                    // id.
                    intent.putExtra("app_id", appInfo.id);
                    intent.putExtra("id", appInfo.pkg);
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    public void setDc(DataCollectionInfo dataCenter) {
        this.dataCenter = dataCenter;
        // Depends on appItemView, which is assigned only in onFinishInflate; calling this earlier
        // throws NullPointerException.
        appItemView.setDc(this.dataCenter);
    }

    public void setScrollStateGetter(Availability scrollStateGetter) {
        this.scrollStateGetter = scrollStateGetter;
        appItemView.setScrollStateGetter(this.scrollStateGetter);
    }

    public ListMainGameImageItemView(Context context) {
        this(context, null);
    }

    public ListMainGameImageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        appItemView = (ListAppItemView) findViewById(R.id.zkas_id_list_item_app_container);
        appItemView.setTextViewLayoutStyle(4);

        previewImage = (ImageView) findViewById(R.id.ad_image_view);

        findViewById(R.id.divider_line).setVisibility(View.GONE);
    }

    public void setAppInfo(AppInfo info) {
        appInfo = info;
        // While detached only the field is updated; onAttachedToWindow calls back here to do the
        // binding.
        if (isAttached() && appInfo != null) {
            appItemView.setAppInfo(appInfo);
            // The image load is skipped for a null or empty adbgimage, so the ImageView keeps
            // whatever it shows, such as the default set on detach.
            if (appInfo.adbgimage != null && appInfo.adbgimage.length() > 0) {
                loadPreviewImage();
            }
        }
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setFrom(String from) {
        appItemView.setFrom(from);
    }

    private void loadPreviewImage() {
        // Glide is given the application instance, so the request follows the application
        // lifecycle rather than an activity's.
        Glide.with(AppStoreApplication.getInstance()).load(appInfo.adbgimage).into(previewImage);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (appInfo != null) {
            // Replays the deferred bind now that attached is true.
            setAppInfo(appInfo);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Restores the default preview so the next attach starts from the placeholder until its
        // own load finishes.
        previewImage.setImageResource(R.drawable.zkas_app_default_preview);
    }

    public boolean isAttached() {
        return attached;
    }

    public void setOnAppItemClickListener(ListMainItemView.OnAppItemClickListener l) {
        this.itemClickListener = l;
        appItemView.setOnAppItemClickListener(l);
    }

}
