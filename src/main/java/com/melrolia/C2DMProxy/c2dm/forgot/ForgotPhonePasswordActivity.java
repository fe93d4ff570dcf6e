/*
 * Runs the forgotten-password flow for one account passed in the launching intent. On create it
 * checks the network, obtains READ_SMS on Android M and later for phone accounts, and then asks
 * the web service to send an access code. The send response stores an access task id and starts a
 * 60-second countdown. For phone accounts, an SMS receiver can fill in the code and start
 * verification on its own. Verification posts the task id with the entered code; on success it
 * opens ConfirmPhoneActivity for a result. Requests run on background threads, and results come
 * back through the handler methods of CommandThread, which share the task_id and m_szCaptcha
 * fields with the activity.
 */
package com.melrolia.C2DMProxy.c2dm.forgot;

import android.Manifest;
import android.annotation.TargetApi;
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
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class ForgotPhonePasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys for the confirm screen; EXTRA_SIUI and EXTRA_SIUI_TASK_ID are the ones
     * this activity puts on the ConfirmPhoneActivity intent.
     */
    public static final String EXTRA_SIUI = "EXTRA_SIUI";
    public static final String EXTRA_SIUI_TASK_ID = "EXTRA_SIUI_TASK_ID";
    public static final String EXTRA_FINGERPRINT = "EXTRA_FINGERPRINT" ;
    public static final String EXTRA_CHALLENGETOKEN = "EXTRA_CHALLENGETOKEN" ;
    /**
     * Request codes kept distinct so onActivityResult and onRequestPermissionsResult can tell
     * which flow a result belongs to: the network check, the direct permission request, the
     * request made from the rationale dialog, and the confirm screen.
     */
    private static final int REQUEST_CODE_WIFI = 1;
    private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 2 ;
    private static final int PERMISSION_REQUEST_DIALOG = 3 ;
    private static final int REQUEST_CODE_CONFIRM = 4;
    public static final String TAG = "ForgotPhonePasswordActivity" ;

    /**
     * Shared AccountVolley instance, obtained with the application context in onCreate and used by
     * both the send and the verify requests.
     */
    public AccountVolley mVolley;
    /**
     * Written by the send-code response and read by the verify request and the confirm intent; it
     * stays null until a send request has succeeded.
     */
    private String task_id ;
    private String m_szWebAPIDomain;
    private String m_szAccountName;
    /**
     * Read from the EXTRA_IS_PHONE extra and defaults to true; it controls the READ_SMS permission
     * checks and every registration or unregistration of the SMS receiver.
     */
    private boolean m_blIsPhoneNumber;
    /**
     * Set on the UI thread in doVerify just before the verify command starts, then read on the
     * background thread that builds the request.
     */
    private String m_szCaptcha;
    private String m_szFingerprint ;
    private String m_szChallengeToken ;

    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main looper; the countdown runnable uses it to update views once a second.
     */
    private Handler m_objHandler = new Handler();
    private TextView m_tvActivateTitle;
    private Button m_btnActivateGetCode, m_btnActivateWait;
    private TextView m_tvActivateError;
    private EditText m_etActivateInput;
    private Button m_btnOK;
    private TextView m_btnBack;

    /**
     * Only receives anything while registered, which happens in onGetVerifyCodeClicked for phone
     * accounts; it is removed when the countdown ends or the activity is destroyed.
     */
    private BroadcastReceiver m_objSMSReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle objBundle = intent.getExtras();
            if (objBundle == null) {
                return;
            }
            // The pdus extra holds one raw PDU per message part, and each part is turned into an
            // SmsMessage before its body is checked.
            Object[] objPDUs = (Object[]) objBundle.get("pdus");
            SmsMessage[] objMessages = new SmsMessage[objPDUs.length];
            for (int i = 0; i < objPDUs.length; i++) {
                objMessages[i] = SmsMessage.createFromPdu((byte[]) objPDUs[i]);
            }
            for (SmsMessage objCurrentMessage : objMessages) {
                // A body the helper accepts has its code copied into the input field, and doVerify
                // runs straight away, so the user never taps OK. If one broadcast carries several
                // accepted messages, doVerify runs once for each.
                if (FunctionUtils.containBrandName(ForgotPhonePasswordActivity.this,objCurrentMessage.getDisplayMessageBody())) {
                    if (m_etActivateInput != null)
                        m_etActivateInput.setText(FunctionUtils.getVerfiyCodeFromSMS(objCurrentMessage.getDisplayMessageBody()));
                    LogTool.d(TAG, "Verify code received from SMS");
                    //so ,run verify
                    doVerify();
                }
            }
        }
    };

    /**
     * Length of the wait before a new code may be requested: 60 × 1000 = 60,000 ms.
     */
    private static final long MAX_COUNTDOWNTIME_OUT = 60 * 1000;
    private long m_lStartCountDownTime = 0L;
    /**
     * Each run computes the whole seconds left and then reposts itself one second later. For
     * example, started at t0 and run at t0 + 12,300 ms, it computes (60000 − 12300) / 1000 = 47
     * after integer division. Once 60 s have passed, the Get code button comes back and the SMS
     * receiver is dropped, so a late SMS is no longer auto-filled.
     */
    private Runnable m_runCountDown = new Runnable() {

        @Override
        public void run() {
            long lCurrentTime = System.currentTimeMillis();
            if (m_lStartCountDownTime + MAX_COUNTDOWNTIME_OUT > lCurrentTime) {
                long lSecond = (MAX_COUNTDOWNTIME_OUT - (lCurrentTime - m_lStartCountDownTime)) / 1000;
                m_btnActivateWait.setText(getString(R.string.button_get_again, lSecond));
                m_objHandler.postDelayed(this, 1000);
            } else {
                m_btnActivateGetCode.setVisibility(View.VISIBLE);
                m_btnActivateWait.setVisibility(View.GONE);
                if (m_blIsPhoneNumber) {
                    try {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered; the empty catch lets this run whether or not
                        // registration happened.
                        unregisterReceiver(m_objSMSReceiver);
                    } catch (Exception e) {
                        // Not register...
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
        setTitle(R.string.title_forgot_phone_password);
        m_szAccountName = getIntent().getStringExtra("EXTRA_ACCOUNT");
        m_blIsPhoneNumber = getIntent().getBooleanExtra(
                "EXTRA_IS_PHONE", true);

        // Without an account name there is nothing to reset, so the activity closes before any
        // views or requests are set up.
        if(TextUtils.isEmpty(m_szAccountName)){
            finish();
            return;
        }

        mVolley=AccountVolley.getInstance(getApplicationContext());

        initView();

        // The callback object is handed to BaseActivity. When the user returns from the network
        // screen under REQUEST_CODE_WIFI, onActivityResult calls Connected or Cancel, and Cancel
        // closes this screen.
        this.checkNetworkAvailable(new CheckNetworkCallback() {

            @Override
            public void Connected() {
                LogTool.i(TAG, "Network is connected!!!");
            }

            @Override
            public void Cancel() {
                finish();
            }
        }, REQUEST_CODE_WIFI);

        // A phone account on M or later must hold READ_SMS before a code is requested. When the
        // permission is missing, onCreate returns without sending, and sending resumes from
        // onRequestPermissionsResult. A rationale dialog is shown only after an earlier denial;
        // otherwise the system request is made directly.
        if (m_blIsPhoneNumber&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                if(shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)){
                    showRequirePermissionDialog(Manifest.permission.READ_SMS);
                }else{
                    requestPermissions(new String[]{Manifest.permission.READ_SMS},FIRST_REQUEST_OR_ALWAYS_DENY);
                }

                return;
            }
        }

        // Requests a code as soon as the screen opens, so the user does not have to tap Get code
        // first.
        onGetVerifyCodeClicked();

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
        // Removes any pending countdown tick so it cannot touch the views after destroy, then
        // drops the SMS receiver for phone accounts.
        m_objHandler.removeCallbacks(m_runCountDown);
        if (m_blIsPhoneNumber) {
            try {
                unregisterReceiver(m_objSMSReceiver);
            } catch (Exception e) {
                // Not register...
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only acts when BaseActivity has stored a callback for the network check; RESULT_OK
            // means connected, and any other result cancels.
            case REQUEST_CODE_WIFI:
                if (m_fnCallback != null) {
                    if (resultCode == RESULT_OK) {
                        m_fnCallback.Connected();
                    } else {
                        m_fnCallback.Cancel();
                    }
                }
                break;
            case REQUEST_CODE_CONFIRM:
                // Passes RESULT_OK back to the caller and closes this screen. Any other result
                // from the confirm screen leaves the user here to try again.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**********************************************/
    /***************** End Override ****************/
    /**********************************************/
    private void initView() {
        m_tvActivateTitle = (TextView) findViewById(R.id.activity_forgot_phone_password_tv_title);
        // The account format picks the title text. If the type is neither e-mail nor phone, the
        // layout's own title text stays.
        int accountType = new AccountFormat(m_szAccountName).getType();
        // 1: e-mail account, 2: phone account
        if(accountType == AccountFormat.TYPE_EMAIL)
            m_tvActivateTitle.setText(getString(R.string.content_forgot_email_password, m_szAccountName));
        else if(accountType == AccountFormat.TYPE_PHONE)
            m_tvActivateTitle.setText(getString(R.string.content_forgot_phone_password, m_szAccountName));
        m_etActivateInput = (EditText) findViewById(R.id.activity_forgot_phone_password_et_input);
        // Makes the field focusable again on touch. Returning false lets normal touch handling,
        // such as cursor placement and showing the keyboard, still happen.
        m_etActivateInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        m_btnActivateGetCode = (Button) findViewById(R.id.activity_forgot_phone_password_btn_getcode);
        m_btnActivateGetCode.setOnClickListener(this);
        m_btnActivateWait = (Button) findViewById(R.id.activity_forgot_phone_password_btn_wait);
        m_btnActivateWait.setOnClickListener(this);
        m_tvActivateError = (TextView) findViewById(R.id.activity_forgot_phone_password_tv_error);
        m_btnBack= (TextView) findViewById(R.id.activity_forgot_phone_password_btn_back);
        m_btnBack.setOnClickListener(this);
        m_btnOK = (Button) findViewById(R.id.activity_forgot_phone_password_btn_ok);
        m_btnOK.setOnClickListener(this);
    }

    /**
     * Shared by onCreate, the Get code button and both permission-grant paths. For phone accounts
     * it first unregisters any earlier registration, so each request starts from a single
     * registration. Passing BROADCAST_SMS as the broadcast permission limits delivery to senders
     * that hold that permission.
     */
    private void onGetVerifyCodeClicked() {
        LogTool.d(TAG, "onGetVerifyCodeClicked()");
        if (m_blIsPhoneNumber) {
            try {
                unregisterReceiver(m_objSMSReceiver);
            } catch (Exception e) {
            }
            IntentFilter objFilter = new IntentFilter();
            objFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(m_objSMSReceiver, objFilter, Manifest.permission.BROADCAST_SMS, null);
        }
        // Stays disabled until the send response or error re-enables it, so a second send cannot
        // start while one is in flight.
        m_btnActivateGetCode.setEnabled(false);
        m_tvActivateError.setText("");
        executeCommand(CommandThread.SENDCHANGEPASSWORD);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.activity_forgot_phone_password_btn_getcode:
                LogTool.i(TAG, "The current account is " + m_szAccountName);
                // Check permissions...
                if (m_blIsPhoneNumber&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        if(shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)){
                            showRequirePermissionDialog(Manifest.permission.READ_SMS);
                        }else{
                            requestPermissions(new String[]{Manifest.permission.READ_SMS},FIRST_REQUEST_OR_ALWAYS_DENY);
                        }

                        return;
                    }
                }
                onGetVerifyCodeClicked();
                break;
            // The wait button is visible only during the countdown, and taps on it are ignored.
            case R.id.activity_forgot_phone_password_btn_wait:
                // Do Nothing...
                break;
            case R.id.activity_forgot_phone_password_btn_back:
                finish();
                break;
            case R.id.activity_forgot_phone_password_btn_ok:
                doVerify();
                break;
            default:
                break;
        }
    }

    /**
     * Called from the OK button and from the SMS receiver. An empty code shows an inline error and
     * never reaches the server; otherwise the code is kept in m_szCaptcha for the verify thread.
     */
    public void doVerify(){
        m_szCaptcha = m_etActivateInput.getText().toString();
        LogTool.i(TAG, "The current account is " + m_szAccountName + " after click ok button.");
        m_tvActivateError.setText("");
        if (TextUtils.isEmpty(m_szCaptcha)) {
            m_tvActivateError.setText(R.string.input_error_verify_code_empty);
            return;
        }

        executeCommand(CommandThread.VERIFYCHANGEPASSWORD);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty arrays arrive when the request was interrupted, and nothing is done in that case.
        if (grantResults.length == 0 || permissions.length == 0) {
            return;
        }
        switch (requestCode) {
            case FIRST_REQUEST_OR_ALWAYS_DENY:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.READ_SMS)) {
                    onGetVerifyCodeClicked();
                } else {
                    // A denial with no rationale to show is treated as "never ask again", so the
                    // only way forward is the app settings page.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        // Never Ask by android
                        showManageSettingsDialog();
                    }
                }
                break;

            case PERMISSION_REQUEST_DIALOG:
                // From the rationale dialog, only a grant is acted on. A denial leaves the screen
                // idle until Get code is tapped again, which re-enters the permission check.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (permissions[0].equals(Manifest.permission.READ_SMS)) {
                        onGetVerifyCodeClicked();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Skipped while the activity is finishing, because a dialog cannot be shown then. The settings
     * screen is started under REQUEST_CODE_ANIMATION_DEFAULT, which onActivityResult passes to its
     * default branch, so after granting the permission the user taps Get code again. The dialog
     * cannot be dismissed by back or an outside touch, so the user must choose a button.
     */
    private void showManageSettingsDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder manageDialog = new AlertDialog.Builder(ForgotPhonePasswordActivity.this,android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
            manageDialog.setTitle(getString(R.string.brand_account)).setMessage(String.format(getString(R.string.permission_dialog_manage_permission), getString(R.string.brand_account))).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package", ForgotPhonePasswordActivity.this.getPackageName(), null));
                    startActivityForResult(settingsIntent, REQUEST_CODE_ANIMATION_DEFAULT);
                }
            }).setNegativeButton(getString(R.string.permission_dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {

                }
            }).setCancelable(false).show().setCanceledOnTouchOutside(false);
        }

    }

    /**
     * Has only an OK button and cannot be cancelled, so the user must go on to the system request,
     * whose answer comes back under PERMISSION_REQUEST_DIALOG.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showRequirePermissionDialog(final String permission) {
        AlertDialog.Builder requireDialog = new AlertDialog.Builder(ForgotPhonePasswordActivity.this,android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        requireDialog.setMessage(getString(R.string.permission_dialog_allow_permission)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                requestPermissions(new String[]{permission}, PERMISSION_REQUEST_DIALOG);
            }
        }).setCancelable(false).show().setCanceledOnTouchOutside(false);
    }

    /********************************************/
    /*****************                 **********/
    /*****************  Process Command **********/
    /*****************                 **********/
    /********************************************/
    private CommandThread m_thdCommand;

    /**
     * Shows the loading dialog before the work starts; the send and verify handlers hide it again.
     * Each call creates a new CommandThread, and m_thdCommand holds only the latest one.
     */
    private void executeCommand(int iCommand) {

        LogTool.i(TAG, "Execute Command " + iCommand);
        // 1: waiting dialog
        showDialog(DIALOG_LOADING);

        m_thdCommand = new CommandThread(iCommand);
        m_thdCommand.start();
    }

    /**********************************************/
    /*****************                   **********/
    /***************** End Process Command **********/
    /*****************                   **********/
    /**********************************************/

    public class CommandThread extends Thread {

        /**
         * Command values that CommandThread.run dispatches on; any other value does nothing, and
         * the loading dialog then stays shown.
         */
        public static final int SENDCHANGEPASSWORD = 0;
        public static final int VERIFYCHANGEPASSWORD = 1;
        private int m_iCommand;

        public CommandThread(int iCommand) {
            m_iCommand = iCommand;
        }

        public void run() {
            switch (m_iCommand) {
                case SENDCHANGEPASSWORD:
                    doSIUISendChangePassword();
                    break;
                case VERIFYCHANGEPASSWORD:
                    doSIUIVerifyChangePassword();
                    break;
            }
        }

        /**
         * Starts a second thread that builds the JSON body and issues the request. The account
         * name is converted by changeNewAPINumberFormat before it is sent as the phone value. The
         * response and error listeners hand off to the two handlers below.
         */
        private void doSIUISendChangePassword() {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Map<String, String> JsonParemeater = new HashMap<>();
                    JsonParemeater.put("phone", AccountFormat.changeNewAPINumberFormat(m_szAccountName));
                    mVolley.requestWebService(API_Type.GRANT_PASSWORD_BY_SMS,"application/json; charset=utf-8",JsonParemeater,
                            ReportStatusAccessTaskID.class,new Response.Listener<ReportStatusAccessTaskID>() {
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
                }
            }).start();
        }

        /**
         * Stores the task id on the calling thread, then updates the views on the UI thread. Get
         * code is re-enabled but hidden, the wait button takes its place, and the start time is
         * recorded. The countdown is posted immediately, so its first label reads (60000 − 0) /
         * 1000 = 60 seconds.
         */
        public void handleDoSIUISendChangePasswordResponse(ReportStatusAccessTaskID response){
            task_id = response.getAccess_task_id() ;

            LogTool.d(TAG, "task_id =" +task_id);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    hideDialog(DIALOG_LOADING);
                    m_btnActivateGetCode.setEnabled(true);

                    m_btnActivateGetCode.setVisibility(View.GONE);
                    m_btnActivateWait.setVisibility(View.VISIBLE);
                    m_btnActivateWait.setText("");
                    m_lStartCountDownTime = System.currentTimeMillis();
                    setSMSCurrentUser(m_lStartCountDownTime,m_szAccountName);
                    m_objHandler.post(m_runCountDown);
                    LogTool.d(TAG, "handleDoSendVerifyCodeBySmsResponse OK");
                    LogTool.d(TAG, "task_id = " + task_id);
                }
            });
        }

        /**
         * Hides the loading dialog and re-enables Get code before choosing a message, so the user
         * can always retry. access_code_unavailable shows an inline error. account_not_found and
         * verify_code_not_allow_send_in_short_time use DIALOG_MESSAGE_EXIT. Every other error gets
         * the generic network message.
         */
        public void handleDoSIUISendChangePasswordError(VolleyError error){
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    hideDialog(DIALOG_LOADING);
                    m_btnActivateGetCode.setEnabled(true);

                    FihVolleyError fihError = new FihVolleyError(error,getApplicationContext());
                    LogTool.d(TAG, "Status code = "+fihError.getStatusCode()+",Error = "+fihError.getError()+", Description = "+fihError.getError_description());
                    if(fihError.getError().equals("access_code_unavailable"))
                        showErrorMessage(getString(R.string.network_option_error_sendsmsfail));
                    else if(fihError.getError().equals("account_not_found"))
                        // 3: error dialog
                        showDialog(DIALOG_MESSAGE_EXIT, R.string.network_option_error_invalidaccount);
                    else if(fihError.getError().equals("verify_code_not_allow_send_in_short_time"))
                        showDialog(DIALOG_MESSAGE_EXIT, R.string.input_error_send_SMS_short_time);
                    else
                        showErrorMessage(getString(R.string.network_option_error_native));
                }
            });
        }

        /**
         * Sends the stored task id together with the code the user entered or the SMS filled in;
         * the response type carries no fields, so a success callback alone means the code was
         * accepted.
         */
        private void doSIUIVerifyChangePassword() {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> JsonParemeater = new HashMap<>();
                    JsonParemeater.put("access_task_id", task_id);
                    JsonParemeater.put("access_code", m_szCaptcha);
                    mVolley.requestWebService(API_Type.GRANT_PASSWORD_VERIFY_ACCESS_CODE, "application/json; charset=utf-8",JsonParemeater,
                            ReportStatusNoValue.class, new Response.Listener<ReportStatusNoValue>() {
                                @Override
                                public void onResponse(ReportStatusNoValue response) {
                                    handleDoSIUIVerifyChangePasswordResponse();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    handleDoSIUIVerifyChangePasswordError(error);
                                }
                            },TAG);

                }
            }).start();
        }

        /**
         * Hands the task id and the is_oob flag to ConfirmPhoneActivity. Its result returns under
         * REQUEST_CODE_CONFIRM, and only RESULT_OK closes this screen.
         */
        public void handleDoSIUIVerifyChangePasswordResponse(){
            hideDialog(DIALOG_LOADING);
            Intent objLaunchIntent = new Intent(ForgotPhonePasswordActivity.this, ConfirmPhoneActivity.class);
            // is SIUI
            objLaunchIntent.putExtra(EXTRA_SIUI, true);
            objLaunchIntent.putExtra(EXTRA_SIUI_TASK_ID,task_id);
            objLaunchIntent.putExtra("is_oob", getIsOobe());

            startActivityForResult(objLaunchIntent, REQUEST_CODE_CONFIRM);

            LogTool.d(TAG, "doSIUIVerifyChangePassword response OK");
        }

        /**
         * invalid_access_code and access_code_expired get their own inline messages, and all other
         * errors get the generic one. The countdown and input field are left as they are, so the
         * user can correct the code and tap OK again.
         */
        public void handleDoSIUIVerifyChangePasswordError(VolleyError error){
            hideDialog(DIALOG_LOADING);
            FihVolleyError fihError = new FihVolleyError(error,getApplicationContext());
            LogTool.d(TAG, "Status code = "+fihError.getStatusCode()+",Error = "+fihError.getError()+", Description = "+fihError.getError_description());
            if(fihError.getError().equals("invalid_access_code"))
                showErrorMessage(getString(R.string.network_option_error_smsverifyfail));
            else if(fihError.getError().equals("access_code_expired"))
                showErrorMessage(getString(R.string.network_option_error_captcha_overdue));
            else
                showErrorMessage(getString(R.string.network_option_error_native));
        }
    }

    /**
     * Posts the text update to the UI thread, so both the UI handlers and the background paths can
     * call it.
     */
    private void showErrorMessage(final String szError) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                m_tvActivateError.setText(szError);
            }
        });
    }
}
