/*
 * Runs a verification step for an account whose security answer was forgotten: it asks a web
 * service to send an access code by SMS, lets the user type or auto-fill that code, and submits it
 * for verification. onCreate checks the network and, for phone accounts on Android M and later,
 * the READ_SMS permission before the first send. executeCommand then shows a loading dialog and
 * runs a CommandThread, which starts one more thread to issue the Volley request. The task id
 * returned by the send request is stored in task_id and is sent back with the typed code by the
 * verify request. While a code is pending, a one-second countdown on the main-thread Handler keeps
 * the get-code button hidden for sixty seconds, and an SMS receiver stays registered to fill in
 * the code.
 */
package com.melrolia.C2DMProxy.c2dm.SecurityQuestion;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.FunctionUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusAccessTaskID;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusNoValue;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles clicks for the get-code, wait, back and OK controls, and owns the countdown, SMS
 * receiver and permission flow that surround the two web requests.
 */
public class ForgotQuestionAnswerActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_FINGERPRINT    = "EXTRA_FINGERPRINT";
    public static final String EXTRA_SIUI           = "EXTRA_SIUI";
    public static final String EXTRA_SIUI_TASK_ID   = "EXTRA_SIUI_TASK_ID";
    public static final String EXTRA_CHALLENGETOKEN = "EXTRA_CHALLENGETOKEN";

    /**
     * Length of the resend lockout in milliseconds: 60 * 1000 = 60000, so the countdown label
     * starts near 60 and the get-code button returns after one minute.
     */
    private static final long MAX_COUNTDOWNTIME_OUT = 60 * 1000;

    /**
     * These request codes share one space across onActivityResult and onRequestPermissionsResult:
     * 1 and 4 are activity results, while 2 marks a permission request made without a rationale
     * and 3 one made from the rationale dialog.
     */
    private static final int REQUEST_CODE_WIFI = 1;
    private static final int REQUEST_CODE_CONFIRM = 4;
    private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 2;
    private static final int PERMISSION_REQUEST_DIALOG = 3;

    /**
     * Volley client fetched from the application context in onCreate, so it stays null if onCreate
     * stops at the account check.
     */
    public AccountVolley mVolley;
    private String TAG = this.getClass().getSimpleName();
    private String m_szAccountName;
    private String m_szCaptcha;
    private boolean m_blIsPhoneNumber;
    /**
     * Access task id from the send response; the verify request sends it back with the code, and
     * it is passed on to the next activity. It stays null until a send has succeeded.
     */
    private String task_id;
    private String m_szChallengeToken;
    private String m_szFingerprint;

    private String m_szWebAPIDomain;

    private TextView m_btnBack;
    private Button m_btnOK;
    private TextView m_tvActivateTitle;
    private Button m_btnActivateGetCode;
    private Button m_btnActivateWait;
    private EditText m_etActivateInput;
    private TextView m_tvActivateError;

    /**
     * Holds the thread started by the latest executeCommand.
     */
    private CommandThread m_thdCommand;

    /**
     * Created on the main thread along with the activity, so the countdown runnable it posts runs
     * on the UI thread and may touch views.
     */
    private Handler m_objHandler = new Handler();
    private BroadcastReceiver m_objSMSReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each PDU in the "pdus" extra is one raw SMS part; all are decoded first and then
            // each is checked on its own, so several matching parts in one broadcast each trigger
            // a verify.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            Object[] pdus = (Object[])bundle.get("pdus");
            final SmsMessage[] messages = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
            }

            for (SmsMessage message : messages) {
                // Only messages whose body passes the brand-name check are used; the code
                // extracted from the body is written into the input field and submitted at once
                // through doVerify, as if OK had been pressed.
                if (FunctionUtils.containBrandName(ForgotQuestionAnswerActivity.this, message.getDisplayMessageBody())) {
                    if (m_etActivateInput != null) {
                        m_etActivateInput.setText(FunctionUtils.getVerfiyCodeFromSMS(message.getDisplayMessageBody()));
                    }
                    LogTool.d(TAG, "Verify code received from SMS");
                    doVerify();
                }
            }
        }
    };

    /**
     * Wall-clock time when the last send succeeded, zero before any send. The countdown measures
     * elapsed time against it rather than counting ticks, so a late tick still shows the right
     * remainder.
     */
    private long m_lStartCountDownTime = 0;
    private Runnable m_runCountDown = new Runnable() {

        @Override
        public void run() {
            long lCurrentTime = System.currentTimeMillis();
            long lRemainTime;
            // Example: started at 10000 and ticking at 25300, the remainder is 60000 - 15300 =
            // 44700 ms, shown as 44 by integer division; the runnable reposts itself every second
            // until 60 s have passed.
            if (m_lStartCountDownTime + MAX_COUNTDOWNTIME_OUT > lCurrentTime) {
                lRemainTime = MAX_COUNTDOWNTIME_OUT - (lCurrentTime - m_lStartCountDownTime);
                m_btnActivateWait.setText(ForgotQuestionAnswerActivity.this.getString(R.string.button_get_again, lRemainTime / 1000));
                m_objHandler.postDelayed(this, 1000);
            } else {
                // Once the minute is up the get-code button returns and, for phone accounts, the
                // SMS receiver is dropped; the catch absorbs the exception unregisterReceiver
                // throws when the receiver is not registered.
                m_btnActivateGetCode.setVisibility(View.VISIBLE);
                m_btnActivateWait.setVisibility(View.GONE);
                if (m_blIsPhoneNumber) {
                    try {
                        unregisterReceiver(m_objSMSReceiver);
                    } catch (Exception e) {

                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.d(TAG, "onCreate()");
        setContentView(R.layout.activity_forgot_phone_password);
        setTitle(R.string.title_forgot_answer);

        // A missing or empty account name closes the screen at once, before any view or network
        // work. The phone flag defaults to true when the extra is absent.
        m_szAccountName = getIntent().getStringExtra("EXTRA_ACCOUNT");
        m_blIsPhoneNumber = getIntent().getBooleanExtra("EXTRA_IS_PHONE", true);

        if (TextUtils.isEmpty(m_szAccountName)) {
            finish();
            return;
        }

        mVolley = AccountVolley.getInstance(this.getApplicationContext());
        initView();
        // Cancel closes the screen; when a Wi-Fi screen is opened its outcome comes back through
        // onActivityResult under REQUEST_CODE_WIFI.
        checkNetworkAvailable(new CheckNetworkCallback() {

            @Override
            public void Connected() {
                LogTool.i(TAG, "Network is connected!!!");
            }

            @Override
            public void Cancel() {
                finish();
            }
        }, REQUEST_CODE_WIFI);
        // The first code is sent right away when the account is not a phone number or the device
        // is below Android M; for phone accounts on M and later it is sent only once READ_SMS is
        // held, otherwise a rationale dialog or a plain permission request is shown and
        // onRequestPermissionsResult sends the code after a grant.
        if (m_blIsPhoneNumber && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                onGetVerifyCodeClicked();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
                    showRequirePermissionDialog(Manifest.permission.READ_SMS);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_SMS}, FIRST_REQUEST_OR_ALWAYS_DENY);
                }
            }
        } else {
            onGetVerifyCodeClicked();
        }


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
        // Stops the countdown so it cannot touch views after destruction, and drops the SMS
        // receiver for phone accounts, ignoring the error if it was never registered or is already
        // removed.
        m_objHandler.removeCallbacks(m_runCountDown);
        if (m_blIsPhoneNumber) {
            try {
                unregisterReceiver(m_objSMSReceiver);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_WIFI:
                // m_fnCallback is not declared in this class; when it is set, RESULT_OK calls
                // Connected and any other result calls Cancel.
                if (m_fnCallback != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        m_fnCallback.Connected();
                    } else {
                        m_fnCallback.Cancel();
                    }
                }
                break;
            case REQUEST_CODE_CONFIRM:
                // A RESULT_OK from the confirm request closes this screen with RESULT_OK as well,
                // so the caller sees success.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void initView() {
        m_tvActivateTitle = (TextView)findViewById(R.id.activity_forgot_phone_password_tv_title);
        // The title wording follows the account's detected format; for a format other than email
        // or phone the layout's own title text is kept.
        AccountFormat accountFormat = new AccountFormat(m_szAccountName);
        int accountType = accountFormat.getType();
        if (accountType == AccountFormat.TYPE_EMAIL) {
            m_tvActivateTitle.setText(getString(R.string.content_forgot_email_password, m_szAccountName));
        } else if (accountType == AccountFormat.TYPE_PHONE) {
            m_tvActivateTitle.setText(getString(R.string.content_forgot_phone_password, m_szAccountName));
        }

        m_etActivateInput = (EditText)findViewById(R.id.activity_forgot_phone_password_et_input);
        m_etActivateInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Request focus when user click EdittText.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                // Returning false leaves the touch to the EditText's own handling, so cursor
                // placement and the keyboard still work after focus is enabled.
                return false;
            }
        });

        m_btnActivateGetCode = (Button)findViewById(R.id.activity_forgot_phone_password_btn_getcode);
        m_btnActivateGetCode.setOnClickListener(this);

        m_btnActivateWait = (Button)findViewById(R.id.activity_forgot_phone_password_btn_wait);
        m_btnActivateWait.setOnClickListener(this);

        m_tvActivateError = (TextView)findViewById(R.id.activity_forgot_phone_password_tv_error);

        m_btnBack = (TextView)findViewById(R.id.activity_forgot_phone_password_btn_back);
        m_btnBack.setOnClickListener(this);

        m_btnOK = (Button)findViewById(R.id.activity_forgot_phone_password_btn_ok);
        m_btnOK.setOnClickListener(this);
    }

    private void onGetVerifyCodeClicked() {
        LogTool.d(TAG, "onGetVerifyCodeClicked()");
        // The SMS receiver is registered before the request goes out, so a fast reply is not
        // missed; unregistering first avoids a double registration on resend. Passing
        // BROADCAST_SMS limits broadcasts to senders that hold that permission.
        if (m_blIsPhoneNumber) {
            try {
                unregisterReceiver(m_objSMSReceiver);
            } catch (Exception e) {
            }
            IntentFilter objIF = new IntentFilter();
            objIF.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(m_objSMSReceiver, objIF, Manifest.permission.BROADCAST_SMS, null);
        }
        // The button stays disabled until the send's success or error handler enables it again,
        // which blocks repeated sends while one is in flight.
        m_btnActivateGetCode.setEnabled(false);
        m_tvActivateError.setText("");
        executeCommand(CommandThread.SENDCHANGEPASSWORD);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_forgot_phone_password_btn_getcode:
                LogTool.i(TAG, "The current account is " + m_szAccountName);
                // Same permission flow as onCreate, repeated for a manual resend.
                if (m_blIsPhoneNumber && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                        onGetVerifyCodeClicked();
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
                            showRequirePermissionDialog(Manifest.permission.READ_SMS);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_SMS}, FIRST_REQUEST_OR_ALWAYS_DENY);
                        }
                    }
                } else {
                    onGetVerifyCodeClicked();
                }
                break;
            case R.id.activity_forgot_phone_password_btn_wait:
                // The wait button only displays the countdown, so a click on it does nothing.
                break;
            case R.id.activity_forgot_phone_password_btn_back:
                finish();
                break;
            case R.id.activity_forgot_phone_password_btn_ok:
                doVerify();
            default:
                break;
        }
    }

    /**
     * Also called by the SMS receiver after it fills in the code. Reads the current input, clears
     * any old error and refuses an empty code with an inline message; otherwise starts the verify
     * command, which uses task_id from the last successful send.
     */
    public  void doVerify(){
        m_szCaptcha = m_etActivateInput.getText().toString();
        LogTool.i(TAG, "The current account is " + m_szAccountName + " after click ok button.");

        m_tvActivateError.setText("");
        // Captcha is empty
        if (TextUtils.isEmpty(m_szCaptcha)) {
            m_tvActivateError.setText(R.string.input_error_verify_code_empty);
            return;
        }
        executeCommand(CommandThread.VERIFYCHANGEPASSWORD);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0 || permissions.length == 0) {
            return;
        }
        // Only the first entry is checked, since every request here asks for READ_SMS alone.
        switch (requestCode) {
            case FIRST_REQUEST_OR_ALWAYS_DENY: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && permissions[0].equals(Manifest.permission.READ_SMS)) {
                    onGetVerifyCodeClicked();
                } else if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    showManageSettingsDialog();
                    break;
                }
                break;
            }
            // After the rationale dialog a denial is left alone; the user can tap get-code to be
            // asked again.
            case PERMISSION_REQUEST_DIALOG: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && permissions[0].equals(Manifest.permission.READ_SMS)) {
                    onGetVerifyCodeClicked();
                }
                break;
            }

        }
    }

    private void showManageSettingsDialog() {
        // Skips the dialog when the activity is already closing.
        if (isFinishing()) {
            return;
        }

        AlertDialog mProfileAlert = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
            .setTitle(getString(R.string.brand_account))
            .setMessage(String.format(
                getString(R.string.permission_dialog_manage_permission),
                getString(R.string.brand_account)))
            .setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // Opens the system details page for this package, where the user can grant
                        // READ_SMS by hand.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
                    }
                })
            .setNegativeButton(getString(R.string.permission_dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
        // Cancel only dismisses; with cancel-on-back and cancel-on-outside-touch both off, one of
        // the two buttons must be chosen.
        mProfileAlert.setCanceledOnTouchOutside(false);

    }

    /**
     * Shown when the system reports that a rationale is due; its only button re-requests the
     * permission under PERMISSION_REQUEST_DIALOG, so the result takes the second branch of
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showRequirePermissionDialog(final String permission) {
        AlertDialog mProfileAlert = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
            .setMessage(getString(R.string.permission_dialog_allow_permission))
            .setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{permission}, PERMISSION_REQUEST_DIALOG);
                    }
                }).setCancelable(false).show();
        mProfileAlert.setCanceledOnTouchOutside(false);
    }

    private void executeCommand(int iCommand) {
        LogTool.i(TAG, "Execute Command " + iCommand);
        // The loading dialog shown here is hidden by the send success handler and by both error
        // handlers.
        showDialog(DIALOG_LOADING);
        m_thdCommand = new CommandThread(iCommand);
        m_thdCommand.start();
    }

    /**
     * Posts to the UI thread so any thread, including the request threads, can call it.
     */
    private void showErrorMessage(final String szError) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                m_tvActivateError.setText(szError);
            }
        });
    }

    /**
     * Lives only long enough to pick a request; each request method starts one more thread to call
     * mVolley, and the result arrives in the listener handed to it.
     */
    public class CommandThread extends Thread {
        public static final int SENDCHANGEPASSWORD = 0;
        public static final int VERIFYCHANGEPASSWORD = 1;

        private int m_iCommand;

        public CommandThread(int iCommand) {
            m_iCommand = iCommand;
        }

        @Override
        public void run() {
            switch (m_iCommand) {
                case SENDCHANGEPASSWORD:
                    doSIUISendChangePassword();
                    break;
                case VERIFYCHANGEPASSWORD:
                    doSIUIVerifyChangePassword();
                    break;
                default:
                    break;
            }
        }

        /**
         * Sends the account, reformatted by AccountFormat for the API, as the "phone" field of the
         * grant-question-by-SMS request; the reply carries the access task id.
         */
        private void doSIUISendChangePassword() {

            new Thread(new Runnable() {
                public void run() {
                    Map<String,String> params = new HashMap<String, String>();
                    params.put("phone",  AccountFormat.changeNewAPINumberFormat(m_szAccountName));
                    mVolley.requestWebService(API_Type.GRANT_QUESTION_BY_SMS, "application/json; charset=utf-8",
                            WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.GRANT_QUESTION_BY_SMS), params, ReportStatusAccessTaskID.class, new Response.Listener<ReportStatusAccessTaskID>() {
                                @Override
                                public void onResponse(ReportStatusAccessTaskID response) {


                                    handleDoSIUISendChangePasswordResponse(response);

                                }

                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleDoSIUISendChangePasswordError(error);
                        }
                    },TAG);

                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            }).start();

        }


        public  void handleDoSIUISendChangePasswordResponse(ReportStatusAccessTaskID response) {

            // Stored before the UI update so any verify started after this sees the new id; each
            // successful send replaces the previous one.
            task_id = response.getAccess_task_id();
            LogTool.d(TAG, "task_id =" + task_id);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideDialog(DIALOG_LOADING);
                    m_btnActivateGetCode.setEnabled(true);
                    m_btnActivateGetCode.setVisibility(View.GONE);
                    m_btnActivateWait.setVisibility(View.VISIBLE);
                    m_btnActivateWait.setText("");
                    // Starts the one-minute lockout: the start time is recorded, passed with the
                    // account to setSMSCurrentUser, and the countdown runnable runs at once and
                    // then reschedules itself.
                    m_lStartCountDownTime = System.currentTimeMillis();
                    setSMSCurrentUser(m_lStartCountDownTime, m_szAccountName);
                    m_objHandler.post(m_runCountDown);
                    LogTool.d(TAG, "handleDoSendVerifyCodeBySmsResponse OK");
                    LogTool.d(TAG, "task_id = "+task_id);
                }
            });
        }



        public  void handleDoSIUISendChangePasswordError(VolleyError error) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideDialog(DIALOG_LOADING);
                    m_btnActivateGetCode.setEnabled(true);
                    // The error name from the server picks the reaction: an unavailable access
                    // code and any unlisted name show an inline message, while an unknown account,
                    // unknown phone or too-frequent send opens the DIALOG_MESSAGE_EXIT dialog.
                    FihVolleyError fihVolleyError = new FihVolleyError(error,getApplicationContext());
                    LogTool.d(TAG,"Status code = "+fihVolleyError.getStatusCode()+",Error = "+fihVolleyError.getError()+", Description = "+ fihVolleyError.getError_description());

                    if (fihVolleyError.getError().equals("access_code_unavailable") ) {
                        showErrorMessage(getString(R.string.network_option_error_sendsmsfail));
                    } else if  (fihVolleyError.getError().equals("account_not_found")) {
                        showDialog(DIALOG_MESSAGE_EXIT, R.string.network_option_error_invalidaccount);
                    } else if (fihVolleyError.getError().equals("phone_not_found") ){
                        showDialog(DIALOG_MESSAGE_EXIT, R.string.network_option_error_invalidphone);
                    }else if (fihVolleyError.getError().equals("verify_code_not_allow_send_in_short_time") ){
                        showDialog(DIALOG_MESSAGE_EXIT, R.string.input_error_send_SMS_short_time);
                    }else {
                        showErrorMessage(getString(R.string.network_option_error_native));
                    }

                }
            });
        }

        /**
         * Sends task_id with the typed code; before any successful send, task_id is still null in
         * these parameters.
         */
        private void doSIUIVerifyChangePassword() {

            new Thread(new Runnable() {
                public void run() {
                    Map<String,String> verifyParams = new HashMap<String, String>();
                    verifyParams.put("access_task_id",task_id);
                    verifyParams.put("access_code",m_szCaptcha);

                    mVolley.requestWebService(API_Type.VERIFY_ACCESS_CODE, "application/json; charset=utf-8",
                            WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.VERIFY_ACCESS_CODE), verifyParams, ReportStatusNoValue.class,  new Response.Listener<ReportStatusNoValue>() {
                                @Override
                                public void onResponse(ReportStatusNoValue response) {

                                    // The result is set before the next activity starts and this
                                    // one finishes, so the caller receives RESULT_OK; the access
                                    // task id travels on to the started activity as an extra.
                                    setResult(RESULT_OK);
                                    Intent intent = new Intent("com.hmdglobal.appstore.lite.accountproxy.SetSecurityQuestionActivity");
                                    // setPackage restricts resolution of the action to this app's
                                    // own package.
                                    intent.setPackage(ForgotQuestionAnswerActivity.this.getPackageName());
                                    intent.putExtra("intent_extra_access_task_id", task_id);
                                    startActivityForResult(intent ,REQUEST_CODE_ANIMATION_DEFAULT);
                                    finish();
                                }


                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleDoSIUIVerifyChangePasswordError(error);

                            // RESULT_CANCELED is set after the message, so the caller sees failure
                            // unless a later verify succeeds; the screen stays open for another
                            // try.
                            setResult(RESULT_CANCELED);
                        }
                    },TAG);
                }
            }).start();
        }

        /**
         * Closes the loading dialog, then maps the verify error name to an inline message: a wrong
         * code, an expired code, or a generic network message for anything else.
         */
        public void handleDoSIUIVerifyChangePasswordError(VolleyError error) {
            hideDialog(DIALOG_LOADING);
            FihVolleyError fihVolleyError = new FihVolleyError(error,getApplicationContext());
            LogTool.d(TAG,"Status code = "+fihVolleyError.getStatusCode()+",Error = "+fihVolleyError.getError()+", Description = "+ fihVolleyError.getError_description());

            if (fihVolleyError.getError().equals("invalid_access_code") ) {
                m_tvActivateError.setText(getString(R.string.network_option_error_smsverifyfail));
            } else if (fihVolleyError.getError().equals("access_code_expired") ) {
                m_tvActivateError.setText(getString(R.string.network_option_error_captcha_overdue));
            } else {
                m_tvActivateError.setText(getString(R.string.network_option_error_native));
            }
        }
    }
}
