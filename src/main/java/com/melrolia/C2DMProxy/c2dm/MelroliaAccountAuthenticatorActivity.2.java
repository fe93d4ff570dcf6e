package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.DataCollectionAppInfoConst;
import com.melrolia.C2DMProxy.Util.DataCollectionUtil;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.cylara.AccountProxy.wxapi.WeChatControlUtils;

/**
 * Account sign-in screen. One activity instance shows a single layout, chosen in onCreate from the
 * intent action or the ui_layout extra.
 */
public class MelroliaAccountAuthenticatorActivity extends AccountAuthenticatorActivity
                                                implements View.OnClickListener {

    private AccountManager mAccountManager;
    private boolean needToConnectAfterLogin = false;    //whether need to connect after login
    private String provider = null;
    private int m_iLayout = -1;
    private boolean m_blHide = false;
    private boolean m_blStartForResult = false;
    private boolean m_blAcocuntAdded = false;
    private boolean m_blInterrupt = false;
    private AuthenticatorThread m_tProcess = null;
    private String m_strRequestSrc = null;
    private String m_strUserID = null;
    private String m_strPassword = null;
    private boolean m_blIsOOB = false;
    private boolean m_blIsPhoneNumber = false;
    private boolean m_blIsCreating = false;
    private Bundle m_bdProfile = null;
    private boolean m_bIsNotActivated = true;    
    private int m_entryPoint = ENTRY_POINT_DEFAULT;
    private RelativeLayout mQQLoginBtn = null;
    RelativeLayout m_btnWeChatSignIn;
    private boolean m_bEnableWeChat;   
    private BroadcastReceiver m_objSMSReceiver;
    public  int Brand_ID;
    public  int Brand_Sharp;
    public  int Brand_NBC;
    public  int Brand_InFocus;

    /**
     * The click listener is attached even when the button is hidden by configuration.
     */
    private void initWeChatLogin() {
        m_btnWeChatSignIn = (RelativeLayout) findViewById(
                R.id.wechat_sign_in_layout);
        m_btnWeChatSignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogTool.d("MelroliaAccountAuthenticatorActivity", "WeChatSignIn Start");
                doWeChatLogin();
            }
        });

        boolean enable_wechat = getApplicationContext().getResources().
            getBoolean(R.bool.config_wechat_login_enable);
        LogTool.d("MelroliaAccountAuthenticatorActivity", "initWeChatLogin: enable_wechat=" +enable_wechat);
        if (enable_wechat) {
            m_btnWeChatSignIn.setVisibility(View.VISIBLE);
        } else {
            m_btnWeChatSignIn.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is set before the login call, so the next onResume knows to dismiss the waiting
     * dialog.
     */
    private void doWeChatLogin() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "doWeChatLogin");
        m_bEnableWeChat = true;
        waitingFIHAccountCreate();
        WeChatControlUtils.getInstance().login(MelroliaAccountAuthenticatorActivity.this);

    }

    private void initQQLogin() {
        mQQLoginBtn = (RelativeLayout) findViewById(
                R.id.qq_sign_in_layout);
        mQQLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doQQSign();
            }
        });

        boolean enable_qq = getApplicationContext().getResources().
            getBoolean(R.bool.config_QQ_login_enable);
        LogTool.d("MelroliaAccountAuthenticatorActivity", "enable_qq=" +enable_qq);
        if (enable_qq) {
            mQQLoginBtn.setVisibility(View.VISIBLE);
        } else {
            mQQLoginBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Goes through the overridden startActivityForResult, so m_blStartForResult is set for request
     * 102.
     */
    private void doQQSign() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "doQQSign");
        Intent intent = new Intent(MelroliaAccountAuthenticatorActivity.this,
            QQLoginActivity.class);
        startActivityForResult(intent, 102);

    }    




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onCreate");

        LogTool.d("MelroliaAccountAuthenticatorActivity", "Current user = " + isCurrentUserOwner(getApplicationContext()));

        Intent intent = getIntent();
        int iLayout = R.layout.authenticator_empty;
        // The setup-wizard action forces OOBE mode and the first-sign-in layout. Only 6001 and
        // 6004 are accepted as entry points; anything else, including a missing intent, falls back
        // to 6001.
        if ("com.hmdglobal.appstore.lite.AccountProxy.action.setupwizard".equals(this.getIntent().getAction())) {
            CommonUtils.setIs_oobe(true);
            if (intent != null) {
                int entryPoint = intent.getIntExtra("EXTRA_ENTRY_POINT_FROM", 6001);

                switch (entryPoint) {
                    case 6001: 
                        CommonUtils.setEntryPointFrom(6001);
                        break;

                    case 6004:
                        CommonUtils.setEntryPointFrom(6004);
                        break;

                    default:
                        LogTool.d("MelroliaAccountAuthenticatorActivity","Unexpected entry point " +entryPoint);
                        CommonUtils.setEntryPointFrom(6001);
                        break;
                }
            } else {
                CommonUtils.setEntryPointFrom(6001);
            }

            iLayout = R.layout.authenticator_first;
            LogTool.d("MelroliaAccountAuthenticatorActivity", "oobe " +CommonUtils.isIs_oobe() +",entry point " + CommonUtils.getEntryPointFrom());
        } else {
            iLayout = intent.getIntExtra("ui_layout", R.layout.authenticator_empty);
        }

        assignBrandId();

        init();


        if (intent != null) {
            m_strUserID = intent.getStringExtra("login_account");
            m_strPassword = intent.getStringExtra("login_account_pw");
            m_blIsOOB = intent.getBooleanExtra("is_oob", false);
            m_blIsPhoneNumber = intent.getBooleanExtra("is_phonenumber", false);
            m_blIsCreating = intent.getBooleanExtra("is_creating", false);
            m_bdProfile = intent.getBundleExtra("user_profile");
            m_bIsNotActivated = intent.getBooleanExtra("is_not_activated", false);
        }

        boolean fromsavedInstance = false;
        // An empty layout means a fresh request. The requester is the referrer host and is stored
        // for later screens, OOBE is cleared, and the entry point defaults to 6002. Any other
        // layout is a follow-up screen: it reuses the stored requester, OOBE flag and entry point,
        // so the is_oob extra read above is overridden.
        if (iLayout == R.layout.authenticator_empty) {
            m_strRequestSrc = this.getReferrer().getHost();

            setAccountRequester(m_strRequestSrc);
            m_entryPoint = intent.getIntExtra("EXTRA_ENTRY_POINT_FROM", 6002);
            CommonUtils.setIs_oobe(false);
            CommonUtils.setEntryPointFrom(m_entryPoint);
        } else {
            m_strRequestSrc = getAccountRequester();
            m_blIsOOB = CommonUtils.isIs_oobe();
            m_entryPoint = CommonUtils.getEntryPointFrom();
            fromsavedInstance = true;
        }

        LogTool.d("MelroliaAccountAuthenticatorActivity", "onCreate: m_strRequestSrc = " +m_strRequestSrc);
        updateActionBar(true, m_blIsOOB);
        updateStatusBarColor(m_blIsOOB);
        updateNavigationBarColor();
        // The password is logged only as present or absent.
        LogTool.d("MelroliaAccountAuthenticatorActivity",
                "onCreate - UserID: " + m_strUserID +
                ", PW: " + !TextUtils.isEmpty(m_strPassword) +
                ", Is OOB: " + m_blIsOOB +
                ", Is PN: " + m_blIsPhoneNumber +
                ", Is Creating: " + m_blIsCreating +
                ", iLayout: " + getLayoutName(iLayout) +
                ", Is Not Activated: " + m_bIsNotActivated +
                ", get Entry Point: " + m_entryPoint +","
                +fromsavedInstance
        );
        DataCollectionUtil.doDataCollectSendEvent("MelroliaAccountAuthenticatorActivity", this.getApplicationContext(), 3134, 31017, "");

        // The split-screen check runs before any UI is built. isSplitScreen() has already
        // cancelled and finished the activity, but super.onCreate() must still be called on every
        // return path, or the framework throws SuperNotCalledException.
        if(isSplitScreen()) {
            super.onCreate(savedInstanceState);
            return;
        }

        // If an account of this type already exists, the sign-in layouts are not shown.
        // Create-account actions are redirected: entry points 6004 and 6003 return through the
        // restore result, and any other entry point opens the account settings proxy. Any other
        // action queues AuthenticatorThread mode 6, which onResume starts. No UI is built on this
        // path.
        if (mAccountManager.getAccountsByType(AddAccountActivity.getAccountType(this)).length > 0) {
            if (iLayout == R.layout.authenticator_empty ||
                iLayout == R.layout.authenticator_input_account ||
                iLayout == R.layout.authenticator_sign ||
                iLayout == R.layout.authenticator_logining) {
                if ("com.cylara.AccountProxy.action.createaccount".equals(this.getIntent().getAction()) ||
                    "com.melrolia.AccountProxy.action.createaccount".equals(this.getIntent().getAction()) ||
                    "com.nokia.AccountProxy.action.createaccount".equals(this.getIntent().getAction()) ||
                    getResources().getString(R.string.settings_create_account_action).equals(this.getIntent().getAction())) {
                    if (m_entryPoint == 6004 ||
                            m_entryPoint == 6003) {
                        CommonUtils.handleRestoreForwardResult(this, "restore_from_account");
                    } else {
                        Intent intent_tmp = new Intent("com.hmdglobal.appstore.lite.accountproxy.SettingAccountProxy");
                        startActivity(intent_tmp);
                    }
                } else {
                    m_tProcess = new AuthenticatorThread(MelroliaAccountAuthenticatorActivity.this, 6);
                }

                super.onCreate(savedInstanceState);
                return;
            }
        }

        // This is reached only when no account exists yet, or when the layout is not one of the
        // sign-in layouts checked above.
        initUI(iLayout, intent);

        // Logins requested from the intro page start only after initUI(), so the layout they rely
        // on already exists.
        if("com.hmdglobal.appstore.lite.AccountProxy.action.handle.wechatlogin".equals(getIntent().getAction())) {
            LogTool.d("MelroliaAccountAuthenticatorActivity", "handle.wechatlogin from intro page");
            doWeChatLogin();
        }

        if("com.hmdglobal.appstore.lite.AccountProxy.action.handle.qqlogin".equals(getIntent().getAction())) {
            LogTool.d("MelroliaAccountAuthenticatorActivity", "handle.qqlogin from intro page");
            doQQSign();
        }

        super.onCreate(savedInstanceState);
    }


    /**
     * Multi-window exists only from API 24. When true, this has already set RESULT_CANCELED, shown
     * a toast and finished the activity, so callers must stop their own setup.
     */
    protected boolean isSplitScreen() {
        if (Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode()) {
            setResult(RESULT_CANCELED);
            Toast.makeText(this, R.string.split_window_not_support_tip, Toast.LENGTH_LONG).show();
            finish();
            return true;
        }

        return false;
    }

    /**
     * On O and later the bar colour is the same in and out of OOBE. In OOBE, Home/Up is disabled
     * on every API level. Returns without change when the window has no action bar.
     */
    private void updateActionBar(boolean blShow, boolean isOOB) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.action_bar_color_O)));
            if (isOOB) {
               actionBar.setHomeButtonEnabled(false);
               actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
               actionBar.setHomeButtonEnabled(true);
               actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else {
            if (isOOB) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.action_bar_color_OOBE)));
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.action_bar_color)));
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        if (blShow) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * Below O, the translucent-status flag must be cleared and system-bar backgrounds enabled, or
     * setStatusBarColor has no effect.
     */
    private void updateStatusBarColor(boolean isOOB){
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isOOB) {
                 window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_OOBE));
                 getWindow().getDecorView().setSystemUiVisibility(16);
            } else {
                 window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_O));
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                      getWindow().getDecorView().setSystemUiVisibility(16);
                 }
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (isOOB) {
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_OOBE));
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        }
    }

    private void updateNavigationBarColor() {
        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.setNavigationBarColor(getResources().getColor(R.color.navigation_bar_color_O));
        }
    }

    private void assignBrandId() {
        Brand_ID = getBaseContext().getResources().getInteger(R.integer.BrandName);
        Brand_Sharp = getBaseContext().getResources().getInteger(R.integer.BrandName_SHARP);
        Brand_NBC = getBaseContext().getResources().getInteger(R.integer.BrandName_NBC);
        Brand_InFocus = getBaseContext().getResources().getInteger(R.integer.BrandName_InFocus);
    }

  
    @Override
    protected void onPause() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onPause - " + getLayoutName(m_iLayout));

        // Cleared on every pause, so a request flagged earlier does not outlive this pause.
        m_blStartForResult = false;

        onPauseDisableUnderlineColor();


        super.onPause();
    }


    /**
     * Only the first-sign-in and input-account layouts have fields to reset; for any other layout
     * this does nothing.
     */
    private void onPauseDisableUnderlineColor() {
        if(m_iLayout == R.layout.authenticator_first) {
            EditText edViewNBC_1st = (EditText) findViewById(R.id.authenticator_first_et_input_phone_and_mail);
            EditText edViewNBC_1st_password = (EditText) findViewById(R.id.authenticator_first_et_input_password);
            CommonUtils.disableEditTextHighlighUnderlineColor(edViewNBC_1st, edViewNBC_1st_password);

        }
        else if (m_iLayout == R.layout.authenticator_input_account) {
            EditText edViewNBC_create_phone_and_mail = (EditText) findViewById(R.id.authenticator_input_account_et_phone_and_mail);
            EditText edViewNBC_create_phone_only_phone = (EditText) findViewById(R.id.authenticator_input_account_et_only_phone);
            EditText edViewNBC_create_phone = (EditText) findViewById(R.id.authenticator_input_account_et_phone);
            EditText edViewNBC_create_mail = (EditText) findViewById(R.id.authenticator_input_account_et_email);
            EditText edViewNBC_create_password = (EditText) findViewById(R.id.authenticator_input_account_et_password);
            EditText edViewNBC_create_password_again = (EditText) findViewById(R.id.authenticator_input_account_et_again);
            CommonUtils.disableEditTextHighlighUnderlineColor(
                    edViewNBC_create_phone_and_mail, edViewNBC_create_phone_only_phone,edViewNBC_create_phone,
                    edViewNBC_create_mail, edViewNBC_create_password, edViewNBC_create_password_again);

        }
    }

    @Override
    protected void onResume() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onResume - " + getLayoutName(m_iLayout) + ", m_blHide: " + m_blHide + ", m_blStartForResult: " + m_blStartForResult);
        // The bind request and provider are read from the intent again on every resume.
        needToConnectAfterLogin = getIntent().getBooleanExtra("NEED_BIND", false);
        provider = getIntent().getStringExtra("PROVIDER");
        if (needToConnectAfterLogin) {
            Intent intent = new Intent();
            intent.putExtra("SENDER_NAME", "iqiyi");
            String sender = intent.getStringExtra("SENDER_NAME");
            DataCollectionAppInfoConst.setSender("MelroliaAccountAuthenticatorActivity", intent);
        }

        m_blStartForResult = false;

        RelativeLayout btn_wechat_login_layout = (RelativeLayout) findViewById(R.id.authenticator_first_button_relative_nbc);
        if(getIntent().getBooleanExtra("hide_foot_bar", false)) {
            findViewById(R.id.authenticator_first_foot_bar_sharp).setVisibility(View.GONE);
            findViewById(R.id.authenticator_first_foot_bar_relative).setVisibility(View.GONE);
            btn_wechat_login_layout.setVisibility(View.GONE);
        }

        if (m_iLayout == R.layout.authenticator_success || m_iLayout == R.layout.authenticator_logining) {
            updateActionBar(false, m_blIsOOB);
            updateStatusBarColor(m_blIsOOB);

        }
        else if (m_iLayout == R.layout.authenticator_empty) {
            // Empty layout: after an interruption, NotCompleteActivity is shown with request code
            // 2. Otherwise the mode-7 thread is created only once, because m_tProcess is reused on
            // later resumes.
            if (m_blInterrupt) {   
                Intent intent = new Intent(this, NotCompleteActivity.class);
                intent.putExtra("is_oob", m_blIsOOB);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 2);    
            } else if (m_tProcess == null) {    
                m_tProcess = new AuthenticatorThread(MelroliaAccountAuthenticatorActivity.this, 7);
            }

            updateActionBar(false, m_blIsOOB);
            updateStatusBarColor(m_blIsOOB);
        } else if (m_iLayout == R.layout.authenticator_first) {
            // m_bEnableWeChat is set by doWeChatLogin() before it leaves for WeChat. Returning
            // here dismisses the waiting dialog that call opened, and clears the flag so the
            // dialog is dismissed only once.
            if (m_bEnableWeChat == true) {
                dismissWaitingFIHAccountCreate();
                m_bEnableWeChat = false;
            }
            updateActionBar(false, m_blIsOOB);
            updateStatusBarColor(m_blIsOOB);

            set_authenticator_first_LayoutEnable();
            set_authenticator_first_LayoutVisible();


        } else if (m_iLayout == R.layout.authenticator_sign) {

            if (m_bEnableWeChat == true) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dismissWaitingFIHAccountCreate();
                m_bEnableWeChat = false;
            }
        } else if (m_iLayout == R.layout.authenticator_input_account){
            if (m_bEnableWeChat == true) {
                dismissWaitingFIHAccountCreate();
                m_bEnableWeChat = false;
            }
        }


        // A Thread can be started only once, so the thread is started only while it is still NEW
        // and not running. This starts the thread created in onCreate (mode 6) or earlier in
        // onResume (mode 7) on the first resume, and does nothing on later resumes.
        if (m_tProcess != null && !m_tProcess.IsRun() && m_tProcess.getState() == Thread.State.NEW)
            m_tProcess.StartThread();

        // A pending SNS login is kept in preferences, so it survives the activity being recreated.
        // While the flag stays true, every resume shows the waiting dialog and sends the stored
        // tokens again. Missing tokens are sent as empty strings. The log shows only whether each
        // token is present.
        SharedPreferences readSp = getSharedPreferences("sns_login.prefs", Context.MODE_PRIVATE);
        boolean isProcessingSNSLogin = readSp.getBoolean("sns_login", false);
        LogTool.d("MelroliaAccountAuthenticatorActivity", "isProcessingSNSLogin=" + isProcessingSNSLogin);
        if (isProcessingSNSLogin) {
            waitingFIHAccountCreate();
            String accessToken = readSp.getString("sns_login_bundle_token", "");
            String refreshToken = readSp.getString("sns_login_bundle_refresh_token", "");
            String accountType = readSp.getString("sns_login_bundle_account_type", "");
            String openID = readSp.getString("sns_login_bundle_token_open_id", "");
            LogTool.d("MelroliaAccountAuthenticatorActivity", "PROCESS_SNS_LOGIN: accessToken=" + !TextUtils.isEmpty(accessToken) + ", " +
                "accountType=" + accountType + ", " +
                "openID=" + openID+", refreshToken"+!TextUtils.isEmpty(refreshToken));
            sendLoginResultToServer(accessToken, accountType, openID,refreshToken);  
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onDestroy - " + getLayoutName(m_iLayout) + ", m_blHide: " + m_blHide);

        // The SMS receiver may never have been registered. In that case unregisterReceiver throws,
        // and the exception is ignored.
        try {
            unregisterReceiver(m_objSMSReceiver);
        } catch (Exception e) {}

        // Dialog ids 1 through 6 are dismissed. dismissDialog throws IllegalArgumentException for
        // an id that was never shown, so each id is tried on its own.
        for (int i=1; i<7; i++) {
            try {
                dismissDialog(i);
            } catch (IllegalArgumentException e) {}
        }

        System.gc();

        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "startActivityForResult - " + getLayoutName(m_iLayout) + ", requestCode: " + requestCode);
        m_blStartForResult = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        LogTool.d("MelroliaAccountAuthenticatorActivity","finish " +getLayoutName(m_iLayout));
        Account[] accounts = AccountManager.get(this).getAccountsByType(AddAccountActivity.getAccountType(this));
        if (m_blAcocuntAdded && accounts.length > 0) {
            m_blAcocuntAdded = false;
            LogTool.i("MelroliaAccountAuthenticatorActivity", "setAccountAuthenticatorResult in finish");
            Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AddAccountActivity.getAccountType(this));
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back-key rules by layout. On the first screen, outside OOBE it closes all activities,
        // and in OOBE it finishes with result 306. The checking, logining and success screens
        // consume Back and do nothing. The not-available and modify screens hand closeAllActivity
        // the input-account layout.
        if (m_iLayout == R.layout.authenticator_first) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!m_blIsOOB) {
                    closeAllActivity(-1, null);
                } else {
                    setResult(306);
                    finish();
                }

                return true;
            }

        } else if (m_iLayout == R.layout.authenticator_activate_email) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeAllActivity(-1, null);
                return true;
            }

        } else if (m_iLayout == R.layout.authenticator_checking) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }

        } else if (m_iLayout == R.layout.authenticator_logining) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }

        } else if (m_iLayout == R.layout.authenticator_success) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }

        } else if (m_iLayout == R.layout.authenticator_not_available) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeAllActivity(R.layout.authenticator_input_account, null);
                return true;
            }

        } else if (m_iLayout == R.layout.authenticator_modify) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeAllActivity(R.layout.authenticator_input_account, null);
                return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
}
