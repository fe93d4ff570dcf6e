/*
 * Lets the user re-enter their account password before changing their security question. A
 * non-empty password enables Confirm, and Confirm sends the password to the
 * GRANT_QUESTION_BY_SECRET web service on a background thread. On success, the returned access
 * task id is forwarded to the question-setting screen and this screen closes. On failure, the
 * server's error code is mapped to a message shown under the field. A separate forgot-password
 * link checks runtime permissions and the network before opening the password-recovery screen.
 */
package com.melrolia.C2DMProxy.c2dm.SecurityQuestion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusAccessTaskID;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.forgot.ForgotPasswordActivity;

import java.util.HashMap;
import java.util.Map;

public class SetSecurityQuestionPswActivity extends SecurityQuestionBaseActivity implements TextWatcher {

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private String TAG = this.getClass().getSimpleName();
    public static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    public static final String EXTRA_IS_PHONE = "EXTRP_IS_PHONE";
    private EditText m_etPassword;
    private TextView m_btnForgotPassword_sharp;
    private TextView m_error_code_tv;
    private Button m_btnConfirm;
    private String m_szAccountName;
    private ProgressDialog m_progress_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.d(TAG,"onCreate()");

        // If the network check reports Cancel, the screen closes before the user can type
        // anything.
        CheckNetworkAvailable(new CheckNetworkCallback() {
            @Override
            public void Connected() {
                LogTool.i(TAG,"Network is connected!!!");
            }

            @Override
            public void Cancel() {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Re-enables the forgot-password link, which its click handler disables to ignore repeat
        // taps, so the user can use it again after returning here.
        m_btnForgotPassword_sharp.setEnabled(true);
        super.onResume();
        LogTool.d(TAG,"onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogTool.d(TAG,"onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogTool.d(TAG,"onDestroy()");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the field rather than the Editable argument; both hold the same text here because
        // only the password field registers this watcher.
        int iLength = m_etPassword.getText().toString().length();
        // Confirm is usable only with at least one character: typing "a" gives length 1 and
        // enables it, and deleting it gives 0 and disables it again.
        m_btnConfirm.setEnabled(iLength > 0);
        // Any edit clears the previous server error so a stale message does not stay beside new
        // input.
        m_error_code_tv.setText("");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogTool.d(TAG,"onActivityResult - requestCode: "+requestCode+", resultCode: "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Request code 1 passes its outcome to whatever network callback the base class
                // has stored; RESULT_OK counts as connected and anything else as cancel.
                if(m_fnCallback!=null) {
                    if (resultCode == RESULT_OK) {
                        m_fnCallback.Connected();
                    } else {
                        m_fnCallback.Cancel();
                    }
                }
                break;
            case 2:
                // Request code 2 closes this screen only when the launched screen reports success;
                // any other result leaves the user here.
                if(resultCode == RESULT_OK){
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_pws_set_security_question);
        setTitle(R.string.title_activity_pws_set_security_question);

        m_etPassword = (EditText)findViewById(R.id.activity_set_security_question_et_password);
        m_etPassword.addTextChangedListener(this);
        m_etPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is turned on at the first touch, and returning false lets the EditText
                // still handle the touch normally.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        m_etPassword.addTextChangedListener(this);
        CheckBox cbShow = (CheckBox)findViewById(R.id.activity_set_security_question_et_password_cb_input_password);
        cbShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox switches between the visible and the masked password variation,
                // both within the plain text class.
                m_etPassword
                        .setInputType(InputType.TYPE_CLASS_TEXT
                                | (cbShow.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Resetting the typeface keeps the same font in both modes, since the password
                // variation otherwise changes how the text is drawn.
                m_etPassword.setTypeface(Typeface.DEFAULT);
                // Puts the cursor back at the end of the text after the input type changes.
                m_etPassword.setSelection(m_etPassword.getText().length());
            }
        });

        m_btnForgotPassword_sharp = (TextView)findViewById(R.id.activity_set_security_question_password_forget_password);
        m_btnForgotPassword_sharp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking and clearing the enabled flag under one lock lets only the first of
                // several quick taps continue; the rest return at once until onResume re-enables
                // the link.
                synchronized (SetSecurityQuestionPswActivity.this) {
                    if(!m_btnForgotPassword_sharp.isEnabled()){
                        return;
                    }
                    m_btnForgotPassword_sharp.setEnabled(false);
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    // Starts as 1 and drops to 0 if any entry in PERMISSIONS is not granted; the
                    // loop checks every entry even after one fails.
                    int nPermission = 1;
                    for (int i = 0 ; i < PERMISSIONS.length ; ++i) {
                        String permission = PERMISSIONS[i];
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            nPermission = 0;
                        }
                    }
                    if(nPermission == 0){
                        // The stored callback lets the forgot-password screen open once
                        // permissions are later granted; Cancel does nothing, so a refusal simply
                        // leaves the user here.
                        mPermissionCallBack = new CheckNetworkCallback() {
                            @Override
                            public void Connected() {
                                HandleForgetPasswordClick();
                            }

                            @Override
                            public void Cancel() {
                            }
                        };
                        Bundle bundle = shouldShowRequirePermission(PERMISSIONS);
                        // When the base class reports that a rationale is needed, only the
                        // explanation dialog is shown here and no permission request is made from
                        // this path.
                        if(bundle.getBoolean(NEED_PERMISSION_RATIONALE)){
                            showRequirePermissionDialog(bundle.getString(NEED_PERMISSION_RATIONALE_NAME));
                            return;
                        }
                        requestPermissions(PERMISSIONS, 0);
                        return;
                    }
                }
                // Reached when all permissions are already granted or the device is below API 23;
                // the recovery screen opens only after the network check reports Connected.
                CheckNetworkAvailable(new CheckNetworkCallback() {
                    @Override
                    public void Connected() {
                        HandleForgetPasswordClick();
                    }

                    @Override
                    public void Cancel() {
                    }
                });
            }
        });
        m_error_code_tv = (TextView)findViewById(R.id.activity_set_security_question_password_error_msg);
        m_btnConfirm = (Button)findViewById(R.id.activity_set_security_question_forgot_password_btn_confirm);
        m_btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPassword(m_etPassword.getText().toString());
            }
        });

        // The loading dialog cannot be dismissed by back or an outside touch, so the user must
        // wait for the request's success or error callback.
        m_progress_dialog = new ProgressDialog(this);
        m_progress_dialog.setMessage(getText(R.string.dialog_message_loading));
        m_progress_dialog.setIndeterminate(true);
        m_progress_dialog.setCancelable(false);
        m_progress_dialog.setCanceledOnTouchOutside(false);
    }
    private void HandleForgetPasswordClick(){
        Intent intentForgotPassword = new Intent(this,ForgotPasswordActivity.class);
        startActivityForResult(intentForgotPassword,REQUEST_CODE_ANIMATION_DEFAULT);
    }

    /**
     * Returns true as soon as the request thread starts, so the value says nothing about whether
     * the password was accepted; the real outcome arrives in the listeners below.
     */
    private boolean verifyPassword(final String password) {
        showWaitingFIHAccountDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> PARAM = new HashMap<String, String>();
                // The password is sent as the only request parameter.
                PARAM.put("password", password);

                AccountVolley.getInstance(getApplicationContext()).requestWebService(
                        API_Type.GRANT_QUESTION_BY_SECRET,
                        "application/json; charset=utf-8",
                        WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.GRANT_QUESTION_BY_SECRET),
                        PARAM,
                        ReportStatusAccessTaskID.class,
                        new Response.Listener<ReportStatusAccessTaskID>() {
                            @Override
                            public void onResponse(ReportStatusAccessTaskID response) {
                                String accessTaskid = response.getAccess_task_id();
                                LogTool.d(TAG,"GRANT_QUESTION_BY_SECRET: accessTaskid="+accessTaskid);
                                dismissWaitingFIHAccountDialog();
                                // The next screen is chosen by action name and limited to this
                                // app's package, so only a matching activity inside this app can
                                // receive the access task id.
                                Intent resultIntent = new Intent("com.hmdglobal.appstore.lite.accountproxy.SetSecurityQuestionActivity");
                                resultIntent.setPackage(getPackageName());
                                resultIntent.putExtra("intent_extra_access_task_id", accessTaskid);
                                startActivityForResult(resultIntent, REQUEST_CODE_ANIMATION_DEFAULT);
                                // This screen closes right after launching the next one, so the
                                // password screen is not left underneath it.
                                finish();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                dismissWaitingFIHAccountDialog();
                                FihVolleyError error = new FihVolleyError(volleyError,getApplicationContext());
                                String error_description =  error.getError_description();
                                String error_code = error.getError();
                                // Two known codes get localized messages; any other code falls
                                // back to the server's own description text.
                                if(error_code.equals("invalid_password")){
                                    m_error_code_tv.setText(R.string.network_option_error_accountverifyfail);
                                }else if(error_code.equals("account_not_found")) {
                                    m_error_code_tv.setText(R.string.network_option_error_invalidaccount);
                                }else{
                                    m_error_code_tv.setText(error_description);
                                }
                            }
                        },TAG
                );
            }
        }).start();
        return true;
    }
}
