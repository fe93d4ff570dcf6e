package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;

import java.lang.reflect.Method;

/**
 * Hosts several account screens, chosen by m_iLayout, and routes every child result through
 * onActivityResult by request code. The success screen is another instance of this activity, so
 * results can pass up a stack of these instances.
 */
public class MelroliaAccountAuthenticatorActivity extends AccountAuthenticatorActivity  implements View.OnClickListener{
    private CheckNetworkCallback mPermissionCallBack;
    private boolean needToConnectAfterLogin = false;
    private String provider = null;

    private int m_iLayout = -1;
    private TextView m_tvFirstError, m_tvInputError, m_tvSignError, m_tvModifyError;
    private boolean m_blIsCreateAccount;
    private String m_strAuthToken = null;
    private String m_strAuthRefreshToken = null;
    private String m_str3rdPartyAuthToken = null;
    private String m_str3rdPartyType = null;
    private String m_str3rdPartyAuthRefreshToken = null;
    private int m_AuthToken_expiration;
    private String m3rdPartyOpenId = null;
    private String m_strUserID = null;
    private CheckBox m_cbInputPhone;
    CheckNetworkCallback m_fnCallback = null;
    public String[] PERMISSIONS;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onActivityResult " + getLayoutName(m_iLayout) + "- requestCode: " + requestCode + ", resultCode: " + resultCode + ", data-" + data);
        super.onActivityResult(requestCode, resultCode, data);
        if (m_iLayout == R.layout.authenticator_empty) {
            LogTool.d("MelroliaAccountAuthenticatorActivity", "data = " + data);
        }
        // 600: result of the country picker
        if (requestCode == 600) {
            LogTool.d("MelroliaAccountAuthenticatorActivity", "COUNTRY_RESULT resultCode=" + requestCode + " data=" + data);
            if (resultCode == RESULT_OK && data != null) {
                String countryName = data.getStringExtra("country_name");
                String countryCode = data.getStringExtra("couttry_code");
                TextView tv = (TextView) findViewById(R.id.authenticator_country_name);
                EditText et = (EditText) findViewById(R.id.authenticator_country_code);

                    tv.setText(countryName);
                    et.setText(countryCode);

                LogTool.d("MelroliaAccountAuthenticatorActivity", "COUNTRY_RESULT country=" + countryName + " code=" + countryCode);
            }
            return;
        }
        switch (requestCode) {
            // login result
            case 0:
                if (data != null) {
                    // A result carrying both account name and type counts as a finished login. Its
                    // extras become the authenticator response, so the AccountManager caller
                    // receives them.
                    if (data.hasExtra(AccountManager.KEY_ACCOUNT_NAME) && data.hasExtra(AccountManager.KEY_ACCOUNT_TYPE)) {
                        setAccountAuthenticatorResult(data.getExtras());
                        setResult(RESULT_OK, data);
                        finish();
                    } else if (data.getBooleanExtra("process_complete", false)) {
                        int iLayout = data.getIntExtra("ui_layout", -1);
                        String error = data.getStringExtra("error_code");
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "onActivityResult - EXTRA_PROCESS_COMPLETE: "
                                + getLayoutName(m_iLayout) + "/" + getLayoutName(iLayout) +", Error: " + error);
                        // An error reported for this same layout is shown here and the screen
                        // stays open. A result for any other layout is passed to the caller and
                        // this instance closes, so stacked instances unwind one at a time.
                        if (iLayout == m_iLayout) {
                            handleErrorMsg(iLayout, error);
                            return;
                        } else {
                            setResult(resultCode, data);
                            finish();
                        }
                    }

                }
                // finish() does not return, so this check still runs after the branches above.
                if (m_iLayout == R.layout.authenticator_empty) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "onActivityResult - " + getLayoutName(m_iLayout) + "Do not permit GET_ACCOUNTS");
                        break;
                    }
                    // Only when a connect was requested before login. If an account of this type
                    // now exists, the third-party connect action starts under code 99, which no
                    // case here handles.
                    if (needToConnectAfterLogin) {
                        Account[] accounts = AccountManager.get(MelroliaAccountAuthenticatorActivity.this).getAccountsByType(
                                AddAccountActivity.getAccountType(MelroliaAccountAuthenticatorActivity.this));
                        // Zero accounts means the login created none, so nothing is started.
                        if (accounts.length != 0) {
                            Intent m_intent_common = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.connect_thirdparty_service_no_page");
                            m_intent_common.putExtra("NEED_BIND", true);
                            m_intent_common.putExtra("PROVIDER", provider);
                            startActivityForResult(m_intent_common, 99);
                        }
                    } else {
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "do nothing");
                    }
                }
                break;

            // network permission result
            case 1:
                // With no pending network check the result is dropped.
                if (m_fnCallback != null) {
                    if (resultCode == RESULT_OK) {
                        m_fnCallback.Connected();
                    } else {
                        m_fnCallback.Cancel();
                    }
                }
                break;
            // third-party server operation
            case 2:
                // Every result from the third-party server step, even RESULT_OK, reaches the
                // caller as cancelled.
                setResult(RESULT_CANCELED, data);
                closeAllActivity(-1, null);
                break;
            // third-party login
            case 100: {
                if (resultCode == RESULT_OK && data != null) {
                    m_str3rdPartyAuthToken = data.getStringExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN");
                    m_str3rdPartyType = data.getStringExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE");
                    m_str3rdPartyAuthRefreshToken = data.getStringExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN");
                    m3rdPartyOpenId =data.getStringExtra("INTENT_DATA_EXTRA_3RD_OPENID");
                    m_strAuthToken = data.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN");
                    // The expiration is 0 when the extra is absent.
                    m_AuthToken_expiration = data.getIntExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION", 0);
                    m_strAuthRefreshToken = data.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN");
                    m_strUserID = data.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID");
                    LogTool.d("MelroliaAccountAuthenticatorActivity","REQUEST_CODE_3RD_LOGIN: m_strUserID="+m_strUserID+ ", Type="+m_str3rdPartyType+", m3rdPartyOpenId="+m3rdPartyOpenId+", m_AuthToken_expiration="+ m_AuthToken_expiration);
                    // The tokens are stored on the device before the success screen opens. That
                    // screen runs with code 0, so its outcome comes back through case 0.
                    KeepAccountOnDevice(true);

                    Intent intent = new Intent();
                    intent.putExtra("login_account", m_strUserID);
                    intent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
                    intent.putExtra("ui_layout", R.layout.authenticator_success);
                    startActivityForResult(intent, 0);
                } else if (resultCode == RESULT_CANCELED) {
                    // Waiting ends on cancel with or without data. A non-empty fail string only
                    // makes the first-screen error view visible.
                    dismissWaitingFIHAccountCreate();
                    if (data != null) {
                        String strFailString = data.getStringExtra("INTENT_DATA_EXTRA_FAIL_STRING");
                        if (!TextUtils.isEmpty(strFailString)) {
                            m_tvFirstError.setVisibility(View.VISIBLE);
                        }
                        boolean gotoForgetPassword = data.getBooleanExtra("INTENT_DATA_EXTRA_SHOULD_GOTO_FORGET_PASSWORD", false);
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "gotoForgetPassword=" + gotoForgetPassword);
                        if (gotoForgetPassword) {
                            HandleForgetPasswordClick();
                        }
                    }
                }
                break;
            }
            // QQ login
            case 102: {
                // QQ hands back raw tokens. They go to the server tagged "QQ" while the waiting
                // indicator shows.
                if (resultCode == RESULT_OK && data != null) {
                    String openId = data.getStringExtra("openId");
                    String access_token = data.getStringExtra("access_token");
                    String refresh_token = data.getStringExtra("refresh_token");

                    waitingFIHAccountCreate();
                    sendLoginResultToServer(access_token, "QQ", openId, refresh_token);
                }
                break;
            }
        }
    }


    /**
     * Errors are matched against localized resource strings, so a message must equal the resource
     * text in the current locale. Null or empty does nothing. Account errors mark and focus the
     * account field, a verify failure marks the password field, and any other text is only shown.
     * Layouts other than these four are ignored.
     */
    public void handleErrorMsg(int iLayout, String strErrorMsg) {
        if (TextUtils.isEmpty(strErrorMsg)) {
            return;
        }
        // When phone and mail are not combined, the phone checkbox decides which field gets focus,
        // so m_cbInputPhone must be set by then.
        boolean blIsCombine = getResources().getBoolean(R.bool.config_combine_phone_and_mail);
        if (iLayout == R.layout.authenticator_sign) {
            EditText etMail = (EditText) findViewById(R.id.authenticator_sign_et_input_email);
            EditText etPhone = (EditText) findViewById(R.id.authenticator_sign_et_input_phone);
            EditText etPassword = (EditText) findViewById(R.id.authenticator_sign_et_input_password);
            EditText etPhoneAndMail = (EditText) findViewById(R.id.authenticator_sign_et_phone_and_mail);

            // All highlights are cleared first so that only the field tied to this error stays
            // marked.
            CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail, etPhone, etMail, etPassword);
            // The sign screen also treats an unknown account as an account-field error. The input
            // screen does not.
            if (getResources().getString(R.string.network_option_error_accountexist).equals(strErrorMsg) ||
                    getResources().getString(R.string.network_option_error_invalidaccount).equals(strErrorMsg) ||
                    getResources().getString(R.string.network_option_error_phonenumberformaterror).equals(strErrorMsg) ||
                    getResources().getString(R.string.input_error_account_unknown).equals(strErrorMsg)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPhoneAndMail, etPhone, etMail);
                if (blIsCombine) {
                    etPhoneAndMail.requestFocus();
                } else if (m_cbInputPhone.isChecked()) {
                    etPhone.requestFocus();
                } else {
                    etMail.requestFocus();
                }
            } else if (getResources().getString(R.string.network_option_error_accountverifyfail).equals(strErrorMsg)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPassword);
                etPassword.requestFocus();
            }

            if (m_tvSignError != null) {
                m_tvSignError.setText(strErrorMsg);
            }
        } else if (iLayout == R.layout.authenticator_input_account) {
            EditText etPhoneAndMail = (EditText) findViewById(R.id.authenticator_input_account_et_phone_and_mail);
            EditText etPhone = (EditText) findViewById(R.id.authenticator_input_account_et_phone);
            EditText etPhoneOnly = (EditText) findViewById(R.id.authenticator_input_account_et_only_phone);
            EditText etMail = (EditText) findViewById(R.id.authenticator_input_account_et_email);
            EditText etPassword = (EditText) findViewById(R.id.authenticator_input_account_et_password);

            CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail, etPhone, etPhoneOnly, etMail, etPassword);
            if (getResources().getString(R.string.network_option_error_accountexist).equals(strErrorMsg) ||
                    getResources().getString(R.string.network_option_error_invalidaccount).equals(strErrorMsg) ||
                    getResources().getString(R.string.network_option_error_phonenumberformaterror).equals(strErrorMsg)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPhoneAndMail, etPhone, etPhoneOnly, etMail);
                if (blIsCombine) {
                    etPhoneAndMail.requestFocus();
                } else if (m_cbInputPhone.isChecked()) {
                    etPhone.requestFocus();
                } else {
                    etMail.requestFocus();
                }
            } else if (getResources().getString(R.string.network_option_error_accountverifyfail).equals(strErrorMsg)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPassword);
                etPassword.requestFocus();
            }

            if (m_tvInputError != null) {
                m_tvInputError.setText(strErrorMsg);
            }
        } else if (iLayout == R.layout.authenticator_modify) {
            if (m_tvModifyError != null) {
                m_tvModifyError.setText(strErrorMsg);
            }
        } else if (iLayout == R.layout.authenticator_first) {
            EditText etPhoneAndMail = (EditText) findViewById(R.id.authenticator_first_et_input_phone_and_mail);
            EditText etPassword = (EditText) findViewById(R.id.authenticator_first_et_input_password);

            CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail, etPassword);
            if (getResources().getString(R.string.network_option_error_accountexist).equals(strErrorMsg) ||
                    getResources().getString(R.string.network_option_error_invalidaccount).equals(strErrorMsg) ||
                    getResources().getString(R.string.network_option_error_phonenumberformaterror).equals(strErrorMsg)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPhoneAndMail);
                etPhoneAndMail.requestFocus();
            } else if (getResources().getString(R.string.network_option_error_accountverifyfail).equals(strErrorMsg)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPassword);
                etPassword.requestFocus();
            }

            if (m_tvFirstError != null) {
                m_tvFirstError.setText(strErrorMsg);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        boolean flag = true;
        // Empty arrays arrive when the request is interrupted, and nothing is decided then.
        if (grantResults == null || grantResults.length == 0) {
            LogTool.d("MelroliaAccountAuthenticatorActivity", "onRequestPermissionsResult: grantResults not exist");
            return;
        }
        if (permissions == null || permissions.length == 0) {
            LogTool.d("MelroliaAccountAuthenticatorActivity", "onRequestPermissionsResult: permissions not exist");
            return;
        }
        switch (requestCode) {
            // request from the manage-permission flow
            case 0:
                // flag stays true only if every entry in PERMISSIONS is granted, whatever this
                // request covered.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    for (int i=0; i < PERMISSIONS.length; i++)
                    {
                        int temp = checkSelfPermission(PERMISSIONS[i]);
                        if(temp!= PackageManager.PERMISSION_GRANTED)
                            flag = false;

                    }
                }
                // Only the first requested permission drives the outcome.
                if (permissions[0].equals(Manifest.permission.GET_ACCOUNTS)&&
                        flag) {
                    onPermissionGranted();
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        permissions[0].equals(Manifest.permission.READ_SMS)) {
                    if(m_iLayout == R.layout.authenticator_activate_phone) {
                        onGetVerifyCodeClicked();
                    }
                } else if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    showManageSettingsDialog();
                }
                break;
            // request from the allow-permission dialog
            case 1:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    for (int i=0; i < PERMISSIONS.length; i++)
                    {
                        int temp = checkSelfPermission(PERMISSIONS[i]);
                        if(temp!= PackageManager.PERMISSION_GRANTED)
                            flag = false;

                    }
                }
                // This path has no settings fallback. READ_SMS granted outside phone activation
                // continues with the network check.
                if (permissions[0].equals(Manifest.permission.GET_ACCOUNTS)&&
                        flag) {
                    onPermissionGranted();
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        permissions[0].equals(Manifest.permission.READ_SMS)) {
                    if(m_iLayout == R.layout.authenticator_activate_phone) {
                        onGetVerifyCodeClicked();
                    } else {
                        onPermissionGranted();
                    }
                }
                break;
        }
    }

    /**
     * Resumes the network check that was paused for permissions, with the callback saved for that.
     */
    private void onPermissionGranted() {
        CheckNetworkAvailable(mPermissionCallBack);
    }

    private void showManageSettingsDialog() {
        if (isFinishing()) {
            return;
        }
        // The dialog is not cancelable, so only its buttons close it. Cancel just dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
            .setTitle(getString(R.string.brand_account))
            .setMessage(String.format(getString(R.string.permission_dialog_manage_permission), getString(R.string.brand_account)))
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // This uses the overridden getPackageName(), so settings opens for that fixed
                    // package. Its result under code 99 is not handled.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, 99);
                }
            })
            .setNegativeButton(getString(R.string.permission_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            })
            .setCancelable(false).show();
        dialog.setCanceledOnTouchOutside(false);
    }

    @TargetApi(23)
    public void showRequirePermissionDialog(final String permission) {
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setTitle(getString(R.string.brand_account))
                .setMessage(getString(R.string.permission_dialog_allow_permission))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (permission.equals(Manifest.permission.READ_SMS)) {
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_SMS},
                                    1);
                        } else {
                            requestPermissions(
                                    PERMISSIONS,
                                    1);
                        }
                    }
                })
                .setCancelable(false).show();
        dialog.setCanceledOnTouchOutside(false);
    }

    public boolean getIsCreateAccount() {
        return m_blIsCreateAccount;
    }

    /**
     * Sets whether is to create a new account or not.
     * @param isCreate  <strong>true</strong>, create a new account.<br/>
     *                  <strong>false</strong>, update an account.
     */
    public void setIsCreateAccount(boolean isCreate) {
        m_blIsCreateAccount = isCreate;
    }

    /**
     * Returns the first permission that needs a rationale, under "need_permission_rationale_name".
     * Below Android M the flag is always false.
     */
    public Bundle shouldShowRequirePermission(String[] permissions) {
        Bundle bundle = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (shouldShowRequestPermissionRationale(permission)) {
                    bundle.putBoolean("need_permission_rationale", true);
                    bundle.putString("need_permission_rationale_name", permission);
                    return bundle;
                }
            }
        }
        bundle.putBoolean("need_permission_rationale", false);
        return bundle;
    }

    /**
     * Every getPackageName() call on this activity gets this fixed name, the settings intent above
     * included.
     */
    @Override
    public String getPackageName() {
        return "com.hmdglobal.appstore.lite";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // On phone activation, Up returns to the input-account screen instead of just
            // finishing.
            if(m_iLayout == R.layout.authenticator_activate_phone) {
                closeAllActivity(R.layout.authenticator_input_account, null);
            }
            else {
                finish();
            }
        }
        // super still runs after Up is handled.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back from phone activation goes to the input-account screen. Back anywhere else reports
        // cancel to the caller.
        if(m_iLayout == R.layout.authenticator_activate_phone) {
            closeAllActivity(R.layout.authenticator_input_account, null);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Keeps the SMS countdown and activation id in "sns_login.prefs". apply() writes in the
     * background.
     */
    public void setSMSCurrentUser(long mSecond,String id) {
        SharedPreferences preferences = getSharedPreferences("sns_login.prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("sns_countdown_time",mSecond);
        editor.putString("sns_activate_id",id);
        editor.apply();
    }

    public void setAccountRequester(String accountRequester) {
        SharedPreferences preferences = getSharedPreferences("login.prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("login_requester", accountRequester);
        editor.apply();
    }

    public String getAccountRequester() {
        SharedPreferences preferences = getSharedPreferences("login.prefs",
                Context.MODE_PRIVATE);
        // The result is "" when no requester was stored.
        return preferences.getString("login_requester", "");
    }

    /**
     * getUserHandle is looked up by reflection, and user id 0 counts as the owner. Any failure
     * there, such as a missing method or a denied call, returns false.
     */
    private boolean isCurrentUserOwner(Context ctx) {
        try {
            Method m = UserManager.class.getMethod("getUserHandle");
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            int userid = (Integer) m.invoke(um);
            return userid == 0;
        } catch (Exception e) {
            return false; // Could not get information, assume not owner
        }
    }

    /**
     * Outcome of a network check. Request code 1 calls Connected on RESULT_OK and Cancel
     * otherwise.
     */
    public interface CheckNetworkCallback {
        void Cancel();

        void Connected();
    }

}
