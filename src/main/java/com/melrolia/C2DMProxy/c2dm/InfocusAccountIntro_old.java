/*
 * Runs the first account screen of out-of-box setup: an account and password sign-in form, links
 * to create an account or reset a password, optional third-party login buttons, and Next/Back
 * buttons that end the screen with result codes for the caller. onCreate wires the views and
 * records the entry point, and onResume decides from brand integer resources which parts are shown
 * and enabled. The create, forgot-password and sign-in actions each run the same chain: check
 * every runtime permission in PERMISSIONS, then check connectivity, then launch the target
 * activity. mPermissionCallBack holds the pending action across the permission request and
 * m_fnCallback holds it across the Wi-Fi screen. Results return through onActivityResult, which
 * forwards success to the caller, shows an error on this screen or finishes.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.BrandUtils;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.DataCollectionAppInfoConst;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.forgot.ForgotPasswordActivity;
import com.melrolia.C2DMProxy.c2dm.setupwizard.TermOfServiceActivity;
import com.cylara.AccountProxy.wxapi.WeChatControlUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Extends AccountAuthenticatorActivity so a sign-in result can be handed back through
 * setAccountAuthenticatorResult before finish, as the REQUEST_ADD_ACCOUNT branch of
 * onActivityResult does.
 */
public class InfocusAccountIntro_old extends AccountAuthenticatorActivity implements View.OnClickListener
{
	private static final String TAG = "InfocusAccountIntro";
	/**
	 * Read once when the class loads; hideSystemUI compares it with 19 because IMMERSIVE_STICKY in
	 * HIDE_SYSTEM_UI_FLAG exists only from that API level.
	 */
	public static final int CURRENT_API_VERSION = android.os.Build.VERSION.SDK_INT;
	public static final int HIDE_SYSTEM_UI_FLAG = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * Boolean intent extra; when true, onResume hides both foot bars and the button group.
	 */
	private static final String HIDE_FOOT_BAR = "hide_foot_bar";

    /**
     * Activity.RESULT_FIRST_USER, i.e. 1; a child returning it under REQUEST_ADD_ACCOUNT makes
     * this screen end as if Next had been pressed.
     */
    public static final int RESULT_SKIP = Activity.RESULT_FIRST_USER;

	/**
	 * Result codes this screen returns to its caller: 301 for Next (or a skip from a child) and
	 * 306 for Back.
	 */
	private static final int NEXT_BUTTON_PRESSED = 301;
    private static final int BACK_BUTTON_PRESSED = 306;
    /**
     * Request codes for results that come back to onActivityResult; the WeChat and QQ codes are
     * passed when those screens start, but this activity finishes right after starting them.
     */
    public  static final int REQUEST_CODE_INTERRUPT = 4;
    public static final int REQUEST_CODE_WECHAT_LOGIN = 11;
    public static final int REQUEST_CODE_QQ_LOGIN = 12;

    /**
     * Request codes for runtime permission requests: 0 from a button tap, 1 from the OK button of
     * the rationale dialog; onRequestPermissionsResult tells them apart by these values.
     */
    private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 0;
    private static final int PERMISSION_REQUEST_DIALOG = 1;

    /**
     * Brand values loaded by assignBrandId from integer resources; layout choices compare Brand_ID
     * against Brand_NBC, so the other two are only stored.
     */
    public int Brand_ID;
    public int Brand_Sharp;
    public int Brand_NBC;
    public int Brand_InFocus;


    private Button m_btnSkip;
    private Button m_btnSign_sharp;
    private TextView m_btnInput_sharp;
    private TextView m_btnForgotPassword_sharp;
    private Button m_btnBack;
    private RelativeLayout m_buttonsRelativeL_sharp;
    private ScrollView m_sharpScoll;
    private EditText etPhoneAndMail;
    private EditText etPassword;
    private TextView m_tvFirstError;
    
    public static final int DIALOG_MESSAGE_EXIT = 3;

    /**
     * Shared by create-account, sign-in and existing-account launches, so all of their results run
     * through one branch of onActivityResult.
     */
    private static final int REQUEST_ADD_ACCOUNT = 2;

    public static final int DIALOG_MESSAGE = 2;
    private static final int REQUEST_CODE_WIFI = 3;
    public static final int DIALOG_LOADING = 1;
    public static final int DIALOG_DATE_PICKER = 4;

	/**
	 * Continuation used by the permission and network checks: Connected runs the pending action
	 * once a network is usable, Cancel runs when the Wi-Fi screen returns anything other than
	 * RESULT_OK.
	 */
	public interface CheckNetworkCallback
    {
        void Connected();
        void Cancel();
    }
    /**
     * Set by the network checks just before Wi-Fi settings open; read in the REQUEST_CODE_WIFI
     * branch of onActivityResult when that screen returns.
     */
    private CheckNetworkCallback m_fnCallback = null;


    /**
     * Set only in onRestoreInstanceState.
     */
    private boolean m_blInterrupt = false;

    /**
     * The action to resume after permissions are granted; onPermissionGranted passes it to
     * checkNetworkAvailable, so a button tap must assign it before requestPermissions is called.
     */
    private CheckNetworkCallback mPermissionCallBack;

    /**
     * Bundle keys filled by shouldShowRequirePermission: a boolean, and the name of the first
     * permission needing a rationale.
     */
    public static final String NEED_PERMISSION_RATIONALE = "need_permission_rationale";
    public static final String NEED_PERMISSION_RATIONALE_NAME = "need_permission_rationale_name";
    /**
     * Order matters: onRequestPermissionsResult only proceeds when permissions[0] is GET_ACCOUNTS,
     * which holds because this array is the one passed to requestPermissions.
     */
    public String[] PERMISSIONS = new String[]{
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE,
    };

    /**
     * Both third-party buttons are looked up only when init3rdLogin finds third-party login
     * enabled, so they stay null otherwise.
     */
    RelativeLayout m_btnWeChatSignIn = null;
    private RelativeLayout mQQLoginBtn = null;

	@Override
    public void onBackPressed()
    {
        // Pressing the system back key gives the caller the same code, 306, as the on-screen Back
        // button.
        setResult(BACK_BUTTON_PRESSED);
        InfocusAccountIntro_old.this.finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        LogTool.d(TAG, "onCreate()");
		// The layout must be set before any findViewById below, and assignBrandId must run before
		// onResume reads Brand_ID.
		setContentView(R.layout.authenticator_first);
        assignBrandId();
        updateStatusBarColor(true);

        // Marks out-of-box mode in CommonUtils; the entry point chosen next is stored there too
        // and both are logged below.
        CommonUtils.setIs_oobe(true);
        Intent intent = getIntent();
        if (null != intent) {
            // The extra defaults to 6001 and only 6001 and 6004 are stored as given; any other
            // value, for example 6002, is logged and replaced by 6001, and a null intent also
            // gives 6001.
            int entry_point = intent.getIntExtra("EXTRA_ENTRY_POINT_FROM", 6001);
            switch (entry_point) {
                case 6001:
                    CommonUtils.setEntryPointFrom(6001);
                    break;
                case 6004:
                    CommonUtils.setEntryPointFrom(6004);
                    break;
                default:
                    LogTool.d(TAG, "Unexpected entry point " + entry_point);
                    CommonUtils.setEntryPointFrom(6001);
            }
        } else {
            CommonUtils.setEntryPointFrom(6001);
        }
        LogTool.d(TAG, "oobe " + CommonUtils.isIs_oobe() + ",entry point " + CommonUtils.getEntryPointFrom());
        Intent notice = new Intent();
        notice.putExtra("SENDER_NAME", "setupwizard");
        DataCollectionAppInfoConst.setSender(TAG, notice);
        // Both containers are made visible here; onResume may hide them again depending on
        // HIDE_FOOT_BAR and the brand.
        findViewById(R.id.authenticator_first_foot_bar_sharp).setVisibility(View.VISIBLE);
        findViewById(R.id.authenticator_first_button_relative_nbc).setVisibility(View.VISIBLE);

        RelativeLayout footbar_sharp = (RelativeLayout) findViewById(R.id.authenticator_first_foot_bar_sharp);
        // The foot bar's next_btn is kept as m_btnSkip; its tap ends the screen with
        // NEXT_BUTTON_PRESSED.
        m_btnSkip = (Button) footbar_sharp.findViewById(R.id.next_btn);
        m_btnSkip.setOnClickListener(this);

        TextView btnBack = (TextView) footbar_sharp.findViewById(R.id.back_btn);
        btnBack.setOnClickListener(this);

        Typeface RobotoReg = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        m_btnSkip.setTypeface(RobotoReg);
        btnBack.setTypeface(RobotoReg);
        
        m_sharpScoll = (ScrollView) findViewById(R.id.sharp_scrollview);
        m_tvFirstError = (TextView)findViewById(R.id.authenticator_first_tv_error);
        m_btnInput_sharp = (TextView) findViewById(R.id.authenticator_register);
        m_btnInput_sharp.setOnClickListener(this);
        m_btnForgotPassword_sharp = (TextView) findViewById(R.id.authenticator_forget_password);
        m_btnForgotPassword_sharp.setOnClickListener(this);
        m_btnSign_sharp = (Button) findViewById(R.id.authenticator_sign_btn_login);

        m_btnSign_sharp.setOnClickListener(this);

        etPhoneAndMail = (EditText) findViewById(R.id.authenticator_first_et_input_phone_and_mail);
        // Touching the account field clears any shown error and re-evaluates the sign-in button;
        // returning false lets the EditText still handle the touch and place the cursor.
        etPhoneAndMail.setOnTouchListener(new View.OnTouchListener() {
          @Override public boolean onTouch(View v, MotionEvent event) {
            m_tvFirstError.setText("");
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            checkBtnEnable();
            return false;
            }
         });
        // The keyboard's navigate-next key moves focus straight to the password field and is
        // consumed; every other key is left to the default handling.
        etPhoneAndMail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View itemView, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT) {
                     etPhoneAndMail.clearFocus();
                     etPassword.requestFocus();
                     return true;   //then this event stops propogating here
                 }
                 return false;
             }
        });
        etPassword = (EditText) findViewById(R.id.authenticator_first_et_input_password);

        //Set the hint to show.
        String hint_front=getResources().getString(R.string.hint_input_password_front);
        String hint_back=getResources().getString(R.string.hint_input_password_back);
        SpannableString spanString_front = new SpannableString(hint_front);
        SpannableString spanString_back = new SpannableString(hint_back);
        SpannableString span = new SpannableString(hint_front+"   "+hint_back);

        int front_len=spanString_front.length();
        int back_len=spanString_back.length();
        // With a front part of 8 characters and a back part of 12, total_len is 8 + 3 + 12 = 23,
        // so the first spans cover 0 to 8 and the second spans cover 8 to 23.
        int total_len=span.length();
        LogTool.d(TAG,"Front len= "+front_len+",back len= "+back_len+",total ="+total_len);
        // getColor(int) on Context needs API 23, so older versions get the joined hint text
        // without spans.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Set the front_hint text.
            RelativeSizeSpan RSS_front = new RelativeSizeSpan(1);
            span.setSpan(RSS_front, 0, hint_front.length(), 0);
            ForegroundColorSpan fgspan_front = new ForegroundColorSpan(this.getColor(R.color.fih_textview_hint_text_color));
            span.setSpan(fgspan_front, 0, hint_front.length(), 0);

            // Set the back_hint text.
            RelativeSizeSpan RSS_back = new RelativeSizeSpan((float) 0.8);
            span.setSpan(RSS_back, hint_front.length(), total_len, 0);
            ForegroundColorSpan fgspan_back = new ForegroundColorSpan(this.getColor(R.color.fih_textview_helper_text_color));
            span.setSpan(fgspan_back, hint_front.length(), total_len, 0);
        }

        etPassword.setHint(span);
        etPassword.setOnTouchListener(new View.OnTouchListener() {
          @Override public boolean onTouch(View v, MotionEvent event) {
            m_tvFirstError.setText("");
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
             checkBtnEnable();
             return false;
            }
         });

        // One watcher serves both fields, so any edit in either re-runs checkBtnEnable.
        etPhoneAndMail.addTextChangedListener(mInputAccountTextWatcher);
		etPassword.addTextChangedListener(mInputAccountTextWatcher);

        final CheckBox cbShow = (CheckBox) findViewById(R.id.authenticator_first_cb_input_password);
        // Toggles the password between visible and hidden; the typeface is reset to the default
        // after the input type changes, and the cursor is put back at the end of the text.
        cbShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (cbShow.isChecked())
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etPassword.setTypeface(Typeface.DEFAULT);
                etPassword.setSelection(etPassword.getText().length());
            }
        });


        // LinkMovementMethod makes the links in the HTML string tappable, while a tap on the text
        // itself opens the terms screen under request code 99, whose result goes to the default
        // branch of onActivityResult.
        TextView privacyTermsView = (TextView) findViewById(R.id.authenticator_first_privacy_text);
        privacyTermsView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTermsView.setText(Html.fromHtml(getString(R.string.welcome_hmd_term_of_use)));
        privacyTermsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent goPrivacyRules = new Intent(InfocusAccountIntro_old.this, TermOfServiceActivity.class);
                startActivityForResult(goPrivacyRules, 99);
            }
        });

        // Runs last, after all views are wired, and touches only system settings.
        initSettings();
	}

    /**
     * Loads the current brand and the three known brand values from integer resources; later
     * layout decisions compare Brand_ID with Brand_NBC.
     */
    private void assignBrandId(){
        Context context = getBaseContext();
        Resources res = context.getResources();
        Brand_ID= res.getInteger(R.integer.BrandName);
        Brand_Sharp=res.getInteger(R.integer.BrandName_SHARP);
        Brand_NBC=res.getInteger(R.integer.BrandName_NBC);
        Brand_InFocus=res.getInteger(R.integer.BrandName_InFocus);
    }

    @Override
	protected void onResume()
	{
		super.onResume();
        LogTool.d(TAG, "onResume()");

        // Looked up here rather than in onCreate; it must be assigned before
        // set_authenticator_first_LayoutVisible uses it below.
        m_buttonsRelativeL_sharp = (RelativeLayout) findViewById(R.id.authenticator_first_button_relative_nbc);
        getResources();

        // Hides both foot bars and the button group, but for the NBC brand
        // set_authenticator_first_LayoutVisible, called next, makes the button group visible
        // again.
        if (getIntent().getBooleanExtra(HIDE_FOOT_BAR, false))
        {
            findViewById(R.id.authenticator_first_foot_bar_sharp).setVisibility(View.GONE);
            findViewById(R.id.authenticator_first_foot_bar_relative).setVisibility(View.GONE);
            m_buttonsRelativeL_sharp.setVisibility(View.GONE);
        }
        // Order matters: LayoutEnable first disables the sign-in button, then LayoutVisible
        // re-enables it through checkBtnEnable when the NBC fields already hold text.
        set_authenticator_first_LayoutEnable();
        set_authenticator_first_LayoutVisible();

        // Runs on every resume, so the third-party button states follow the current configuration
        // each time the screen returns.
        init3rdLogin();
    }

    /**
     * The container is hidden when config_Disable_all_3party_login is true, and in that case the
     * WeChat and QQ buttons are never looked up or wired.
     */
    private void init3rdLogin(){
        findViewById(R.id.authenticator_other_login).setVisibility(
                getApplicationContext().getResources().getBoolean(R.bool.config_Disable_all_3party_login) ? View.GONE : View.VISIBLE
        );
        final boolean disable_3Party = getApplicationContext().getResources().getBoolean(R.bool.config_Disable_all_3party_login);
        LogTool.d(TAG, "disable_3Party=" + disable_3Party);
        if (!disable_3Party){
            initWeChatLogin();
            initQQLogin();
        }
    }

    private void initWeChatLogin(){
        m_btnWeChatSignIn = (RelativeLayout) findViewById(R.id.wechat_sign_in_layout);
        m_btnWeChatSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogTool.d(TAG, "WeChatSignIn Start");
                handleWeChatLogin();
            }
        });
        // The installed-app check sets visibility first, but the setVisibility from
        // config_wechat_login_enable below runs last and decides the final state.
        IWXAPI api = WeChatControlUtils.getInstance().getiIWXAPI(this);
        if (api.isWXAppInstalled()) {
            m_btnWeChatSignIn.setVisibility(View.VISIBLE);
        } else {
            m_btnWeChatSignIn.setVisibility(View.GONE);
        }
        boolean enable_wechat = getApplicationContext().getResources().getBoolean(R.bool.config_wechat_login_enable);
        LogTool.d(TAG, "initWeChatLogin: enable_wechat=" + enable_wechat +
                ", api.isWXAppInstalled()=" + api.isWXAppInstalled());
        m_btnWeChatSignIn.setVisibility(enable_wechat ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands WeChat login to MelroliaAccountAuthenticatorActivity with this layout id and the
     * out-of-box flag, then finishes this screen immediately.
     */
    private void handleWeChatLogin() {
        Intent it = new Intent();
        it.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        it.setAction("com.hmdglobal.appstore.lite.AccountProxy.action.handle.wechatlogin");
        it.putExtra("is_oob", true);
        it.putExtra("ui_layout", R.layout.authenticator_first);
        startActivityForResult(it, REQUEST_CODE_WECHAT_LOGIN);
        finish();
    }

    /**
     * Wires the QQ button; its visibility depends only on config_QQ_login_enable.
     */
    private void initQQLogin() {
        mQQLoginBtn = (RelativeLayout) findViewById(R.id.qq_sign_in_layout);
        mQQLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleQQLogin();
            }
        });
        boolean enable_qq = getApplicationContext().getResources().getBoolean(R.bool.config_QQ_login_enable);
        LogTool.d(TAG, "enable_qq=" + enable_qq);
        mQQLoginBtn.setVisibility(enable_qq ? View.VISIBLE : View.GONE);
    }

    /**
     * Same hand-off as the WeChat path but with the QQ action and REQUEST_CODE_QQ_LOGIN; this
     * screen finishes right after starting it.
     */
    private void handleQQLogin() {
        Intent it = new Intent();
        it.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        it.setAction("com.hmdglobal.appstore.lite.AccountProxy.action.handle.qqlogin");
        it.putExtra("is_oob", true);
        it.putExtra("ui_layout", R.layout.authenticator_first);
        startActivityForResult(it, REQUEST_CODE_QQ_LOGIN);
        finish();
    }


    /**
     * For the NBC brand the register and forgot-password links are enabled and sign-in starts
     * disabled; for any other brand all three are disabled, so the click guards in onClick ignore
     * their taps.
     */
    protected void set_authenticator_first_LayoutEnable(){
        if(Brand_ID ==Brand_NBC) {
            m_btnInput_sharp.setEnabled(true);
            m_btnSign_sharp.setEnabled(false);
            m_btnForgotPassword_sharp.setEnabled(true);
        }else{
            m_btnInput_sharp.setEnabled(false);
            m_btnSign_sharp.setEnabled(false);
            m_btnForgotPassword_sharp.setEnabled(false);
        }
    }


    /**
     * Only the NBC brand shows the scroll form and button group; checkBtnEnable then enables
     * sign-in if both fields already hold text, such as after returning from another screen.
     */
    protected void set_authenticator_first_LayoutVisible() {
        if (Brand_ID==Brand_NBC){
            m_sharpScoll.setVisibility(View.VISIBLE);
            m_buttonsRelativeL_sharp.setVisibility(View.VISIBLE);
            checkBtnEnable();     // for nbc
        }else {
            m_sharpScoll.setVisibility(View.GONE);
            m_buttonsRelativeL_sharp.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogTool.d(TAG, "onDestroy()");
	}
	
    @Override
    protected void onPause()
    {
        LogTool.d(TAG, "onPause()");
        // Removes the highlight underline from both fields before pausing, so a field marked by an
        // earlier error is not still highlighted when the screen comes back.
        CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail, etPassword);
		super.onPause();
	}
	
	/**
	 * Applies the same flags as HIDE_SYSTEM_UI_FLAG once, without the listener that hideSystemUI
	 * adds to re-apply them.
	 */
	public void setFullScreen()
	{
		Window win = getWindow();
		View corner = win.getDecorView();
		corner.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
	

	@Override
	public void onClick(View v)
	{
        // Forgot-password path: permissions, then network, then HandleForgetPasswordClick.
        if (v.getId() == R.id.authenticator_forget_password)
        {
            // Disabling the link inside the check means a second tap, arriving before the work
            // below is done, finds it disabled and returns.
            synchronized (this)
            {
                if (!m_btnForgotPassword_sharp.isEnabled()) return;
                m_btnForgotPassword_sharp.setEnabled(false);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                boolean hasPermission = true;
                // hasPermission ends false if any one of the six permissions is missing; runtime
                // checks exist only from API 23, so older versions go straight to the network
                // check.
                for (int i = 0; i < PERMISSIONS.length; i++) {
                    if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                    }
                }
                if (!hasPermission) {
                    // Stored so onPermissionGranted can continue with the reset screen after the
                    // user grants the request.
                    mPermissionCallBack = new CheckNetworkCallback() {
                        @Override
                        public void Connected() {
                            HandleForgetPasswordClick();
                        }

                        @Override
                        public void Cancel() {
                        }
                    };
                    Bundle data = shouldShowRequirePermission(PERMISSIONS);
                    boolean needPermissionRationale = data.getBoolean(NEED_PERMISSION_RATIONALE);
                    // If some permission was denied before, the rationale dialog is shown and the
                    // link is enabled again for another tap; otherwise the system request is made
                    // directly and the result arrives in onRequestPermissionsResult with code 0.
                    if (needPermissionRationale) {
                        String permissionName = data.getString(NEED_PERMISSION_RATIONALE_NAME);
                        showRequirePermissionDialog(permissionName);
                        m_btnForgotPassword_sharp.setEnabled(true);
                        return;
                    } else {
                        requestPermissions(PERMISSIONS, FIRST_REQUEST_OR_ALWAYS_DENY);
                        return;
                    }
                }
            }
            CheckNetworkCallback checkNetworkCallback = new CheckNetworkCallback() {
                @Override
                public void Connected() {
                    HandleForgetPasswordClick();
                }

                @Override
                public void Cancel() {
                }
            };
            // Runs HandleForgetPasswordClick immediately when a network is up; otherwise it runs
            // after the Wi-Fi screen returns RESULT_OK.
            checkNetworkAvailable(checkNetworkCallback , REQUEST_CODE_WIFI);
        }
        else if(v.getId()  == R.id.authenticator_register){
            synchronized (this){
                if(!m_btnInput_sharp.isEnabled())
                    return;
                m_btnInput_sharp.setEnabled(false);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                boolean hasPermission = true;
                for (int i = 0; i < PERMISSIONS.length; i++) {
                    if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                    }
                }
                if (!hasPermission) {
                    mPermissionCallBack = new CheckNetworkCallback() {
                        @Override
                        public void Connected() {
                            HandleCreateAccountClick();
                        }

                        @Override
                        public void Cancel() {
                        }
                    };
                    Bundle data = shouldShowRequirePermission(PERMISSIONS);
                    boolean needPermissionRationale = data.getBoolean(NEED_PERMISSION_RATIONALE);
                    if (needPermissionRationale) {
                        String permissionName = data.getString(NEED_PERMISSION_RATIONALE_NAME);
                        showRequirePermissionDialog(permissionName);
                        m_btnInput_sharp.setEnabled(true);
                        return;
                    } else {
                        requestPermissions(PERMISSIONS, FIRST_REQUEST_OR_ALWAYS_DENY);
                        return;
                    }
                }
            }
            CheckNetworkCallback checkNetworkCallback2 = new CheckNetworkCallback() {
                @Override
                public void Connected() {
                    HandleCreateAccountClick();
                }

                @Override
                public void Cancel() {
                }
            };
            checkNetworkAvailable(checkNetworkCallback2 , REQUEST_CODE_WIFI);
        }
        else if(v.getId() == R.id.next_btn)
        {
            // Next and Back end the screen at once with result codes 301 and 306, without any
            // permission or network check.
            setResult(NEXT_BUTTON_PRESSED);
            finish();
        }
        else if(v.getId()==R.id.back_btn)
        {
            setResult(BACK_BUTTON_PRESSED);
            finish();
        }
        else if(v.getId() == R.id.authenticator_sign_btn_login){
            synchronized (this) {
                if (!m_btnSign_sharp.isEnabled())
                    return;
                m_btnSign_sharp.setEnabled(false);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                boolean hasPermission = true;
                for (int i = 0; i < PERMISSIONS.length; i++) {
                    if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                    }
                }
                if (!hasPermission) {
                    mPermissionCallBack = new CheckNetworkCallback() {
                        @Override
                        public void Connected() {
                            HandleLoginAccountClick();
                        }

                        @Override
                        public void Cancel() {
                        }
                    };
                    Bundle data = shouldShowRequirePermission(PERMISSIONS);
                    boolean needPermissionRationale = data.getBoolean(NEED_PERMISSION_RATIONALE);
                    if (needPermissionRationale) {
                        String permissionName = data.getString(NEED_PERMISSION_RATIONALE_NAME);
                        showRequirePermissionDialog(permissionName);
                        m_btnSign_sharp.setEnabled(true);
                        return;
                    } else {
                        requestPermissions(PERMISSIONS, FIRST_REQUEST_OR_ALWAYS_DENY);
                        return;
                    }
                }
            }
            CheckNetworkCallback checkNetworkCallback = new CheckNetworkCallback() {
                @Override
                public void Connected() {
                    HandleLoginAccountClick();
                }

                @Override
                public void Cancel() {
                }
            };
            checkNetworkAvailable(checkNetworkCallback, REQUEST_CODE_WIFI);
        }else
            LogTool.e(TAG, "Unknown resource id passed in onClick() !!");
	}

	/**
	 * Routes results by request code: account screens under 2, Wi-Fi under 3, the interruption
	 * screen under 4, and everything else, including code 99, to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        LogTool.d(TAG, "onActivityResult authenticator_first" + "- requestCode: " + requestCode + ", resultCode: " + resultCode);
        LogTool.d(TAG, "data = " + intent);

		Intent data = intent;
		
		switch(requestCode)
		{
			case REQUEST_ADD_ACCOUNT:
                // A child returning RESULT_SKIP ends this screen with NEXT_BUTTON_PRESSED, the
                // same as tapping Next.
                if (resultCode == RESULT_SKIP)
                {
                    setResult(NEXT_BUTTON_PRESSED);
                    finish();
                }
                else
                {
                    if (data != null)
                    {
                        // A result carrying both account name and type is a finished sign-in: its
                        // extras become the authenticator result and the data is passed on with
                        // RESULT_OK.
                        if (data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)
                                && data.hasExtra(AccountManager.KEY_ACCOUNT_TYPE)) {   // go Google account setting
                            setAccountAuthenticatorResult(intent.getExtras());
                            setResult(RESULT_OK, data);
                            finish();
                        } else if (data.getBooleanExtra("process_complete", false)) {
                            int ui_layout = data.getIntExtra("ui_layout", -1);

                            String error = data.getStringExtra("error_code");

                            LogTool.d(TAG, "onActivityResult - EXTRA_PROCESS_COMPLETE: " + getLayoutName(R.layout.authenticator_first) + "/" + getLayoutName(ui_layout) + ", Error: " + error);

                            if (ui_layout == R.layout.authenticator_first) {
                                handleErrorMsg(ui_layout, error);
                                return;
                            } else {
                                // From any other layout, RESULT_OK is forwarded to the caller; a
                                // failure shows its error on this screen instead.
                                if (resultCode == RESULT_OK) {
                                    setResult(RESULT_OK, data);
                                    finish();
                                    return;
                                }
                                handleErrorMsg(R.layout.authenticator_first, error);
                            }
                        } else {
                            // Data without account or process_complete extras simply ends this
                            // screen.
                            finish();
                        }
                    } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        LogTool.d(TAG, "onActivityResult InfocusAccountIntro - Do not permit GET_ACCOUNTS");
                    } else {
                        LogTool.d(TAG, "do nothing");
                    }
                }
				break;
			case REQUEST_CODE_WIFI:
				// m_fnCallback was stored when the Wi-Fi screen opened; RESULT_OK resumes the
				// pending action and any other code calls Cancel, which is empty in every callback
				// built in onClick.
				if (m_fnCallback != null)
				{
					if (resultCode == Activity.RESULT_OK)
						m_fnCallback.Connected();
					else
						m_fnCallback.Cancel();
				}
				break;
            case REQUEST_CODE_INTERRUPT:
                // closeAllActivity below calls setResult again, and the later call is the one
                // returned, so the caller gets RESULT_OK with process_complete, ui_layout -1 and a
                // null error.
                setResult(Activity.RESULT_CANCELED, data);
                closeAllActivity(-1, null);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
		}
	}

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes recheck all six permissions rather than trusting grantResults, so the
        // action continues only when every permission is now granted.
        boolean hasPermission = true;
        switch (requestCode) {
            case FIRST_REQUEST_OR_ALWAYS_DENY:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    for (int i = 0; i < PERMISSIONS.length; i++) {
                        if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                            hasPermission = false;
                        }
                    }
                }
                // If everything is granted the stored action continues; if the first permission
                // was refused and the system will no longer show its prompt, the user is sent to a
                // dialog that opens the app's settings page; an empty permissions array does
                // nothing.
                if (permissions.length > 0 && permissions[0].equals(Manifest.permission.GET_ACCOUNTS) && hasPermission) {
                    onPermissionGranted();
                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    showManageSettingsDialog();
                }
                break;
            case PERMISSION_REQUEST_DIALOG:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    for (int i = 0; i < PERMISSIONS.length; i++) {
                        if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                            hasPermission = false;
                        }
                    }
                }
                // From the rationale dialog's request only success is handled; a refusal leaves
                // the screen as it is.
                if (permissions.length > 0 && permissions[0].equals(Manifest.permission.GET_ACCOUNTS) && hasPermission) {
                    onPermissionGranted();
                }
                break;
        }
    }

    /**
     * Continues the action saved in mPermissionCallBack through the network check, so the
     * permission grant and Wi-Fi steps chain in that order.
     */
    private void onPermissionGranted() {
        checkNetworkAvailable(mPermissionCallBack, REQUEST_CODE_WIFI);
    }

    /**
     * Offers to open this package's application details settings, where permissions can be granted
     * by hand; the dialog is not cancelable, so it ends only through one of its two buttons.
     */
    private void showManageSettingsDialog() {
        AlertDialog dialog = new AlertDialog.Builder(InfocusAccountIntro_old.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setTitle(R.string.brand_account)
                .setMessage(String.format(getString(R.string.permission_dialog_manage_permission), getString(R.string.brand_account)))
                .setPositiveButton(getString(R.string.permission_dialog_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 99);
                    }
                })
                .setNegativeButton(getString(R.string.permission_dialog_cancel), null)
                .setCancelable(false)
                .create();
        // Showing a dialog on a finishing activity would fail, so it is shown only while the
        // activity is alive.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showRequirePermissionDialog(String permission) {
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(InfocusAccountIntro_old.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                    .setTitle(getString(R.string.brand_account))
                    .setMessage(getString(R.string.permission_dialog_allow_permission))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(PERMISSIONS, PERMISSION_REQUEST_DIALOG);
                        }
                    })
                    .setCancelable(false)
                    .show();
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Opens the authenticator with the sign layout; its result returns under REQUEST_ADD_ACCOUNT
     * like the other account flows.
     */
    protected void HandleExistingAccountClick()
    {
        Intent it = new Intent();
        it.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        it.putExtra("ui_layout", R.layout.authenticator_sign);
        it.putExtra("is_oob", true);
        startActivityForResult(it, REQUEST_ADD_ACCOUNT);
    }

    /**
     * Opens the authenticator with the input-account layout in out-of-box mode; the outcome comes
     * back under REQUEST_ADD_ACCOUNT.
     */
    protected void HandleCreateAccountClick()
	{
		Intent it = new Intent();
		it.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        it.putExtra("ui_layout", R.layout.authenticator_input_account);
        it.putExtra("is_oob", true);
        startActivityForResult(it, REQUEST_ADD_ACCOUNT);
    }

    /**
     * Opens the reset flow under request code 99, so its result falls to the default branch of
     * onActivityResult and does not close this screen.
     */
    protected void HandleForgetPasswordClick()
	{
		Intent it = new Intent(this, ForgotPasswordActivity.class);
        it.putExtra("is_oob", true);
		startActivityForResult(it, 99);
	}

    /**
     * Both the resource flag and BrandUtils must allow it before the secure assistant setting is
     * written; writing secure settings needs a system permission, so a SecurityException is caught
     * and logged and success stays false.
     */
    private void initSettings() {
        if (getResources().getBoolean(R.bool.config_universal_search_enable)) {
            boolean enable_universal_search = BrandUtils.isEnableUninversalSearch(getApplicationContext());
            boolean success = false;
            if (enable_universal_search) {
                try {
                    Settings.Secure.putString(getContentResolver(), "assistant",
                            new ComponentName("com.evenwell.universalsearch",
                                    "com.android.quicksearchbox.SearchActivity")
                                    .flattenToShortString());
                    success = true;
                } catch (Exception e) {
                    LogTool.e(TAG, "Fail to put string to settings with " + e);
                }
            }
            LogTool.i(TAG, "Put string to settings with success? " + success);
        }
    }

    /**
     * Sign-in is enabled only when both fields are non-empty; for example an account of "a@b" with
     * an empty password leaves it disabled.
     */
    private void checkBtnEnable() {
        boolean hadInputPasswd;
        hadInputPasswd = (etPassword.getText().length() > 0) ? true : false;
        m_btnSign_sharp.setEnabled(true);
        if (TextUtils.isEmpty(etPhoneAndMail.getText().toString())) {
            m_btnSign_sharp.setEnabled(false);
            return;
        }
        if (!hadInputPasswd) {
            m_btnSign_sharp.setEnabled(false);
            return;
        }
    }


    /**
     * Validates the form and either shows an error in m_tvFirstError or starts sign-in; the shown
     * text then decides which field gets the highlight and focus.
     */
    protected void HandleLoginAccountClick()
    {
        m_tvFirstError.setText("");
        m_tvFirstError.setVisibility(View.VISIBLE);
        AccountFormat accountFormater = new AccountFormat(etPhoneAndMail.getText().toString());
        // Type codes as this method uses them: -1 and 0 show account errors, 1 is rejected as
        // unknown, 2 signs in as a full phone number, and any other value signs in with the phone
        // flag false.
        int st = accountFormater.getType();
        String account = accountFormater.getAccount();
        boolean isPhoneNumber = false;
        if(accountFormater.getType() == 2)
            isPhoneNumber=true;  //send out register phone secode by whole phone number.
        if(st == -1) {
            m_tvFirstError.setText(getText(R.string.input_error_account_empty));
        }
        else if(st == 0)
        {
            m_tvFirstError.setText(getText(R.string.input_error_account_unknown));
        }
        else {
            String password = etPassword.getText().toString();
            if(TextUtils.isEmpty(password))
            {
                m_tvFirstError.setText(getText(R.string.input_error_password_empty));
            }else{
                if (st == 1)
                {
                    m_tvFirstError.setText(getText(R.string.input_error_account_unknown));
                }
                else if (st == 2)
                {
                    HandleSignInClick(account,password,true);  //send true ->phone number is with full NDD.
                }
                else
                    HandleSignInClick(accountFormater.getAccount(),password,isPhoneNumber);
                }
            }

            // The error line was cleared at the start, so when sign-in starts the text is empty,
            // no comparison matches and neither field is highlighted or focused.
            String strError = (String) m_tvFirstError.getText();
            CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail, etPassword);
            // Account-side messages highlight and focus the account field; password-side messages
            // below do the same for the password field.
            if (strError.equals(getString(R.string.input_error_account_empty))
                    || strError.equals(getString(R.string.input_error_account_unknown))
                    || strError.equals(getString(R.string.input_error_account_phone_too_short))
                    || strError.equals(getString(R.string.input_error_account_unknown))) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPhoneAndMail);
                etPhoneAndMail.requestFocus();
            } else if (strError.equals(getString(R.string.input_error_password_empty))
                    || strError.equals(getString(R.string.input_error_password_not_enough))
                    || strError.equals(getString(R.string.input_error_password_doesnt_match))
                    || strError.equals(getString(R.string.input_error_password_too_long))
                    || strError.equals(getString(R.string.input_error_password_too_short))) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPassword);
                etPassword.requestFocus();
            }
    }

    /**
     * Hides the keyboard if any view has focus, then hands account, password and phone flag to the
     * authenticator's logging-in layout; the outcome returns under REQUEST_ADD_ACCOUNT.
     */
    protected void HandleSignInClick(String account,String pwd,boolean isphoneNumber)
    {

        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        Intent it = new Intent();
        it.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        it.putExtra("ui_layout", R.layout.authenticator_logining);
        it.putExtra("login_account", account);
        it.putExtra("login_account_pw", pwd);
        it.putExtra("is_phonenumber",isphoneNumber);
        it.putExtra("is_oob",true);  //oob=out of box
        startActivityForResult(it, REQUEST_ADD_ACCOUNT);

    }

    /**
     * Every launch from this class, internal calls included, passes through here, so each request
     * code is logged before the superclass starts the activity.
     */
    @Override
    public void startActivityForResult(Intent intent, int request)
	{
        LogTool.d(TAG, "startActivityForResult" + "- InfocusAccountIntro" + ", requestCode: " + request);
        super.startActivityForResult(intent, request);
	}
	
	/**
	 * Ends the screen with the same extras onActivityResult reads from children (process_complete,
	 * ui_layout, error_code), so a parent can handle this screen's result in the same way;
	 * skipPressed selects RESULT_SKIP instead of RESULT_OK.
	 */
	private void closeAllActivity(int ui_layout, String error, boolean skipPressed)
	{
		Intent data = new Intent();
		data.putExtra("process_complete", true);
		data.putExtra("ui_layout", ui_layout);
		data.putExtra("error_code", error);
        setResult((skipPressed ? RESULT_SKIP : RESULT_OK), data);
		finish();
	}
	
	protected void closeAllActivity(int ui_layout, String error)
	{
        closeAllActivity(ui_layout, error, false);
	}
	
	/**
	 * Used only for logging: -1 becomes "-1", a valid id becomes its resource entry name, and an
	 * id with no resource prints the stack trace and returns "Unknown".
	 */
	protected String getLayoutName(int layout_id)
	{
		String layout_name = "Unknown";
		
		if(layout_id == -1)
			layout_name = "-1";
		else
		{
			try
			{
				layout_name = getResources().getResourceEntryName(layout_id);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return layout_name;
	}
	
    /**
     * Only afterTextChanged does work, so the sign-in button follows the final text of each edit.
     */
    private TextWatcher mInputAccountTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            checkBtnEnable();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1,
                int i2) {
        }
    };

	/**
	 * Treats a restore after process death as an interrupted setup: NotCompleteActivity is started
	 * under REQUEST_CODE_INTERRUPT, and its result finishes this screen through closeAllActivity.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        LogTool.d(TAG, "onRestoreInstanceState" + "- InfocusAccountIntro");
		m_blInterrupt = true;
		Intent in = new Intent(this, NotCompleteActivity.class);
        in.putExtra("is_oob", true);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(in, REQUEST_CODE_INTERRUPT);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Same test as checkNetworkAvailable but always uses REQUEST_CODE_WIFI; a network counts only
	 * when it is active, connected and available.
	 */
	protected boolean CheckNetworkAvailable(CheckNetworkCallback fnCan)
	{
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conn.getActiveNetworkInfo();
		if(network != null && network.isConnected() && network.isAvailable())
        {
            // The callback runs synchronously on this thread when a network is up, before the
            // method returns true.
            fnCan.Connected();
            return true;
        }
        else
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
            	Intent it = new Intent(this, WifiControlActivity.class);
            	it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivityForResult(it, REQUEST_CODE_WIFI);
            }
            else
            {
                // begin ICS version.
                startWifiSettings();
            }
            // Stored after the Wi-Fi screen is launched; this is fine because its result is
            // delivered later on the main thread, after this method returns.
            m_fnCallback = fnCan;
            return false;
        }

	}

    /**
     * A null or empty error is ignored; otherwise errors for this layout go to the error line,
     * both fields lose their highlight, and the error text picks which field is highlighted and
     * focused.
     */
    public void handleErrorMsg(int ui_layout, String error)
    {
        if(TextUtils.isEmpty(error))
            return;
        if(ui_layout == R.layout.authenticator_first)
        {
            if (m_tvFirstError != null)
                m_tvFirstError.setText(error);
            CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail,  etPassword);
            CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail,  etPassword);
            // Account-exists, invalid-account and phone-format errors point at the account field;
            // a verify failure points at the password field; any other error is only shown as
            // text.
            if (getResources().getString(R.string.network_option_error_accountexist).equals(error)
                    || getResources().getString(R.string.network_option_error_invalidaccount).equals(error)
                    || getResources().getString(R.string.network_option_error_phonenumberformaterror).equals(error)) {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPhoneAndMail);
                etPhoneAndMail.requestFocus();
            } else if(getResources().getString(R.string.network_option_error_accountverifyfail).equals(error))
            {
                CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), etPassword);
                etPassword.requestFocus();

            }
        }
    }

    /**
     * Returns true and runs Connected at once when a network is usable; otherwise opens a Wi-Fi
     * screen, saves the callback in m_fnCallback and returns false so the caller waits for
     * onActivityResult.
     */
    public boolean checkNetworkAvailable(CheckNetworkCallback fnCan, int requestCode)
    {
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conn.getActiveNetworkInfo();
        if(network != null && network.isConnected() && network.isAvailable())
        {
            fnCan.Connected();
            return true;
        }
        else
        {
            // Below API 14 the bundled WifiControlActivity is used with the given request code;
            // from API 14 the external Wi-Fi activity is used, which always reports under
            // REQUEST_CODE_WIFI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                Intent it = new Intent(this, WifiControlActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(it, requestCode);
            }
            else
            {
                // begin ICS version.
                startWifiSettings();
            }
            m_fnCallback = fnCan;
            return false;
        }

    }

    /**
     * Targets an activity in another package by explicit class name; its result arrives under
     * REQUEST_CODE_WIFI and resumes m_fnCallback.
     */
    private void startWifiSettings() {
        Intent intent = new Intent();
        intent.setPackage("com.evenwell.SetupWizard");
        intent.setClassName("com.evenwell.SetupWizard", "com.melrolia.setupwizard.wifisetting.Wifiactivity");
        startActivityForResult(intent, REQUEST_CODE_WIFI);
    }

    /**
     * Returns at the first permission whose rationale should be shown, with the flag true and that
     * permission's name; otherwise only the flag false is stored, so the name key is absent.
     * Before API 23 the flag is always false.
     */
    public Bundle shouldShowRequirePermission(String[] permission) {
        Bundle data = new Bundle();
        boolean need_permission_rationale = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (int i = 0; i < permission.length; i++) {
                String permission_name = permission[i];
                if (shouldShowRequestPermissionRationale(permission_name)) {
                    need_permission_rationale = true;
                    data.putBoolean(NEED_PERMISSION_RATIONALE, need_permission_rationale);
                    data.putString(NEED_PERMISSION_RATIONALE_NAME, permission_name);
                    return data;
                }
            }
        }
        data.putBoolean(NEED_PERMISSION_RATIONALE, need_permission_rationale);
        return data;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies the immersive flags and re-applies them whenever the system clears either the
     * fullscreen or hide-navigation bit, for example after the user swipes the bars into view.
     */
    public static void hideSystemUI(Window window) {
        final View decorView = window.getDecorView();
        if (CURRENT_API_VERSION >= 19 && decorView != null) {
            decorView.setSystemUiVisibility(HIDE_SYSTEM_UI_FLAG);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                            || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        decorView.setSystemUiVisibility(HIDE_SYSTEM_UI_FLAG);
                    }
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void updateStatusBarColor(boolean isOobe) {
        Window window = getWindow();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (isOobe){
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_OOBE));
            }else {
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_color_O));
            }
            int uiVisibility = android.os.Build.VERSION.SDK_INT;
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
