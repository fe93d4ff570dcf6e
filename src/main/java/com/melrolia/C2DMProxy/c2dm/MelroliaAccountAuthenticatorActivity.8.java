package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.LogTool;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MelroliaAccountAuthenticatorActivity extends AccountAuthenticatorActivity implements View.OnClickListener {
    private boolean m_blAcocuntAdded = false;

    // Login Background Thread
    private AuthenticatorThread m_tProcess = null;

    private String m_strRequestSrc = null;

    private String m_strAuthToken = null;

    private String m_str3rdPartyAuthToken = null;// 3rd party Token

    private String m_str3rdPartyType = null;// 3rd party Source account type

    private String m_str3rdPartyAuthRefreshToken = null;// 3rd party Refresh
                                                        // Token

    private String m3rdPartyOpenId = null;

    private String m_strUserID = null; // Cloud

    private String m_strPassword = null; // Cloud

    private boolean m_blIsPhoneNumber = false;

    private Bundle m_bdProfile = null;

    private EditText m_etActivatePhoneInput;

    private Button m_btnActivatePhoneGetCode;

    private Button m_btnActivatePhoneWait;

    private TextView m_tvActivatePhoneError;

    private BroadcastReceiver m_objSMSReceiver;

    private Handler m_objHandler;

    private long m_lStartCountDownTime = 0;

    private EditText m_etModifyBirth;

    private Runnable m_runCountDown;

    protected void initActivatePhone() {
        // Phone-number accounts listen for incoming SMS while on this screen.
        if (m_blIsPhoneNumber) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(m_objSMSReceiver, intentFilter);
        }

        TextView tvPhone = (TextView) findViewById(R.id.authenticator_activate_phone_tv_title);
        AccountFormat accountFormat = new AccountFormat(m_strUserID);

        // Titles are set only for e-mail and phone formats; any other type leaves the title
        // unchanged.
        switch (accountFormat.getType()) {
            case 1: // e-mail account
                tvPhone.setText(getString(R.string.content_verify_account, m_strUserID));
                break;
            case 2: // phone number account
                tvPhone.setText(getString(R.string.content_title_verify_phone, m_strUserID));
                break;
            default:
                break;
        }

        m_etActivatePhoneInput = (EditText) findViewById(R.id.authenticator_activate_phone_et_input);
        m_etActivatePhoneInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is allowed only once the field is touched. Returning false lets the normal
                // touch handling go ahead, including placing the cursor.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        m_btnActivatePhoneGetCode = (Button) findViewById(R.id.authenticator_activate_phone_btn_getcode);
        m_btnActivatePhoneGetCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (m_blIsPhoneNumber && android.os.Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS))
                            showRequirePermissionDialog(Manifest.permission.READ_SMS);
                        else
                            requestPermissions(new String[] {Manifest.permission.READ_SMS}, 0);
                    } else {
                        onGetVerifyCodeClicked();
                    }
                } else {
                    onGetVerifyCodeClicked();
                }

            }
        });

        m_btnActivatePhoneWait = (Button) findViewById(R.id.authenticator_activate_phone_btn_wait);
        m_tvActivatePhoneError = (TextView) findViewById(R.id.authenticator_activate_phone_tv_error);

        TextView tvCaneclt = (TextView) findViewById(R.id.authenticator_activate_phone_btn_cancel);
        tvCaneclt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeAllActivity(R.layout.authenticator_input_account, null);
            }
        });

        final Button btnDone = (Button) findViewById(R.id.authenticator_activate_phone_btn_ok);

        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An empty code is rejected before any request is made, and the error text is
                // cleared first so that a message from an earlier attempt does not stay on screen.
                if (m_tvActivatePhoneError != null) {
                    m_tvActivatePhoneError.setText("");
                    if (m_etActivatePhoneInput != null
                            && TextUtils.isEmpty(m_etActivatePhoneInput.getText().toString())) {
                        m_tvActivatePhoneError.setText(R.string.input_error_verify_code_empty);
                        return;
                    }
                }

                String strInputCode = m_etActivatePhoneInput.getText().toString();
                if (!btnDone.isEnabled()) {
                    return;
                }
                // The enabled check is repeated under the activity lock so that only one tap gets
                // past it and disables the button. The unlocked check above is just a quick early
                // exit.
                synchronized (MelroliaAccountAuthenticatorActivity.this) {
                    if (!btnDone.isEnabled()) {
                        return;
                    }
                    btnDone.setEnabled(false);
                }
                HandleActivateSMSClick(strInputCode);
                // HandleActivateSMSClick only starts the background thread, so the button is
                // enabled again as soon as the request starts, not when it finishes. While it
                // runs, the non-cancelable checking dialog (id 1) covers the screen.
                btnDone.setEnabled(true);
            }
        });
        if (m_blIsPhoneNumber && android.os.Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS))
                    showRequirePermissionDialog(Manifest.permission.READ_SMS);
                else
                    requestPermissions(new String[] {Manifest.permission.READ_SMS}, 0);
                // Without READ_SMS on API 23+, the screen stops here and stays in the "get code"
                // state. The countdown only starts when the result handler below runs.
                return;
            }
        }
        // A null error counts as success, so the screen opens as if a code had just been sent: the
        // get-code button is hidden and the countdown starts.
        HandleSendVerificationSMSResult(null);
    }

    protected void onGetVerifyCodeClicked() {

        // A code is only requested while the get-code button is both enabled and visible. It is
        // disabled at once so a second tap cannot start a second send before the result arrives.
        if (m_btnActivatePhoneGetCode.isEnabled() && m_btnActivatePhoneGetCode.getVisibility() == View.VISIBLE) {
            if (m_blIsPhoneNumber) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
                registerReceiver(m_objSMSReceiver, intentFilter);
            }
            m_btnActivatePhoneGetCode.setEnabled(false);
            m_tvActivatePhoneError.setText("");
            HandleSendVerificationSMSClick();
        } else {
            LogTool.e("MelroliaAccountAuthenticatorActivity", "We can't get code successfully with enabled: "
                    + m_btnActivatePhoneGetCode.isEnabled()
                    + ", visible: " + m_btnActivatePhoneGetCode.getVisibility());
        }

    }

    protected void HandleSendVerificationSMSClick() {
        if (null != getCurrentFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        showDialog(6); // sending progress
        // Only one background request runs at a time. A live thread is cancelled and dropped
        // before the new one is created.
        if (m_tProcess != null && m_tProcess.isAlive()) {
            m_tProcess.Cancel();
            m_tProcess = null;
        }
        // action 8: send verification SMS
        m_tProcess = new AuthenticatorThread(this, 8, m_strUserID,
                m_strPassword, m_blIsPhoneNumber);
        m_tProcess.start();
    }

    protected void HandleSendVerificationSMSResult(String error) {
        HideProgress(6);
        m_btnActivatePhoneGetCode.setEnabled(true);
        // Success is any empty or null error. It swaps the get-code button for the wait button,
        // records the countdown start time and posts the countdown runnable.
        if (TextUtils.isEmpty(error)) {
            m_btnActivatePhoneGetCode.setVisibility(View.GONE);
            m_btnActivatePhoneWait.setVisibility(View.VISIBLE);
            m_btnActivatePhoneWait.setText("");
            m_lStartCountDownTime = System.currentTimeMillis();
            setSMSCurrentUser(m_lStartCountDownTime, m_strUserID);
            m_objHandler.post(m_runCountDown);
        } else {
            m_tvActivatePhoneError.setText(error);
            if (m_blIsPhoneNumber) {
                // The receiver may not be registered, for example when this is not a phone account
                // or it was already removed, so any exception from unregistering is ignored.
                try {
                    unregisterReceiver(m_objSMSReceiver);
                } catch (Exception ex) {

                }
            }
        }
    }

    protected void HandleActivateSMSClick(String verificationCode) {
        showDialog(1); // checking progress
        // Same single-request rule as for sending: any running thread is cancelled before the
        // activation thread starts.
        if (m_tProcess != null && m_tProcess.isAlive()) {
            m_tProcess.Cancel();
            m_tProcess = null;
        }
        // action 9: activate with the verification code
        m_tProcess = new AuthenticatorThread(this, 9, m_strUserID,
                m_strPassword, m_blIsPhoneNumber, m_bdProfile, m_strRequestSrc);
        // The entered code must be set before start(), because the thread reads it once it is
        // running.
        m_tProcess.setVerifyCode(verificationCode);
        m_tProcess.start();
    }

    protected void HandleActivateSMSError(String error) {
        if (m_tvActivatePhoneError != null) {
            m_tvActivatePhoneError.setText(error);
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.next_btn:
                setResult(301);
                finish();
                break;
            case R.id.back_btn:
                setResult(306);
                finish();
                break;
            default:
                break;
        }
    }

    public interface CheckNetworkCallback {
        public void Connected();
        public void Cancel();
    }

    CheckNetworkCallback m_fnCallback = null;

    /**
     * Returns true only when a network is connected and available. In that case the callback runs
     * synchronously before returning, so fnCallback must be non-null. Otherwise a Wi-Fi picker
     * opens with request code 1, the callback is stored for later use, and false is returned.
     */
    public boolean CheckNetworkAvailable(CheckNetworkCallback fnCallback) {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isConnected() && info.isAvailable()) {
            // have network
            fnCallback.Connected();
            return true;

        } else {
            // Below API 14 the app's own Wi-Fi activity is used. Newer versions open the system
            // Wi-Fi picker with its button bar and "next on connect" extras.
            if (Build.VERSION.SDK_INT < 14) {
                // API < 14
                Intent it = new Intent(this, WifiControlActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(it, 1);

            } else {
                // API >= 14
                Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("wifi_enable_next_on_connect", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 1);

            }

            m_fnCallback = fnCallback;
        }

        return false;
    }

    private void startWifiSettings() {
        // System dialogs such as the notification shade are closed first so the Wi-Fi settings
        // screen is not hidden behind them.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void closeAllActivity(int uiLayout, String strErrorCode, boolean isSuccessed) {
        Intent intent = new Intent();
        intent.putExtra("process_complete", true);
        intent.putExtra("ui_layout", uiLayout);
        intent.putExtra("error_code", strErrorCode);
        // A successful close returns RESULT_FIRST_USER, and anything else returns RESULT_OK.
        // Callers must test for RESULT_FIRST_USER to detect success.
        setResult((isSuccessed ? RESULT_FIRST_USER : RESULT_OK), intent);
        finish();
    }

    /**
     * Always reports a non-successful close; the error code may be null.
     */
    protected void closeAllActivity(int uiLayout, String strErrorCode) {
        closeAllActivity(uiLayout, strErrorCode, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any dialog already shown under this id is dismissed before a new one is built for it.
        HideProgress(id);

        switch (id) {
            case 1: // checking
                ProgressDialog checkingDialog = new ProgressDialog(this);
                checkingDialog.setMessage(getText(R.string.dialog_message_checking));
                checkingDialog.setIndeterminate(true);
                checkingDialog.setCancelable(false);
                checkingDialog.setCanceledOnTouchOutside(false);
                checkingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "Checking progress onCancel()");
                        // The dialog is not cancelable by the user, so this only runs on a
                        // programmatic cancel, and it expects m_tProcess to be set at that point.
                        m_tProcess.Cancel();
                        m_tProcess = null;
                    }
                });
                checkingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The first press of the search key is consumed so it cannot leave or
                        // disturb the progress dialog. Repeats and all other keys pass through.
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
                return checkingDialog;
            case 2: // creating
                ProgressDialog creatingDialog = new ProgressDialog(this);
                creatingDialog.setMessage(getText(R.string.dialog_message_creating));
                creatingDialog.setIndeterminate(true);
                creatingDialog.setCancelable(false);
                creatingDialog.setCanceledOnTouchOutside(false);
                creatingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
                return creatingDialog;

            case 3: // birth date picker
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months start at 0, so one is added. For example, year 1990,
                        // month 0, day 5 gives "1990/01/05", which matches the parse pattern
                        // below.
                        m_etModifyBirth
                                .setText(String.format("%04d/%02d/%02d", year, (month + 1), day));
                    }
                };

                Calendar datePickerCal = Calendar.getInstance();
                // If the birth field is empty or not in yyyy/MM/dd form, parsing fails and the
                // picker opens on today's date.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    datePickerCal.setTime(sdf.parse(m_etModifyBirth.getText().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DatePickerDialog pickerDialog = new DatePickerDialog(this, dateListener,
                        datePickerCal.get(Calendar.YEAR), datePickerCal.get(Calendar.MONTH),
                        datePickerCal.get(Calendar.DAY_OF_MONTH));

                pickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
                // The newest selectable date is the moment the dialog is created, so a future
                // birth date cannot be picked.
                pickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                return pickerDialog;

            case 4: // only one account allowed
                AlertDialog oneAccountAlert = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                        .setTitle(R.string.dialog_title_one_account)
                        .setMessage(R.string.dialog_message_one_account)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create();
                // This alert is shown from inside onCreateDialog, but only while the activity is
                // not finishing. OK, cancel and the back key all finish the activity.
                if (!isFinishing()) {
                    oneAccountAlert.show();
                }
                oneAccountAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            finish();
                            return true;
                        }
                        return false;
                    }
                });
                return oneAccountAlert;

            case 5: // loading
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getText(R.string.dialog_message_loading));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
                return loadingDialog;

            case 6: // sending
                ProgressDialog sendingDialog = new ProgressDialog(this);
                sendingDialog.setMessage(getText(R.string.dialog_message_sending));
                sendingDialog.setIndeterminate(true);
                sendingDialog.setCancelable(false);
                sendingDialog.setCanceledOnTouchOutside(false);
                sendingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
                return sendingDialog;
        }

        return null;
    }

    /**
     * Dismissing an id that was never shown throws IllegalArgumentException. It is ignored, so
     * this can be called for any dialog id at any time.
     */
    public void HideProgress(int dialogId) {
        try {
            dismissDialog(dialogId);
        } catch (IllegalArgumentException ex) {
            // no dialog with this id has been shown
        }
    }

    protected void KeepAccountOnDevice(boolean isActivited) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "KeepAccountOnDevice");
        boolean blTokenEmpty = true;
        String strTmpAuthToken;
        if (TextUtils.isEmpty(m_strAuthToken)) {
            blTokenEmpty = true;
            strTmpAuthToken = "";

        } else {
            blTokenEmpty = false;
            strTmpAuthToken = m_strAuthToken;
        }

        String strTmpUserID = TextUtils.isEmpty(m_strUserID) ? "" : m_strUserID.toLowerCase();

        String strTmpPassword = "";
        if (TextUtils.isEmpty(m_strPassword)) {
            strTmpPassword = "";
        } else {
            strTmpPassword = m_strPassword.toString();
        }
        final Account account = new Account(strTmpUserID,
                AddAccountActivity.getAccountType(this));
        Bundle bPostActiviated = new Bundle();
        // The activation flag is stored as the string "true" or "false", because account user data
        // holds only strings.
        bPostActiviated.putString("account_activated", Boolean.toString(isActivited));
        // addAccountExplicitly returns false when the account cannot be added, such as when it
        // already exists. In that case no token is saved, no sync setting changes and no broadcast
        // is sent.
        if (AccountManager.get(this).addAccountExplicitly(account, strTmpPassword, bPostActiviated)) {
            // The 3rd-party token fields are written only when a cloud auth token is present. The
            // cloud token is saved both as the auth token for this account type and as user data.
            if (!blTokenEmpty) {
                LogTool.i("MelroliaAccountAuthenticatorActivity", "Save Token from 3rd Party");
                AccountManager.get(this).setAuthToken(account, AddAccountActivity.getAccountType(this), strTmpAuthToken);
                AccountManager.get(this).setUserData(account, "account_3rdparty", Boolean.toString(true));
                AccountManager.get(this).setUserData(account, "account_3rdparty_authtoken", m_str3rdPartyAuthToken);
                AccountManager.get(this).setUserData(account, "account_3rdparty_type", m_str3rdPartyType);
                AccountManager.get(this).setUserData(account, "openid_3rdparty", m3rdPartyOpenId);
                AccountManager.get(this).setUserData(account, "account_3rdparty_refresh_authtoken",
                        m_str3rdPartyAuthRefreshToken);

                AccountManager.get(this).setUserData(account, "account_3rdparty_authtoken_cloud_account",
                        strTmpAuthToken);
            }

            // Sync is turned off for the account on this authority, both as syncable and as
            // automatic.
            ContentResolver.setIsSyncable(account, "com.melrolia.C2DMProxy.dummy", 0);
            ContentResolver.setSyncAutomatically(account, "com.melrolia.C2DMProxy.dummy", false);

            m_blAcocuntAdded = true;
            LogTool.i("MelroliaAccountAuthenticatorActivity", "Retry because account added");

            final Intent intentAccountAdded = new Intent("com.melrolia.AccountProxy.intent.ACCOUNTADDED");
            // The account-added broadcast is not limited to a package and also reaches stopped
            // packages. The retry broadcast below goes only to this package.
            intentAccountAdded.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            MelroliaAccountAuthenticatorActivity.this.sendBroadcast(intentAccountAdded);

            final Intent intent = new Intent("com.melrolia.AccountProxy.intent.RETRY");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(getPackageName());

            MelroliaAccountAuthenticatorActivity.this.sendBroadcast(intent);

        }

    }

}
