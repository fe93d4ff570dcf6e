/*
 * Summary header for an app's ratings: five per-star progress bars, a weighted average score shown
 * as text and as a star bar, a formatted review count, and a link to write an evaluation.
 * setAppInfo stores the data and refreshes only while the view is attached. onAttachedToWindow
 * repeats the refresh for data set earlier. The listener from setListener is attached to the
 * evaluation link during that refresh, so it should be set first.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.utils.AppStoreUtils;

public class AppScoreListHeadView extends LinearLayout {

    private TextView scoreView;
    private StarBar smallStarBar;
    private TextView reviewCountView;
    private TextView gotoEvalView;

    private StarProgressBarLayout oneStarBar;
    private StarProgressBarLayout twoStarBar;
    private StarProgressBarLayout threeStarBar;
    private StarProgressBarLayout fourStarBar;
    private StarProgressBarLayout fiveStarBar;

    private AppInfo appEvaluation;
    private OnClickListener clickListener;

    /**
     * Held after each refresh so the star bar and the score text show the same value.
     */
    private float averageScore;

    private String from;

    public AppScoreListHeadView(Context context) {
        super(context);
    }

    public AppScoreListHeadView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppScoreListHeadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private void bindViews() {
        scoreView = (TextView) findViewById(R.id.score_textview);
        reviewCountView = (TextView) findViewById(R.id.review_textview);
        smallStarBar = (StarBar) findViewById(R.id.small_starbar);
        gotoEvalView = (TextView) findViewById(R.id.goto_eval_tv);

        oneStarBar = (StarProgressBarLayout) findViewById(R.id.score_progressbar1);
        oneStarBar.setLabel("1");
        twoStarBar = (StarProgressBarLayout) findViewById(R.id.score_progressbar2);
        twoStarBar.setLabel("2");
        threeStarBar = (StarProgressBarLayout) findViewById(R.id.score_progressbar3);
        threeStarBar.setLabel("3");
        fourStarBar = (StarProgressBarLayout) findViewById(R.id.score_progressbar4);
        fourStarBar.setLabel("4");
        fiveStarBar = (StarProgressBarLayout) findViewById(R.id.score_progressbar5);
        fiveStarBar.setLabel("5");
    }

    public void setAppInfo(AppInfo appEvaluation){
        this.appEvaluation = appEvaluation;
        refreshContent();
    }

    private void refreshContent() {
        if (!attached)  return;

        // evaluationDetail runs from five stars at index 0 down to one star at index 4, so the
        // bars read it in reverse. Each entry is scaled by 100 and truncated, e.g. 0.255 gives
        // progress 25.
        oneStarBar.setProgress((int) (appEvaluation.evaluationDetail[4] * 100.0));
        twoStarBar.setProgress((int) (appEvaluation.evaluationDetail[3] * 100.0));
        threeStarBar.setProgress((int) (appEvaluation.evaluationDetail[2] * 100.0));
        fourStarBar.setProgress((int) (appEvaluation.evaluationDetail[1] * 100.0));
        fiveStarBar.setProgress((int) (appEvaluation.evaluationDetail[0] * 100.0));

        averageScore = (float) computeAverage();
        smallStarBar.setValue(averageScore);
        smallStarBar.setEnablePartStar(true);

        // The text is the raw float with no rounding here, so an average of 4.25 shows as 4.25.
        scoreView.setText(String.valueOf(averageScore));
        reviewCountView.setText(getResources().getString(R.string.eval_num,
                AppStoreUtils.formatDownloadCount(appEvaluation.evaluation)));

        // Re-applied on every refresh, so a listener set after the last refresh is picked up by
        // the next setAppInfo or attachment.
        gotoEvalView.setOnClickListener(clickListener);
    }

    public void setListener(OnClickListener listener) {
        clickListener = listener;
    }

    boolean attached = false;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        if (appEvaluation != null){
            refreshContent();
        }
    }

    /**
     * 计算加权平均分
     */
    private double computeAverage(){
        // Weights entry i by 5 - i stars and sums without dividing, so the entries act as shares;
        // e.g. {0.5, 0.5, 0, 0, 0} gives 0.5*5 + 0.5*4 = 4.5.
        double result = 0;
        for (int i = 0;i < appEvaluation.evaluationDetail.length; i++) {
            result += appEvaluation.evaluationDetail[i] * (5 - i);
        }

        return result;
    }
}
