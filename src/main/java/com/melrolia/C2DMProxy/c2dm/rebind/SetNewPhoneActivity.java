/*
 * Collects the new phone number and hands it to ActivateNewPhoneActivity once it parses as a phone
 * number. The confirm button runs the text through AccountFormat. Empty, unknown and email input
 * only show an error; a phone number goes on only if getSendSMSCheck allows sending to it. The
 * original account, the reformatted number and the security task id received from the previous
 * screen are forwarded as extras. When the activation screen returns RESULT_OK, this screen passes
 * that result back to its caller; it finishes on any result.
 */
package com.melrolia.C2DMProxy.c2dm.rebind;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

public class SetNewPhoneActivity extends BaseActivity implements TextWatcher {

    public static final String TAG = "SetNewPhoneActivity";

    private static final int REQUEST_CODE_WIFI = 1;
    private static final int REQUEST_CODE_CONFIRM = 2;

    /**
     * Extra keys read by the activation screen; the key strings themselves are what travel in the
     * intent, so readers should use these constants.
     */
    public static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    public static final String EXTRA_IS_PHONE = "EXTRP_IS_PHONE";

    private EditText m_etAccount;
    private TextView m_tvError;
    private Button m_btnConfirm;
    AccountFormat format;
    String inputAccount;
    private String m_szAccountName;
    private String m_originAccountName;
    private boolean m_blIsPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.d(TAG, "onCreate()");
        initView();
        Intent intent=getIntent();
        // The original account comes from the previous screen and is only forwarded to the
        // activation step, not shown or edited here.
        m_originAccountName =intent.getStringExtra("login_account");
        checkNetworkAvailable(new CheckNetworkCallback() {
            @Override
            public void Connected() {
                LogTool.i(TAG, "Network is connected!!!");
            }

            @Override
            public void Cancel() {
                SetNewPhoneActivity.this.finish();
            }
        }, REQUEST_CODE_WIFI);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogTool.d(TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogTool.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogTool.d(TAG, "onDestroy()");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable ediText) {

        // Besides enabling or disabling the button by length, every edit clears the last error so
        // a stale message does not stay next to corrected input.
        int len = m_etAccount.getText().toString().length();
        if (len > 0 && !m_btnConfirm.isEnabled())
            m_btnConfirm.setEnabled(true);
        else if (len <= 0)
            m_btnConfirm.setEnabled(false);
        m_tvError.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On RESULT_OK, that result is handed back to AnswerPasswordActivity before finishing;
            // on any other result the screen finishes without setting one.
            case REQUEST_CODE_CONFIRM:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                finish();
                break;
            case REQUEST_CODE_WIFI:
                // The null check covers a result with no pending network callback; OK continues
                // through Connected, and anything else closes the screen through Cancel.
                if (m_fnCallback != null) {
                    if (resultCode == RESULT_OK) {
                        m_fnCallback.Connected();
                    } else {
                        m_fnCallback.Cancel();

                    }

                }
            default:
                break;
        }
    }





    private void initView() {
        setContentView(R.layout.activity_set_new_phone_number);

        setTitle(R.string.title_set_new_phone_number);

        m_etAccount = (EditText) findViewById(R.id.activity_set_new_phone_et_account);
        m_etAccount.addTextChangedListener(this);

        m_etAccount.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }

        });

        m_btnConfirm = (Button) findViewById(R.id.activity_set_new_phone_btn_confirm);
        m_btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // inputAccount is reformatted before the type is checked, so it is ready if the
                // type turns out to be a phone number. For example, blank input gives TYPE_EMPTY,
                // and only the empty-account error is shown.
                m_szAccountName = m_etAccount.getText().toString();
                format=new AccountFormat(m_szAccountName);
                inputAccount=AccountFormat.changeNewAPINumberFormat(format.getAccount());
                int type = format.getType();
                if (type == AccountFormat.TYPE_EMPTY) {
                    m_tvError.setText(R.string.input_error_account_empty);
                    m_etAccount.requestFocus();
                } else if (type == AccountFormat.TYPE_UNKNOWN) {
                    m_tvError.setText(R.string.input_error_account_unknown);
                    m_etAccount.requestFocus();
                } else if (type == AccountFormat.TYPE_EMAIL) {
                    m_tvError.setText(getText(R.string.input_error_account_unknown));
                    m_etAccount.requestFocus();
                } else if (type == AccountFormat.TYPE_PHONE) {
                    // only a phone number is accepted as the new account
                    m_blIsPhoneNumber = true;
                    enterActivatePhoneActivity();
                }
            }
        });
        m_tvError = (TextView) findViewById(R.id.activity_set_new_phone_tv_error);
    }




    private void enterActivatePhoneActivity() {
        // getSendSMSCheck decides on the reformatted number whether an SMS may be sent now; when
        // it refuses, the user stays here and sees the short-time error.
        if (getSendSMSCheck(inputAccount)){
        Intent intent = new Intent(this, ActivateNewPhoneActivity.class);
        intent.putExtra("login_account", m_originAccountName);
        intent.putExtra(EXTRA_ACCOUNT, inputAccount);
        intent.putExtra(EXTRA_IS_PHONE, m_blIsPhoneNumber);
        // The task id is forwarded from this screen's own launching intent, so it is the value
        // AnswerPasswordActivity passed in, not one produced here.
        intent.putExtra("intent_extra_security_task_id", getIntent().getStringExtra("intent_extra_security_task_id"));
        startActivityForResult(intent, REQUEST_CODE_CONFIRM);
    } else {
        m_tvError.setText(getText(R.string.input_error_send_SMS_short_time));
    }
    }
}
