/*
 * Runs the sign-in and sign-up flow for the device account authenticator. The flow's steps (first
 * screen, sign, logining, input account, checking, not available, modify, activate phone, success)
 * are separate instances of this same activity. Each is launched for result with a "ui_layout"
 * extra that initUI turns into a layout and its listeners. A step ends through closeAllActivity
 * with a target layout: a parent whose own layout matches stays and shows the error, and any other
 * parent passes the result upward and finishes. Network work runs on AuthenticatorThread workers,
 * and cross-instance state lives in CommonUtils statics, sns_login.prefs and login.prefs.
 * KeepAccountOnDevice stores the account, and finish reports it through
 * setAccountAuthenticatorResult.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.cylara.AccountProxy.wxapi.WeChatControlUtils;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.CountryCodeUtils;
import com.melrolia.C2DMProxy.Util.DataCollectionAppInfoConst;
import com.melrolia.C2DMProxy.Util.DataCollectionUtil;
import com.melrolia.C2DMProxy.Util.FunctionUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.HttpConst;
import com.melrolia.C2DMProxy.c2dm.forgot.ForgotPasswordActivity;
import com.melrolia.C2DMProxy.c2dm.setupwizard.TermOfServiceActivity;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Extends AccountAuthenticatorActivity so the bundle given to setAccountAuthenticatorResult is
 * delivered to the account manager's response when the activity finishes. The View.OnClickListener
 * side serves only the two setup-wizard footer buttons wired in initOobeUi, which send
 * NEXT_BUTTON_PRESSED or BACK_BUTTON_PRESSED back to the caller.
 */
public class MelroliaAccountAuthenticatorActivity extends
		AccountAuthenticatorActivity implements View.OnClickListener {
	private static final String TAG = "MelroliaAccountAuthenticatorActivity";

	/**
	 * Names the private preference file that holds a pending third-party login (token, refresh
	 * token, type, open ID and the sns_login flag) together with the SMS resend record.
	 * sendLoginResultToServer clears the whole file, so starting a third-party login also erases
	 * sns_countdown_time and sns_activate_id written by setSMSCurrentUser.
	 */
	public static final String SHARED_PREFS_SNS_LOGIN_NAME = "sns_login.prefs";
	public static final String SHARED_PREFS_SNS_LOGIN_BUNDLE_OPEN_ID = "sns_login_bundle_token_open_id";
	public static final String SHARED_PREFS_SNS_LOGIN_ACCOUNT_TYPE = "sns_login_bundle_account_type";
	public static final String SHARED_PREFS_SNS_LOGIN_ACCESS_TOKEN = "sns_login_bundle_token";
	public static final String SHARED_PREFS_SNS_LOGIN_REFRESH_TOKEN = "sns_login_bundle_refresh_token";
	public static final String SHARED_PREFS_SNS_COUNTDOWN_TIME = "sns_countdown_time";
	public static final String SHARED_PREFS_SNS_ACTIVATE_ID = "sns_activate_id";
	/**
	 * login.prefs keeps the requester host between instances. Later steps are launched by this
	 * activity and have no outside referrer, so onCreate reads the stored value back for them
	 * instead of asking getReferrer.
	 */
	public static final String SHARED_PREFS_LOGIN = "login.prefs";
	public static final String SHARED_PREFS_LOGIN_REQUESTER = "login_requester";
	public static final String SHARED_PREFS_SNS_LOGIN_IS_PROCESSING = "sns_login";

	/**
	 * Keys for account user data. KeepAccountOnDevice writes the same strings as literals rather
	 * than through these constants, so renaming a value here would not change what is stored on
	 * existing accounts.
	 */
	public static final String ACCOUNT_EXTRA_ACTIVATED = "account_activated";
	public static final String ACCOUNT_EXTRA_SERVICE = "account_service";
	public static final String ACCOUNT_EXTRA_3RDPARTY = "account_3rdparty";
	public static final String ACCOUNT_EXTRA_3RDPARTY_AUTHTOKEN = "account_3rdparty_authtoken";
	public static final String ACCOUNT_EXTRA_3RDPARTY_REFRESH_AUTHTOKEN = "account_3rdparty_refresh_authtoken";
	public static final String ACCOUNT_EXTRA_3RDPARTY_TYPE = "account_3rdparty_type";
	public static final String ACCOUNT_EXTRA_3RDPARTY_OPENID = "openid_3rdparty";
	public static final String ACCOUNT_EXTRA_3RDPARTY_AUTHTOKEN_CLOUD_ACCOUNT = "account_3rdparty_authtoken_cloud_account";

	/**
	 * Lifetime of the cloud access token, copied from the third-party login result in
	 * onActivityResult; in this class it is only written to the log.
	 */
	private int m_AuthToken_expiration = 0;
	/**
	 * Extras read from the REQUEST_CODE_3RD_LOGIN result to fill m_strAuthToken,
	 * m_strAuthRefreshToken, the expiration and m_strUserID before KeepAccountOnDevice adds the
	 * account.
	 */
	public static final String INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN = "INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN";
	public static final String INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION = "INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION";
	public static final String INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN = "INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN";
	public static final String INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID = "INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID";

	public static final String INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL = "INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL";
	public static final String INTENT_DATA_EXTRA_LOGIN_REQUEST_SRC = "INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL";
	/**
	 * When true in a cancelled third-party login result, onActivityResult opens the
	 * forgot-password screen right after showing the failure text.
	 */
	public static final String INTENT_DATA_EXTRA_SHOULD_GOTO_FORGET_PASSWORD = "INTENT_DATA_EXTRA_SHOULD_GOTO_FORGET_PASSWORD";

	/**
	 * Read from the NEED_BIND extra on each onResume. When true, the success screen's Complete
	 * button and the empty layout's result handler launch the third-party connect action.
	 */
	private boolean needToConnectAfterLogin = false;    //whether need to connect after login
	/**
	 * Sent with that connect request as the PROVIDER extra; taken from the launching intent in
	 * onResume.
	 */
	private String provider = null;

	/**
	 * Keys that carry a step's layout, credentials and flags from one instance to the next.
	 * onCreate, HandleSignInClick, HandleCheckingClick and HandleCreateClick use the same literal
	 * strings.
	 */
	public static final String EXTRA_UI_LAYOUT = "ui_layout";
	public static final String EXTRA_LOGIN_ACCOUNT = "login_account";
	public static final String EXTRA_LOGIN_ACCOUNT_PW = "login_account_pw";
	/**
	 * error_code, process_complete and ui_layout together form the result that closeAllActivity
	 * returns; a parent compares ui_layout with its own m_iLayout to decide whether to stay or
	 * pass the result on.
	 */
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_PROCESS_COMPLETE = "process_complete";
	public static final String EXTRA_IS_OOB = "is_oob";
	public static final String EXTRA_IS_PHONENUMBER = "is_phonenumber";
	public static final String EXTRA_IS_CREATING = "is_creating";
	public static final String EXTRA_RESTORE_RESULT = "restore_result";
	public static final String EXTRA_IS_NOT_ACTIVATED = "is_not_activated";
	public static final String EXTRA_USER_PROFILE = "user_profile";
	/**
	 * When this extra is true, onResume hides the setup footer and the first screen's button row.
	 */
	private static final String HIDE_FOOT_BAR = "hide_foot_bar";

	/**
	 * Layout that led to the success screen. initSignSuccessUI and startBackup default it to
	 * authenticator_sign and use it to pick which parts to show and whether a restore may run.
	 */
	public static final String EXTRA_SUCCESS_ID = "success_ID";
	public static final String EXTRA_ENTRY_POINT_FROM = "EXTRA_ENTRY_POINT_FROM";

	/**
	 * Request codes. 1 marks the Wi-Fi picker result, 2 the not-complete screen shown after a
	 * restore, 100 the third-party grant step and 102 the QQ login screen. Steps of this same
	 * activity are launched with 0, and 99 is used for screens whose result onActivityResult has
	 * no case for.
	 */
	public static final int REQUEST_CODE_WIFI = 1;
	public static final int REQUEST_CODE_INTERRUPT = 2;
	public static final int REQUEST_CODE_DEFAULT = 0;
	public static final int REQUEST_CODE_ANIMATION_DEFAULT = 99;
	public static final int REQUEST_CODE_3RD_LOGIN = 100;
	public static final int REQUEST_CODE_RC_SIGN_IN = 101;
	public static final int REQUEST_CODE_QQLOGIN_RESULT = 102;

	private static final int TYPE_WIMAX = 6;

	/**
	 * Layout this instance shows. It stays -1 until initUI runs, and that is still the case after
	 * onCreate returns early for split screen or an existing account; onUserLeaveHint closes the
	 * activity while it is -1.
	 */
	private int m_iLayout = -1;
	private boolean m_blHide = false;
	private boolean m_blAutoLogin = false;
	/**
	 * Set by the startActivityForResult override and cleared in onPause and onResume; in this
	 * class it is only written to the log.
	 */
	private boolean m_blStartForResult = false;
	/**
	 * Set by KeepAccountOnDevice after a successful addAccountExplicitly. finish reads it to
	 * report the stored account as the authenticator result, then clears it so the report happens
	 * once.
	 */
	private boolean m_blAcocuntAdded = false;
	/**
	 * Set in onRestoreInstanceState. On the empty layout, onResume then opens NotCompleteActivity
	 * under request code 2, and that result cancels this activity.
	 */
	private boolean m_blInterrupt = false;

	// Login Background Thread
	private AuthenticatorThread m_tProcess = null;
	/**
	 * Host of the app that asked for the account: taken from the referrer on the empty layout and
	 * from login.prefs on later steps. It is passed to the activation worker and to the
	 * third-party grant step.
	 */
	private String m_strRequestSrc = null;

	/**
	 * Cloud account token from the third-party login result. KeepAccountOnDevice saves it and all
	 * third-party user data only when this value is non-empty.
	 */
	private String m_strAuthToken = null;
	private String m_strAuthRefreshToken = null;

	private String m_str3rdPartyAuthToken = null;
	private String m_str3rdPartyType = null;
	private String m_str3rdPartyAuthRefreshToken = null;
	private String m3rdPartyOpenId = null;
	/**
	 * Account ID and password of the current step, read from the login_account and
	 * login_account_pw extras in onCreate. The ID is lowercased when KeepAccountOnDevice stores
	 * the account.
	 */
	private String m_strUserID = null;
	private String m_strPassword = null;

	/**
	 * m_blIsOOB changes bar colors, the Up button and back-key results. m_blIsPhoneNumber decides
	 * whether the SMS receiver and READ_SMS checks apply. m_blIsCreating marks the activation step
	 * of a new account.
	 */
	private boolean m_blIsOOB = false;
	private boolean m_blIsPhoneNumber = false;
	private boolean m_blIsCreating = false;
	/**
	 * Profile bundle built on the modify screen and carried to the activation step, where it goes
	 * to the activation worker.
	 */
	private Bundle m_bdProfile = null;

	/**
	 * Starts true but onCreate overwrites it from is_not_activated, which defaults to false; it is
	 * only logged here.
	 */
	private boolean m_bIsNotActivated = true;
	/**
	 * Result code of the skip button; its value equals RESULT_FIRST_USER. Because the skip intent
	 * targets layout -1, which matches no parent, every parent passes this code upward unchanged.
	 */
	public static final int RESULT_SKIP = 1;
	/**
	 * Entry point assumed when the caller gives none. onCreate and initUI also branch on 6001,
	 * 6003 and 6004 through CommonUtils.
	 */
	private int ENTRY_POINT_DEFAULT = 6002;
	private int m_entryPoint = ENTRY_POINT_DEFAULT;

	/**
	 * Continuation for actions that need permissions and a network: Connected runs the action and
	 * Cancel undoes the button lock. CheckNetworkAvailable calls Connected at once when online, or
	 * later when the Wi-Fi picker returns RESULT_OK.
	 */
	public interface CheckNetworkCallback {
		public void Connected();

		public void Cancel();
	}

	/**
	 * Callback kept by CheckNetworkAvailable while the Wi-Fi picker is open; onActivityResult runs
	 * it under REQUEST_CODE_WIFI.
	 */
	CheckNetworkCallback m_fnCallback = null;
	/**
	 * Callback kept while permissions are requested. onPermissionGranted later runs it through
	 * CheckNetworkAvailable, so the action still waits for a network after the grant.
	 */
	private CheckNetworkCallback mPermissionCallBack;

	/**
	 * Permission request codes: 0 for requests made directly by a button, 1 for those made from
	 * the rationale dialog. onRequestPermissionsResult handles a READ_SMS grant differently under
	 * each.
	 */
	private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 0;
	private static final int PERMISSION_REQUEST_DIALOG = 1;

	private RelativeLayout mQQLoginBtn = null;
	/**
	 * Same value as the literal 600 used when ChooseCountryActivity is started; onActivityResult
	 * checks it before every other request code and returns.
	 */
	private final int COUNTRY_RESULT = 600;
	/**
	 * Created on first use by the account text watcher to turn a typed country code into a country
	 * name.
	 */
	CountryCodeUtils countryCodeUtils = null;

	/**
	 * INTENT_DATA_EXTRA_FAIL_STRING carries the message shown on the first screen when the
	 * third-party grant step is cancelled.
	 */
	public static final String INTENT_DATA_EXTRA_TASK_ID = "INTENT_DATA_EXTRA_TASK_ID";
	public static final String INTENT_DATA_EXTRA_FAIL_STRING = "INTENT_DATA_EXTRA_FAIL_STRING";

	/**
	 * Extras that carry the third-party access token, type, refresh token and open ID to the grant
	 * step and back.
	 */
	public static final String INTENT_DATA_EXTRA_3RD_LOGIN_TYPE = "INTENT_DATA_EXTRA_3RD_LOGIN_TYPE";
	public static final String INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN = "INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN";
	public static final String INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN = "INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN";
	public static final String INTENT_DATA_EXTRA_3RD_OPENID = "INTENT_DATA_EXTRA_3RD_OPENID";

	/**
	 * Keys of the bundle returned by shouldShowRequirePermission.
	 */
	public static final String NEED_PERMISSION_RATIONALE = "need_permission_rationale";
	public static final String NEED_PERMISSION_RATIONALE_NAME = "need_permission_rationale_name";
	private int mClickTimes = 0;
	private long mLastClickTime = System.currentTimeMillis();

	/**
	 * Managed dialog IDs built in onCreateDialog. onDestroy dismisses IDs 1 to 6, which is every
	 * ID below DIALOG_MAX.
	 */
	public static final int DIALOG_CHECKING = 1;
	public static final int DIALOG_CREATING = 2;
	public static final int DIALOG_DATE_PICKER = 3;
	public static final int DIALOG_ONLY_ONE_ACCOUNT = 4;
	public static final int DIALOG_LOADING = 5;
	public static final int DIALOG_SENDING = 6;
	public static final int DIALOG_MAX = 7;

	/**
	 * Result codes returned to the setup wizard by the footer buttons and by back on the first
	 * screen in OOB mode.
	 */
	private static final int BACK_BUTTON_PRESSED = 306;
	private static final int NEXT_BUTTON_PRESSED = 301;

	/**
	 * Resend countdown of 60 000 ms. HandleCheckingClick applies the same 60 000 ms gap to the
	 * send time saved in sns_login.prefs.
	 */
	private static final long MAX_COUNTDOWNTIME_OUT = 60 * 1000;

	/**
	 * Filled from integer resources in assignBrandId. The branches in this class compare only
	 * Brand_ID with Brand_NBC.
	 */
	public int Brand_ID;
	public int Brand_Sharp;
	public int Brand_InFocus;
	public int Brand_NBC;

	/**
	 * Created on the thread that builds the activity and used to run m_runCountDown; onDestroy
	 * removes its pending callback.
	 */
	private Handler m_objHandler = new Handler();
	/**
	 * Epoch milliseconds at which the current verification SMS was reported sent; the countdown
	 * measures elapsed time from it.
	 */
	private long m_lStartCountDownTime = 0;

	RelativeLayout m_btnWeChatSignIn = null;
	/**
	 * Set when doWeChatLogin starts a login. When the first, sign or input account screen resumes
	 * with it set, the waiting dialog is dismissed and the flag cleared.
	 */
	private boolean m_bEnableWeChat = false;

	/**
	 * Checked as one group before sign-in, registration and forgot password. A single missing
	 * entry sends a request for all six.
	 */
	public String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_PHONE_STATE };

	public MelroliaAccountAuthenticatorActivity() {
		super();
	}

	/**
	 * Assigned in init, which onCreate calls before the existing-account check that reads it.
	 */
	private AccountManager mAccountManager;
	// if use spinner, save the changed value
	private boolean mSpinChange = false;

	private CheckBox m_cbInputEmail = null;
	private CheckBox m_cbInputPhone = null;
	private Button m_btnSignLogIn = null;
	private Button m_btnActivatePhoneGetCode = null;
	private Button m_btnActivatePhoneWait = null;
	private Button m_btnSign_sharp = null;
	private TextView m_btnInput_sharp = null;
	private EditText m_etActivatePhoneInput = null;
	private EditText m_etModifyBirth = null;
	private TextView m_btnForgotPassword_sharp = null;

	/**
	 * Error views of each screen. Click handlers compare their text with string resources to
	 * decide which input field to highlight and focus.
	 */
	private TextView m_tvFirstError = null;
	private TextView m_tvInputError = null;
	private TextView m_tvSignError = null;
	private TextView m_tvModifyError = null;
	private TextView m_tvActivatePhoneError = null;
	private TextView m_tvActivateEmailError = null;

	/**
	 * Single waiting dialog used by the third-party login paths. The helpers below replace or
	 * dismiss it on the UI thread.
	 */
	private ProgressDialog m_pdWaiting = null;

	/**
	 * Set by the register and create buttons and exposed through getIsCreateAccount.
	 */
	private boolean m_blIsCreateAccount = false;

	/**
	 * Auto backup choice on the success screen, handed to CommonUtils.handleAutoBackup when
	 * Complete is pressed.
	 */
	private boolean isAutoBackup = false;

	/**
	 * Scroll container of the first screen. The keyboard listener scrolls it, and
	 * set_authenticator_first_LayoutVisible shows or hides it.
	 */
	private ScrollView m_sharpScoll = null;

	/**
	 * Shows a fresh processing dialog. Any dialog already shown is dismissed first so only one is
	 * ever referenced. runOnUiThread lets worker threads call this, and dismiss failures are
	 * ignored so the new dialog is still shown.
	 */
	private void waitingFIHAccountCreate() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (m_pdWaiting != null) {
						m_pdWaiting.dismiss();
						m_pdWaiting = null;
					}
				} catch (Exception ex) {
				}

				m_pdWaiting = new ProgressDialog(
						MelroliaAccountAuthenticatorActivity.this);
				m_pdWaiting.setMessage(getString(R.string.dialog_message_processing));
				m_pdWaiting.show();
			}
		});
	}

	/**
	 * Dismisses the waiting dialog if one exists and drops the reference, so a second call does
	 * nothing.
	 */
	private void dismissWaitingFIHAccountCreate() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (m_pdWaiting != null) {
						m_pdWaiting.dismiss();
						m_pdWaiting = null;
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Dismisses the waiting dialog and shows the network error toast; like the other two helpers
	 * it runs on the UI thread.
	 */
	private void waitingFIHAccountException() {
		runOnUiThread(new Runnable() {
			public void run() {

				try {
					if (m_pdWaiting != null) {
						m_pdWaiting.dismiss();
						m_pdWaiting = null;
					}
				} catch (Exception ex) {

				}

				Toast.makeText(MelroliaAccountAuthenticatorActivity.this,
						R.string.network_option_error_native, Toast.LENGTH_LONG)
						.show();

			}
		});

	}

	// Fills in and submits the verification code from incoming brand SMS messages
	private BroadcastReceiver m_objSMSReceiver = new BroadcastReceiver() {
		// Rebuilds each SMS from the pdus extra. For every message whose body contains the brand
		// name, it puts the extracted code into the input field and submits it through
		// HandleActivateSMSClick, which starts the activation worker. A broadcast without extras
		// is ignored. The receiver is registered only for phone-number accounts, from
		// initActivatePhone and onGetVerifyCodeClicked.
		public void onReceive(Context context, Intent intent) {
			Bundle l_objBundle = intent.getExtras();
			SmsMessage[] l_objAMessage = null;
			Object[] l_objPDUs;

			if (l_objBundle == null)
				return;

			l_objPDUs = (Object[]) l_objBundle.get("pdus");
			// One SmsMessage per PDU; a message split into several PDUs yields several entries,
			// each checked on its own.
			l_objAMessage = new SmsMessage[l_objPDUs.length];

			for (int l_iCounter = 0; l_iCounter < l_objPDUs.length; l_iCounter++) {
				l_objAMessage[l_iCounter] = SmsMessage
						.createFromPdu((byte[]) l_objPDUs[l_iCounter]);
			}

			for (SmsMessage l_objAMessageCount : l_objAMessage) {
				if (FunctionUtils.containBrandName(
						MelroliaAccountAuthenticatorActivity.this,
						l_objAMessageCount.getDisplayMessageBody())) {
					if (m_etActivatePhoneInput != null) {
						m_etActivatePhoneInput
								.setText(FunctionUtils
										.getVerfiyCodeFromSMS(l_objAMessageCount
												.getDisplayMessageBody()));
					}
					LogTool.d(TAG, "Verify code received");
					HandleActivateSMSClick(m_etActivatePhoneInput.getText()
							.toString());
				}
			}
		}
	};

	/**
	 * Runs after each edit of the account, password, phone and country code fields it is attached
	 * to. It refreshes the country name from the typed code unless country codes are disabled,
	 * clears the current screen's error, then recalculates the primary button through
	 * checkBtnEnable.
	 */
	private TextWatcher mInputAccountTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable arg0) {
			final TextView countryName = (TextView) MelroliaAccountAuthenticatorActivity.this
					.findViewById(R.id.authenticator_country_name);
			final EditText countryCode = (EditText) MelroliaAccountAuthenticatorActivity.this
					.findViewById(R.id.authenticator_country_code);

			if (countryCodeUtils == null) {
				countryCodeUtils = new CountryCodeUtils(
						getApplicationContext());
			}
			if (!getResources().getBoolean(R.bool.config_disable_countrycode)) {
				// An empty code shows the choose-a-country prompt, and a code that
				// CountryCodeUtils can't map shows the invalid-country text.
				if (countryCode.getText().toString() == null
						|| countryCode.getText().toString().length() == 0) {
					countryName.setText(com.melrolia.C2DMProxy.R.string.choose_a_country);
				} else {
					String wholeCountryName = countryCodeUtils.getCountryName(countryCode
							.getText().toString());
					if (wholeCountryName == null
							|| wholeCountryName.length() == 0) {
						countryName.setText(com.melrolia.C2DMProxy.R.string.invalid_country);
					} else {
						countryName.setText(wholeCountryName);
					}
				}

			}

			// The sign screen clears m_tvSignError; any other screen clears m_tvInputError.
			if (MelroliaAccountAuthenticatorActivity.this.m_iLayout == com.melrolia.C2DMProxy.R.layout.authenticator_sign) {
				if (MelroliaAccountAuthenticatorActivity.this.m_tvSignError != null) {
					MelroliaAccountAuthenticatorActivity.this.m_tvSignError
							.setText("");
				}
			} else {
				if (MelroliaAccountAuthenticatorActivity.this.m_tvInputError != null) {
					MelroliaAccountAuthenticatorActivity.this.m_tvInputError
							.setText("");
				}
			}
			MelroliaAccountAuthenticatorActivity.this.checkBtnEnable();
		}

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
	};

	/**
	 * Recalculates the modify screen's Next button after each edit of the name or birth field.
	 */
	private TextWatcher mModifyUITextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable arg0) {
			MelroliaAccountAuthenticatorActivity.this.checkModifyUINext();
		}

		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
	};

	// Updates the resend button every second until the countdown expires
	private Runnable m_runCountDown = new Runnable() {
		// Reposts itself every 1000 ms while less than 60 000 ms have passed since
		// m_lStartCountDownTime, showing the whole seconds left. Example: 15 300 ms after the
		// start it computes 44 700 and shows 44. Once time is up it swaps the wait button back for
		// Get Code and, for phone accounts, stops listening for SMS.
		public void run() {
			long lCurrentTime = System.currentTimeMillis();

			if (m_lStartCountDownTime + MAX_COUNTDOWNTIME_OUT > lCurrentTime) {
				long lSecond = MAX_COUNTDOWNTIME_OUT
						- (lCurrentTime - m_lStartCountDownTime);

				m_btnActivatePhoneWait.setText(getString(
						R.string.button_get_again, lSecond / 1000));

				m_objHandler.postDelayed(this, 1000);
			} else {
				m_btnActivatePhoneGetCode.setVisibility(View.VISIBLE);
				m_btnActivatePhoneWait.setVisibility(View.GONE);

				if (m_blIsPhoneNumber) {
					try {
						// unregisterReceiver throws when the receiver isn't registered, so a
						// double unregister is absorbed by the empty catch.
						unregisterReceiver(m_objSMSReceiver);
					} catch (Exception ex) {
					}
				}
			}
		}
	};

	private void sendSnsLoginIntent() {
		runOnUiThread(new Runnable() {
			public void run() {
				KeepAccountOnDevice(true);
				getSharedPreferences(
						MelroliaAccountAuthenticatorActivity.SHARED_PREFS_SNS_LOGIN_NAME,
						MODE_PRIVATE).edit().clear().apply();
				closeAllActivity(RESULT_OK, null);
			}
		});
	}

	/**
	 * Clears the stored third-party login state first, so the replay in onResume runs only once.
	 * It then forwards the tokens and open ID to the grant step, whose result comes back as
	 * REQUEST_CODE_3RD_LOGIN in onActivityResult.
	 */
	private void sendLoginResultToServer(String authTokeninfos,
			String strAuthType, String strOpenID, String strAuthRefreshToken) {
		getSharedPreferences(
				MelroliaAccountAuthenticatorActivity.SHARED_PREFS_SNS_LOGIN_NAME,
				MODE_PRIVATE).edit().clear().apply();

		Intent _intent = new Intent(
				"com.cylara.account.intent.ThirdAuthLogin.LoginActivity3rd_step1_GrantToken");
		_intent.putExtra(INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN, authTokeninfos);
		_intent.putExtra(INTENT_DATA_EXTRA_3RD_LOGIN_TYPE, strAuthType);
		_intent.putExtra(INTENT_DATA_EXTRA_3RD_OPENID, strOpenID);
		_intent.putExtra(INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN,
				strAuthRefreshToken);
		_intent.putExtra(INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL,
				m_strRequestSrc);

		MelroliaAccountAuthenticatorActivity.this.startActivityForResult(
				_intent, REQUEST_CODE_3RD_LOGIN);
	}

    /**
     * Binds the WeChat button and shows it only when config_wechat_login_enable is true.
     * init3rdLogin calls this only when third-party login isn't disabled as a whole.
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
     * Marks a WeChat login as running and shows the waiting dialog before handing off to
     * WeChatControlUtils. The flag lets onResume dismiss the dialog when this screen comes back.
     */
    private void doWeChatLogin() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "doWeChatLogin");
        m_bEnableWeChat = true;
        waitingFIHAccountCreate();
        WeChatControlUtils.getInstance().login(MelroliaAccountAuthenticatorActivity.this);

    }

    /**
     * Binds the QQ button and shows it only when config_QQ_login_enable is true.
     */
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
     * Opens QQLoginActivity. Its openId and tokens come back under REQUEST_CODE_QQLOGIN_RESULT and
     * are sent on by sendLoginResultToServer.
     */
    private void doQQSign() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "doQQSign");
        Intent intent = new Intent(MelroliaAccountAuthenticatorActivity.this,
            QQLoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE_QQLOGIN_RESULT);

    }    




    /**
     * Picks the layout, restores shared state, then either builds the UI or exits early. Order
     * matters: init must assign mAccountManager before the existing-account check, the layout
     * decides whether requester and entry point come from the caller or from stored state, and
     * super.onCreate is called before each of the three returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onCreate");

        LogTool.d("MelroliaAccountAuthenticatorActivity", "Current user = " + isCurrentUserOwner(getApplicationContext()));

        Intent intent = getIntent();
        int iLayout = R.layout.authenticator_empty;
        // The setup wizard action forces the first screen and OOB mode and stores an entry point
        // in CommonUtils, where later steps read it back. Only 6001 and 6004 are kept; any other
        // value, or a missing intent, becomes 6001.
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
            // Other callers choose a step through the ui_layout extra. Without it the empty layout
            // is used, which is the entry for outside requests.
            iLayout = intent.getIntExtra("ui_layout", R.layout.authenticator_empty);
        }

        assignBrandId();

        init();


        if (intent != null) {
            // Credentials and flags handed from the previous step. The activate phone step reads
            // the profile and creating flag from here as well.
            m_strUserID = intent.getStringExtra("login_account");
            m_strPassword = intent.getStringExtra("login_account_pw");
            m_blIsOOB = intent.getBooleanExtra("is_oob", false);
            m_blIsPhoneNumber = intent.getBooleanExtra("is_phonenumber", false);
            m_blIsCreating = intent.getBooleanExtra("is_creating", false);
            m_bdProfile = intent.getBundleExtra("user_profile");
            m_bIsNotActivated = intent.getBooleanExtra("is_not_activated", false);
        }

        boolean fromsavedInstance = false;
        // Only the empty layout is an entry from another app, so it records the referrer host,
        // stores the caller's entry point (default 6002) and turns OOB off. Every other step
        // restores these from login.prefs and CommonUtils instead.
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

        // Multi-window mode is refused before any UI is built; isSplitScreen has already set the
        // result and called finish.
        if(isSplitScreen()) {
            super.onCreate(savedInstanceState);
            return;
        }

        // With an account of this type already present, the empty, input account, sign and
        // logining steps build no UI. Create-account actions go to restore for entry points 6003
        // and 6004 or open account settings; other requests get a worker in METHOD_SHOW_ONLY_ONE
        // mode, started later by onResume. m_iLayout stays -1 on this path.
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
                    m_tProcess = new AuthenticatorThread(MelroliaAccountAuthenticatorActivity.this, AuthenticatorThread.METHOD_SHOW_ONLY_ONE);
                }

                super.onCreate(savedInstanceState);
                return;
            }
        }

        // initUI sets m_iLayout, inflates the layout and wires its listeners. The WeChat and QQ
        // actions below then start a login at once, which needs the buttons initUI has bound.
        initUI(iLayout, intent);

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
     * On API 24 and later in multi-window mode, sets RESULT_CANCELED, shows a toast, finishes and
     * returns true. Otherwise it returns false and changes nothing.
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
     * On O and later the bar always uses one color and OOB only removes the Up button; before O
     * the color also depends on OOB. onResume hides the bar on the empty, first, logining and
     * success screens.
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
     * Before O the translucent flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added,
     * because setStatusBarColor has no effect without them. On O and later only the color and
     * system UI flags change.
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

    /**
     * The navigation bar color is set on O and later only; older versions keep the theme's color.
     */
    private void updateNavigationBarColor() {
        Window window = getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.setNavigationBarColor(getResources().getColor(R.color.navigation_bar_color_O));
        }
    }

    /**
     * Reads brand values from integer resources. onCreate calls this before initUI because several
     * screens branch on Brand_ID == Brand_NBC while being built.
     */
    private void assignBrandId() {
        Brand_ID = getBaseContext().getResources().getInteger(R.integer.BrandName);
        Brand_Sharp = getBaseContext().getResources().getInteger(R.integer.BrandName_SHARP);
        Brand_NBC = getBaseContext().getResources().getInteger(R.integer.BrandName_NBC);
        Brand_InFocus = getBaseContext().getResources().getInteger(R.integer.BrandName_InFocus);
    }

  
    /**
     * Clears the start-for-result flag and removes the highlight underline from the first and
     * input account screens' fields, so a highlighted error field doesn't stay colored while the
     * screen is in the background.
     */
    @Override
    protected void onPause() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onPause - " + getLayoutName(m_iLayout));

        m_blStartForResult = false;

        onPauseDisableUnderlineColor();


        super.onPause();
    }


    /**
     * Only the first and input account screens have fields to reset. Other layouts fall through
     * untouched, so findViewById is never asked for IDs they lack.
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

    /**
     * Reapplies per-screen chrome, starts a pending worker and resumes a third-party login saved
     * in sns_login.prefs. It runs on every return to this screen, so each part is written to be
     * repeatable.
     */
    @Override
    protected void onResume() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onResume - " + getLayoutName(m_iLayout) + ", m_blHide: " + m_blHide + ", m_blStartForResult: " + m_blStartForResult);
        // NEED_BIND and PROVIDER are reread from the launching intent on every resume.
        needToConnectAfterLogin = getIntent().getBooleanExtra("NEED_BIND", false);
        provider = getIntent().getStringExtra("PROVIDER");
        // When binding is requested, a sender name is put on a fresh intent and registered through
        // DataCollectionAppInfoConst.setSender.
        if (needToConnectAfterLogin) {
            Intent intent = new Intent();
            intent.putExtra("SENDER_NAME", "iqiyi");
            String sender = intent.getStringExtra("SENDER_NAME");
            DataCollectionAppInfoConst.setSender("MelroliaAccountAuthenticatorActivity", intent);
        }

        m_blStartForResult = false;

        RelativeLayout btn_wechat_login_layout = (RelativeLayout) findViewById(R.id.authenticator_first_button_relative_nbc);
        // hide_foot_bar removes the setup footer and the first screen's button row; these views
        // are looked up in the layout currently shown.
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
            // After a restore on the empty layout, NotCompleteActivity opens under request code 2,
            // and its result cancels this activity. Without a restore, the first-screen worker is
            // created once here and started below.
            if (m_blInterrupt) {   
                Intent intent = new Intent(this, NotCompleteActivity.class);
                intent.putExtra("is_oob", m_blIsOOB);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 2);    
            } else if (m_tProcess == null) {    
                m_tProcess = new AuthenticatorThread(MelroliaAccountAuthenticatorActivity.this, AuthenticatorThread.METHOD_SHOW_FIRST);
            }

            updateActionBar(false, m_blIsOOB);
            updateStatusBarColor(m_blIsOOB);
        } else if (m_iLayout == R.layout.authenticator_first) {
            // Back from a WeChat login: drop the waiting dialog and clear the flag.
            if (m_bEnableWeChat == true) {
                dismissWaitingFIHAccountCreate();
                m_bEnableWeChat = false;
            }
            updateActionBar(false, m_blIsOOB);
            updateStatusBarColor(m_blIsOOB);

            // Recomputes which first-screen buttons are enabled and visible. This also releases
            // buttons left disabled by an earlier tap that launched another screen.
            set_authenticator_first_LayoutEnable();
            set_authenticator_first_LayoutVisible();


        } else if (m_iLayout == R.layout.authenticator_sign) {

            if (m_bEnableWeChat == true) {
                // Keeps the keyboard hidden when the sign screen returns from a WeChat login.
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


        // Starts the worker only while it is still a NEW thread, so a worker is started once even
        // though onResume runs many times. The workers created in onCreate and in initUI for the
        // logining and checking screens depend on this start.
        if (m_tProcess != null && !m_tProcess.IsRun() && m_tProcess.getState() == Thread.State.NEW)
            m_tProcess.StartThread();

        // A third-party login saved in sns_login.prefs with the sns_login flag is resumed here:
        // the waiting dialog is shown and the saved tokens are forwarded. sendLoginResultToServer
        // clears the file first, so the replay doesn't repeat on the next resume.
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

    /**
     * Releases the SMS receiver, the countdown callback and managed dialogs 1 to 6. Any given step
     * may not have registered or shown them, so each failure is caught and ignored.
     */
    @Override
    protected void onDestroy() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onDestroy - " + getLayoutName(m_iLayout) + ", m_blHide: " + m_blHide);

        try {
            unregisterReceiver(m_objSMSReceiver);
        } catch (Exception e) {}
        m_objHandler.removeCallbacks(m_runCountDown);

        for (int i=1; i<7; i++) {
            try {
                dismissDialog(i);
            } catch (IllegalArgumentException e) {}
        }

        System.gc();

        super.onDestroy();
    }

    /**
     * Every launch for result from this class passes through here and sets m_blStartForResult
     * before delegating.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "startActivityForResult - " + getLayoutName(m_iLayout) + ", requestCode: " + requestCode);
        m_blStartForResult = true;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * When this instance added an account and one of this type exists, the first such account's
     * name and type become the authenticator result with RESULT_OK. The flag is cleared first, so
     * a later finish doesn't report again. Without an added account the result set earlier stays.
     */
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

    /**
     * Back is handled per screen. First screen: closes the stack with -1, or in OOB returns
     * BACK_BUTTON_PRESSED. Activate email closes the stack. Checking, logining and success swallow
     * it. Not available and modify return to the input account step. Other screens and keys get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (m_iLayout == R.layout.authenticator_first) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!m_blIsOOB) {
                    closeAllActivity(-1, null);
                } else {
                    setResult(BACK_BUTTON_PRESSED);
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
                // Target authenticator_input_account: parents pass the result up until the input
                // account instance, which matches and stays on screen.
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

    /**
     * Only logs; no step state is saved, which is why onRestoreInstanceState closes the stack
     * instead of rebuilding it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onSaveInstanceState - " + getLayoutName(this.m_iLayout));

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after the activity is recreated from saved state. It marks the interruption and, on any
     * layout other than empty, closes with -1 so the whole stack unwinds; the empty layout reacts
     * in onResume instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onRestoreInstanceState - " + getLayoutName(this.m_iLayout));
        this.m_blInterrupt = true;

        if (this.m_iLayout != R.layout.authenticator_empty)
            this.closeAllActivity(-1, null);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Leaving while m_iLayout is still -1, so no UI was built, closes the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        LogTool.d("MelroliaAccountAuthenticatorActivity", "onUserLeaveHint - " + getLayoutName(this.m_iLayout));

        super.onUserLeaveHint();

        if (this.m_iLayout == -1)
            this.closeAllActivity(-1, null);
    }

    // //////////////////////////////////////////////////////////////////////
    protected String getLayoutName(int id) {
        // -1 and 0 aren't resource IDs, so they are returned as text. Other IDs resolve to the
        // resource entry name, or Unknown when the lookup fails; the result is used only in log
        // lines.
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

    /**
     * Dims whatever is behind this window to half strength and caches the AccountManager used by
     * onCreate's existing-account check.
     */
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
        // m_iLayout must be set before setContentView and the per-screen setup, since the text
        // watchers, checkBtnEnable, back-key handling and onResume all branch on it.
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

            // The enabled check is repeated inside the lock and the button disabled there, so a
            // second tap arriving before closeAllActivity returns finds the button disabled and
            // does nothing.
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

                    // Cancel targets the first screen when Brand_ID equals Brand_NBC and the sign
                    // screen otherwise; that instance then matches the target layout and stays.
                    if (Brand_ID == Brand_NBC) {
                        closeAllActivity(R.layout.authenticator_first, null);
                    } else {
                        closeAllActivity(R.layout.authenticator_sign, null);
                    }
                    btnCancel.setEnabled(true);
                }
            });

            // A running worker is cancelled before the sign-in worker is created. The new worker
            // isn't started here; onResume starts it.
            if (this.m_tProcess != null && this.m_tProcess.isAlive()) {
                this.m_tProcess.Cancel();
                this.m_tProcess = null;
            }

            this.m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_LOGIN_ACCOUNT,
                    this.m_strUserID, this.m_strPassword, this.m_blIsPhoneNumber);
        } else if (id == R.layout.authenticator_input_account) {
            this.setTitle(R.string.title_register_by_account);
            initCreateEmailUI();
        } else if (id == R.layout.authenticator_not_available) {
            this.setTitle(R.string.title_not_available);
            initNotAvailableUI();
        } else if (id == R.layout.authenticator_checking) {
            // The checking step validates the new account in the background through a
            // METHOD_CHECKING_ACCOUNT worker; Cancel returns to the input account step.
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

            this.m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_CHECKING_ACCOUNT,
                    this.m_strUserID, this.m_strPassword, this.m_blIsPhoneNumber);
        } else if (id == R.layout.authenticator_success) {
            this.setTitle(R.string.title_sign_complete);
            // Entry points 6004 and 6003 skip the success UI and close the stack at once; 6003
            // also forwards the restore request through CommonUtils. Other entry points show the
            // success UI.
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
            // The e-mail activation screen shows the account in its title; its resend and OK
            // buttons only clear the error text.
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
     * Starts a restore only when the success step follows sign-in and the caller set
     * restore_result. OOB mode uses the setup-wizard restore source, otherwise the login source.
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

    /**
     * Builds the success screen. Which parts show depends on success_ID, sign-in may trigger a
     * restore, and Complete applies the auto backup choice and closes the whole stack with -1.
     */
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
        // The restore below runs only when GET_ACCOUNTS is granted.
        boolean blGetAccountsGranted = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

        // After sign-in the brand image and account settings show. A restore also needs
        // config_Account_UI_3 false and restore_result set.
        if (successUiID == R.layout.authenticator_sign) {
            findViewById(R.id.brand_image_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.authenticator_success_tv_title).setVisibility(View.GONE);
            findViewById(R.id.authenticator_success_ll_account_settings).setVisibility(View.VISIBLE);
            boolean restoreResult = getIntent().getBooleanExtra("restore_result", false);
            if (blGetAccountsGranted && !getResources().getBoolean(R.bool.config_Account_UI_3) && restoreResult) {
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
                // When the caller asked for binding, the connect action is launched first;
                // closeAllActivity then finishes this instance and unwinds the stack.
                if (needToConnectAfterLogin) {
                    Intent intent = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.connect_thirdparty_service_no_page");
                    intent.putExtra("NEED_BIND", true);
                    intent.putExtra("PROVIDER", provider);
                    startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
                }
                LogTool.d("MelroliaAccountAuthenticatorActivity", "btnComplete.setOnClickListener");
                CommonUtils.handleAutoBackup(getApplicationContext(), isAutoBackup);
                setResult(RESULT_OK);
                getResources().getBoolean(R.bool.config_Account_UI_3);
                closeAllActivity(-1, null);
            }
        });

        // The switch starts from config_auto_backup_default_value, and isAutoBackup mirrors every
        // change, including toggles made by tapping the title or description.
        Switch switchAutoBackup = (Switch) this.findViewById(R.id.authenticator_auto_backup_switch);
        boolean isAutoBackup_defaultValue = getResources().getBoolean(R.bool.config_auto_backup_default_value);
        switchAutoBackup.setChecked(isAutoBackup_defaultValue);
        isAutoBackup = isAutoBackup_defaultValue;
        LogTool.d("MelroliaAccountAuthenticatorActivity", "autobackup_default_value=" + isAutoBackup_defaultValue);
        switchAutoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAutoBackup = isChecked;
            }
        });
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

    /**
     * Lets the title and description texts toggle the switch, keeping isAutoBackup equal to its
     * checked state.
     */
    private void textViewSetCheckBackupSwitch() {
        Switch switchAutoBackup = (Switch) this.findViewById(R.id.authenticator_auto_backup_switch);
        switchAutoBackup.toggle();
        isAutoBackup = switchAutoBackup.isChecked();
    }

    /**
     * Each time the first screen is built, resets the row with _ID 1 of the WebAPIDomainTable
     * provider to the default domain. It then centers the title and subtitle when
     * config_enable_first_page_text_center_style is set.
     */
    protected void initFirstCommonUI() {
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
        if (getResources().getBoolean(R.bool.config_enable_first_page_text_center_style)) {
            LogTool.d("MelroliaAccountAuthenticatorActivity", "config_enable_first_page_text_center_style");
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            subTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        final ImageView logo = (ImageView) findViewById(R.id.authenticator_first_tv_brand);
    }

    /**
     * config_Disable_all_3party_login hides the whole third-party area; otherwise the WeChat and
     * QQ buttons are each shown or hidden by their own flag.
     */
    private void init3rdLogin() {
        final View btnlayout = findViewById(R.id.authenticator_other_login);
        boolean disable_3Party = getApplicationContext().getResources().getBoolean(R.bool.config_Disable_all_3party_login);
        btnlayout.setVisibility(disable_3Party ? View.GONE : View.VISIBLE);
        LogTool.d("MelroliaAccountAuthenticatorActivity", "disable_3Party=" + disable_3Party);
        if (!disable_3Party) {
            initWeChatLogin();
            initQQLogin();
        }
    }

    /**
     * In OOB mode shows the setup footer and button row. Both footer buttons call onClick(View),
     * which picks NEXT_BUTTON_PRESSED or BACK_BUTTON_PRESSED from the view's ID.
     */
    private void initOobeUi() {
        if (CommonUtils.isIs_oobe()) {
            findViewById(R.id.authenticator_first_foot_bar_sharp).setVisibility(View.VISIBLE);
            findViewById(R.id.authenticator_first_button_relative_nbc).setVisibility(View.VISIBLE);
            RelativeLayout btnRelativePhone = (RelativeLayout)this.findViewById(R.id.authenticator_first_foot_bar_sharp);
            Button btnBack = (Button) btnRelativePhone.findViewById(R.id.next_btn);
            btnBack.setOnClickListener(this);
            TextView btnNext = (TextView) btnRelativePhone.findViewById(R.id.back_btn);
            btnNext.setOnClickListener(this);
            Typeface tfRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            btnBack.setTypeface(tfRobotoRegular);
            btnNext.setTypeface(tfRobotoRegular);
        }
    }

    /**
     * Treats the keyboard as shown when the visible frame ends more than 128 dp above the root
     * view's bottom. Example: at density 2.0 the gap must exceed 256 px; a 200 px gap counts as
     * hidden.
     */
    private boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 128;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        boolean isShown = heightDiff > softKeyboardHeight * dm.density;
        LogTool.d("MelroliaAccountAuthenticatorActivity", "isKeyboardShown ? " + isShown +
                ", heightDiff:" + heightDiff + ", density:" + dm.density
                + "root view height:" + rootView.getHeight() + ", rect:" + r);
        return isShown;
    }

    /**
     * Wires the first screen: third-party buttons, OOB footer, keyboard-aware layout, password
     * hint, and the sign, register and forgot-password buttons. All three buttons lock themselves,
     * check PERMISSIONS and then wait for a network before acting.
     */
    protected void initFirstUI() {
        init3rdLogin();
        initOobeUi();

        m_sharpScoll = (ScrollView) findViewById(R.id.sharp_scrollview);
        final ViewGroup otherLogin = (ViewGroup) findViewById(R.id.authenticator_other_login);
        final EditText etPhoneAndMail = (EditText) findViewById(R.id.authenticator_first_et_input_phone_and_mail);
        // On each layout pass, hides the third-party row while the keyboard is up and scrolls to
        // the bottom if the account field has focus. When the keyboard goes away the row returns,
        // unless third-party login is disabled.
        etPhoneAndMail.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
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
        // The hint is front, three spaces, then back. On API 23 and later, from 0 to the front's
        // length keeps full size in hint color, and the rest to the end is 0.8 size in helper
        // color. Example: an 8-character front gives spans [0, 8) and [8, end).
        SpannableString strHint = new SpannableString(strHint_front + "   " + strHint_back);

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
                startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
            }
        });

        // Switches between visible and hidden password. The typeface is reset and the cursor moved
        // to the end because changing the input type can change both.
        final CheckBox authenticator_first_cb_input_password = (CheckBox) findViewById(R.id.authenticator_first_cb_input_password);
        authenticator_first_cb_input_password.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | (authenticator_first_cb_input_password.isChecked() ?
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                        InputType.TYPE_TEXT_VARIATION_PASSWORD));
                etPassword.setTypeface(Typeface.DEFAULT);
                etPassword.setSelection(etPassword.getText().length());
            }
        });

        m_tvFirstError = (TextView) findViewById(R.id.authenticator_first_tv_error);

        m_btnSign_sharp = (Button)findViewById(R.id.authenticator_sign_btn_login);
        // Sign-in on the first screen. The disabled check before and inside the lock turns a
        // second quick tap into a no-op.
        m_btnSign_sharp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    // A single missing permission sets havepermission false; all six are then
                    // requested together.
                    for (int i = 0; i < PERMISSIONS.length; i++) {
                        String permission = PERMISSIONS[i];
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            havepermission = false;
                        }
                    }
                    // With permissions missing, HandleLoginAccountClick is kept in
                    // mPermissionCallBack and either the rationale dialog or a direct request
                    // follows. The button is re-enabled at once because the login resumes later
                    // from onRequestPermissionsResult.
                    if (!havepermission) {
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
                            m_btnSign_sharp.setEnabled(true);
                            return;
                        } else {
                            requestPermissions(PERMISSIONS, FIRST_REQUEST_OR_ALWAYS_DENY);
                            m_btnSign_sharp.setEnabled(true);
                            return;
                        }
                    }
                }
                // With permissions in place, the login runs once a network is available. The
                // button stays disabled until onResume recomputes the first screen's buttons.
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
        // Register on the first screen sets the create flag before locking the button, then
        // follows the same permission and network gate as sign-in, ending in
        // HandleCreateAccountClick.
        m_btnInput_sharp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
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
                            requestPermissions(PERMISSIONS, FIRST_REQUEST_OR_ALWAYS_DENY);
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
        // Forgot password follows the same gate; Cancel, reached when the Wi-Fi picker is closed
        // without a network, re-enables the button.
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
                                m_btnForgotPassword_sharp.setEnabled(true);
                            }
                        };
                        Bundle permissionstatus = shouldShowRequirePermission(PERMISSIONS);
                        if (permissionstatus.getBoolean("need_permission_rationale")) {
                            showRequirePermissionDialog(permissionstatus.getString("need_permission_rationale_name"));
                            return;
                        } else {
                            requestPermissions(PERMISSIONS, FIRST_REQUEST_OR_ALWAYS_DENY);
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
                        m_btnForgotPassword_sharp.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * When Brand_ID equals Brand_NBC, register and forgot password are enabled and sign waits for
     * checkBtnEnable. On other brands all three are disabled and the scroll view holding them is
     * hidden.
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

    /**
     * Brand_NBC shows the scroll view and button row and then lets checkBtnEnable decide about
     * sign-in; other brands hide the scroll view.
     */
    protected void set_authenticator_first_LayoutVisible(){
        if(Brand_ID == Brand_NBC) {
            m_sharpScoll.setVisibility(View.VISIBLE);
            findViewById(R.id.authenticator_first_button_relative_nbc).setVisibility(View.VISIBLE);
            checkBtnEnable();
        }else{
            m_sharpScoll.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the first screen's account and password and starts the logining step. Unlike the
     * sign screen it doesn't check password length here.
     */
    protected void HandleLoginAccountClick() {

        m_tvFirstError.setText("");
        m_tvFirstError.setVisibility(View.VISIBLE);

        final EditText etAccount = (EditText) findViewById(R.id.authenticator_first_et_input_phone_and_mail);
        final EditText etPassword = (EditText) findViewById(R.id.authenticator_first_et_input_password);

        // Empty and unknown accounts fail before the password is read. With a password, e-mail
        // accounts get the unknown-account message, phone accounts sign in as phone numbers, and
        // any other type passes createAccount, which is false on that branch.
        final AccountFormat accountFormat = new AccountFormat(etAccount.getText().toString());
        int accountType = accountFormat.getType();
        String account = accountFormat.getAccount();
        boolean createAccount = (accountFormat.getType() == AccountFormat.TYPE_PHONE);

        // Invalid Account
        if (accountType == AccountFormat.TYPE_EMPTY) {
            etAccount.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            m_tvFirstError.setText(getText(R.string.input_error_account_empty));
        } else if (accountType == AccountFormat.TYPE_UNKNOWN) {
            m_tvFirstError.setText(getText(R.string.input_error_account_unknown));
        } else {
            String password = etPassword.getText().toString();
            if (TextUtils.isEmpty(password)) {
                m_tvFirstError.setText(getText(R.string.input_error_password_empty));
            } else if (accountType == AccountFormat.TYPE_EMAIL) {
                m_tvFirstError.setText(getText(R.string.input_error_account_unknown));
            } else if (accountType == AccountFormat.TYPE_PHONE) {
                HandleSignInClick(account, password, true);
            } else {
                HandleSignInClick(accountFormat.getAccount(), password, createAccount);
            }
        }

        // The error text is matched against string resources to choose which field to highlight
        // and focus; with no error both fields stay plain.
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

    /**
     * Opens the forgot-password screen with the OOB flag; its result is ignored by
     * onActivityResult.
     */
    public void HandleForgetPasswordClick() {
        Intent intent = new Intent(
                MelroliaAccountAuthenticatorActivity.this,
                ForgotPasswordActivity.class);
        intent.putExtra("is_oob", m_blIsOOB);
        startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
    }

    /**
     * Opens the sign screen as a new instance under request code 0.
     */
    protected void HandleExistingAccountClick() {
        Intent intent = new Intent();
        intent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        intent.putExtra("ui_layout", R.layout.authenticator_sign);
        MelroliaAccountAuthenticatorActivity.this.startActivityForResult(intent,
                0);
    }

    /**
     * Opens the input account screen as a new instance under request code 0.
     */
    protected void HandleCreateAccountClick()
    {
        Intent intent = new Intent();
        intent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
        intent.putExtra("ui_layout", R.layout.authenticator_input_account);
        MelroliaAccountAuthenticatorActivity.this.startActivityForResult(intent,
                0);
    }

	/**
	 * Builds the sign screen in one of three input modes: a phone field with country code (or a
	 * single phone field when country codes are disabled), an e-mail field, with checkboxes
	 * choosing between the two, or one combined field when config_combine_phone_and_mail is true.
	 */
	protected void initSignUI(Intent intent) {

		final EditText etAccount = (EditText) findViewById(R.id.authenticator_sign_et_input_email);
		final EditText etPhone = (EditText) findViewById(R.id.authenticator_sign_et_input_phone);
		final TextView tvCountryName = (TextView) findViewById(R.id.authenticator_country_name);
		final EditText etCountryCode = (EditText) findViewById(R.id.authenticator_country_code);
		LinearLayout llCountryName = (LinearLayout) findViewById(R.id.authenticator_sign_ll_country_name);
		LinearLayout llPhone = (LinearLayout) findViewById(R.id.authenticator_sign_ll_phone);
		final EditText etOnlyPhone = (EditText) findViewById(R.id.authenticator_sign_et_only_phone);
		final EditText etPhoneAndMail = (EditText) findViewById(R.id.authenticator_sign_et_phone_and_mail);

		boolean disableCountryCode = getResources().getBoolean(R.bool.config_disable_countrycode);
		final Context mContext = getApplicationContext();
		LogTool.i("MelroliaAccountAuthenticatorActivity", "initSignUI() disableCountryCode="+disableCountryCode);
		// Without country codes, the country and phone rows are hidden and the single phone field
		// is prefilled with the default code.
		if (disableCountryCode) {
			llCountryName.setVisibility(View.GONE);
			llPhone.setVisibility(View.GONE);
			etOnlyPhone.setVisibility(View.VISIBLE);
			etOnlyPhone.setText(getString(R.string.config_countrycode_default));
		}
		
		final boolean m_boolCombinePhoneMail= getResources().getBoolean(R.bool.config_combine_phone_and_mail);
		LogTool.i("MelroliaAccountAuthenticatorActivity", "initSignUI() combine Phone and Email ="+m_boolCombinePhoneMail);
		
		//---------------------------------------------------------
		// Click Phone
		//---------------------------------------------------------
		m_cbInputPhone = (CheckBox) findViewById(R.id.authenticator_sign_account_cb_phone);
		m_cbInputPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				m_cbInputEmail.setChecked(false);
				m_cbInputPhone.setChecked(true);
				etPhone.requestFocus();
				checkBtnEnable();
			}
		});

		//---------------------------------------------------------
		// Click Email
		//---------------------------------------------------------
		m_cbInputEmail = (CheckBox) findViewById(R.id.authenticator_sign_account_cb_email);
		m_cbInputEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				m_cbInputEmail.setChecked(true);
				m_cbInputPhone.setChecked(false);
				etAccount.requestFocus();
				checkBtnEnable();

			}
		});
		// Opening the country picker also switches to phone input. The chosen name and code return
		// under request code 600 and are written into the country fields.
		tvCountryName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ChooseCountryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivityForResult(intent, 600);
				m_cbInputPhone.setChecked(true);
				m_cbInputEmail.setChecked(false);
				etPhone.requestFocus();
				checkBtnEnable();
			}

		});
		// Touching a field selects its input mode and recalculates the button; returning false
		// lets the touch still reach the field.
		etCountryCode.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_cbInputPhone.setChecked(true);
				m_cbInputEmail.setChecked(false);
				checkBtnEnable();
				return false;
			}
		});
		etAccount.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_tvSignError.setText("");

				v.setFocusable(true);
				v.setFocusableInTouchMode(true);

				m_cbInputPhone.setChecked(false);
				m_cbInputEmail.setChecked(true);
				checkBtnEnable();
				return false;
			}
		});

		//---------------------------------------------------------
		// Input password
		//---------------------------------------------------------
		final EditText etPassword = (EditText) findViewById(R.id.authenticator_sign_et_input_password);
		String sFront = getResources().getString(R.string.hint_input_password_front);
		String sBack = getResources().getString(R.string.hint_input_password_back);
		
		SpannableString frontSpannable= new SpannableString(sFront);
        SpannableString backStr= new SpannableString(sBack);
        SpannableString totalSpannable = new SpannableString(sFront+"   "+sBack);
        LogTool.d("MelroliaAccountAuthenticatorActivity", "Front len= "+frontSpannable.length()+",back len= "+backStr.length()+",total ="+totalSpannable.length());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			totalSpannable.setSpan(new RelativeSizeSpan(1f), 0, sFront.length(), 0);
			totalSpannable.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_hint_text_color)), 0, sFront.length(), 0);
			totalSpannable.setSpan(new RelativeSizeSpan(0.8f), sFront.length(), totalSpannable.length(), 0);
			totalSpannable.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_helper_text_color)), sFront.length(),totalSpannable.length(), 0);
		}
        
		etPassword.setHint(totalSpannable);

		// Touching the password clears the error and recalculates the button without changing the
		// input mode.
		etPassword.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_tvSignError.setText("");

				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				checkBtnEnable();
				return false;
			}
		});
		// Switches between visible and hidden password, keeping the default typeface and the
		// cursor at the end.
		final CheckBox cbShow = (CheckBox) findViewById(R.id.authenticator_sign_cb_show);
		cbShow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int nType = InputType.TYPE_CLASS_TEXT;
				if (cbShow.isChecked())
					nType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
				else
					nType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				etPassword.setInputType(nType);
				etPassword.setTypeface(Typeface.DEFAULT);
				etPassword.setSelection(etPassword.getText().length());
			}
		});

		// Sign-in on the sign screen: validate the active mode's input, start the logining step if
		// valid, then highlight the field tied to any error.
		m_btnSignLogIn = (Button) findViewById(R.id.authenticator_sign_btn_login);
			m_btnSignLogIn.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					if (!m_btnSignLogIn.isEnabled())
						return;
					synchronized (MelroliaAccountAuthenticatorActivity.this) {
						
						if (!m_btnSignLogIn.isEnabled())
							return;
						
						m_btnSignLogIn.setEnabled(false);
					}
					m_tvSignError.setText("");
					if( m_boolCombinePhoneMail){ //combined phone and mail input
						AccountFormat accountFormat = new AccountFormat(
								etPhoneAndMail.getText().toString());

						int nType = accountFormat.getType();
						String szAccount = accountFormat.getAccount();
						boolean isPhoneNumber = ((accountFormat.getType() == AccountFormat.TYPE_PHONE) ? true
								: false);

						// Type -1 is reported as an empty account and 0 as unknown. Type 1 is
						// rejected only after the password passes its checks. Type 2 signs in as a
						// phone number, and any other type passes isPhoneNumber as false.
						if (nType == AccountFormat.TYPE_EMPTY) {
							m_tvSignError
									.setText(getText(R.string.input_error_account_empty));
						} else if (nType == AccountFormat.TYPE_UNKNOWN) {
							m_tvSignError
									.setText(getText(R.string.input_error_account_unknown));
						} else {
							String strPwd = etPassword.getText().toString();
							if (TextUtils.isEmpty(strPwd)) {
								m_tvSignError
										.setText(getText(
												R.string.input_error_password_empty)
												);
							} else {
								
								// Password length must lie between config_password_count_min and
								// config_password_count_max inclusive. Example: with 8 and 16, a
								// 7-character password is too short and a 17-character one too
								// long.
								int nPwdLenMin = getResources().getInteger(R.integer.config_password_count_min);
								int nPwdLenMax = getResources().getInteger(R.integer.config_password_count_max);
								
								if (strPwd.length() < nPwdLenMin) {
									m_tvSignError.setText(getText(R.string.input_error_password_too_short));
								} else if (strPwd.length() > nPwdLenMax) {
									m_tvSignError.setText(getText(R.string.input_error_password_too_long));
								} else {
									if (nType == AccountFormat.TYPE_EMAIL) {
										m_tvSignError
												.setText(getText(R.string.input_error_account_unknown));
									} else {
										if(nType == AccountFormat.TYPE_PHONE){
											HandleSignInClick(szAccount, strPwd,
													true);
										}else{
											HandleSignInClick(accountFormat.getAccount(), strPwd,
													isPhoneNumber);
										}
										
									}
								}
							}
						}

					}else{
						// Phone mode. With country codes, AccountFormat.checkPhoneNumber is given
						// +code, the number and m_tvSignError; without them AccountFormat
						// normalizes the single field. A null or empty number stops here, and with
						// country codes disabled it shows the unknown-account error.
						if (m_cbInputPhone.isChecked()) {
		
							String szCountryCode = "+" + etCountryCode.getText().toString();
							String szPhoneNumber = "";
							if( !disableCountryCode ){
								szPhoneNumber = AccountFormat.checkPhoneNumber(MelroliaAccountAuthenticatorActivity.this, szCountryCode, etPhone.getText().toString(), m_tvSignError);
							}else{
								AccountFormat accountFormat = new AccountFormat(etOnlyPhone.getText().toString());
								szPhoneNumber = accountFormat.getAccount();
							}
		
							if ((szPhoneNumber != null) && (!szPhoneNumber.isEmpty())) {
								String strPwd = etPassword.getText().toString();
					
								if(TextUtils.isEmpty(strPwd)) {
									m_tvSignError.setText(getText(R.string.input_error_password_empty));
								} else {
									
									int nPwdLenMin = MelroliaAccountAuthenticatorActivity.this.getResources().getInteger(R.integer.config_password_count_min);
									int nPwdLenMax = MelroliaAccountAuthenticatorActivity.this.getResources().getInteger(R.integer.config_password_count_max);
									
									if (strPwd.length() < nPwdLenMin) {
										m_tvSignError
												.setText(getText(R.string.input_error_password_too_short));
									} else if(strPwd.length()>nPwdLenMax) {
										m_tvSignError
												.setText(getText(R.string.input_error_password_too_long));
									}else{
										HandleSignInClick(szPhoneNumber, strPwd, true);
									}
								}
							}
							else
							{
								LogTool.w("MelroliaAccountAuthenticatorActivity", "initSignUI: szPhoneNumber is null. (" + szCountryCode + " " + szPhoneNumber);
								if( disableCountryCode ){
									m_tvSignError.setText(R.string.input_error_account_unknown);
								}
							}
						} else {
							// E-mail mode: phone-type text in the e-mail field is rejected as
							// unknown; other accounts must pass the length rules before sign-in.
							AccountFormat accountFormat = new AccountFormat(
									etAccount.getText().toString());
							boolean isPhoneNumber = ((accountFormat.getType() == AccountFormat.TYPE_PHONE) ? true
									: false);
		
							if( accountFormat.getType() == AccountFormat.TYPE_EMPTY ) {
								m_tvSignError.setText(getText(R.string.input_error_account_empty));
							}
							else if( accountFormat.getType() == AccountFormat.TYPE_UNKNOWN || accountFormat.getType() == AccountFormat.TYPE_PHONE) {
								m_tvSignError.setText(getText(R.string.input_error_account_unknown));
							}
							else {
								String strPwd = etPassword.getText().toString();
								if(TextUtils.isEmpty(strPwd)) {
									m_tvSignError.setText(getText(R.string.input_error_password_empty));
								} else {
									
										int nPwdLenMin = getResources().getInteger(R.integer.config_password_count_min);
										int nPwdLenMax = getResources().getInteger(R.integer.config_password_count_max);
										
										if (strPwd.length() < nPwdLenMin) {
											m_tvSignError
													.setText(getText(R.string.input_error_password_too_short));
										} else if (strPwd.length() > nPwdLenMax) {
											m_tvSignError.setText(getText(R.string.input_error_password_too_long));
										}else{
											HandleSignInClick(accountFormat.getAccount(), strPwd, isPhoneNumber);
										}
								}
							}
						}
					}
					// Re-enabled before highlighting; if the input was valid, the logining step
					// has already been launched.
					m_btnSignLogIn.setEnabled(true);
			        
					// Disable EditText highlight, then re-enable and focus the field the error belongs to.
			        String szErrorMessage=(String) m_tvSignError.getText();
			        if(szErrorMessage==null) { return; }
					CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail,etPhone,etAccount,etPassword);
			        
					// Account errors highlight the account fields and focus the one of the active
					// mode; password errors highlight and focus the password.
					if (szErrorMessage.equals(getString(R.string.input_error_account_empty))||
						szErrorMessage.equals(getString(R.string.input_error_account_unknown))||
						szErrorMessage.equals(getString(R.string.input_error_account_phone_too_short))||
						szErrorMessage.equals(getString(R.string.input_error_account_unknown))) {
						
						CommonUtils.enableEditTextHighlighUnderlineColor(mContext,etPhoneAndMail,etPhone,etAccount);
			        	if( m_boolCombinePhoneMail ){
			        		etPhoneAndMail.requestFocus();
			        		
			        	} else if (m_cbInputPhone.isChecked()) { //use input phone
			        		etPhone.requestFocus();
			        	} else
						{
			        		etAccount.requestFocus();
						}
			        } else if (szErrorMessage.equals(getString(R.string.input_error_password_empty))||
				        	szErrorMessage.equals(getString(R.string.input_error_password_not_enough))||
				        	szErrorMessage.equals(getString(R.string.input_error_password_doesnt_match))||
				        	szErrorMessage.equals(getString(R.string.input_error_password_too_long))||
				        	szErrorMessage.equals(getString(R.string.input_error_password_too_short))) {
						
			        	CommonUtils.enableEditTextHighlighUnderlineColor(mContext,etPassword);
			        	etPassword.requestFocus();
			        }
				}
			});
		
		TextView tvForgot = (TextView) findViewById(R.id.authenticator_sign_tv_forgot);
		tvForgot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent=new Intent(MelroliaAccountAuthenticatorActivity.this, ForgotPasswordActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
			}
		});

		m_tvSignError = (TextView) findViewById(R.id.authenticator_sign_tv_error);

		// A prefilled account and password return early. The phone, single-phone and combined
		// fields then get no listeners or text watchers, and combined mode isn't applied.
		if (intent.hasExtra("login_account")
				&& intent.hasExtra("login_account_pw")) {
			etAccount.setText(intent.getStringExtra("login_account"));
			etPassword.setText(intent.getStringExtra("login_account_pw"));
			return;
		}

		EditText etPasswordRef = etPassword;
		etPhone.setOnTouchListener(new OnTouchListener() {//touching the phone field selects phone
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_tvSignError.setText("");

				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				
				m_cbInputPhone.setChecked(true);
				m_cbInputEmail.setChecked(false);
				checkBtnEnable();
				
				return false;
			}
		});
		
		// The keyboard's next key moves focus from the phone field straight to the password.
		etPhone.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT) {
					etPhone.clearFocus();
					etPasswordRef.requestFocus();
					return true;
				}
				return false;
			}
		});
		
		final EditText etOnlyPhoneRef = etOnlyPhone;
		etOnlyPhone.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_tvSignError.setText("");

				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				
				m_cbInputPhone.setChecked(true);
				m_cbInputEmail.setChecked(false);
				checkBtnEnable();
				
				return false;
			}
		});
		etOnlyPhone.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT) {
					etOnlyPhoneRef.clearFocus();
					etPasswordRef.requestFocus();					
					return true;
				}
				return false;
			}
		});

		final EditText etPhoneAndMailRef = etPhoneAndMail;
		etPhoneAndMail.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_tvSignError.setText("");

				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				checkBtnEnable();
				return false;
			}
		});
		etPhoneAndMail.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT) {
					etPhoneAndMailRef.clearFocus();
					etPasswordRef.requestFocus();
					return true;
				}
				return false;
			}
		});
		// Every account, password and country field feeds the shared watcher, which refreshes the
		// country name and the button state.
		etPhone.addTextChangedListener(mInputAccountTextWatcher);
		etAccount.addTextChangedListener(mInputAccountTextWatcher);
		etPasswordRef.addTextChangedListener(mInputAccountTextWatcher);
		etCountryCode.addTextChangedListener(mInputAccountTextWatcher);
		etOnlyPhoneRef.addTextChangedListener(mInputAccountTextWatcher);
		etPhoneAndMailRef.addTextChangedListener(mInputAccountTextWatcher);

		// Initial focus goes to whichever phone field is visible.
		if (disableCountryCode){
			etOnlyPhoneRef.requestFocus();
		}else{
			etPhone.requestFocus();
		}
		
		// Combined mode hides the mode checkboxes and separate fields and focuses the combined
		// field; checkBtnEnable then looks only at it.
		if( m_boolCombinePhoneMail ){
			m_cbInputPhone.setVisibility(View.GONE);
			m_cbInputEmail.setVisibility(View.GONE);
			etOnlyPhoneRef.setVisibility(View.GONE);
			etPhoneAndMailRef.setVisibility(View.VISIBLE);
			findViewById(R.id.authenticator_sign_ll_Email).setVisibility(View.GONE);
			etPhoneAndMailRef.requestFocus();
		}

	}

	
	/**
	 * Hides the keyboard and opens the logining step as a new instance, whose worker signs in with
	 * these credentials. Its outcome comes back to onActivityResult under request code 0.
	 */
	protected void HandleSignInClick(String account,String pw,boolean isphonenumber)
	{
		// Hide the keyboard.
		if( this.getCurrentFocus() !=null )
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		Intent i;
		
		i = new Intent();
		i.setClass(this, MelroliaAccountAuthenticatorActivity.class);
		i.putExtra("ui_layout",R.layout.authenticator_logining);
		i.putExtra("login_account", account);
		i.putExtra("login_account_pw", pw);
		i.putExtra("is_phonenumber", isphonenumber);
		startActivityForResult(i, 0);

	}
	
	/**
	 * Recomputes the current screen's primary button: enable it, then disable it for any missing
	 * input. First screen needs account and password; sign needs a password and the active mode's
	 * account; any other screen (input account) also needs the confirmation and the agreement
	 * checkbox. Example: phone and password typed but confirmation empty gives pw2 false, so Next
	 * stays disabled.
	 */
	private void checkBtnEnable() 
	{
		if (m_iLayout == R.layout.authenticator_first) 
		{
			EditText etAccount = (EditText)findViewById(R.id.authenticator_first_et_input_phone_and_mail);
			EditText etPassword = (EditText)findViewById(R.id.authenticator_first_et_input_password);
			
			boolean pw = (false || etPassword.getText().length()>0 ) ? true :false ;
			
			Button btnNext = (Button)findViewById(R.id.authenticator_sign_btn_login);
			btnNext.setEnabled(true);
			if( TextUtils.isEmpty(etAccount.getText().toString()))
				btnNext.setEnabled(false);
			if( pw ==false )
				btnNext.setEnabled(false);
		}
		else
		{
			Button btnNext ;
			EditText etPhone ;
			EditText etEmail ;
			EditText etPassword;
			EditText etAgain ;
			CheckBox cbProtocol;
			EditText etCountyCode;
			TextView tvCountyName;
			TextView tvCountycodeplu ;
			EditText etOnlyPhone ;
			EditText etPhoneAndMail;
			boolean boolEnable;
			
			// The sign screen needs only a password besides the account; the registration branch
			// below also needs the confirmation and the checked agreement box.
			if( m_iLayout == R.layout.authenticator_sign)
			{
				btnNext = (Button)findViewById(R.id.authenticator_sign_btn_login);
				etPhone = (EditText)findViewById(R.id.authenticator_sign_et_input_phone);
				etEmail = (EditText)findViewById(R.id.authenticator_sign_et_input_email);
				etPassword = (EditText)findViewById(R.id.authenticator_sign_et_input_password);
				boolEnable = (false|| etPassword.getText().length() >0) ? true : false ;
				etCountyCode =  (EditText)findViewById(R.id.authenticator_country_code);
				tvCountyName =  (TextView)findViewById(R.id.authenticator_country_name);
				tvCountycodeplu = (TextView) findViewById(R.id.authenticator_country_code_plus_signal);
				etOnlyPhone = (EditText)findViewById(R.id.authenticator_sign_et_only_phone);
				etPhoneAndMail= (EditText)findViewById(R.id.authenticator_sign_et_phone_and_mail);
			}
			else
			{
				btnNext = (Button)findViewById(R.id.authenticator_input_account_btn_next);
				etPhone = (EditText)findViewById(R.id.authenticator_input_account_et_phone);
				etEmail = (EditText)findViewById(R.id.authenticator_input_account_et_email);
				etPassword = (EditText)findViewById(R.id.authenticator_input_account_et_password);
				etAgain = (EditText)findViewById(R.id.authenticator_input_account_et_again);
				cbProtocol = (CheckBox)findViewById(R.id.authenticator_input_account_user_agreement_check_box);
				boolean pw = (false || etPassword.getText().length()>0  ) ? true :false ;
				boolean pw2 = (false || etAgain.getText().length()>0) ? true : false;
				boolEnable =  (false || pw && pw2 && cbProtocol.isChecked() == true)  ? true : false;
				etCountyCode =  (EditText)findViewById(R.id.authenticator_country_code);
				tvCountyName =  (TextView)findViewById(R.id.authenticator_country_name);
				tvCountycodeplu = (TextView) findViewById(R.id.authenticator_country_code_plus_signal);
				etOnlyPhone = (EditText)findViewById(R.id.authenticator_input_account_et_only_phone);
				etPhoneAndMail= (EditText)findViewById(R.id.authenticator_input_account_et_phone_and_mail);
			}
			
			btnNext.setEnabled(true);
			
			// Combined mode requires only the combined field; otherwise the checked mode decides
			// which fields count and which are greyed.
			if( getResources().getBoolean(R.bool.config_combine_phone_and_mail)==true )
			{
				if( TextUtils.isEmpty( etPhoneAndMail.getText().toString()) )
					btnNext.setEnabled(false);
			}
			else
			{
				if( m_cbInputPhone.isChecked() )
				{
					etPhone.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					etCountyCode.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					tvCountyName.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					tvCountycodeplu.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					etOnlyPhone.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					etEmail.setTextColor(this.getResources().getColor(R.color.fih_textview_hint_text_color));
					// Phone mode accepts either the country-code phone field or the single phone
					// field being filled.
					if( TextUtils.isEmpty( etPhone.getText().toString()) && TextUtils.isEmpty( etOnlyPhone.getText().toString()) )
						btnNext.setEnabled(false);
				}
				else
				{
					etPhone.setTextColor( this.getResources().getColor(R.color.fih_textview_hint_text_color) );
					etCountyCode.setTextColor(this.getResources().getColor(R.color.fih_textview_hint_text_color));
					tvCountyName.setTextColor(this.getResources().getColor(R.color.fih_textview_hint_text_color));
					tvCountycodeplu.setTextColor(this.getResources().getColor(R.color.fih_textview_hint_text_color));
					etOnlyPhone.setTextColor(this.getResources().getColor(R.color.fih_textview_hint_text_color));
					etEmail.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					if( TextUtils.isEmpty( etEmail.getText().toString()) )
						btnNext.setEnabled(false);
				}
			}
			if( boolEnable ==false )
				btnNext.setEnabled(false);
		}
		return ;
	}
		
	/**
	 * Builds the registration screen with the same input modes as sign, plus password confirmation
	 * and an agreement checkbox that feeds checkBtnEnable. Next validates through
	 * handleinitCreateUIButtonClick after the permission and network checks.
	 */
	protected void initCreateEmailUI()
	{
		this.getApplicationContext();
		m_cbInputPhone = (CheckBox)findViewById(R.id.authenticator_input_account_cb_phone);
		m_cbInputEmail = (CheckBox)findViewById(R.id.authenticator_input_account_cb_email );
		
		final EditText etPhone = (EditText)findViewById(R.id.authenticator_input_account_et_phone);
		final EditText etEmail = (EditText)findViewById(R.id.authenticator_input_account_et_email);
		final EditText etPassword = (EditText)findViewById(R.id.authenticator_input_account_et_password);
		
		CheckBox cbUserAgreement = (CheckBox)findViewById(R.id.authenticator_input_account_user_agreement_check_box);
		cbUserAgreement.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkBtnEnable();
			}
		});
		
		TextView userAgreementTV = (TextView)findViewById(R.id.authenticator_input_account_user_agreement_tv);
		userAgreementTV.setMovementMethod(LinkMovementMethod.getInstance());
		userAgreementTV.setText(Html.fromHtml(getString(R.string.user_agreement_des)));
		userAgreementTV.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MelroliaAccountAuthenticatorActivity.this, TermOfServiceActivity.class);
				startActivityForResult(i, REQUEST_CODE_ANIMATION_DEFAULT);
			}
		});
		
		String passwordhint_head = getResources().getString(
				R.string.hint_input_password_front);
		String passwordhint_item2 = getResources().getString(
				R.string.hint_input_password_back);
		SpannableString passwordhint_head_tmp = new SpannableString(passwordhint_head);
		SpannableString passwordhint_item2_tmp = new SpannableString(passwordhint_item2);
		SpannableString passwordhint_all_tmp = new SpannableString(passwordhint_head + "   " + passwordhint_item2);

		LogTool.d("MelroliaAccountAuthenticatorActivity", "Front len= "
				+ passwordhint_head_tmp.length() + ",back len= "
				+ passwordhint_item2_tmp.length() + ",total ="
				+ passwordhint_all_tmp.length());

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			passwordhint_all_tmp.setSpan(new RelativeSizeSpan((float) 1.0),
					0, passwordhint_head.length(), 0);
			passwordhint_all_tmp.setSpan(
					new ForegroundColorSpan(getColor(R.color.fih_textview_hint_text_color)), 0,
					passwordhint_head.length(), 0);
			passwordhint_all_tmp.setSpan(
					new RelativeSizeSpan((float) 0.8),
					passwordhint_head.length(),
					passwordhint_all_tmp.length(), 0);
			passwordhint_all_tmp.setSpan(
					new ForegroundColorSpan(getColor(R.color.fih_textview_helper_text_color)),
					passwordhint_head.length(),
					passwordhint_all_tmp.length(), 0);
		}

		etPassword.setHint(passwordhint_all_tmp);

		final EditText etAgain = (EditText)findViewById(R.id.authenticator_input_account_et_again);
		final TextView tvCountryName = (TextView) findViewById(R.id.authenticator_country_name);
		final EditText etCountryCode = (EditText) findViewById(R.id.authenticator_country_code);
		final LinearLayout countrylayout = (LinearLayout) findViewById(R.id.authenticator_input_account_ll_country_name);
		final LinearLayout layout_phone = (LinearLayout) findViewById(R.id.authenticator_input_account_ll_phone);
		final EditText onlyphone = (EditText)findViewById(R.id.authenticator_input_account_et_only_phone);
		final EditText onlyphone_and_mail = (EditText)findViewById(R.id.authenticator_input_account_et_phone_and_mail);
		
		boolean blDisbaleCode = getResources().getBoolean(R.bool.config_disable_countrycode);
		LogTool.i("MelroliaAccountAuthenticatorActivity", "initCreateEmailUI() disableCountryCode="+ blDisbaleCode);  
		
		// Without country codes, only the single phone field shows, prefilled with the default
		// code.
		if( blDisbaleCode  )
		{
			countrylayout.setVisibility(View.GONE);
			layout_phone.setVisibility(View.GONE);
			onlyphone.setVisibility(View.VISIBLE);
			onlyphone.setText(this.getString(R.string.config_countrycode_default));
		}
		
		boolean blcombinephoneandmail = getResources().getBoolean(R.bool.config_combine_phone_and_mail); 
		LogTool.i("MelroliaAccountAuthenticatorActivity", "initCreateEmailUI() combine Phone and Email ="+ (blcombinephoneandmail ));  
		
		
		// The country code field feeds the shared watcher, which refreshes the country name as the
		// code is typed.
		etCountryCode.addTextChangedListener(mInputAccountTextWatcher);
		
		
		tvCountryName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),
						ChooseCountryActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivityForResult(i, 600);
				
				m_cbInputPhone.setChecked(true);
				m_cbInputEmail.setChecked(false);
				
				etPhone.requestFocus();
				checkBtnEnable();
			}
		});
		
		etCountryCode.setOnTouchListener(
				new OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						m_cbInputPhone.setChecked(true);
						m_cbInputEmail.setChecked(false);
						checkBtnEnable();
						return false;
					}}
				);
		
		etPhone.addTextChangedListener(mInputAccountTextWatcher);
		
		etEmail.addTextChangedListener(mInputAccountTextWatcher);
		
		etPassword.addTextChangedListener(mInputAccountTextWatcher);
		
		etAgain.addTextChangedListener(mInputAccountTextWatcher);
		
		onlyphone.addTextChangedListener(mInputAccountTextWatcher);
		onlyphone_and_mail.addTextChangedListener(mInputAccountTextWatcher);
		
		if( blDisbaleCode  )
			onlyphone.requestFocus();
		else
			etPhone.requestFocus();
		
		// Phone and e-mail checkboxes act as one choice: checking one unchecks the other, moves
		// focus and recalculates the button.
		m_cbInputPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				m_cbInputEmail.setChecked(false);
				m_cbInputPhone.setChecked(true);
				etPhone.requestFocus();
				checkBtnEnable();
			}});
		
		etPhone.setOnTouchListener(
				new OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						m_tvInputError.setText("");
						CommonUtils.disableEditTextHighlighUnderlineColor(etPhone);
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						
						m_cbInputPhone.setChecked(true);
						m_cbInputEmail.setChecked(false);
						checkBtnEnable();
						return false;
					}}
				);
		
		// The keyboard's next key moves focus from each account field to the password, and from
		// the password to the confirmation.
		etPhone.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event)
	        { 

				if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT )
	            { 
					etPhone.clearFocus();
					etPassword.requestFocus(); 
	            	return true; 
	            } 
	               return false; 
	        } 
		});
		
		onlyphone.setOnTouchListener(
				new OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						m_tvInputError.setText("");
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						
						m_cbInputPhone.setChecked(true);
						m_cbInputEmail.setChecked(false);
						checkBtnEnable();
						return false;
					}}
				);
		
		onlyphone.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event)
	        { 

				if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT )
	            { 
					onlyphone.clearFocus();
					etPassword.requestFocus(); 
	            	return true; 
	            } 
	               return false; 
	        } 
		});
		
		
		onlyphone_and_mail.setOnTouchListener(
				new OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						m_tvInputError.setText("");
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						
						checkBtnEnable();
						return false;
					}}
				);
		
		onlyphone_and_mail.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event)
	        { 

				if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT )
	            { 
					onlyphone_and_mail.clearFocus();
					etPassword.requestFocus(); 
	            	return true; 
	            } 
	               return false; 
	        } 
		});
		
		m_cbInputEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				m_cbInputPhone.setChecked(false);
				m_cbInputEmail.setChecked(true);
				etEmail.requestFocus();
				checkBtnEnable();
			}});
		
		etEmail.setOnTouchListener(
				new OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						m_tvInputError.setText("");
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						
						m_cbInputPhone.setChecked(false);
						m_cbInputEmail.setChecked(true);
						checkBtnEnable();
						return false;
					}}
				);
		
		etEmail.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event)
	        { 

				if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT )
	            { 
					etEmail.clearFocus();
					etPassword.requestFocus(); 
	            	return true; 
	            } 
	               return false; 
	        } 
		});
		
		etPassword.setOnTouchListener(
				new OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						m_tvInputError.setText("");
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						checkBtnEnable();
						return false;
					}}
				);
		
		etPassword.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event)
	        { 

				if (keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT )
	            { 
					etPassword.clearFocus();
					etAgain.requestFocus(); 
	            	return true; 
	            } 
	               return false; 
	        } 
		});
		
		etAgain.setOnTouchListener(
				new OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						m_tvInputError.setText("");
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						checkBtnEnable();
						return false;
					}}
				);
		
		
		m_tvInputError =(TextView)findViewById(R.id.authenticator_input_account_tv_error);
		Button btnNext = (Button)findViewById(R.id.authenticator_input_account_btn_next);
		// Next on the registration screen. After the lock it checks PERMISSIONS, where 0 is
		// PERMISSION_GRANTED, and either keeps or runs handleinitCreateUIButtonClick; both
		// Connected and Cancel re-enable the button.
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				m_blIsCreateAccount = true;
				final Button button = (Button)findViewById(R.id.authenticator_input_account_btn_next);
				// Ignore repeated clicks while a request is in progress
				synchronized (MelroliaAccountAuthenticatorActivity.this) {
					if( button.isEnabled()==false )
						return;
					button.setEnabled(false);
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					boolean granted = true;
					for (int i = 0; i < PERMISSIONS.length; i++)
					{
						String permission = PERMISSIONS[i];
						if (checkSelfPermission(permission) != 0)
							granted = false;
					}
					
					if( granted ==false )
					{
						mPermissionCallBack = new CheckNetworkCallback() {
							@Override
							public void Connected() {
								handleinitCreateUIButtonClick();
								button.setEnabled(true);
							}

							@Override
							public void Cancel() {
								button.setEnabled(true);
							}
						};
						// A rationale dialog or a direct request follows; the kept callback
						// resumes validation after the grant.
						Bundle bundle = shouldShowRequirePermission(PERMISSIONS);
						if( bundle.getBoolean("need_permission_rationale") )
						{
							showRequirePermissionDialog(bundle.getString("need_permission_rationale_name"));
							return;
						}
						requestPermissions(PERMISSIONS, FIRST_REQUEST_OR_ALWAYS_DENY);
						return;
					}
				}
				
				CheckNetworkAvailable(new CheckNetworkCallback() {
					@Override
					public void Connected() {
						handleinitCreateUIButtonClick();
						button.setEnabled(true);
					}

					@Override
					public void Cancel() {
						button.setEnabled(true);
					}
				});
			}
		});
		
		
		
		
		// Combined mode hides the mode checkboxes, the single phone field and the e-mail row, and
		// focuses the combined field.
		if(blcombinephoneandmail)
		{
			m_cbInputPhone.setVisibility(View.GONE);
			m_cbInputEmail.setVisibility(View.GONE);
			onlyphone.setVisibility(View.GONE);
			onlyphone_and_mail.setVisibility(View.VISIBLE);
			this.findViewById(R.id.authenticator_input_ll_Email).setVisibility(View.GONE);
			onlyphone_and_mail.requestFocus();
		}
	}

	/**
	 * Validates the registration input and starts the checking step. Any error text then decides
	 * which field is highlighted and focused.
	 */
	public void handleinitCreateUIButtonClick() {
		Context context = getApplicationContext();
		m_cbInputPhone = (CheckBox) findViewById(R.id.authenticator_input_account_cb_phone);
		m_cbInputEmail = (CheckBox) findViewById(R.id.authenticator_input_account_cb_email);
		EditText et_phone = (EditText) findViewById(R.id.authenticator_input_account_et_phone);
		EditText et_email = (EditText) findViewById(R.id.authenticator_input_account_et_email);
		EditText et_password = (EditText) findViewById(R.id.authenticator_input_account_et_password);
		EditText et_confirmPassword = (EditText) findViewById(R.id.authenticator_input_account_et_again);
		EditText country_code = (EditText)findViewById(R.id.authenticator_country_code);
		final EditText ocl = (EditText)findViewById(R.id.authenticator_input_account_et_only_phone);
		boolean disableCountryCode = getResources().getBoolean(R.bool.config_disable_countrycode);
		
		EditText et_phoneEmail = (EditText) findViewById(R.id.authenticator_input_account_et_phone_and_mail);
		boolean combinePhoneMail = getResources().getBoolean(R.bool.config_combine_phone_and_mail);
		
		
		m_tvInputError.setText("");

		String strTemp = "";
		// Combined field: empty and unknown fail at once; e-mail shows the unknown-account error
		// only after the password passes; phone proceeds as a phone number.
		if (combinePhoneMail) {
			AccountFormat af = new AccountFormat(et_phoneEmail.getText().toString());
			int accountType = af.getType();
			strTemp = af.getAccount();
			accountType = af.getType();
			// account types: -1 empty, 0 unknown, 1 and 2 recognized formats
			if (accountType == AccountFormat.TYPE_EMPTY) { // UserID is empty.
				m_tvInputError.setText(getText(R.string.input_error_account_empty));
			} else if (accountType == AccountFormat.TYPE_UNKNOWN) {
				m_tvInputError.setText(getText(R.string.input_error_account_unknown));
			} else if (accountType == AccountFormat.TYPE_EMAIL) {
				if (checkPasswordFormat (et_password, et_confirmPassword)) {
					m_tvInputError.setText(getText(R.string.input_error_account_unknown));
				}
			} else if (accountType == AccountFormat.TYPE_PHONE) {
				if (checkPasswordFormat (et_password, et_confirmPassword)) {
					HandleCheckingClick(strTemp, 
							et_password.getText().toString(), true);
				}
			}
		} else if (m_cbInputPhone.isChecked()) {
			String country_str = "+"+country_code.getText().toString();
			if(!disableCountryCode){
				strTemp = AccountFormat.checkPhoneNumber(this, country_str, et_phone.getText().toString(), m_tvInputError);
			}else{
				strTemp = new AccountFormat(ocl.getText().toString()).getAccount();
			}
			if (strTemp != null && checkPasswordFormat (et_password, et_confirmPassword)) {
				HandleCheckingClick(strTemp, 
						et_password.getText().toString(), true);
			}else if(TextUtils.isEmpty(strTemp) && disableCountryCode){
				m_tvInputError.setText(R.string.input_error_account_unknown);
			}
		} else { 
			// E-mail mode: phone-type text counts as unknown, and HandleCheckingClick runs only
			// when checkPasswordFormat passes.
			boolean blcheckPWF = false;
			//Input E-mail.
			AccountFormat af = new AccountFormat(et_email.getText().toString());
			boolean blIsPhoneNumber = af.getType() == AccountFormat.TYPE_PHONE;
			if (af.getType() == AccountFormat.TYPE_EMPTY) { // UserID is empty.
				m_tvInputError.setText(R.string.input_error_account_empty);
			} else if (af.getType() == AccountFormat.TYPE_UNKNOWN || af.getType() == AccountFormat.TYPE_PHONE) {
				m_tvInputError.setText(R.string.input_error_account_unknown);
			} else {
				blcheckPWF = checkPasswordFormat (et_password, et_confirmPassword);
			}
			if (blcheckPWF) {
				HandleCheckingClick(af.getAccount(), 
						et_password.getText().toString(), blIsPhoneNumber);
			}
		}
		String errorStr = (String)m_tvInputError.getText();
		// reset all Background
		CommonUtils.disableEditTextHighlighUnderlineColor(et_phoneEmail,et_phone,ocl,et_email,et_password,et_confirmPassword);

		// Account errors highlight the account fields, length and empty-password errors the
		// password, and a mismatch the confirmation field.
		if (errorStr.equals(getString(R.string.input_error_account_empty))
				|| errorStr.equals(getString(R.string.input_error_account_unknown))
				|| errorStr.equals(getString(R.string.input_error_account_phone_too_short))
				|| errorStr.equals(getString(R.string.input_error_account_unknown))) {
			CommonUtils.enableEditTextHighlighUnderlineColor(context,et_phoneEmail,et_phone,ocl,et_email);
			if (combinePhoneMail) {
				et_phoneEmail.requestFocus();
			} else if (m_cbInputPhone.isChecked()) {
				et_phone.requestFocus();
			} else {
				et_email.requestFocus();
			}
		} else if (errorStr.equals(getString(R.string.input_error_password_empty))
				|| errorStr.equals(getString(R.string.input_error_password_not_enough))
				|| errorStr.equals(getString(R.string.input_error_password_too_long))
				|| errorStr.equals(getString(R.string.input_error_password_too_short))) {
			CommonUtils.enableEditTextHighlighUnderlineColor(context, et_password);
			et_password.requestFocus();
		} else if (errorStr.equals(getString(R.string.input_error_password_doesnt_match))) {
			CommonUtils.enableEditTextHighlighUnderlineColor(context, et_confirmPassword);
			et_confirmPassword.requestFocus();
		}
	}

	/**
	 * Checks in this order and stops at the first failure: shorter than config_password_count_min,
	 * longer than the max, confirmation differs, then complexity. Short and too-simple passwords
	 * share input_error_password_not_enough. Example: with min 8, max 16, abcdefgh typed twice
	 * passes length and match but fails complexity.
	 */
	protected boolean checkPasswordFormat (EditText et_password, EditText et_confirmPassword) {

		boolean blPasswordNumber = et_password.getText().length() >= getResources().getInteger(R.integer.config_password_count_min);
		boolean blPasswordSame = ((et_password.getText().toString().equals(et_confirmPassword.getText().toString())) 
				&& (et_password.getText().length() == et_confirmPassword.getText().length()));
		boolean blPasswordNumberMax = et_password.getText().length() <= getResources().getInteger(R.integer.config_password_count_max);
		// check complexity of password
		boolean blCheckPasswordComplexity = checkPasswordComplexity(et_password.getText().toString());
		boolean blPasswordandComplexity = blPasswordNumber && blCheckPasswordComplexity;

		if (!blPasswordNumber) { // Password too short.
			m_tvInputError.setText(R.string.input_error_password_not_enough);
			return false;
		} else if (!blPasswordNumberMax) { // Password too long.
			m_tvInputError.setText(R.string.input_error_password_too_long);
			return false;
		} else if (!blPasswordSame) { // password is not same.
			m_tvInputError.setText(R.string.input_error_password_doesnt_match);
			return false;
		} else if (!blPasswordandComplexity) {
			m_tvInputError.setText(R.string.input_error_password_not_enough);
			return false;
		}
		return true;
	}
	
	/**
	 * Scans from the last character to the first, classing each as a digit (Character.isDigit), an
	 * ASCII letter or anything else. Examples: abc123 and abc!! pass, 123456 and abcdef fail, and
	 * null fails. Letters outside a to z and A to Z count as the third class.
	 */
	protected boolean checkPasswordComplexity(String strPW) {
		if(null != strPW) {
			int iCount = strPW.length();
			boolean blDigit = false;
			boolean blLetter = false;
			boolean blSpecial = false;
			while((--iCount) >= 0) {
				if(Character.isDigit(strPW.charAt(iCount))) { 
					blDigit = true;
				} else if((strPW.charAt(iCount) >= 'a' && strPW.charAt(iCount) <= 'z')
				|| (strPW.charAt(iCount) >= 'A' && strPW.charAt(iCount) <= 'Z')) {
					blLetter = true;
				} else {
					blSpecial = true;
				}
			}
			LogTool.d("MelroliaAccountAuthenticatorActivity", "DLS = " + blDigit + blLetter + blSpecial);
			// at least two of digit, letter and other character are required
			if((blDigit && blLetter) || (blLetter && blSpecial) || (blDigit && blSpecial)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Builds the screen shown when the account can't be used. Login goes to the first screen
	 * (Brand_NBC) or opens the sign screen; back returns to the input account step.
	 */
	protected void initNotAvailableUI() {
		View btn = findViewById(R.id.not_available_login);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ( Brand_ID == Brand_NBC )
				{
					closeAllActivity(R.layout.authenticator_first, null);
				}
				else
				{
					HandleExistingAccountClick();
				}
			}
		});
		btn = findViewById(R.id.not_available_forgot_password);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int nREQ_FORGOT_PASSWORD = 99;
				Intent it = new Intent(MelroliaAccountAuthenticatorActivity.this, ForgotPasswordActivity.class);
				startActivityForResult(it, nREQ_FORGOT_PASSWORD);
			}
		});
		btn = findViewById(R.id.not_available_btn_back);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeAllActivity(R.layout.authenticator_input_account, null);
			}
		});
		
		btn = findViewById(R.id.not_available_btn_skip);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Result code 1 marks a skip; the intent lets stacked screens pass it on.
				Intent skipIntent = new Intent();
				skipIntent.putExtra("process_complete", true);
				skipIntent.putExtra("ui_layout", -1);
				setResult(RESULT_SKIP, skipIntent);
				finish();
			}
		});
		// The skip button is only usable in OOB mode; INVISIBLE keeps its space in the layout.
		if (!m_blIsOOB) {
			btn.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Hides the keyboard and opens the checking step. Example: a code was last sent to this ID at
	 * time T; a try at T + 50 000 ms shows the too-soon error, while a different ID or T + 60 001
	 * ms proceeds. With nothing stored, time 0 and ID UnKnown let the first try through.
	 */
	protected void HandleCheckingClick(String strUserID, String strUserPassword,
			boolean blIsPhoneNumber) {
		View view = this.getCurrentFocus();
		if (null != view) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		long currentTime = System.currentTimeMillis();
		String prefsFileName = "sns_login.prefs";
		String actiTmeName = "sns_countdown_time";
		String actiIDName = "sns_activate_id";

		SharedPreferences prefs = getSharedPreferences(prefsFileName,
				MODE_PRIVATE);
		long countTime = prefs.getLong(actiTmeName, 0);
		String strLastID = prefs.getString(actiIDName, "UnKnown");

		LogTool.d("MelroliaAccountAuthenticatorActivity", "countTime=" + countTime);
		LogTool.d("MelroliaAccountAuthenticatorActivity", "lastID=" + strLastID);
		LogTool.d("MelroliaAccountAuthenticatorActivity", "strUserID = " + strUserID);
		
		// the same account may only be sent again after one minute
		if (((countTime + 60000) < currentTime) || (!strLastID.equals(strUserID))) {
			Intent intent = new Intent();
			intent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
			intent.putExtra("ui_layout", R.layout.authenticator_checking);
			intent.putExtra("login_account", strUserID);
			intent.putExtra("login_account_pw", strUserPassword);
			intent.putExtra("is_phonenumber", blIsPhoneNumber);
			startActivityForResult(intent, 0);
		} else {
			m_tvInputError.setText(getText(R.string.input_error_send_SMS_short_time));
		}
	}
	
	/**
	 * Next on the modify screen is enabled only when the name and birth are filled and the spinner
	 * reported a choice.
	 */
	private void checkModifyUINext() {
		Button btnModify = (Button) findViewById(R.id.authenticator_modify_btn_next);
		EditText et_Name = (EditText) findViewById(R.id.authenticator_modify_et_name);
		boolean IsNamezero = et_Name.getText().length() == 0;
		boolean IsBirthzero = m_etModifyBirth.getText().length() == 0;
		if (IsNamezero || IsBirthzero || (!mSpinChange)) {
			btnModify.setEnabled(false);
		} else {
			btnModify.setEnabled(true);
		}
	}
	
	/**
	 * Builds the profile screen: a name, a birth date picked from a dialog and a sex spinner. Next
	 * passes the profile to HandleCreateClick. When Brand_ID equals Brand_NBC, a default profile
	 * is submitted as soon as the screen is built.
	 */
	protected void initModifyUI() {

		mSpinChange = false;
		final EditText et_Name = (EditText) findViewById(R.id.authenticator_modify_et_name);
		et_Name.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_tvModifyError.setText("");
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		et_Name.addTextChangedListener(mModifyUITextWatcher);
		
		m_etModifyBirth = (EditText) findViewById(R.id.authenticator_modify_et_birth);
		m_etModifyBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				m_tvModifyError.setText("");
				if (hasFocus) {
					// removeDialog makes onCreateDialog build the picker again, so it opens on the
					// date currently in the field rather than a cached one.
					removeDialog(DIALOG_DATE_PICKER);
					showDialog(DIALOG_DATE_PICKER);
				}
			}
		});
		m_etModifyBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_tvModifyError.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				IBinder iBinder = v.getWindowToken();
				if (null != iBinder) {
					imm.hideSoftInputFromWindow(iBinder, 0);
				}
				removeDialog(DIALOG_DATE_PICKER);
				showDialog(DIALOG_DATE_PICKER);
			}
		});
		m_etModifyBirth.addTextChangedListener(mModifyUITextWatcher);

		// sex
		final Spinner spinSex = (Spinner) findViewById(R.id.authenticator_modify_spin_sex);
		// The adapter is bound to the spinner with its prompt; IsSelected is later asked whether a
		// real choice was made.
		HintSpinnerAapter adapter_sex = new HintSpinnerAapter(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.ary_sexs));
		adapter_sex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_sex.BindToTarget(spinSex, spinSex.getPrompt().toString());
		
		spinSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 1 to 3 count as a choice. Position 0 leaves mSpinChange as it was, and
				// only onNothingSelected clears it.
				if (position > 0 && position < 4) {
					mSpinChange = true;
				}
				checkModifyUINext();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mSpinChange = false;
			}

		});
		
		m_tvModifyError = (TextView) findViewById(R.id.authenticator_modify_tv_error);
		
		final Button btnNext = (Button) findViewById(R.id.authenticator_modify_btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!btnNext.isEnabled()) {
					return;
				}
				synchronized (MelroliaAccountAuthenticatorActivity.this) {
					if (!btnNext.isEnabled()) {
						return;
					}
					btnNext.setEnabled(false);
				}
				m_tvModifyError.setText("");
				boolean IsNamzero = et_Name.getText().length() == 0;
				
				// Next stays usable and returns when the name is empty, no sex is chosen or the
				// birth is empty.
				boolean IsSpinnerSelect = !((HintSpinnerAapter) spinSex.getAdapter())
						.IsSelected(spinSex);
				boolean IsBirthzero = m_etModifyBirth.getText().length() == 0;
				if (IsNamzero || IsSpinnerSelect || IsBirthzero) {
					btnNext.setEnabled(true);
					return;
				}
				// Birth text in yyyy/MM/dd form is sent with the slashes removed, as yyyyMMdd.
				HandleCreateClick(getObjectProfile(et_Name.getText()
						.toString(), spinSex, m_etModifyBirth.getText()
						.toString().replace("/", "")));
				btnNext.setEnabled(true);
			}
		});
		if ( Brand_ID == Brand_NBC ){
			HandleCreateClick(getObjectProfileDefault());
		}
	}
	
	/**
	 * Hides the keyboard and opens the activate phone step with the account, password, profile and
	 * is_creating set; that step sends and checks the verification code.
	 */
	protected void HandleCreateClick(Bundle obj_Profile) {
		View view = this.getCurrentFocus();
		if (null != view) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		Intent intent = new Intent();
		intent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
		intent.putExtra("ui_layout", R.layout.authenticator_activate_phone);
		intent.putExtra("login_account", m_strUserID);
		intent.putExtra("login_account_pw", m_strPassword);
		intent.putExtra("is_phonenumber", m_blIsPhoneNumber);
		intent.putExtra("user_profile", obj_Profile);
		intent.putExtra("is_creating", true);
		startActivityForResult(intent, 0);

	}
	
	/**
	 * Sex is M for the first ary_sexs entry and F for the second, and is absent for any other
	 * choice or when IsSelected is false.
	 */
	private Bundle getObjectProfile(String nickname, Spinner spin_sex,
			String birth) {
		Bundle tmp_profile = new Bundle();
		tmp_profile.putString("DisplayName", nickname);
		if (((HintSpinnerAapter) spin_sex.getAdapter())
				.IsSelected(spin_sex)) {
			if (spin_sex.getSelectedItem().equals(
					getResources().getStringArray(R.array.ary_sexs)[0])) {
				tmp_profile.putString("Sex", "M");
			} else if (spin_sex.getSelectedItem().equals(
					getResources().getStringArray(R.array.ary_sexs)[1])) {
				tmp_profile.putString("Sex", "F");
			}
		}
		tmp_profile.putString("Birth", birth);
		return tmp_profile;
	}
	
	
	
	/**
	 * Fixed profile sent when Brand_ID equals Brand_NBC, since initModifyUI submits without
	 * showing the form there.
	 */
	private Bundle getObjectProfileDefault() {
		Bundle tmp_profile = new Bundle();
		tmp_profile.putString("DisplayName", "NewSharp");
		tmp_profile.putString("Sex", "M");
		tmp_profile.putString("Birth", "20170101"); 
		return tmp_profile;
	}

	
	/**
	 * E-mail activation uses the same setup as phone activation.
	 */
	protected void initActivateEmail() {
		initActivatePhone();
	}
	

    /**
     * Builds the verification step. It registers the SMS receiver for phone accounts, titles the
     * screen by account type, and wires Get Code, Cancel and Done. On API 23 and later without
     * READ_SMS for a phone account, it asks for the permission and returns; otherwise it starts
     * the resend countdown through HandleSendVerificationSMSResult(null).
     */
    protected void initActivatePhone() {
        if (m_blIsPhoneNumber) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(m_objSMSReceiver, intentFilter);
        }

        TextView tvPhone = (TextView) findViewById(R.id.authenticator_activate_phone_tv_title);
        AccountFormat accountFormat = new AccountFormat(m_strUserID);

        // E-mail and phone accounts get different titles; any other type keeps the layout's text.
        switch (accountFormat.getType()) {
            case AccountFormat.TYPE_EMAIL: // e-mail account
                tvPhone.setText(getString(R.string.content_verify_account, m_strUserID));
                break;
            case AccountFormat.TYPE_PHONE: // phone number account
                tvPhone.setText(getString(R.string.content_title_verify_phone, m_strUserID));
                break;
            default:
                break;
        }

        m_etActivatePhoneInput = (EditText) findViewById(R.id.authenticator_activate_phone_et_input);
        m_etActivatePhoneInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        m_btnActivatePhoneGetCode = (Button) findViewById(R.id.authenticator_activate_phone_btn_getcode);
        m_btnActivatePhoneGetCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Phone accounts on API 23 and later need READ_SMS before a code is requested. A
                // grant returns through onRequestPermissionsResult, which calls
                // onGetVerifyCodeClicked on this screen.
                if (m_blIsPhoneNumber && android.os.Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS))
                            showRequirePermissionDialog(Manifest.permission.READ_SMS);
                        else
                            requestPermissions(new String[] {Manifest.permission.READ_SMS}, FIRST_REQUEST_OR_ALWAYS_DENY);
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

        // Cancel returns to the input account step, which stays while the steps in between finish.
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

                // An empty code shows the empty-code error before the lock is taken.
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
                synchronized (MelroliaAccountAuthenticatorActivity.this) {
                    if (!btnDone.isEnabled()) {
                        return;
                    }
                    btnDone.setEnabled(false);
                }
                HandleActivateSMSClick(strInputCode);
                btnDone.setEnabled(true);
            }
        });
        if (m_blIsPhoneNumber && android.os.Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS))
                    showRequirePermissionDialog(Manifest.permission.READ_SMS);
                else
                    requestPermissions(new String[] {Manifest.permission.READ_SMS}, FIRST_REQUEST_OR_ALWAYS_DENY);
                return;
            }
        }
        // A null error takes the success branch, so the screen opens with the countdown already
        // running.
        HandleSendVerificationSMSResult(null);
    }

    /**
     * Acts only while Get Code is enabled and visible. For phone accounts the receiver is
     * unregistered and registered again, so it ends up registered once. The button stays disabled
     * until HandleSendVerificationSMSResult re-enables it.
     */
    protected void onGetVerifyCodeClicked() {

        if (m_btnActivatePhoneGetCode.isEnabled() && m_btnActivatePhoneGetCode.getVisibility() == View.VISIBLE) {
            if (m_blIsPhoneNumber) {
                try {
                    unregisterReceiver(m_objSMSReceiver);
                } catch (Exception e) {}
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

    /**
     * Hides the keyboard, shows the sending dialog and replaces any running worker with one that
     * sends the code. This worker is started here rather than in onResume.
     */
    protected void HandleSendVerificationSMSClick() {
        if (null != getCurrentFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        showDialog(DIALOG_SENDING); // sending progress
        if (m_tProcess != null && m_tProcess.isAlive()) {
            m_tProcess.Cancel();
            m_tProcess = null;
        }
        // action 8: send verification SMS
        m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_SEND_VERIFICATION_SMS, m_strUserID,
                m_strPassword, m_blIsPhoneNumber);
        m_tProcess.start();
    }

    /**
     * On success it swaps Get Code for the wait button and saves the send time and account in
     * sns_login.prefs, where HandleCheckingClick reads them for its 60 000 ms gap, then starts the
     * countdown. On error it shows the message and stops listening for SMS.
     */
    protected void HandleSendVerificationSMSResult(String error) {
        HideProgress(DIALOG_SENDING);
        m_btnActivatePhoneGetCode.setEnabled(true);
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
                try {
                    unregisterReceiver(m_objSMSReceiver);
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Shows the checking dialog and starts a new activation worker with the code, the profile and
     * the request source, cancelling any running worker first. Both Done and the SMS receiver call
     * it.
     */
    protected void HandleActivateSMSClick(String verificationCode) {
        showDialog(DIALOG_CHECKING); // checking progress
        if (m_tProcess != null && m_tProcess.isAlive()) {
            m_tProcess.Cancel();
            m_tProcess = null;
        }
        // action 9: activate with the verification code
        m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_ACTIVATE_SMS, m_strUserID,
                m_strPassword, m_blIsPhoneNumber, m_bdProfile, m_strRequestSrc);
        m_tProcess.setVerifyCode(verificationCode);
        m_tProcess.start();
    }

    /**
     * The error view can be missing when this screen wasn't built, so it is checked before use.
     */
    protected void HandleActivateSMSError(String error) {
        if (m_tvActivatePhoneError != null) {
            m_tvActivatePhoneError.setText(error);
        }
    }

    /**
     * Footer buttons of the OOB first screen finish with NEXT_BUTTON_PRESSED or
     * BACK_BUTTON_PRESSED for the setup wizard; other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn:
                setResult(NEXT_BUTTON_PRESSED);
                finish();
                break;
            case R.id.back_btn:
                setResult(BACK_BUTTON_PRESSED);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true and runs Connected synchronously when the active network is connected and
     * available. Otherwise it opens the Wi-Fi picker (WifiControlActivity below API 14) under
     * REQUEST_CODE_WIFI, keeps the callback and returns false; the callback runs when the picker
     * returns.
     */
    public boolean CheckNetworkAvailable(CheckNetworkCallback fnCallback) {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isConnected() && info.isAvailable()) {
            // have network
            fnCallback.Connected();
            return true;

        } else {
            if (Build.VERSION.SDK_INT < 14) {
                // API < 14
                Intent it = new Intent(this, WifiControlActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(it, REQUEST_CODE_WIFI);

            } else {
                // API >= 14
                Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                intent.putExtra("extra_prefs_show_button_bar", true);
                intent.putExtra("wifi_enable_next_on_connect", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_WIFI);

            }

            m_fnCallback = fnCallback;
        }

        return false;
    }

    private void startWifiSettings() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Ends this step with process_complete, the target layout and an error code. A parent whose
     * layout equals uiLayout stays and shows the error; any other parent passes the result on and
     * finishes, so -1 unwinds every step. isSuccessed true sends RESULT_FIRST_USER, false
     * RESULT_OK.
     */
    private void closeAllActivity(int uiLayout, String strErrorCode, boolean isSuccessed) {
        Intent intent = new Intent();
        intent.putExtra("process_complete", true);
        intent.putExtra("ui_layout", uiLayout);
        intent.putExtra("error_code", strErrorCode);
        setResult((isSuccessed ? RESULT_FIRST_USER : RESULT_OK), intent);
        finish();
    }

    /**
     * Always reports RESULT_OK; no call in this class asks for RESULT_FIRST_USER through the
     * three-argument form.
     */
    protected void closeAllActivity(int uiLayout, String strErrorCode) {
        closeAllActivity(uiLayout, strErrorCode, false);
    }

    /**
     * Builds managed dialogs by ID after dismissing any dialog already shown under that ID.
     * Progress dialogs can't be cancelled by the user or by touching outside, and each dialog's
     * key listener consumes the first press of the search key.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        HideProgress(id);

        switch (id) {
            case DIALOG_CHECKING: // checking
                ProgressDialog checkingDialog = new ProgressDialog(this);
                checkingDialog.setMessage(getText(R.string.dialog_message_checking));
                checkingDialog.setIndeterminate(true);
                checkingDialog.setCancelable(false);
                checkingDialog.setCanceledOnTouchOutside(false);
                // Cancelling the checking dialog also cancels the worker and drops it.
                checkingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "Checking progress onCancel()");
                        m_tProcess.Cancel();
                        m_tProcess = null;
                    }
                });
                checkingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
                return checkingDialog;
            case DIALOG_CREATING: // creating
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

            case DIALOG_DATE_PICKER: // birth date picker
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months start at 0, hence month + 1. Example: year Y, month 0,
                        // day 5 is written as Y/01/05.
                        m_etModifyBirth
                                .setText(String.format("%04d/%02d/%02d", year, (month + 1), day));
                    }
                };

                Calendar datePickerCal = Calendar.getInstance();
                // The picker opens on the field's date; empty or unparsable text keeps today's
                // date.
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
                // Dates after today can't be picked.
                pickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                return pickerDialog;

            // Shown here unless the activity is finishing. OK, cancel and back all finish the
            // activity.
            case DIALOG_ONLY_ONE_ACCOUNT: // only one account allowed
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

            case DIALOG_LOADING: // loading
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

            case DIALOG_SENDING: // sending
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
     * Dismisses a managed dialog by ID. dismissDialog throws IllegalArgumentException for an ID
     * never shown, which is ignored so callers needn't track what is visible.
     */
    public void HideProgress(int dialogId) {
        try {
            dismissDialog(dialogId);
        } catch (IllegalArgumentException ex) {
            // no dialog with this id has been shown
        }
    }

    /**
     * Adds the account under the lowercased ID with the password and the activation flag as user
     * data. Only when addAccountExplicitly succeeds does it save the cloud token and third-party
     * data (if a token exists), turn off sync for the dummy authority, set m_blAcocuntAdded for
     * finish and send the broadcasts. Example: ID AbC is stored as abc.
     */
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
        bPostActiviated.putString("account_activated", Boolean.toString(isActivited));
        // addAccountExplicitly returns false when the account already exists or can't be added,
        // and then nothing below runs.
        if (AccountManager.get(this).addAccountExplicitly(account, strTmpPassword, bPostActiviated)) {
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

            // The dummy authority is marked not syncable and not synced automatically for this
            // account.
            ContentResolver.setIsSyncable(account, "com.melrolia.C2DMProxy.dummy", 0);
            ContentResolver.setSyncAutomatically(account, "com.melrolia.C2DMProxy.dummy", false);

            m_blAcocuntAdded = true;
            LogTool.i("MelroliaAccountAuthenticatorActivity", "Retry because account added");

            // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped apps get both broadcasts;
            // the retry broadcast is limited to the package name this class reports.
            final Intent intentAccountAdded = new Intent("com.melrolia.AccountProxy.intent.ACCOUNTADDED");
            intentAccountAdded.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            MelroliaAccountAuthenticatorActivity.this.sendBroadcast(intentAccountAdded);

            final Intent intent = new Intent("com.melrolia.AccountProxy.intent.RETRY");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setPackage(getPackageName());

            MelroliaAccountAuthenticatorActivity.this.sendBroadcast(intent);

        }

    }

    /**
     * Routes results by request code. Step results (0) are passed up the stack, Wi-Fi results run
     * the kept callback, third-party results store the account, and the country picker fills the
     * country fields.
     */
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
                // An account name and type mean success: they become this instance's authenticator
                // result and it finishes, passing success upward. process_complete with this
                // instance's layout shows the error here; any other layout is passed up unchanged.
                // Example: checking cancels toward authenticator_input_account, so the input
                // account instance stays.
                if (data != null) {
                    if (data.hasExtra(AccountManager.KEY_ACCOUNT_NAME) && data.hasExtra(AccountManager.KEY_ACCOUNT_TYPE)) {
                        setAccountAuthenticatorResult(data.getExtras());
                        setResult(RESULT_OK, data);
                        finish();
                    } else if (data.getBooleanExtra("process_complete", false)) {
                        int iLayout = data.getIntExtra("ui_layout", -1);
                        String error = data.getStringExtra("error_code");
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "onActivityResult - EXTRA_PROCESS_COMPLETE: "
                                + getLayoutName(m_iLayout) + "/" + getLayoutName(iLayout) +", Error: " + error);
                        if (iLayout == m_iLayout) {
                            handleErrorMsg(iLayout, error);
                            return;
                        } else {
                            setResult(resultCode, data);
                            finish();
                        }
                    }

                }
                // On the empty layout with GET_ACCOUNTS granted and binding requested, the connect
                // action runs if an account of this type exists.
                if (m_iLayout == R.layout.authenticator_empty) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "onActivityResult - " + getLayoutName(m_iLayout) + "Do not permit GET_ACCOUNTS");
                        break;
                    }
                    if (needToConnectAfterLogin) {
                        Account[] accounts = AccountManager.get(MelroliaAccountAuthenticatorActivity.this).getAccountsByType(
                                AddAccountActivity.getAccountType(MelroliaAccountAuthenticatorActivity.this));
                        if (accounts.length != 0) {
                            Intent m_intent_common = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.connect_thirdparty_service_no_page");
                            m_intent_common.putExtra("NEED_BIND", true);
                            m_intent_common.putExtra("PROVIDER", provider);
                            startActivityForResult(m_intent_common, REQUEST_CODE_ANIMATION_DEFAULT);
                        }
                    } else {
                        LogTool.d("MelroliaAccountAuthenticatorActivity", "do nothing");
                    }
                }
                break;

            // network permission result
            case REQUEST_CODE_WIFI:
                // Wi-Fi picker result: RESULT_OK resumes the kept action through Connected,
                // anything else calls Cancel.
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
                // Result of NotCompleteActivity after a restore: cancel and finish.
                setResult(RESULT_CANCELED, data);
                finish();
                break;
            // third-party login
            case REQUEST_CODE_3RD_LOGIN: {
                // The third-party grant succeeded: keep the tokens and user ID, add the account,
                // then open the success step, whose result returns under 0.
                if (resultCode == RESULT_OK && data != null) {
                    m_str3rdPartyAuthToken = data.getStringExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN");
                    m_str3rdPartyType = data.getStringExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE");
                    m_str3rdPartyAuthRefreshToken = data.getStringExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN");
                    m3rdPartyOpenId =data.getStringExtra("INTENT_DATA_EXTRA_3RD_OPENID");
                    m_strAuthToken = data.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN");
                    m_AuthToken_expiration = data.getIntExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION", 0);
                    m_strAuthRefreshToken = data.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN");
                    m_strUserID = data.getStringExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID");
                    LogTool.d("MelroliaAccountAuthenticatorActivity","REQUEST_CODE_3RD_LOGIN: m_strUserID="+m_strUserID+ ", Type="+m_str3rdPartyType+", m3rdPartyOpenId="+m3rdPartyOpenId+", m_AuthToken_expiration="+ m_AuthToken_expiration);
                    KeepAccountOnDevice(true);

                    Intent intent = new Intent();
                    intent.putExtra("login_account", m_strUserID);
                    intent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
                    intent.putExtra("ui_layout", R.layout.authenticator_success);
                    startActivityForResult(intent, 0);
                } else if (resultCode == RESULT_CANCELED) {
                    // Waiting ends on cancel with or without data. A non-empty fail string is
                    // shown in the first-screen error view.
                    dismissWaitingFIHAccountCreate();
                    if (data != null) {
                        String strFailString = data.getStringExtra("INTENT_DATA_EXTRA_FAIL_STRING");
                        if (!TextUtils.isEmpty(strFailString)) {
                            m_tvFirstError.setText(strFailString);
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
            case REQUEST_CODE_QQLOGIN_RESULT: {
                // QQ login succeeded: show the waiting dialog and forward the tokens to the grant
                // step with type QQ.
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
     * Shows an error sent back to this screen and highlights the related field. Account-related
     * network errors highlight and focus the active mode's account field, and a verification
     * failure the password. An empty message returns at once, which is how a cancel aimed at this
     * screen just returns to it.
     */
    public void handleErrorMsg(int iLayout, String strErrorMsg) {
        if (TextUtils.isEmpty(strErrorMsg)) {
            return;
        }
        boolean blIsCombine = getResources().getBoolean(R.bool.config_combine_phone_and_mail);
        if (iLayout == R.layout.authenticator_sign) {
            EditText etMail = (EditText) findViewById(R.id.authenticator_sign_et_input_email);
            EditText etPhone = (EditText) findViewById(R.id.authenticator_sign_et_input_phone);
            EditText etPassword = (EditText) findViewById(R.id.authenticator_sign_et_input_password);
            EditText etPhoneAndMail = (EditText) findViewById(R.id.authenticator_sign_et_phone_and_mail);

            CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail, etPhone, etMail, etPassword);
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
            // The modify screen only shows the message; it has no field to highlight.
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

    /**
     * Empty result arrays mean the request was interrupted and are ignored. For both request
     * codes, allGranted covers the whole PERMISSIONS set, not just what was requested. A list
     * starting with GET_ACCOUNTS resumes the kept action only when all are granted, and a READ_SMS
     * grant requests the code on the activate phone screen.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        boolean allGranted = true;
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
            case FIRST_REQUEST_OR_ALWAYS_DENY:
                // allGranted stays true only if every entry in PERMISSIONS is granted, whatever this
                // request covered.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    for (int i=0; i < PERMISSIONS.length; i++)
                    {
                        int temp = checkSelfPermission(PERMISSIONS[i]);
                        if(temp!= PackageManager.PERMISSION_GRANTED)
                            allGranted = false;

                    }
                }
                if (permissions[0].equals(Manifest.permission.GET_ACCOUNTS)&&
                        allGranted) {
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
            case PERMISSION_REQUEST_DIALOG:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    for (int i=0; i < PERMISSIONS.length; i++)
                    {
                        int temp = checkSelfPermission(PERMISSIONS[i]);
                        if(temp!= PackageManager.PERMISSION_GRANTED)
                            allGranted = false;

                    }
                }
                if (permissions[0].equals(Manifest.permission.GET_ACCOUNTS)&&
                        allGranted) {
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
     * Continues the action kept while permissions were requested, still waiting for a network
     * first.
     */
    private void onPermissionGranted() {
        CheckNetworkAvailable(mPermissionCallBack);
    }

    /**
     * Explains that permissions must be granted in Settings. OK opens this app's details page;
     * cancel does nothing. Skipped when the activity is finishing.
     */
    private void showManageSettingsDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
            .setTitle(getString(R.string.brand_account))
            .setMessage(String.format(getString(R.string.permission_dialog_manage_permission), getString(R.string.brand_account)))
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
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

    /**
     * Explains why permissions are needed, then on OK requests READ_SMS alone or the full
     * PERMISSIONS set under PERMISSION_REQUEST_DIALOG. The dialog can't be cancelled, so OK is the
     * only way out.
     */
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
                                    PERMISSION_REQUEST_DIALOG);
                        } else {
                            requestPermissions(
                                    PERMISSIONS,
                                    PERMISSION_REQUEST_DIALOG);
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
     * Returns need_permission_rationale true with the first permission, in array order, for which
     * the system suggests a rationale. It returns false on older APIs or when none needs one.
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
     * Reports a fixed package name. The retry broadcast's package filter and the app details link
     * in showManageSettingsDialog use this value.
     */
    @Override
    public String getPackageName() {
        return "com.hmdglobal.appstore.lite";
    }

    /**
     * Up on the activate phone screen returns to the input account step; elsewhere it finishes
     * this step.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            if(m_iLayout == R.layout.authenticator_activate_phone) {
                closeAllActivity(R.layout.authenticator_input_account, null);
            }
            else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Back on the activate phone screen returns to the input account step; elsewhere it cancels
     * this step.
     */
    @Override
    public void onBackPressed() {
        if(m_iLayout == R.layout.authenticator_activate_phone) {
            closeAllActivity(R.layout.authenticator_input_account, null);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Saves the send time and account ID read by HandleCheckingClick; apply writes them
     * asynchronously.
     */
    public void setSMSCurrentUser(long mSecond,String id) {
        SharedPreferences preferences = getSharedPreferences("sns_login.prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("sns_countdown_time",mSecond);
        editor.putString("sns_activate_id",id);
        editor.apply();
    }

    /**
     * Saved so later steps, which have no outside referrer, can read the requester back.
     */
    public void setAccountRequester(String accountRequester) {
        SharedPreferences preferences = getSharedPreferences("login.prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("login_requester", accountRequester);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing was saved.
     */
    public String getAccountRequester() {
        SharedPreferences preferences = getSharedPreferences("login.prefs",
                Context.MODE_PRIVATE);
        return preferences.getString("login_requester", "");
    }

    /**
     * Calls UserManager.getUserHandle by reflection and treats user 0 as the owner; any failure
     * returns false. The result is only logged in onCreate.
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
}
