/*
 * Lets the user rate an app with stars and write a review, which is sent through
 * AppManager.reportAppProblem. The caller supplies the previous review with setOriginalReview and
 * the app with setAppInfo before the view resumes. The first onResume after each view creation
 * copies the previous review into the star bar and the text box. The submit view in the title bar
 * is enabled only for a non-zero score that differs from the original score or text. On success
 * the activity returns the result -1 with the extras scoreState and evalText, and then finishes;
 * on failure a toast is shown and the user can retry.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.view.StarBar;

public class AppDetailScore2Fragment extends BaseFragment implements View.OnClickListener {
    private AppInfo appInfo;
    private EditText inputEdit;
    /**
     * updateSubmitButton calls equals on this value, so setOriginalReview must run before the view
     * is created or any text changes.
     */
    private String originalText;
    private float originalScore;
    /**
     * Set in onCreateView and cleared on the next resume, so the original values are loaded once
     * for each view. Later resumes keep what the user has edited.
     */
    private boolean pendingInit;
    private float score;
    private StarBar starBar;
    private boolean submitting;
    private TextView wordCountView;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Shows the length against 300, for example "12/300" for twelve characters. The
            // watcher only reports the length and does not cut the text.
            AppDetailScore2Fragment.this.wordCountView.setText(charSequence.length() + "/" + 300);
            AppDetailScore2Fragment.this.updateSubmitButton();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View view = layoutInflater.inflate(R.layout.app_score2_layout, viewGroup, false);
        this.wordCountView = (TextView) view.findViewById(R.id.word_count_tv);
        this.inputEdit = (EditText) view.findViewById(R.id.input_edit);
        this.inputEdit.addTextChangedListener(this.textWatcher);
        this.starBar = (StarBar) view.findViewById(R.id.big_starbar);
        this.starBar.setOnStarClickListener(new StarBar.OnStarChangeListener() {
            @Override
            public void onStarChanged(StarBar starBar, float value) {
                AppDetailScore2Fragment.this.score = value;
                AppDetailScore2Fragment.this.updateSubmitButton();
            }
        });
        this.pendingInit = true;
        return view;
    }

    private void updateSubmitButton() {
        View submitView = getActivity().findViewById(R.id.as_title_bar_subbmit_textview);
        // Disabled when the score is zero, or when both the score and the text equal the
        // originals. For example, with an original of 4 stars and "Good", the same values keep it
        // disabled, and "Good!" enables it.
        if (this.score == 0.0f || (this.score == this.originalScore && this.originalText.equals(this.inputEdit.getText().toString()))) {
            submitView.setEnabled(false);
        } else {
            submitView.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.pendingInit) {
            this.pendingInit = false;
            getActivity().getWindow().setSoftInputMode(5);
            // score is assigned before setText, because setText fires the text watcher, which
            // reads score in updateSubmitButton.
            this.score = this.originalScore;
            this.starBar.setValue(this.score);
            this.starBar.setEnablePartStar(false);
            this.inputEdit.setText(this.originalText);
            // Places the cursor after the restored text.
            this.inputEdit.setSelection(this.originalText.length());
            updateSubmitButton();
        }
    }

    /**
     * A null text is stored as "", so the comparison in updateSubmitButton always has a string to
     * compare.
     */
    public void setOriginalReview(String originalText, int originalScore) {
        if (originalText == null) {
            originalText = "";
        }
        this.originalText = originalText;
        this.originalScore = (float) originalScore;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public void onClick(View view) {
        // Checks the star bar's own value, not the score field.
        if (this.starBar.getValue() != 0.0f && !this.submitting) {
            this.submitting = true;
            final AppManager.ProblemReport problemReport = new AppManager.ProblemReport();
            problemReport.extra = this.inputEdit.getText().toString();
            // The cast drops any fraction, so 3.5 would be sent as 3.
            problemReport.count = (int) this.starBar.getValue();
            CloudAccountManager accountManager = CloudAccountManager.getInstance();
            problemReport.type = Integer.valueOf(this.appInfo.id);
            problemReport.content = accountManager.getAccountId();
            problemReport.phone = accountManager.getPictureUrl();
            problemReport.email = accountManager.getDisplayName();
            problemReport.contact = accountManager.getAccount();
            problemReport.title = accountManager.getAccessToken();
            // Sent as kind 0 with no problem codes. The report is final so that the callback can
            // send its text back in the result.
            AppManager.getInstance().reportAppProblem(this.appInfo.id, 0, problemReport, null, new StatusCallback() {
                @Override
                public void reportStatus(String compName, String eventKey, int status, int progress, boolean explicit) {
                    AppDetailScore2Fragment.this.submitting = false;
                    if (!AppDetailScore2Fragment.this.isViewDetached()) {
                        Toast.makeText(AppDetailScore2Fragment.this.getContext(), AppDetailScore2Fragment.this.getResources().getString(R.string.as_evaluate_success), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("scoreState", true);
                        intent.putExtra("evalText", problemReport.extra);
                        // Uses the result code -1 with an intent, which
                        // AppDetailScoreFragment.onActivityResult checks for along with request
                        // code 0.
                        AppDetailScore2Fragment.this.getActivity().setResult(-1, intent);
                        AppDetailScore2Fragment.this.getActivity().finish();
                    }
                }

                @Override
                public void reportFailure(String compName, String eventKey, Throwable e, int status, String msg) {
                    AppDetailScore2Fragment.this.submitting = false;
                    if (!AppDetailScore2Fragment.this.isViewDetached()) {
                        Toast.makeText(AppDetailScore2Fragment.this.getContext(), AppDetailScore2Fragment.this.getResources().getString(R.string.as_evaluate_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
