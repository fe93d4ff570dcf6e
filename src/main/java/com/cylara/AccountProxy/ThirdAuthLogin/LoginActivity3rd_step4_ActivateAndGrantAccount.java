/*
 * Collects a new password twice, checks it on the device, then sends an activate-and-grant request
 * (type 305) with the password, task id, request source and third-party login type. On success it
 * stores the returned cloud tokens and issues a detail-profile request (type 402) with the new
 * access token. When that reply arrives, the profile is written to the content provider and the
 * activity finishes with RESULT_OK, returning the third-party values and cloud tokens as extras.
 * Failures of request 305 show a message under the fields. A 402 failure is only logged and the
 * screen stays open.
 */
package com.cylara.AccountProxy.ThirdAuthLogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.Report3rdActivateAndGrantToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;

// Lets the user set a password to activate and bind the cloud account to a 3rd-party login.
public class LoginActivity3rd_step4_ActivateAndGrantAccount extends LoginActivity3rdBase implements
        TextWatcher, View.OnClickListener {
    public static final String TAG = "LoginActivity3rd_step4_ActivateAndGrantAccount";

    // UI components
    private Button                    m_btnOK;
    private TextView                  m_btnBack;
    private EditText                  m_etNewPassword;
    private EditText                  m_etConfirmPassword;
    /**
     * Set only after every check in onClick passes, just before the 305 request is built.
     */
    private String m_szPassword;

    /**
     * Taken from the launching intent and passed to the 305 request unchanged.
     */
    private String task_id = null;
    private TextView    content_des_textView = null;
    /**
     * Looked up on each OK click rather than in initView, so it is assigned before any 305 request
     * exists and therefore before a 305 error can write to it.
     */
    private TextView    error_message_textView = null;

    /**
     * The three cloud values come from the 305 response. Until then the tokens are null and the
     * expiration is 0, and they are returned to the caller only in the 402 success path.
     */
    private String m_accessToken = null;
    private String m_refreshToken = null;
    private int m_accessToken_expiration_time = 0;

    /**
     * The third-party values are carried through into the result intent. Only the login type is
     * also sent with the 305 request.
     */
    private String m_3rd_token;

    private String m_3rd_loginType;
    private String m_3rd_refreshToken;
    private String m_3rd_openID;
    private String m_userID = null;
    /**
     * Read from the extra named SHOULD_BREAK_CANCEL and forwarded as-is as the request source of
     * the 305 call.
     */
    private String m_strRequestSrc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.d(TAG, "onCreate()");

        setContentView(R.layout.activity_login_3rd_step4_activate_and_grant_account);
        setTitle(R.string.login_activity_3rd_activate_bind_account_title);

        // Must follow setContentView, because initView looks up views in that layout.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogTool.d(TAG, "onResume()");

        // Read 3rd-party token and related info
        Intent intent = getIntent();
        // Extras are read in onResume, so they are re-read each time the activity returns to the
        // foreground. A missing extra leaves its field null.
        m_3rd_token = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN");
        m_3rd_loginType = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE");
        m_3rd_refreshToken = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN");
        m_3rd_openID = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_OPENID");

        m_userID = intent.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID");
        task_id = intent.getStringExtra("INTENT_DATA_EXTRA_TASK_ID");
        m_strRequestSrc = intent.getStringExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL");

        content_des_textView = (TextView) findViewById(R.id.activity_login_3rd_activate_phone_tv_description);
        // The description is formatted with the cloud user id. A null id is formatted as the text
        // "null".
        content_des_textView.setText(getString(R.string.login_activity_3rd_activate_phone_content, m_userID));

        LogTool.d(TAG, "m_strRequestSrc = " + m_strRequestSrc + ", task_id = " + task_id);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogTool.d(TAG, "onPause()");
        // Clears any error underline on both fields when the screen loses the foreground.
        CommonUtils.disableEditTextHighlighUnderlineColor(m_etNewPassword, m_etConfirmPassword);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogTool.d(TAG, "onDestroy()");
    }

    /*************************   VOLLEY   *************************/
    @Override
    void handleVolleySuccess(int type, Object responseObject) {
        switch (type) {

            case 305: // activate and grant token
                LogTool.d(TAG, "handleVolleySuccess type: AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN");

                // A null response fails instanceof, so null and wrong-typed replies are both
                // logged and dropped. No profile request follows, and the activity stays open.
                if (! (responseObject instanceof Report3rdActivateAndGrantToken)
                        || (responseObject == null)) {
                    LogTool.e(TAG, "handleVolleySuccess type: AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN, parameters error");
                    break;
                }
                Report3rdActivateAndGrantToken report = (Report3rdActivateAndGrantToken) responseObject;
                m_accessToken = report.getAccess_token();
                // The profile request is queued before the refresh token and expiry are stored on
                // the next line. Those fields are read only when the 402 reply is handled.
                executeCommand(402, new VolleyRequestData_getDetailProfile(m_accessToken));
                // also get valid token info
                handleDoActivateAndGrantTokenResponse(report);
                break;

            case 402: // get detail profile
                LogTool.d(TAG, "handleVolleySuccess type: GET_DETAIL_PROFILE");
                if (!(responseObject instanceof ReportStatusGetDetailProfile)
                        || (responseObject == null)) {
                    LogTool.e(TAG, "handleVolleySuccess type: GET_DETAIL_PROFILE, parameters error");
                } else {
                    ReportStatusGetDetailProfile status_detailProfile = (ReportStatusGetDetailProfile) responseObject;
                    CommonUtils.updateUserProfileCotentprovider(getApplicationContext(), status_detailProfile);
                }

                // Reached for both a parsed profile and a wrong-typed 402 response, so the
                // activity finishes with RESULT_OK either way. Only the content-provider update is
                // skipped in the second case.
                Intent intent = new Intent();
                intent.putExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN", m_3rd_token);
                intent.putExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE", m_3rd_loginType);
                intent.putExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN", m_3rd_refreshToken);
                intent.putExtra("INTENT_DATA_EXTRA_3RD_OPENID", m_3rd_openID);

                intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID", m_userID);
                intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN", m_accessToken);
                intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN", m_refreshToken);
                intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION", m_accessToken_expiration_time);

                // The result is set before finish so the caller receives the extras in its
                // activity-result callback.
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    void handleVolleyError(int type, VolleyError exception) {
        switch (type) {
            case 305: // activate and grant token
                LogTool.d(TAG, "handleVolleyError type: AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN");

                handleDoActivateAndGrantTokenError(exception);
                break;

            case 402: // get detail profile
                LogTool.d(TAG, "handleVolleyError type: GET_DETAIL_PROFILE");

                FihVolleyError err;
                // A 402 failure is only logged: nothing is shown and the activity stays open.
                // Tapping OK again resends the 305 request.
                err = new FihVolleyError(exception, getApplicationContext());
                LogTool.d(TAG, "handleVolleyError Status code = " + err.getStatusCode() + ","
                        + "Error = " + err.getError() + ", Description = " + err.getError_description());
                break;
        }
    }

    public void handleDoActivateAndGrantTokenResponse(Report3rdActivateAndGrantToken report) {
        // Copies the token lifetime, access token and refresh token from the 305 report into the
        // fields returned later.
        m_accessToken_expiration_time = report.getExpires_in();
        m_accessToken = report.getAccess_token();
        m_refreshToken = report.getRefresh_token();
    }

    public void handleDoActivateAndGrantTokenError(VolleyError exception) {
        LogTool.e(TAG, "handleVolleyError: error=" + exception.toString());
        FihVolleyError err;
        err = new FihVolleyError(exception, getApplicationContext());
        // Only the password-complexity error code gets a specific message and refocuses the
        // new-password field. Every other error code shows the generic network message.
        if (err.getError().equals("password_complexity_not_meet_rules")) {
            error_message_textView.setText(R.string.input_error_password_not_enough);
            // The underline and focus changes go through runOnUiThread, which runs the block at
            // once when already on the UI thread and otherwise posts it there.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    CommonUtils.disableEditTextHighlighUnderlineColor(m_etConfirmPassword);
                    CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
                    m_etNewPassword.requestFocus();
                }}
            );
        } else {
            error_message_textView.setText(R.string.network_option_error_native);
        }
        LogTool.d(TAG, "DoResetPasswordError Status code = " + err.getStatusCode() + ","
                + "Error = " + err.getError() + ", Description = " + err.getError_description());
    }

    /*************************   IMPLEMENT FUNCTION: TextWatcher   *************************/
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int len_new = m_etNewPassword.getText().toString().length();
        int len_confirm = m_etConfirmPassword.getText().toString().length();
        // The button is enabled here once both fields hold text, and this method never disables it
        // again.
        if ((len_new != 0) && (len_confirm != 0)) {
            m_btnOK.setEnabled(true);
        }
    }

    /*************************   IMPLEMENT FUNCTION: OnClickListener   *************************/
    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Stays true for a Back click. It is replaced by the real check result only on an OK
        // click.
        boolean isPasswordCompilant = true;

        int result_password_length;
        // The length of the new password is computed for every click, but only the OK branch uses
        // it.
        result_password_length = m_etNewPassword.getText().toString().length();

        if (id == R.id.activity_login_3rd_activate_phone_btn_back) {
            finish();
        } else if (id == R.id.activity_login_3rd_activate_phone_btn_ok) {

            error_message_textView = (TextView) findViewById(R.id.activity_login_3rd_activate_phone_tv_log);

            // Complexity is computed up front but consulted last. The order of the checks decides
            // which message shows: "abc" vs "abd" reports a mismatch even if "abc" is also too
            // short.
            isPasswordCompilant = checkPasswordComplexity(m_etNewPassword.getText().toString());

            // Both underlines are cleared first so that only the field at fault is highlighted
            // afterwards.
            CommonUtils.disableEditTextHighlighUnderlineColor(m_etNewPassword, m_etConfirmPassword);

            if (!m_etNewPassword.getText().toString().equals(m_etConfirmPassword.getText().toString()) ) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etConfirmPassword);
                error_message_textView.setText(R.string.input_error_password_doesnt_match);
                m_etConfirmPassword.requestFocus();
            } else if (result_password_length > getResources().getInteger(R.integer.config_password_count_max ))
            {
                // The bounds come from integer resources and are inclusive. A length equal to the
                // maximum or the minimum passes both checks.
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
                error_message_textView.setText(R.string.input_error_password_too_long);
                m_etNewPassword.requestFocus();
            }
            else if (result_password_length < getResources().getInteger(R.integer.config_password_count_min ))
            {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
                error_message_textView.setText(R.string.input_error_password_too_short);
                m_etNewPassword.requestFocus();
            }
            else if (!isPasswordCompilant)  // Verify password complexity
            {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
                error_message_textView.setText(R.string.input_error_password_not_enough);
                m_etNewPassword.requestFocus();
            }
            else
            {
                // The new-password text is sent because the checks above have already shown it
                // equals the confirmation text.
                m_szPassword = m_etNewPassword.getText().toString();

                // The request carries the password plus the task id, request source and login type
                // read in onResume. The reply arrives in handleVolleySuccess or handleVolleyError
                // under type 305.
                executeCommand(305, new VolleyRequestData_ActivateAndGrantToken(m_szPassword, task_id, m_strRequestSrc, m_3rd_loginType));
                // Hides the soft keyboard while the request is in flight.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);    // set soft keyboard disappear
            }
        }
    }

    // Compliant when the password mixes at least two of: digits, letters, other characters.
    protected boolean checkPasswordComplexity(String password) {
        // A null password returns false.
        boolean isPasswordCompliant = false;

        if (password != null) {
            final int length = password.length();
            boolean hasDigit = false;
            boolean hasLetter = false;
            boolean hasOther = false;

            // The scan order does not matter, since each class only sets a flag. Character.isDigit
            // accepts any Unicode digit, while the letter test is ASCII only, so a letter such as
            // 'é' counts as other.
            for (int i = length - 1; i >= 0; i--) {
                if (Character.isDigit(password.charAt(i))) {
                    hasDigit = true;
                } else {
                    char c = password.charAt(i);
                    if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
                        hasLetter = true;
                    } else {
                        hasOther = true;
                    }
                }
            }

            LogTool.d(TAG, "DLS = " + hasDigit + hasLetter + hasOther);

            // At least two of the three classes are required. For example, "abc123" passes with
            // letters and digits, "abcdef" fails with letters only, and an empty string fails
            // because no flag is set.
            isPasswordCompliant = (hasDigit && hasLetter)
                    || (hasLetter && hasOther)
                    || (hasDigit && hasOther);
        }
        return isPasswordCompliant;
    }

    private void initView() {

        m_etNewPassword = (EditText)findViewById(R.id.activity_login_3rd_activate_phone_et_new);

        String hint_front = this.getResources().getString(R.string.hint_input_new_password);
        String hint_back = this.getResources().getString(R.string.hint_input_password_back);

        SpannableString mSpannableString_front = new SpannableString(hint_front);
        SpannableString mSpannableString_back = new SpannableString(hint_back);
        // The hint joins the two phrases with three spaces. The back spans run from the end of the
        // front phrase to the end, so they also cover the spaces.
        SpannableString mSpannableString = new SpannableString(hint_front+"   "+hint_back);
        LogTool.d(TAG, "Front len= "+mSpannableString_front.length()+",back len= "+mSpannableString_back.length()+",total ="+mSpannableString.length());
        // Context.getColor(int) needs API level 23. Older devices show the combined hint without
        // size or colour spans.
        if( android.os.Build.VERSION.SDK_INT >= 23 ) {
            // set biggest font size for front hint phrase
            mSpannableString.setSpan(new RelativeSizeSpan(1f), 0, hint_front.length(), 0);
            // set color for front hint phrase
            mSpannableString.setSpan(new ForegroundColorSpan(this.getColor(R.color.fih_textview_hint_text_color)), 0, hint_front.length(), 0);
            // set smaller font size for back hint phrase
            mSpannableString.setSpan(new RelativeSizeSpan(0.8f), hint_front.length(), mSpannableString.length(), 0);
            // set color for back hint phrase
            mSpannableString.setSpan(new ForegroundColorSpan(this.getColor(R.color.fih_textview_helper_text_color)), hint_front.length(), mSpannableString.length(), 0);
        }
        m_etNewPassword.setHint(mSpannableString);

        m_etNewPassword.addTextChangedListener(this);
        // Returning false lets the EditText still handle the touch itself, placing the cursor and
        // showing the keyboard, after it has been made focusable.
        m_etNewPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        m_etConfirmPassword = (EditText)findViewById(R.id.activity_login_3rd_activate_phone_et_confirm);
        m_etConfirmPassword.addTextChangedListener(this);
        m_etConfirmPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        // Back is a TextView with a click listener. Its branch in onClick finishes without setting
        // a result, which the caller receives as RESULT_CANCELED by default.
        m_btnBack = (TextView)findViewById(R.id.activity_login_3rd_activate_phone_btn_back);
        m_btnBack.setOnClickListener(this);

        m_btnOK = (Button)findViewById(R.id.activity_login_3rd_activate_phone_btn_ok);
        m_btnOK.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports RESULT_CANCELED to the caller with no extras, so none of the tokens are
        // returned.
        this.setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
