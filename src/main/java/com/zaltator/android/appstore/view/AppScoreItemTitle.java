/*
 * Header row for a comment that shows either the my-evaluation or the user-evaluation title. An
 * evaluation icon is shown and clickable only for the current user's own comment. Child views are
 * found once inflation finishes, setInfo stores the comment, and the refresh waits until the view
 * is attached, when onAttachedToWindow runs it.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.Comment;

public class AppScoreItemTitle extends LinearLayout {

    private TextView titleView;
    private View evalView;
    private View topDivider;

    /**
     * Kept so the refresh can run later from onAttachedToWindow when setInfo was called before
     * attachment.
     */
    Comment comment;
    OnClickListener clickListener;

    public AppScoreItemTitle(Context context) {
        super(context);
    }

    public AppScoreItemTitle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppScoreItemTitle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title_tv);
        evalView = findViewById(R.id.eval_iv);
        topDivider = findViewById(R.id.top_divider);
    }

    public void setInfo(Comment comment){
        this.comment = comment;
        refreshView();
    }

    public void setTopDividerVisibility(int visibility) {
        topDivider.setVisibility(visibility);
    }

    private void refreshView() {
        if (!attached)  return;

        if (comment.isMyself) {
            titleView.setText(R.string.my_eval);
            evalView.setVisibility(VISIBLE);

            // The stored listener reaches evalView only here, so it must be set before the refresh
            // runs; a later setOnClickListener call has no effect until the next setInfo or
            // attachment.
            evalView.setOnClickListener(clickListener);
        }else {
            titleView.setText(R.string.user_eval);
            evalView.setVisibility(GONE);
        }
    }

    /**
     * Stores the listener for evalView instead of making the whole row clickable.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    boolean attached;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        if (comment != null){
            refreshView();
        }
    }
}
