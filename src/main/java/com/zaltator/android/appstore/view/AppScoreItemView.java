/*
 * Single comment row showing the time, the comment text, a star bar with part stars enabled, and
 * the author's name. setInfo stores the comment and fills the child views found after inflation,
 * but only once the view is attached. onAttachedToWindow repeats the fill for a comment that was
 * set earlier.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.Comment;

public class AppScoreItemView extends LinearLayout {

    private TextView userNameView;
    private StarBar starBar;
    private TextView timeView;
    private TextView commentView;

    Comment comment;

    public AppScoreItemView(Context context) {
        super(context);
    }

    public AppScoreItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppScoreItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private void bindViews() {
        commentView = (TextView) findViewById(R.id.comment_tv);
        userNameView = (TextView) findViewById(R.id.user_name_tv);
        starBar = (StarBar) findViewById(R.id.starbar);
        timeView = (TextView) findViewById(R.id.time_tv);
    }

    public void setInfo(Comment comment){
        this.comment = comment;
        refreshContent();
    }

    private void refreshContent() {
        if (!attached)  return;

        timeView.setText(comment.createDate);
        commentView.setText(comment.comment);

        // When no user name is given, the name falls back to the user id without its last four
        // characters; e.g. id abcdef12 shows as abcd, while an id of four or fewer characters is
        // shown whole. If both are empty, the name stays as given.
        String userName = comment.userName;
        if (TextUtils.isEmpty(userName)){
            String userId = comment.userId;
            if (!TextUtils.isEmpty(userId)){
                if (userId.length() > 4){
                    userName = userId.substring(0, userId.length() - 4);
                }else {
                    userName = userId;
                }
            }
        }
        userNameView.setText(userName);
        starBar.setValue(comment.star);
        starBar.setEnablePartStar(true);
    }

    /**
     * Set once on attachment and never reset in this class, so after the first attachment every
     * setInfo call refreshes at once.
     */
    boolean attached;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        if (comment != null){
            refreshContent();
        }
    }
}
