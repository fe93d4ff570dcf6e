package com.melrolia.C2DMProxy.c2dm;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.c2dm.forgot.ForgotPasswordActivity;
import com.melrolia.C2DMProxy.c2dm.setupwizard.TermOfServiceActivity;

/**
 * Account authenticator screen with sign-in, registration and forgot-password entries. Each entry
 * disables its own control against repeated clicks, checks runtime permissions on API 23 and up,
 * then checks the network before acting.
 */
public class MelroliaAccountAuthenticatorActivity extends AccountAuthenticatorActivity implements OnClickListener {
    private boolean m_blIsCreateAccount;

    private boolean m_blIsOOB = false;

    private Button m_btnSign_sharp;
    private ScrollView m_sharpScoll;
    private TextView m_btnInput_sharp;
    private TextView m_btnForgotPassword_sharp;
    private TextView m_tvFirstError;

    private TextWatcher mInputAccountTextWatcher;

    public int Brand_NBC;
    public int Brand_ID;

    public String[] PERMISSIONS;

    /**
     * Used both for the network check and for the action that waits on a permission answer.
     * Connected runs the action; Cancel lets the caller undo UI state.
     */
    public interface CheckNetworkCallback {
        void Connected();

        void Cancel();
    }
    private CheckNetworkCallback mPermissionCallBack;

    protected void initFirstUI() {
        init3rdLogin();
        initOobeUi();

        m_sharpScoll = (ScrollView) findViewById(R.id.sharp_scrollview);
        final ViewGroup otherLogin = (ViewGroup) findViewById(R.id.authenticator_other_login);
        final EditText etPhoneAndMail = (EditText) findViewById(R.id.authenticator_first_et_input_phone_and_mail);
        etPhoneAndMail.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                // While the keyboard is up, the third-party login row is hidden and the view
                // scrolls to the bottom so the focused account field stays visible. When the
                // keyboard closes, a config flag decides whether the row comes back.
                if(isKeyboardShown(etPhoneAndMail.getRootView())) {
                    if (etPhoneAndMail.hasFocus()) {
                        m_sharpScoll.fullScroll(View.FOCUS_DOWN);
                    }
                    otherLogin.setVisibility(View.GONE);
                }else{
                    boolean disableAllThirdpartyLogin = getApplicationContext().getResources().getBoolean(R.bool.config_Disable_all_3party_login);
                    otherLogin.setVisibility(!disableAllThirdpartyLogin?View.VISIBLE:View.GONE);
                }
            }
        });

        final EditText etPassword = (EditText) findViewById(R.id.authenticator_first_et_input_password);
        String strHint_front = getResources().getString(R.string.hint_input_password_front);
        String strHint_back  = getResources().getString(R.string.hint_input_password_back );
        SpannableString spannableStringHint_front = new SpannableString(strHint_front);
        SpannableString spannableStringHint_back = new SpannableString(strHint_back);
        // Example: a front text of "Password" (length 8) styles the range 0..8 as the main hint.
        // The range 8..end, which holds the three spaces and the back text, is drawn at 0.8 size
        // in the helper color.
        SpannableString strHint = new SpannableString(strHint_front + "   " + strHint_back);

        // getColor(int) on the activity needs API 23, so older devices get the combined hint
        // without size or color spans.
        if (Build.VERSION.SDK_INT >= 23) {
            strHint.setSpan(new RelativeSizeSpan((float)1.0), 0, strHint_front.length(), 0);
            strHint.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_hint_text_color)), 0, strHint_front.length(), 0);
            strHint.setSpan(new RelativeSizeSpan((float)0.8), strHint_front.length() , strHint.length(), 0);
            strHint.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_helper_text_color)), strHint_front.length() , strHint.length(), 0);
        }
        etPassword.setHint(strHint);
        etPhoneAndMail.addTextChangedListener(mInputAccountTextWatcher);
        etPassword.addTextChangedListener(mInputAccountTextWatcher);

        TextView tv_privay_text = (TextView) findViewById(R.id.authenticator_first_privacy_text);
        tv_privay_text.setMovementMethod(LinkMovementMethod.getInstance());
        tv_privay_text.setText(Html.fromHtml(getString(R.string.welcome_hmd_term_of_use)));
        tv_privay_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MelroliaAccountAuthenticatorActivity.this, TermOfServiceActivity.class);
                // Uses request code 99, the same code the forgot-password screen uses, so results
                // from the two cannot be told apart by code.
                startActivityForResult(intent, 99);
            }
        });

        final CheckBox authenticator_first_cb_input_password = (CheckBox) findViewById(R.id.authenticator_first_cb_input_password);
        authenticator_first_cb_input_password.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | (authenticator_first_cb_input_password.isChecked() ?
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                        InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Switching the input type between password variations can change the font, so the
                // default typeface is set again after each toggle.
                etPassword.setTypeface(Typeface.DEFAULT);
                // Puts the cursor back at the end of the text after the input type changes.
                etPassword.setSelection(etPassword.getText().length());
            }
        });

        m_tvFirstError = (TextView) findViewById(R.id.authenticator_first_tv_error);

        m_btnSign_sharp = (Button)findViewById(R.id.authenticator_sign_btn_login);
        m_btnSign_sharp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cheap check runs before taking the lock; the check inside the lock is the
                // one that decides.
                if(m_btnSign_sharp.isEnabled() == false){
                    return;
                }
                // Lock and wait releasing lock to avoid multi-click will trigger multi activity.
                synchronized (MelroliaAccountAuthenticatorActivity.this) {
                    if (m_btnSign_sharp.isEnabled() == false) {
                        return;
                    }
                    m_btnSign_sharp.setEnabled(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean havepermission = true;
                    // The loop does not stop at the first missing permission; any one denied entry
                    // makes havepermission false. An empty PERMISSIONS array counts as all
                    // granted.
                    for (int i = 0; i < PERMISSIONS.length; i++) {
                        String permission = PERMISSIONS[i];
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            havepermission = false;
                        }
                    }
                    if (!havepermission) {
                        // Nothing here calls the stored callback. It holds the action to run once
                        // the permission answer arrives, and it replaces any callback left over
                        // from an earlier click.
                        mPermissionCallBack = new CheckNetworkCallback() {
                            @Override
                            public void Connected() {
                                HandleLoginAccountClick();
                            }

                            @Override
                            public void Cancel() {
                            }
                        };
                        Bundle permissionstatus = shouldShowRequirePermission(PERMISSIONS);
                        if (permissionstatus.getBoolean("need_permission_rationale")) {
                            showRequirePermissionDialog(permissionstatus.getString("need_permission_rationale_name"));
                            // Sign-in waits for the permission answer, so the button is re-enabled
                            // here to let the user press it again after granting.
                            m_btnSign_sharp.setEnabled(true);
                            return;
                        } else {
                            requestPermissions(PERMISSIONS, 0);
                            m_btnSign_sharp.setEnabled(true);
                            return;
                        }
                    }
                }
                CheckNetworkAvailable(new CheckNetworkCallback(){
                    @Override
                    public void Connected() {
                        HandleLoginAccountClick();
                    }
                    @Override
                    public void Cancel() {
                    }
                });
            }
        });
        
        m_btnInput_sharp = (TextView)findViewById(R.id.authenticator_register);
        m_btnInput_sharp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // This is set before the enabled check, so it becomes true even when the click is
                // then ignored.
                m_blIsCreateAccount = true;
                synchronized (MelroliaAccountAuthenticatorActivity.this) {
                    if (m_btnInput_sharp.isEnabled() == false) {
                        return;
                    }
                    m_btnInput_sharp.setEnabled(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean havepermission = true;
                    for (int i = 0; i < PERMISSIONS.length; i++) {
                        String permission = PERMISSIONS[i];
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            havepermission = false;
                        }
                    }
                    if (!havepermission) {
                        mPermissionCallBack = new CheckNetworkCallback() {
                            @Override
                            public void Connected() {
                                HandleCreateAccountClick();
                            }

                            @Override
                            public void Cancel() {
                            }
                        };
                        Bundle permissionstatus = shouldShowRequirePermission(PERMISSIONS);
                        if (permissionstatus.getBoolean("need_permission_rationale")) {
                            showRequirePermissionDialog(permissionstatus.getString("need_permission_rationale_name"));
                            return;
                        } else {
                            requestPermissions(PERMISSIONS, 0);
                            return;
                        }
                    }
                }
                CheckNetworkAvailable(new CheckNetworkCallback(){
                    @Override
                    public void Connected() {
                        HandleCreateAccountClick();
                    }
                    @Override
                    public void Cancel() {
                    }
                });
            }
        });

        m_btnForgotPassword_sharp = (TextView)findViewById(R.id.authenticator_forget_password);
        m_btnForgotPassword_sharp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (MelroliaAccountAuthenticatorActivity.this) {
                    if (m_btnForgotPassword_sharp.isEnabled() == false) {
                        return;
                    }
                    m_btnForgotPassword_sharp.setEnabled(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean havepermission = true;
                    for (int i = 0; i < PERMISSIONS.length; i++) {
                        String permission = PERMISSIONS[i];
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            havepermission = false;
                        }
                    }
                    if (!havepermission) {
                        mPermissionCallBack = new CheckNetworkCallback() {
                            @Override
                            public void Connected() {
                                HandleForgetPasswordClick();
                            }

                            @Override
                            public void Cancel() {
                                m_btnInput_sharp.setEnabled(true);
                            }
                        };
                        Bundle permissionstatus = shouldShowRequirePermission(PERMISSIONS);
                        if (permissionstatus.getBoolean("need_permission_rationale")) {
                            showRequirePermissionDialog(permissionstatus.getString("need_permission_rationale_name"));
                            return;
                        } else {
                            requestPermissions(PERMISSIONS, 0);
                            return;
                        }
                    }
                }
                CheckNetworkAvailable(new CheckNetworkCallback(){
                    @Override
                    public void Connected() {
                        HandleForgetPasswordClick();
                    }
                    @Override
                    public void Cancel() {
                        m_btnInput_sharp.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * For the NBC brand, register and forgot-password start enabled and sign-in starts disabled.
     * Every other brand disables all three.
     */
    protected void set_authenticator_first_LayoutEnable(){
        if(Brand_ID == Brand_NBC) {
            m_btnInput_sharp.setEnabled(true);
            m_btnSign_sharp.setEnabled(false);
            m_btnForgotPassword_sharp.setEnabled(true);
        }else{
            m_btnInput_sharp.setEnabled(false);
            m_btnSign_sharp.setEnabled(false);
            m_btnForgotPassword_sharp.setEnabled(false);
        }
    }

    protected void set_authenticator_first_LayoutVisible(){
        if(Brand_ID == Brand_NBC) {
            m_sharpScoll.setVisibility(View.VISIBLE);
            findViewById(R.id.authenticator_first_button_relative_nbc).setVisibility(View.VISIBLE);
            checkBtnEnable();
        }else{
            m_sharpScoll.setVisibility(View.GONE);
        }
    }

    protected void HandleLoginAccountClick() {

        // The error text is cleared first because the field-highlighting code below decides what
        // to highlight only from whatever text ends up in m_tvFirstError.
        m_tvFirstError.setText("");
        m_tvFirstError.setVisibility(View.VISIBLE);

        final EditText etAccount = (EditText) findViewById(R.id.authenticator_first_et_input_phone_and_mail);
        final EditText etPassword = (EditText) findViewById(R.id.authenticator_first_et_input_password);

        final AccountFormat accountFormat = new AccountFormat(etAccount.getText().toString());
        int accountType = accountFormat.getType();
        String account = accountFormat.getAccount();
        // This is true only for type 2, so the final else branch always passes false.
        boolean createAccount = (accountFormat.getType() == 2);

        // Invalid Account
        if (accountType == -1) {
            // Only the empty-account case tints the account field background.
            etAccount.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            m_tvFirstError.setText(getText(R.string.input_error_account_empty));
        } else if (accountType == 0) {
            m_tvFirstError.setText(getText(R.string.input_error_account_unknown));
        } else {
            String password = etPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                m_tvFirstError.setText(getText(R.string.input_error_password_empty));
            } else if (accountType == 1) {
                m_tvFirstError.setText(getText(R.string.input_error_account_unknown));
            } else if (accountType == 2) {
                HandleSignInClick(account, password, true);
            } else {
                HandleSignInClick(accountFormat.getAccount(), password, createAccount);
            }
        }

        // The error is matched against resource strings by exact text. A new error message has to
        // be added to one of these lists, or neither field gets highlighted. When the text is
        // still empty, both underlines stay disabled.
        String warningMsg = (String) m_tvFirstError.getText();
        
        // Highlight and focus the field the error message refers to
        CommonUtils.disableEditTextHighlighUnderlineColor(etAccount, etPassword);
        if( warningMsg.equals(getString(R.string.input_error_account_empty)) ||
        	warningMsg.equals(getString(R.string.input_error_account_unknown)) ||
        	warningMsg.equals(getString(R.string.input_error_account_phone_too_short)) ||
        	warningMsg.equals(getString(R.string.input_error_account_unknown))) {
        	
        	CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etAccount);
            etAccount.requestFocus();
        } else if (warningMsg.equals(getString(R.string.input_error_password_empty)) ||
	        	   warningMsg.equals(getString(R.string.input_error_password_not_enough)) ||
	        	   warningMsg.equals(getString(R.string.input_error_password_doesnt_match)) ||
	        	   warningMsg.equals(getString(R.string.input_error_password_too_long)) ||
	        	   warningMsg.equals(getString(R.string.input_error_password_too_short))) {
        	CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPassword);
        	etPassword.requestFocus();
        }

    }

    public void HandleForgetPasswordClick() {
        Intent intent = new Intent(
                MelroliaAccountAuthenticatorActivity.this,
                ForgotPasswordActivity.class);
        // Passes the OOB flag along; here it is false unless something changes m_blIsOOB.
        intent.putExtra("is_oob", m_blIsOOB);
        startActivityForResult(intent, 99);
    }

    /**
     * Opens this same activity again on top, choosing the sign-in layout through the "ui_layout"
     * extra, with request code 0.
     */
    protected void HandleExistingAccountClick() {
        Intent intent = new Intent();
        intent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        intent.putExtra("ui_layout", R.layout.authenticator_sign);
        MelroliaAccountAuthenticatorActivity.this.startActivityForResult(intent,
                0);
    }

    /**
     * Same as the sign-in path, but the "ui_layout" extra selects the input-account layout, which
     * drives account creation.
     */
    protected void HandleCreateAccountClick()
    {
        Intent intent = new Intent();
        intent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        intent.putExtra("ui_layout", R.layout.authenticator_input_account);
        MelroliaAccountAuthenticatorActivity.this.startActivityForResult(intent,
                0);
    }
}
