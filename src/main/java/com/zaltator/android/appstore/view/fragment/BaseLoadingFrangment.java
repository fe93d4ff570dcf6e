/*
 * Provides a three-layer frame for content fragments: a waiting view, an empty layout and the
 * subclass's content view, all inside one FrameLayout inflated from as_dataloading_fragment.
 * onCreateView builds that frame once per fragment instance, calling createContentView only then
 * and inserting the content hidden at index 0. The show and hide methods switch which layer is
 * visible. wasWaitingOnPause records whether the waiting animation should restart after onPause
 * and onResume.
 */
package com.zaltator.android.appstore.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.view.WaitingView;

public abstract class BaseLoadingFrangment extends BaseFragment {

    protected LayoutInflater inflater;
    protected FrameLayout rootLayout;
    private boolean wasWaitingOnPause = false;
    private ViewGroup emptyLayout;
    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    protected Handler mainHandler = new Handler(Looper.myLooper());

    protected abstract View createContentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        // Reusing the cached frame means createContentView runs once per fragment instance, even
        // if the view is requested again.
        if (null == rootLayout) {
            rootLayout = (FrameLayout) this.inflater.inflate(R.layout.as_dataloading_fragment, container,
                    false);

            // Read before the content is inserted, while the first child is still the waiting
            // view; once content takes index 0, showContent relies on finding it there.
            waitingView = (WaitingView) rootLayout.getChildAt(0);
            emptyLayout = (ViewGroup) rootLayout.findViewById(R.id.empty_layout);
            View contentView = createContentView();
            if (null != contentView) {
                contentView.setVisibility(View.GONE);
                rootLayout.addView(contentView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        return rootLayout;
    }

    protected WaitingView waitingView;

    @Override
    public void onResume() {
        super.onResume();
        if (wasWaitingOnPause) {
            waitingView.showProgress();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers whether the animation was running so onResume can restart it; this overwrites
        // whatever the show methods last set.
        wasWaitingOnPause = waitingView.isProgressRunning();
        waitingView.stopProgress();
    }

    public final void showContent() {
        if (null != waitingView) {
            waitingView.setVisibility(View.GONE);
            wasWaitingOnPause = false;
            View content = rootLayout.getChildAt(0);
            // If createContentView returned null, child 0 is still the waiting view, and this
            // check keeps it hidden.
            if (null != content && content != waitingView) {
                content.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void showWaitingMessage(String msg) {
        if (null != waitingView) {
            waitingView.showMessage(msg);
            // Marks the progress state so a pause and resume restarts the animation.
            wasWaitingOnPause = true;
        }
    }

    public final void showWaitingMessageRes(int resId) {
        String string = getString(resId);
        // Falls back to an empty message.
        if (null == string) {
            string = "";
        }
        showWaitingMessage(string);
    }

    public final void showEmptyView(int emptyText, int offset) {
        if (null != emptyLayout) {
            emptyLayout.setVisibility(View.VISIBLE);
            final TextView emptyTv = (TextView) emptyLayout.findViewById(R.id.empty_tv);
            emptyTv.setText(emptyText);
            final View verticalOffset = emptyLayout.findViewById(R.id.veritcal_offset_space);
            // A positive offset becomes the spacer's height in pixels; zero or negative collapses
            // the spacer.
            if (offset > 0) {
                verticalOffset.getLayoutParams().height = offset;
                verticalOffset.setVisibility(View.VISIBLE);
            } else {
                verticalOffset.getLayoutParams().height = 0;
                verticalOffset.setVisibility(View.GONE);
            }
        }
    }

    public final void hideEmptyView() {
        if (null != emptyLayout) {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    public final void showWaitingWithText(String description1, String description2,
                                          WaitingView.OnWaitingViewClickListener listener) {
        if (null != waitingView) {
            if (null == description1) {
                description1 = "";
            }
            if (null != description2) {
                // The texts are joined with no separator, e.g. "Load failed" and "Tap to retry"
                // give "Load failedTap to retry"; a null second text is skipped.
                description1 += description2;
            }
            waitingView.showRefreshable(description1, listener);
            // A refreshable message has no running animation, so nothing restarts after resume.
            wasWaitingOnPause = false;
        }
    }

    public final void showWaitingWithTextRes(int description1, int description2,
                                             WaitingView.OnWaitingViewClickListener listener) {
        if (null != waitingView) {
            String string1 = getString(description1);
            String string2 = getString(description2);
            showWaitingWithText(string1, string2, listener);
        }
    }
}
