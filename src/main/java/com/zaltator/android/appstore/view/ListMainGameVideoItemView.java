/*
 * Shows one game entry as an app row above an inline video player, and binds the app, thumbnail
 * and video source only while the view is attached to a window. setAppInfo stores the data and
 * binds at once if the view is attached; otherwise onAttachedToWindow replays it. The list
 * position from setPosition is copied to the player during that bind, so it must be set before
 * setAppInfo or attachment to take effect. Forwarding setters reach the inner ListAppItemView and
 * need onFinishInflate to have run first.
 */
package com.zaltator.android.appstore.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.videoplayer.MyVideoPlayer;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ListMainGameVideoItemView extends LinearLayout {
    private AppInfo appInfo;
    private ListAppItemView appItemView;
    private MyVideoPlayer videoPlayer;

    private ListMainItemView.OnAppItemClickListener itemClickListener;
    private DataCollectionInfo dataCenter;
    private Availability scrollStateGetter;
    private boolean attached = false;

    /**
     * Index in the host list, handed to videoPlayer.positionInList on each bind.
     */
    private int position;

    public ListMainGameVideoItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A registered listener wins; otherwise AppDetailActivity opens with the app id
                // and package, and with no app bound nothing happens.
                if (itemClickListener != null && appInfo != null) {
                    itemClickListener.onAppItemClick(appInfo);
                } else if (appInfo != null) {
                    Intent intent = new Intent(v.getContext(), AppDetailActivity.class);
                    intent.putExtra("app_id", appInfo.id);
                    intent.putExtra("id", appInfo.pkg);
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    public void setDc(DataCollectionInfo dataCenter) {
        this.dataCenter = dataCenter;
        // appItemView is null until onFinishInflate, so this must be called after inflation.
        appItemView.setDc(this.dataCenter);
    }

    public void setScrollStateGetter(Availability scrollStateGetter) {
        this.scrollStateGetter = scrollStateGetter;
        appItemView.setScrollStateGetter(this.scrollStateGetter);
    }

    public ListMainGameVideoItemView(Context context) {
        this(context, null);
    }

    public ListMainGameVideoItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        appItemView = (ListAppItemView) findViewById(R.id.zkas_id_list_item_app_container);
        videoPlayer = (MyVideoPlayer) findViewById(R.id.player_video);
    }


    public void setAppInfo(AppInfo info) {

        appInfo = info;
        // Binding is deferred while detached, and the stored info is bound in onAttachedToWindow
        // instead.
        if (isAttached() && appInfo != null) {
            appItemView.setAppInfo(appInfo);
            // The thumbnail goes into the player's own thumbImageView only when videothumb is
            // non-empty; the player is set up either way.
            if (appInfo.videothumb != null && appInfo.videothumb.length() > 0) {
                Glide.with(AppStoreApplication.getInstance()).load(appInfo.videothumb).into(videoPlayer.thumbImageView);
            }
            // Runs on every bind, including each reattach, with the current videourl.
            videoPlayer.setUp(appInfo.videourl, 1, "");
            // Copies the position held at bind time; a later setPosition has no effect until the
            // next bind.
            videoPlayer.positionInList = position;

        }



    }

    public void setPosition(int position) {
        // Only stored here; it reaches the player on the next setAppInfo or attach.
        this.position = position;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setFrom(String from) {
        appItemView.setFrom(from);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        if (appInfo != null) {
            setAppInfo(appInfo);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only clears the flag; the player and thumbnail keep their state until the next bind.
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setOnAppItemClickListener(ListMainItemView.OnAppItemClickListener l) {
        this.itemClickListener = l;
        appItemView.setOnAppItemClickListener(l);
    }

}
