package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.HttpConst;

/**
 * Authenticator activity that swaps between layouts in place (first page, sign, logining,
 * checking, success, activation, modify) instead of starting new activities. m_iLayout always
 * holds the layout currently shown.
 */
public class MelroliaAccountAuthenticatorActivity extends AccountAuthenticatorActivity implements android.view.View.OnClickListener {
    public int Brand_ID;

    public int Brand_NBC;

    private String provider = null;

    private AccountManager mAccountManager;

    private TextView m_tvActivateEmailError;

    private int m_iLayout = -1;

    private boolean m_blInterrupt = false;

    private AuthenticatorThread m_tProcess = null;

    private String m_strUserID = null;

    private String m_strPassword = null;

    private boolean m_blIsOOB = false;

    private boolean m_blIsPhoneNumber = false;

    private boolean isAutoBackup = false;


    /**
     * When set, finishing the success page also requests a third-party connect for provider.
     */
    private boolean needToConnectAfterLogin = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onSaveInstanceState - " + getLayoutName(this.m_iLayout));

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onRestoreInstanceState - " + getLayoutName(this.m_iLayout));
        this.m_blInterrupt = true;

        if (this.m_iLayout != R.layout.authenticator_empty)
            this.closeAllActivity(-1, null);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onUserLeaveHint - " + getLayoutName(this.m_iLayout));

        super.onUserLeaveHint();

        if (this.m_iLayout == -1)
            this.closeAllActivity(-1, null);
    }

    // //////////////////////////////////////////////////////////////////////
    protected String getLayoutName(int id) {
        if (id == -1)
            return "-1";
        else if (id == 0)
            return "0";

        String strName = "Unknown";
        try {
            strName = this.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strName;
    }

    private void init() {

        // Set the transparent blackish side to dim.
        WindowManager.LayoutParams lpParams = this.getWindow().getAttributes();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        lpParams.dimAmount = 0.5f;
        this.getWindow().setAttributes(lpParams);

        this.mAccountManager = AccountManager.get(this);
    }

    // ///////////////////////////////////////////////////////////////////////
    protected void initUI(int id, Intent itSrc) {
        this.m_iLayout = id;
        if (this.m_iLayout != 0)
            LogTool.d("MelroliaAccountAuthenticatorActivity", "initUI - " + getLayoutName(this.m_iLayout));
        this.setContentView(id);

        // Initial UI depend on the layout
        if (id == R.layout.authenticator_empty) {
            // do nothing
        } else if (id == R.layout.authenticator_first) {
            initFirstCommonUI();
            initFirstUI();
        } else if (id == R.layout.authenticator_sign) {
            initSignUI(itSrc);
            this.setTitle(R.string.title_log_in);
        } else if (id == R.layout.authenticator_logining) {
            this.setTitle(R.string.title_login_account);

            final Button btnCancel = (Button) this
                    .findViewById(R.id.authenticator_logining_btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!btnCancel.isEnabled())
                        return;
                    synchronized (MelroliaAccountAuthenticatorActivity.this) {
                        if (!btnCancel.isEnabled())
                            return;
                        btnCancel.setEnabled(false);
                    }

                    // Cancelling a login goes back to the first page when Brand_ID equals
                    // Brand_NBC, and to the sign page otherwise.
                    if (Brand_ID == Brand_NBC) {
                        closeAllActivity(R.layout.authenticator_first, null);
                    } else {
                        closeAllActivity(R.layout.authenticator_sign, null);
                    }
                    btnCancel.setEnabled(true);
                }
            });

            // Any worker still running is cancelled before a new one is created, so only one
            // AuthenticatorThread is referenced at a time.
            if (this.m_tProcess != null && this.m_tProcess.isAlive()) {
                this.m_tProcess.Cancel();
                this.m_tProcess = null;
            }

            // Passes 1 here and 3 on the checking screen. The credentials and phone flag are the
            // values held when the screen is built.
            this.m_tProcess = new AuthenticatorThread(this, 1,
                    this.m_strUserID, this.m_strPassword, this.m_blIsPhoneNumber);
        } else if (id == R.layout.authenticator_input_account) {
            this.setTitle(R.string.title_register_by_account);
            initCreateEmailUI();
        } else if (id == R.layout.authenticator_not_available) {
            this.setTitle(R.string.title_not_available);
            initNotAvailableUI();
        } else if (id == R.layout.authenticator_checking) {
            this.setTitle(R.string.title_checking_account);

            final Button btnCancel = (Button) this
                    .findViewById(R.id.authenticator_checking_btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!btnCancel.isEnabled())
                        return;
                    synchronized (MelroliaAccountAuthenticatorActivity.this) {
                        if (!btnCancel.isEnabled())
                            return;
                        btnCancel.setEnabled(false);
                    }

                    closeAllActivity(R.layout.authenticator_input_account, null);
                    btnCancel.setEnabled(true);
                }
            });

            if (this.m_tProcess != null && this.m_tProcess.isAlive()) {
                this.m_tProcess.Cancel();
                this.m_tProcess = null;
            }

            this.m_tProcess = new AuthenticatorThread(this, 3,
                    this.m_strUserID, this.m_strPassword, this.m_blIsPhoneNumber);
        } else if (id == R.layout.authenticator_success) {
            this.setTitle(R.string.title_sign_complete);
            // For entry points 6004 and 6003 the success page is skipped and RESULT_OK is returned
            // at once. 6003 also forwards a restore request.
            int iEntryPoint = CommonUtils.getEntryPointFrom();
            if (iEntryPoint == 6004) {
                this.setResult(RESULT_OK);
                closeAllActivity(-1, null);
            } else if (iEntryPoint == 6003) {
                this.setResult(RESULT_OK);
                closeAllActivity(-1, null);
                CommonUtils.handleRestoreForwardResult(this, "restore_from_account");
            } else {
                initSignSuccessUI();
            }
        } else if (id == R.layout.authenticator_activate_email) {
            this.setTitle(R.string.title_verify_account);

            TextView tvContent = (TextView) this
                    .findViewById(R.id.authenticator_activate_email_tv_title);
            String strContent = this.getString(R.string.content_verify_account, this.m_strUserID);
            tvContent.setText(strContent);

            Button btnResend = (Button) this
                    .findViewById(R.id.authenticator_activate_email_btn_resend);
            btnResend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // m_tvActivateEmailError is assigned further down. It is already set by the
                    // time any click runs.
                    m_tvActivateEmailError.setText("");
                }
            });

            this.m_tvActivateEmailError = (TextView) this
                    .findViewById(R.id.authenticator_activate_email_tv_error);

            final Button btnOK = (Button) this.findViewById(R.id.authenticator_activate_email_btn_ok);
            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!btnOK.isEnabled())
                        return;
                    synchronized (MelroliaAccountAuthenticatorActivity.this) {
                        if (!btnOK.isEnabled())
                            return;
                        btnOK.setEnabled(false);
                    }

                    m_tvActivateEmailError.setText("");
                    btnOK.setEnabled(true);
                }
            });
        } else if (id == R.layout.authenticator_activate_phone) {
            this.setTitle(R.string.title_verify_new_phone);
            initActivatePhone();
        } else if (id == R.layout.authenticator_modify) {
            this.setTitle(R.string.title_edit_personal_profile);
            initModifyUI();
        }

    }

    /**
     * Restore runs only when success_ID is the sign layout, which is also the default, and the
     * restore_result extra is true. Setup-wizard (OOB) and normal login pass different source
     * names.
     */
    protected void startBackup() {
        Intent intent = getIntent();
        int successUiID = R.layout.authenticator_sign;
        if (intent != null) {
            successUiID = intent.getIntExtra("success_ID", successUiID);
        }
        if (successUiID == R.layout.authenticator_sign && getIntent().getBooleanExtra("restore_result", false)) {
            if (m_blIsOOB) {
                CommonUtils.handleRestore(this, "restore_from_setup_wizard");
            } else {
                CommonUtils.handleRestore(this, "restore_from_login");
            }
        }
    }

    protected void initSignSuccessUI() {
        TextView tvComplete = (TextView) this.findViewById(R.id.authenticator_success_tv_title);

        // setting the account
        TextView tvSetAccount = (TextView) this
                .findViewById(R.id.authenticator_success_tv_account_settings);
        String strSetAccount = this.getString(R.string.content_sign_account_settings,
                this.m_strUserID);
        tvSetAccount.setText(strSetAccount);
        int successUiID = R.layout.authenticator_sign;
        Intent intent = getIntent();
        if (intent != null) {
            successUiID = intent.getIntExtra("success_ID", successUiID);
        }
        // Everything below, including the button and auto-backup switch listeners, runs only when
        // GET_ACCOUNTS is granted.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (successUiID == R.layout.authenticator_sign) {
            findViewById(R.id.brand_image_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.authenticator_success_tv_title).setVisibility(View.GONE);
            findViewById(R.id.authenticator_success_ll_account_settings).setVisibility(View.VISIBLE);
            boolean restoreResult = getIntent().getBooleanExtra("restore_result", false);
            // With config_Account_UI_3 set, no restore is started from this screen.
            if (!getResources().getBoolean(R.bool.config_Account_UI_3) && restoreResult) {
                if (m_blIsOOB) {
                    CommonUtils.handleRestore(this, "restore_from_setup_wizard");
                } else {
                    CommonUtils.handleRestore(this, "restore_from_login");
                }
            }
        } else if (successUiID == R.layout.authenticator_input_account) {
            if (Brand_ID == Brand_NBC) {
                findViewById(R.id.authenticator_success_tv_title).setVisibility(View.VISIBLE);
                findViewById(R.id.brand_image_layout).setVisibility(View.GONE);
                findViewById(R.id.authenticator_success_ll_account_settings).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.authenticator_success_tv_title).setVisibility(View.VISIBLE);
                findViewById(R.id.brand_image_layout).setVisibility(View.GONE);
                findViewById(R.id.authenticator_success_ll_account_settings).setVisibility(View.GONE);
            }
        }
        Button btnComplete = (Button) this.findViewById(R.id.authenticator_success_btn_complete);
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connect activity is started with request code 99 before this activity closes
                // and returns RESULT_OK.
                if (needToConnectAfterLogin) {
                    Intent intent = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.connect_thirdparty_service_no_page");
                    intent.putExtra("NEED_BIND", true);
                    intent.putExtra("PROVIDER", provider);
                    startActivityForResult(intent, 99);
                }
                LogTool.d("MelroliaAccountAuthenticatorActivity", "btnComplete.setOnClickListener");
                // Uses the switch state at the moment of the tap.
                CommonUtils.handleAutoBackup(getApplicationContext(), isAutoBackup);
                setResult(RESULT_OK);
                getResources().getBoolean(R.bool.config_Account_UI_3);
                closeAllActivity(-1, null);
            }
        });

        Switch switchAutoBackup = (Switch) this.findViewById(R.id.authenticator_auto_backup_switch);
        boolean isAutoBackup_defaultValue = getResources().getBoolean(R.bool.config_auto_backup_default_value);
        switchAutoBackup.setChecked(isAutoBackup_defaultValue);
        // Seeded from the config default so the flag matches the switch even if the user never
        // touches it. The listener is attached after setChecked, so it does not fire for this
        // initial value.
        isAutoBackup = isAutoBackup_defaultValue;
        LogTool.d("MelroliaAccountAuthenticatorActivity", "autobackup_default_value=" + isAutoBackup_defaultValue);
        switchAutoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAutoBackup = isChecked;
            }
        });
        // The title and description act as extra tap targets for the switch.
        findViewById(R.id.authenticator_success_auto_backup_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewSetCheckBackupSwitch();
            }
        });
        findViewById(R.id.authenticator_success_auto_backup_description).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewSetCheckBackupSwitch();
            }
        });
    }

    private void textViewSetCheckBackupSwitch() {
        Switch switchAutoBackup = (Switch) this.findViewById(R.id.authenticator_auto_backup_switch);
        // toggle() also fires the change listener. Reading isChecked afterwards keeps isAutoBackup
        // in step either way.
        switchAutoBackup.toggle();
        isAutoBackup = switchAutoBackup.isChecked();
    }

    protected void initFirstCommonUI() {
        // Resets the WEB_API_DOMAIN of row _ID=1 in the provider to the default domain every time
        // the first page is built. A logged count of 0 means no row matched.
        ContentValues values = new ContentValues();
        values.put("WEB_API_DOMAIN", HttpConst.getWebApiDomainDefault(this));
        String[] arrArgs = new String[]{ "1" };
        int updateProviderNumber = getContentResolver().update(
                Uri.parse("content://com.hmdglobal.appstore.lite.AccountProxy.providers.AccountProxyContentProvider/WebAPIDomainTable"),
                values, "_ID=?",
                arrArgs);
        LogTool.d("MelroliaAccountAuthenticatorActivity", "init WebAPI domain content provider update result = "
                + updateProviderNumber);

        TextView title = (TextView) findViewById(R.id.authenticator_first_title);
        TextView subTitle = (TextView) findViewById(R.id.authenticator_first_tv_subtitle);
        // Centering is applied only when the config flag is set. Otherwise the layout's own
        // gravity stays.
        if (getResources().getBoolean(R.bool.config_enable_first_page_text_center_style)) {
            LogTool.d("MelroliaAccountAuthenticatorActivity", "config_enable_first_page_text_center_style");
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            subTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        final ImageView logo = (ImageView) findViewById(R.id.authenticator_first_tv_brand);
    }

    private void init3rdLogin() {
        final View btnlayout = findViewById(R.id.authenticator_other_login);
        // When all third-party login is disabled, the button area is hidden and the WeChat and QQ
        // handlers are never set up.
        boolean disable_3Party = getApplicationContext().getResources().getBoolean(R.bool.config_Disable_all_3party_login);
        btnlayout.setVisibility(disable_3Party ? View.GONE : View.VISIBLE);
        LogTool.d("MelroliaAccountAuthenticatorActivity", "disable_3Party=" + disable_3Party);
        if (!disable_3Party) {
            initWeChatLogin();
            initQQLogin();
        }
    }

    private void initOobeUi() {
        // The OOBE footer is shown only during the setup flow. Both of its buttons are handled by
        // this activity's onClick.
        if (CommonUtils.isIs_oobe()) {
            findViewById(R.id.authenticator_first_foot_bar_sharp).setVisibility(View.VISIBLE);
            findViewById(R.id.authenticator_first_button_relative_nbc).setVisibility(View.VISIBLE);
            RelativeLayout btnRelativePhone = (RelativeLayout)this.findViewById(R.id.authenticator_first_foot_bar_sharp);
            Button btnBack = (Button) btnRelativePhone.findViewById(R.id.next_btn);
            btnBack.setOnClickListener(this);
            TextView btnNext = (TextView) btnRelativePhone.findViewById(R.id.back_btn);
            btnNext.setOnClickListener(this);
            // The font is loaded from assets on every call. The file must exist in assets or
            // createFromAsset fails.
            Typeface tfRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            btnBack.setTypeface(tfRobotoRegular);
            btnNext.setTypeface(tfRobotoRegular);
        }
    }

    /**
     * Treats the soft keyboard as shown when the visible window frame ends more than 128 dp above
     * the root view's bottom. For example, at density 2.0 the limit is 256 px, so a heightDiff of
     * 300 counts as shown and 200 does not.
     */
    private boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 128;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // Positive when something covers the lower part of the root view. It is zero or negative
        // when the visible frame reaches the root's bottom.
        int heightDiff = rootView.getBottom() - r.bottom;
        boolean isShown = heightDiff > softKeyboardHeight * dm.density;
        LogTool.d("MelroliaAccountAuthenticatorActivity", "isKeyboardShown ? " + isShown +
                ", heightDiff:" + heightDiff + ", density:" + dm.density
                + "root view height:" + rootView.getHeight() + ", rect:" + r);
        return isShown;
    }

}
