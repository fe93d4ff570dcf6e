/*
 * Runs the phone-verification step of a third-party login. It sends an SMS access code to the user
 * ID (a phone number) and checks the code the user types in. onCreate reads the intent extras,
 * checks the network, then requests a code (type 302), either at once or after READ_SMS is
 * granted. The 302 response stores a new task ID and a has-account flag, and starts a 60-second
 * countdown before another code can be requested. OK sends the typed code with that task ID (type
 * 303). On success it launches one of two step-4 activities, chosen by the flag, and passes their
 * result back to this activity's caller before closing.
 */
package com.cylara.AccountProxy.ThirdAuthLogin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.Report3rdGrantTokenBySms;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

/**
 * Verifies the user's phone number with an access code sent by SMS
 */
public class LoginActivity3rd_step3_VerifyPhoneNumberBySmsAccessCode extends LoginActivity3rdBase
    implements View.OnClickListener{
	
    private String TAG = getClass().getSimpleName();

    /**
     * Request code handed to checkNetworkAvailable and matched again in onActivityResult, which
     * reports Connected or Cancel for it.
     */
    private final static int REQUEST_CODE_WIFI = 1;

    /**
     * Drives m_runCountDown once per second; onDestroy removes pending posts so the runnable stops
     * touching views after the activity is gone.
     */
    private Handler m_objHandler = new Handler();
    /**
     * Start in epoch milliseconds of the current resend window; set only when a code was sent
     * successfully, and zero before that.
     */
    private long m_lStartCountDownTime=0;
    /**
     * Length in milliseconds of the window during which the get-code button stays hidden.
     */
    private static final long MAX_COUNTDOWNTIME_OUT = 60000;

    /**
     * The get-code and wait buttons swap visibility: the wait button shows the countdown, and the
     * get-code button returns when it ends.
     */
    private Button m_btnActivateGetCode;
    private Button m_btnActivateWait;
    private EditText m_etActivateInput;
    private TextView m_tvActivateTitle;
    /**
     * Cleared before each new request and filled by the error handlers, so only the latest failure
     * is shown.
     */
    private TextView m_tvActivateError;
    private TextView m_btnBack;
    private Button m_btnOK;

    /**
     * Expected as "<countryCode>-<phone>"; an empty value closes the activity in onCreate.
     */
    private String m_userID;
    /**
     * Defaults to true when the extra is absent; gates the READ_SMS permission check.
     */
    private boolean m_blIsPhoneNumber;
    private String m_szCaptcha;
    /**
     * Task ID received from the previous step and sent with the code request (302).
     */
    private String m_taskId_from_grantToken;
    /**
     * Task ID returned by the code request; sent with the verify request (303) and forwarded to
     * step 4. It stays null until a 302 response arrives.
     */
    private String m_taskId_from_verifyCodeBySms;

    /**
     * The third-party login values below pass through this step unchanged into the step-4 intent.
     */
    private String m_3rd_token = null;
    private String m_3rd_loginType = null;
    private String m_3rd_refreshToken = null;
    private String m_3rd_openID = null;
    private String m_strRequestSrc = null;
    /**
     * Set from the 302 response; picks the bind activity when true, the activate activity when
     * false.
     */
    private boolean isCloudAccountExist=false;

    private static final int REQUEST_CODE_CONFIRM=4;

    /**
     * Separate codes tell a direct permission request from one made after the rationale dialog;
     * only a denial of the direct request can open the settings dialog.
     */
    private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 2;
    private static final int PERMISSION_REQUEST_DIALOG = 3;
    public AccountVolley mVolley;
    private String m_szWebAPIDomain;



    /**
     * Builds the screen and starts the flow. The first code request goes out here unless READ_SMS
     * must first be granted, in which case onRequestPermissionsResult sends it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.d(TAG, "onCreate()");

        setContentView(R.layout.activity_login_3rd_step3_verify_phone_number_by_sms_access_code);
        setTitle(R.string.login_activity_3rd_verify_title);

        Intent intentData = getIntent();
        m_userID = intentData.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID");
        m_blIsPhoneNumber = intentData.getBooleanExtra("EXTRP_IS_PHONE", true);
        m_taskId_from_grantToken = intentData.getStringExtra("INTENT_DATA_EXTRA_TASK_ID");
        m_3rd_token = intentData.getStringExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN");
        m_3rd_loginType = intentData.getStringExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE");
        m_3rd_openID = intentData.getStringExtra("INTENT_DATA_EXTRA_3RD_OPENID");
        m_3rd_refreshToken  = intentData.getStringExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN");
        m_strRequestSrc = intentData.getStringExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL");

        LogTool.d(TAG, "m_strRequestSrc=" + m_strRequestSrc
                + ", m_3rd_loginType=" + m_3rd_loginType
                + ", m_3rd_openID=" + m_3rd_openID + ", m_userID=" + m_userID);

        // Without a user ID there is nothing to send a code to, so the activity closes before the
        // views are set up or any request is made.
        if (TextUtils.isEmpty(m_userID)) {
        	finish();
        	return;
        }

        mVolley = AccountVolley.getInstance(getApplicationContext());
        
        initView();

        // Connected only logs; Cancel ends the step without setting a result.
        checkNetworkAvailable(new BaseActivity.CheckNetworkCallback() {

            @Override
            public void Connected() {
                LogTool.i(TAG, "Network is connected!!!");
            }

            @Override
            public void Cancel() {
                finish();
            }
        }, REQUEST_CODE_WIFI);

        // Runtime permissions exist only from API 23. If the user refused before, an explanation
        // dialog comes first; otherwise the system prompt appears directly. Non-phone IDs and
        // older platforms go straight to the request.
        if (m_blIsPhoneNumber && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            // request permissions
            if(shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_SMS)){
                showRequirePermissionDialog(Manifest.permission.READ_SMS);
            } else {
                requestPermissions(new String[] { Manifest.permission.READ_SMS},
                        FIRST_REQUEST_OR_ALWAYS_DENY);
            }
        } else {
            onGetVerifyCodeClicked();
        }

    }

    @Override
    protected void onResume(){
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
        // Stops a countdown still pending on the handler.
        m_objHandler.removeCallbacks(m_runCountDown);

        if(m_blIsPhoneNumber){
        }
    }

    /**
     * Dispatches on the request type given to executeCommand: 302 carries a
     * Report3rdGrantTokenBySms, and 303 needs no payload. Any other type is ignored.
     */
    @Override
    void handleVolleySuccess(final int volleyRequestType, final Object objResponse) {
        switch(volleyRequestType){
            case 302:{
                LogTool.d(TAG, "handleVolleySuccess type: VOLLEY_REQUEST_AUTH_3RD_GRANT_ACCOUNT_BY_SMS");
                // instanceof is already false for null, so a null or wrongly typed payload is only
                // logged and the countdown never starts.
                if(objResponse instanceof Report3rdGrantTokenBySms && null != objResponse){
                    handleDoSendVerifyCodeBySmsResponse((Report3rdGrantTokenBySms) objResponse);

                }else{
                    LogTool.e(TAG, "handleVolleySuccess type: VOLLEY_REQUEST_AUTH_3RD_GRANT_ACCOUNT_BY_SMS, parameters error");
                }
                break;
            }
            case 303:{
                LogTool.d(TAG, "handleVolleySuccess type: VOLLEY_REQUEST_AUTH_3RD_VERIFY_ACCESS_CODE");
                handleDoVerifyAccessCodeResponse();
                break;
            }

        }

    }

    /**
     * Routes failures of the two request types to their handlers; other types are ignored.
     */
    @Override
    void handleVolleyError(int volleyRequestType, VolleyError error) {
        switch(volleyRequestType){
            case 302:{
                LogTool.d(TAG, "handleVolleyError type: AUTH_3RD_GRANT_ACCOUNT_BY_SMS");
                handleDoSendVerifyCodeBySmsError(error);
                break;
            }
            case 303:{
                LogTool.d(TAG, "handleVolleyError type: AUTH_3RD_VERIFY_ACCESS_CODE");
                handleDoVerifyAccessCodeError(error);
                break;
            }

        }
    }

    /**
     * Saves the task ID and account flag that doVerify and handleDoVerifyAccessCodeResponse depend
     * on. It then switches the UI to the waiting state on the UI thread.
     */
    public void handleDoSendVerifyCodeBySmsResponse(final Report3rdGrantTokenBySms report) {
        m_taskId_from_verifyCodeBySms = report.getAccess_task_id();
        isCloudAccountExist = report.isHas_account();
        LogTool.d(TAG, "isCloudAccountExist=" + isCloudAccountExist + ", m_taskId_from_verifyCodeBySms=" + m_taskId_from_verifyCodeBySms);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_btnActivateGetCode.setVisibility(View.GONE);
                m_btnActivateWait.setVisibility(View.VISIBLE);
                // Clears any stale label from an earlier window before the first tick fills it in.
                m_btnActivateWait.setText("");
                m_lStartCountDownTime = System.currentTimeMillis();
                setSMSCurrentUser(m_lStartCountDownTime, m_userID);
                // post rather than postDelayed, so the first tick runs right away and shows about
                // 60 seconds.
                m_objHandler.post(m_runCountDown);

                LogTool.d(TAG, "handleDoSendVerifyCodeBySmsResponse OK");
            }
        });
    }

    /**
     * Re-enables the get-code button so the user can retry. It then maps the server's error string
     * to a message: an unavailable code or an unknown error shows inline, while an unknown
     * account, an unknown phone or a too-frequent send opens the DIALOG_MESSAGE_EXIT dialog.
     */
    public void handleDoSendVerifyCodeBySmsError(final VolleyError error) {
        LogTool.e(TAG, "handleDoSendVerifyCodeBySmsError: error=" + error.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_btnActivateGetCode.setEnabled(true);
                FihVolleyError fihVolleyError = new FihVolleyError(error, getApplicationContext());
                LogTool.d(TAG, "Status code = " + fihVolleyError.getStatusCode()
                        + ",Error = " + fihVolleyError.getError()
                        + ", Description = " + fihVolleyError.getError_description());
                if (fihVolleyError.getError().equals("access_code_unavailable")) {
                    showErrorMessage(getString(R.string.network_option_error_sendsmsfail));
                } else if(fihVolleyError.getError().equals("account_not_found")){
                    showDialog(DIALOG_MESSAGE_EXIT, R.string.network_option_error_invalidaccount);
                } else if(fihVolleyError.getError().equals("phone_not_found")){
                    showDialog(DIALOG_MESSAGE_EXIT, R.string.network_option_error_invalidphone);
                }else if(fihVolleyError.getError().equals("verify_code_not_allow_send_in_short_time")){
                    showDialog(DIALOG_MESSAGE_EXIT, R.string.input_error_send_SMS_short_time);
                } else {
                    showErrorMessage(getString(R.string.network_option_error_native));
                }
            }
        });
    }

    /**
     * Both branches send the same extras with request code 100, so onActivityResult treats the
     * bind and activate paths alike. The task ID forwarded is the one from the SMS response, not
     * the one this activity received.
     */
    public void handleDoVerifyAccessCodeResponse() {
        Intent intentResult = new Intent();
        intentResult.putExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN", m_3rd_token);
        intentResult.putExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE", m_3rd_loginType);
        intentResult.putExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN", m_3rd_refreshToken);
        intentResult.putExtra("INTENT_DATA_EXTRA_3RD_OPENID", m_3rd_openID);
        intentResult.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID", m_userID);
        intentResult.putExtra("INTENT_DATA_EXTRA_TASK_ID", m_taskId_from_verifyCodeBySms);
        intentResult.putExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL", m_strRequestSrc);
        if (isCloudAccountExist) {
            LogTool.d(TAG, "isCloudAccountExist = " + isCloudAccountExist + ",  execute LoginActivity3rd_step4_BindAndGrantAccount");
            intentResult.setClass(this, LoginActivity3rd_step4_BindAndGrantAccount.class);
            startActivityForResult(intentResult, 100);
        }else{
            LogTool.d(TAG, "isCloudAccountExist = " + isCloudAccountExist + ",  execute LoginActivity3rd_step4_ActivateAndGrantAccount");
            intentResult.setClass(this, LoginActivity3rd_step4_ActivateAndGrantAccount.class);
            startActivityForResult(intentResult, 100);
        }
    }

    /**
     * Only two code errors get specific texts, and every other error shows the generic one. The
     * input and buttons are left as they are, so the user can correct the code and press OK again.
     */
    public void handleDoVerifyAccessCodeError(VolleyError error) {
        FihVolleyError fihVolleyError = new FihVolleyError(error, getApplicationContext());

        LogTool.d(TAG, "Status code = " + fihVolleyError.getStatusCode()
                + ",Error = " + fihVolleyError.getError()
                + ", Description = " + fihVolleyError.getError_description());

        if(fihVolleyError.getError().equals("invalid_access_code")){
            m_tvActivateError.setText(getString(R.string.network_option_error_smsverifyfail));
        }else if(fihVolleyError.getError().equals("access_code_expired")){
            m_tvActivateError.setText(getString(R.string.network_option_error_captcha_overdue));
        }else{
            m_tvActivateError.setText(getString(R.string.network_option_error_native));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode
                + ", resultCode: " + resultCode + ", data=" + data);

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_WIFI: {
                // m_fnCallback comes from the base classes; when it is null the Wi-Fi result is
                // ignored.
                if (m_fnCallback != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        m_fnCallback.Connected();
                    } else {
                        m_fnCallback.Cancel();
                    }
                }
                break;
            }

            case REQUEST_CODE_CONFIRM:{
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
            // Step 4's OK or CANCELED result is copied with its data and this screen closes, so
            // step 4's outcome reaches this activity's caller directly. Any other result code
            // leaves this activity's result unset but still closes it.
            case 100: {
                if(resultCode == RESULT_OK){
                    setResult(RESULT_OK, data);
                }else if(resultCode == RESULT_CANCELED){
                    setResult(RESULT_CANCELED, data);
                }
                finish();
                break;
            }

        }
    }

    /**
     * Binds the views. AccountFormat type 1 and type 2 each pick a title string that embeds the
     * user ID; any other type keeps the layout's text.
     */
    private void initView() {
        m_tvActivateTitle = (TextView) findViewById(R.id.activity_login_3rd_verify_phone_access_code_tv_title);
        AccountFormat af = new AccountFormat(m_userID);
        int nFormatType = af.getType();
        if(nFormatType == 1){
            m_tvActivateTitle.setText(getString(R.string.content_forgot_email_password,m_userID));
        } else if(nFormatType == 2){
            m_tvActivateTitle.setText(getString(R.string.login_activity_3rd_enter_verify_code_content, m_userID));
        }

        m_etActivateInput = (EditText) findViewById(R.id.activity_login_3rd_verify_phone_access_code_et_input);
        // Makes the field focusable on touch; returning false lets the EditText still handle the
        // touch itself.
        m_etActivateInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        m_btnActivateGetCode = (Button) findViewById(R.id.activity_login_3rd_verify_phone_access_code_btn_getcode);
        m_btnActivateGetCode.setOnClickListener(this);
        m_btnActivateWait = (Button) findViewById(R.id.activity_login_3rd_verify_phone_access_code_btn_wait);
        m_btnActivateWait.setOnClickListener(this);
        m_tvActivateError = (TextView) findViewById(R.id.activity_login_3rd_verify_phone_access_code_tv_error);

        m_btnBack = (TextView) findViewById(R.id.activity_login_3rd_verify_phone_access_code_btn_back);
        m_btnBack.setOnClickListener(this);
        m_btnOK = (Button) findViewById(R.id.activity_login_3rd_verify_phone_access_code_btn_ok);
        m_btnOK.setOnClickListener(this);
    }

    private void onGetVerifyCodeClicked() {
        LogTool.d(TAG, "onGetVerifyCodeClicked()");

        IntentFilter m_intentFilter = new IntentFilter();
        if(m_blIsPhoneNumber){
            m_intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        }

        // Blocks repeat taps until the response: the error handler re-enables the button, and the
        // success handler hides it for the countdown.
        m_btnActivateGetCode.setEnabled(false);
        m_tvActivateError.setText("");

        // user ID has the form "<countryCode>-<phone>"
        String[] cloudAccount = m_userID.split("-");
        // Only the first two pieces of the split are used; for example, "44-20-7946" gives country
        // code "44" and phone "20".
        String countryCode = cloudAccount[0];
        String phone = cloudAccount[1];
        executeCommand(302, new LoginActivity3rdBase.VolleyRequestData_grantAccountBySms(countryCode, phone, m_taskId_from_grantToken));
    }

    @Override
    public void onClick(View view) {
        // The get-code button repeats onCreate's permission gate; the back button cancels; OK
        // verifies the typed code.
        int id = view.getId();
        if (id == R.id.activity_login_3rd_verify_phone_access_code_btn_getcode) {
            LogTool.i(TAG, "The current account is " + m_userID);
            if (m_blIsPhoneNumber && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                // request permissions
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_SMS)) {
                    showRequirePermissionDialog(Manifest.permission.READ_SMS);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_SMS},
                            FIRST_REQUEST_OR_ALWAYS_DENY);
                }
            } else {
                onGetVerifyCodeClicked();
            }
        } else if (id == R.id.activity_login_3rd_verify_phone_access_code_btn_back) {
            Intent intentResult = new Intent();
            // Returns a cancel result flagged so the caller can tell it apart from other cancels;
            // onBackPressed sets the same.
            intentResult.putExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL", true);
            setResult(RESULT_CANCELED, intentResult);
            finish();
        } else if (id == R.id.activity_login_3rd_verify_phone_access_code_btn_ok) {
            doVerify();
        }
    }

    /**
     * An empty input only shows a message and sends nothing. Otherwise the code goes out with the
     * task ID from the SMS response, which is still null if no code was sent successfully.
     */
    public void doVerify(){
        m_szCaptcha = m_etActivateInput.getText().toString();
        LogTool.i(TAG, "doVerify " + m_userID);
        m_tvActivateError.setText("");
        if (TextUtils.isEmpty(m_szCaptcha)){
            m_tvActivateError.setText(R.string.input_error_verify_code_empty);
        } else{
            executeCommand(303, new LoginActivity3rdBase.VolleyRequestData_verifyAccessCode(m_szCaptcha, m_taskId_from_verifyCodeBySms));
        }
    }


    /**
     * Each tick recomputes the remaining time from the clock, so a late tick does not accumulate
     * drift. After 60 s it restores the get-code button and stops re-posting.
     */
    private Runnable m_runCountDown = new Runnable() {
        @Override
        public void run() {
            long now=System.currentTimeMillis();
            if(m_lStartCountDownTime + MAX_COUNTDOWNTIME_OUT > now){
                // Remaining milliseconds of the 60 s window. For example, 15500 ms after the
                // start, remainingMillis = 44500 and the button shows 44, because the division by 1000
                // truncates.
                final long remainingMillis=(MAX_COUNTDOWNTIME_OUT-(now-m_lStartCountDownTime));
                m_btnActivateWait.setText(getString(R.string.button_get_again, remainingMillis / 1000));
                // Schedules the next tick; the chain stops on its own once the window ends, or
                // when onDestroy removes it.
                m_objHandler.postDelayed(this, 1000);
            }else{
                // The window is over: the get-code button returns enabled and the wait button
                // hides.
                m_btnActivateGetCode.setVisibility(View.VISIBLE);
                m_btnActivateGetCode.setEnabled(true);
                m_btnActivateWait.setVisibility(View.GONE);
                if(m_blIsPhoneNumber){
                }
            }
        }
    };

    /**
     * Empty arrays are ignored. Both requests ask for READ_SMS alone, so only the first entry is
     * checked, and a grant sends the code request.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0 || permissions.length == 0) {
            return;
        }
        switch (requestCode) {
            case FIRST_REQUEST_OR_ALWAYS_DENY: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.READ_SMS)) {
                    onGetVerifyCodeClicked();

                } else {
                    // Right after a denial, a false rationale flag means the system will not show
                    // its prompt again, so the user is offered the app's settings page instead.
                    if (!shouldShowRequestPermissionRationale(
                            permissions[0])) {
                        showManageSettingsDialog();
                    }
                }
                break;
            }
            // A denial after the rationale dialog shows nothing more; the user can press the
            // get-code button again.
            case PERMISSION_REQUEST_DIALOG: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.READ_SMS)) {
                    onGetVerifyCodeClicked();

                }
                break;
            }
            default:break;
        }

    }

    /**
     * Opens the app's details page in system settings. Request code 99 has no case in
     * onActivityResult, so returning from settings does not resend; the user presses the get-code
     * button.
     */
    private void showManageSettingsDialog()

    {
        // Skips the dialog when the activity is already closing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                    .setTitle(getString(R.string.brand_account))
                    .setMessage(String.format(getString(R.string.permission_dialog_manage_permission), getString(R.string.brand_account)))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(intent, 99);
                        }
                    })
                    .setNegativeButton(getString(R.string.permission_dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .show()
                    .setCanceledOnTouchOutside(false);
        }
    }



    /**
     * Explains why READ_SMS is needed. The dialog cannot be dismissed by back or an outside touch,
     * so OK is the only way out, and it asks again with PERMISSION_REQUEST_DIALOG.
     */
    @TargetApi(23)
    private void showRequirePermissionDialog(final String permission)
    {
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setMessage(getString(R.string.permission_dialog_allow_permission))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{permission},
                                PERMISSION_REQUEST_DIALOG);
                    }
                })
                .setCancelable(false)
                .show()
                .setCanceledOnTouchOutside(false);
    }

    /**
     * Posts to the UI thread so any thread can call it.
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
	 * Gives the back key the same flagged cancel result as the back button before the default back
	 * handling runs.
	 */
	@Override
	public void onBackPressed() {
		Intent intentResult = new Intent();
		intentResult.putExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL", true);
		setResult(RESULT_CANCELED, intentResult);
		super.onBackPressed();
		finish();
	}
    
}
