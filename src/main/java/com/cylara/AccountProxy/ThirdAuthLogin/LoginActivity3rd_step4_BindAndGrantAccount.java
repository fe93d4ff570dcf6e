/*
 * Activity that asks for an account password to bind a third-party sign-in to a cloud account and
 * returns the resulting tokens to its caller. onResume reads the third-party tokens, user ID and
 * task ID from the launching intent. onClick checks the password locally, then sends request 304
 * with the password and task ID. A successful 304 stores the cloud tokens and issues request 402
 * for the detail profile. A 402 success returns every token field with RESULT_OK, while back,
 * cancel and forgot-password finish with RESULT_CANCELED.
 */
package com.cylara.AccountProxy.ThirdAuthLogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.Report3rdBindAndGrantToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;

public class LoginActivity3rd_step4_BindAndGrantAccount extends LoginActivity3rdBase implements TextWatcher, View.OnClickListener {
    public final static String TAG = "LoginActivity3rd_step4_BindAndGrantAccount";

    /**
     * Third-party token data from the launching intent, copied unchanged into the RESULT_OK intent
     * built in the 402 success branch.
     */
    private String m_3rd_token;
    private String m_3rd_loginType;
    private String m_3rd_refreshToken;
    private String m_3rd_openID;
    private String m_strRequestSrc;
    private String m_szPassword;
    /**
     * Cloud account values: the user ID comes from the intent, and both tokens are filled from the
     * 304 response before the 402 branch reads them.
     */
    private String m_userID, m_refreshToken, m_accessToken;
    private int m_accessToken_expiration_time;
    /**
     * Sent with the password in request 304. It is read from the intent in onResume, so the
     * onCreate log line runs before it is assigned.
     */
    private String task_id;
    private TextView m_btnBack;
    private Button m_btnOK;
    private EditText m_etNewPassword;
    /**
     * Assigned when the OK button is clicked and reused by the error handler to show server-side
     * failures.
     */
    private TextView error_message_textView;
    private TextView content_des_textView;

    private TextView m_btnForgotPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.d(TAG, "onCreate()");
        setContentView(R.layout.activity_login_3rd_step4_bind_and_grant_account);
        setTitle(R.string.login_activity_3rd_bind_account_title);

        LogTool.d(TAG, "task_id = " + task_id);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogTool.d(TAG, "onResume()");
        // Read the intent data each time the activity resumes
        Intent intent = getIntent();
        m_3rd_token = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN");
        m_3rd_loginType = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE");
        m_3rd_refreshToken = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN");
        m_3rd_openID = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_OPENID");
        m_userID = intent.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID");
        task_id = intent.getStringExtra("INTENT_DATA_EXTRA_TASK_ID");
        m_strRequestSrc = intent.getStringExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL");
        LogTool.d(TAG, "m_strRequestSrc=" + m_strRequestSrc + ", m_3rd_loginType=" + m_3rd_loginType +
                ", m_3rd_openID=" + m_3rd_openID + ", m_userID=" + m_userID + ", task_id=" + task_id);
        content_des_textView = (TextView) findViewById(R.id.activity_login_3rd_bind_phone_tv_description);
        // The description string is formatted with the cloud user ID, so the user sees which
        // account the password belongs to.
        content_des_textView.setText(getString(R.string.login_activity_3rd_bind_phone_content, m_userID));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogTool.d(TAG, "onPause()");
        CommonUtils.disableEditTextHighlighUnderlineColor(m_etNewPassword);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogTool.d(TAG, "onDestroy()");
    }

    @Override
    void handleVolleySuccess(int type, Object response) {
        switch (type) {
            // AUTH_3RD_BIND_AND_GRANT_TOKEN
            case 304:
                LogTool.d(TAG, "handleVolleySuccess type: AUTH_3RD_BIND_AND_GRANT_TOKEN");
                if (response instanceof Report3rdBindAndGrantToken && response != null) {
                    Report3rdBindAndGrantToken grantToken = (Report3rdBindAndGrantToken) response;
                    m_accessToken = grantToken.getAccess_token();
                    // Chains the profile request using the newly granted cloud access token. The
                    // refresh token and expiry are stored by the next call, and the 402 branch
                    // reads them later.
                    executeCommand(402, new LoginActivity3rdBase.VolleyRequestData_getDetailProfile(this.m_accessToken));
                    handleDoBindAndGrantTokenResponse(grantToken);
                } else {
                    LogTool.e(TAG, "handleVolleySuccess type: AUTH_3RD_BIND_AND_GRANT_TOKEN, parameters error");
                }
                break;
            // GET_DETAIL_PROFILE
            case 402:
                LogTool.d(TAG, "handleVolleySuccess type: GET_DETAIL_PROFILE");
                if (response instanceof ReportStatusGetDetailProfile && response != null) {
                    // Writes the fetched profile into the app's content provider so other
                    // components can read the signed-in user's details.
                    CommonUtils.updateUserProfileCotentprovider(this.getApplicationContext(), (ReportStatusGetDetailProfile) response);
                } else {
                    LogTool.e(TAG, "handleVolleySuccess type: GET_DETAIL_PROFILE, parameters error");
                }
                // The activity finishes with RESULT_OK even when the profile response has the
                // wrong type, because only the profile cache update depends on that check.
                Intent intent = new Intent();
                intent.putExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN", m_3rd_token);
                intent.putExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE", m_3rd_loginType);
                intent.putExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN", m_3rd_refreshToken);
                intent.putExtra("INTENT_DATA_EXTRA_3RD_OPENID", m_3rd_openID);
                intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID", m_userID);
                intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN", m_accessToken);
                intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN", m_refreshToken);
                intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION", m_accessToken_expiration_time);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    void handleVolleyError(int type, VolleyError error) {
        switch (type) {
            // AUTH_3RD_BIND_AND_GRANT_TOKEN
            case 304:
                LogTool.d(TAG, "handleVolleyError type: AUTH_3RD_BIND_AND_GRANT_TOKEN");
                handleVolleyError(error);
                break;
            // GET_DETAIL_PROFILE
            case 402:
                LogTool.d(TAG, "handleVolleyError type: GET_DETAIL_PROFILE");
                handleVolleyError(error);
                break;
            default:
                break;
        }
    }


    /**
     * Copies the expiry (seconds as reported by the server), access token and refresh token from
     * the grant response into the fields packed into the final result.
     */
    public void handleDoBindAndGrantTokenResponse(Report3rdBindAndGrantToken grantToken) {
        m_accessToken_expiration_time = grantToken.getExpires_in();
        m_accessToken = grantToken.getAccess_token();
        m_refreshToken = grantToken.getRefresh_token();
    }


    /**
     * Converts the Volley error into a FihVolleyError to read the server's error code. Only the
     * password-complexity code gets a specific message; every other failure shows the generic
     * network error.
     */
    public void handleVolleyError(VolleyError error) {
        LogTool.e(TAG, "handleVolleyError: error=" + error.toString());
        FihVolleyError fihError;
        fihError = new FihVolleyError(error, getApplicationContext());
        if (fihError.getError().equals("password_complexity_not_meet_rules")) {
            error_message_textView.setText(R.string.input_error_password_not_enough);
            // The field highlight and focus change are posted with runOnUiThread so they run on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
                    m_etNewPassword.requestFocus();
                }
            });
        } else {
            error_message_textView.setText(R.string.network_option_error_native);
        }
        LogTool.d(TAG, "handleVolleyError Status code = " + fihError.getStatusCode() + ",Error = " + fihError.getError() + ", Description = " + fihError.getError_description());
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The length is measured on every click, but only the OK branch uses it.
        int length = m_etNewPassword.getText().toString().length();
        if (viewId == R.id.activity_login_3rd_bind_phone_enter_psw_btn_back) {
            // Plain cancel carries no extras, so the caller can tell it apart from the
            // forgot-password cancel, which sets a flag.
            setResult(Activity.RESULT_CANCELED);
            finish();

        } else if (viewId == R.id.activity_login_3rd_bind_phone_enter_psw_btn_ok) {

            error_message_textView = (TextView) findViewById(R.id.activity_login_3rd_bind_phone_enter_psw_tv_log);
            // Validate length and complexity of the password before sending the request.
            boolean password_policy_check = checkPasswordComplexity(m_etNewPassword.getText().toString());
            // Clears any highlight left by an earlier failure, so only the rule that fails on this
            // click re-highlights the field.
            CommonUtils.disableEditTextHighlighUnderlineColor(m_etNewPassword);
            // Checks run in a fixed order: too long, then too short, then complexity. Only the
            // first failing rule's message is shown. For example, with a maximum of N, a password
            // of N+1 characters reports too long before complexity is checked.
            if (length > getResources().getInteger(R.integer.config_password_count_max)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
                error_message_textView.setText(R.string.input_error_password_too_long);
                m_etNewPassword.requestFocus();
                return;
            } else if (length < getResources().getInteger(R.integer.config_password_count_min)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
                error_message_textView.setText(R.string.input_error_password_too_short);
                m_etNewPassword.requestFocus();
                return;
            } else if (!password_policy_check) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
                error_message_textView.setText(R.string.input_error_password_not_enough);
                m_etNewPassword.requestFocus();
                return;
            }

            // The request is sent only after all three local checks pass. The server can still
            // reject complexity, which the error handler maps back to the same message.
            m_szPassword = m_etNewPassword.getText().toString();
            executeCommand(304, new LoginActivity3rdBase.VolleyRequestData_BindAndGrantToken(m_szPassword, task_id));
            // Hide the soft keyboard once the request is sent.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Sorts each character into digit (any Unicode digit), ASCII letter, or other; accented
     * letters such as 'é' count as other. For example, "abc123" gives letter and digit, so true.
     * "abc!" gives letter and other, so true. "abcdef" and "123456" each give one class, so false.
     * A null or empty string returns false.
     */
    protected boolean checkPasswordComplexity(String password) {
        if (password != null) {
            int count = password.length();
            boolean isDigit = false;
            boolean isLetter = false;
            boolean isOther = false;

            // Scans from the last character to the first. The order does not matter, because the
            // flags are only ever set to true.
            while (--count >= 0) {
                if (Character.isDigit(password.charAt(count))) {
                    isDigit = true;
                } else if ((password.charAt(count) >= 'a' && password.charAt(count) <= 'z') ||
                        (password.charAt(count) >= 'A' && password.charAt(count) <= 'Z')) {
                    isLetter = true;
                } else {
                    isOther = true;
                }
            }

            LogTool.d(TAG, "DLS = " + isDigit + isLetter + isOther);
            // Match if user input any two kinds of character.
            if (isDigit && isLetter || isLetter && isOther || isDigit && isOther) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void initView() {
        // Forgot-password returns RESULT_CANCELED with a flag extra, so the caller decides where
        // to send the user next.
        m_btnForgotPassword = (TextView) findViewById(R.id.authenticator_forget_password);
        m_btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DATA_EXTRA_SHOULD_GOTO_FORGET_PASSWORD", true);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        m_etNewPassword = (EditText) findViewById(R.id.activity_login_3rd_bind_phone_enter_psw_et_new);
        m_etNewPassword.addTextChangedListener(this);
        // Makes the field focusable again on every touch. Returning false lets the touch continue
        // to the EditText's normal handling, so the cursor and keyboard still work.
        m_etNewPassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        m_btnBack = (TextView) findViewById(R.id.activity_login_3rd_bind_phone_enter_psw_btn_back);
        m_btnBack.setOnClickListener(this);
        m_btnOK = (Button) findViewById(R.id.activity_login_3rd_bind_phone_enter_psw_btn_ok);
        m_btnOK.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Records a cancel result and finishes, matching the back button in the layout.
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This method only enables the OK button when text is present. Clearing the field does not
        // disable it here.
        int length = m_etNewPassword.getText().toString().length();
        if (length != 0) {
            m_btnOK.setEnabled(true);
        }

    }
}
