package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CountryCodeUtils;
import com.melrolia.C2DMProxy.Util.FunctionUtils;
import com.melrolia.C2DMProxy.Util.LogTool;

public class MelroliaAccountAuthenticatorActivity extends
		AccountAuthenticatorActivity implements View.OnClickListener {
	private static final String TAG = "MelroliaAccountAuthenticatorActivity";

	public static final String SHARED_PREFS_SNS_LOGIN_NAME = "sns_login.prefs";
	public static final String SHARED_PREFS_SNS_LOGIN_BUNDLE_OPEN_ID = "sns_login_bundle_token_open_id";
	public static final String SHARED_PREFS_SNS_LOGIN_ACCOUNT_TYPE = "sns_login_bundle_account_type";
	public static final String SHARED_PREFS_SNS_LOGIN_ACCESS_TOKEN = "sns_login_bundle_token";
	public static final String SHARED_PREFS_SNS_LOGIN_REFRESH_TOKEN = "sns_login_bundle_refresh_token";
	public static final String SHARED_PREFS_SNS_COUNTDOWN_TIME = "sns_countdown_time";
	public static final String SHARED_PREFS_SNS_ACTIVATE_ID = "sns_activate_id";
	public static final String SHARED_PREFS_LOGIN = "login.prefs";
	public static final String SHARED_PREFS_LOGIN_REQUESTER = "login_requester";
	public static final String SHARED_PREFS_SNS_LOGIN_IS_PROCESSING = "sns_login";

	public static final String ACCOUNT_EXTRA_ACTIVATED = "account_activated";
	public static final String ACCOUNT_EXTRA_SERVICE = "account_service";
	public static final String ACCOUNT_EXTRA_3RDPARTY = "account_3rdparty";
	public static final String ACCOUNT_EXTRA_3RDPARTY_AUTHTOKEN = "account_3rdparty_authtoken";
	public static final String ACCOUNT_EXTRA_3RDPARTY_REFRESH_AUTHTOKEN = "account_3rdparty_refresh_authtoken";
	public static final String ACCOUNT_EXTRA_3RDPARTY_TYPE = "account_3rdparty_type";
	public static final String ACCOUNT_EXTRA_3RDPARTY_OPENID = "openid_3rdparty";
	public static final String ACCOUNT_EXTRA_3RDPARTY_AUTHTOKEN_CLOUD_ACCOUNT = "account_3rdparty_authtoken_cloud_account";

	private int m_AuthToken_expiration = 0;
	public static final String INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN = "INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN";
	public static final String INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION = "INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION";
	public static final String INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN = "INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN";
	public static final String INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID = "INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID";

	public static final String INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL = "INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL";
	public static final String INTENT_DATA_EXTRA_LOGIN_REQUEST_SRC = "INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL";
	public static final String INTENT_DATA_EXTRA_SHOULD_GOTO_FORGET_PASSWORD = "INTENT_DATA_EXTRA_SHOULD_GOTO_FORGET_PASSWORD";

	private boolean needToConnectAfterLogin = false;
	private String provider = null;

	public static final String EXTRA_UI_LAYOUT = "ui_layout";
	public static final String EXTRA_LOGIN_ACCOUNT = "login_account";
	public static final String EXTRA_LOGIN_ACCOUNT_PW = "login_account_pw";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_PROCESS_COMPLETE = "process_complete";
	public static final String EXTRA_IS_OOB = "is_oob";
	public static final String EXTRA_IS_PHONENUMBER = "is_phonenumber";
	public static final String EXTRA_IS_CREATING = "is_creating";
	public static final String EXTRA_RESTORE_RESULT = "restore_result";
	public static final String EXTRA_IS_NOT_ACTIVATED = "is_not_activated";
	public static final String EXTRA_USER_PROFILE = "user_profile";
	private static final String HIDE_FOOT_BAR = "hide_foot_bar";

	public static final String EXTRA_SUCCESS_ID = "success_ID";
	public static final String EXTRA_ENTRY_POINT_FROM = "EXTRA_ENTRY_POINT_FROM";

	public static final int REQUEST_CODE_WIFI = 1;
	public static final int REQUEST_CODE_INTERRUPT = 2;
	public static final int REQUEST_CODE_DEFAULT = 0;
	public static final int REQUEST_CODE_ANIMATION_DEFAULT = 99;
	public static final int REQUEST_CODE_3RD_LOGIN = 100;
	public static final int REQUEST_CODE_RC_SIGN_IN = 101;
	public static final int REQUEST_CODE_QQLOGIN_RESULT = 102;

	private static final int TYPE_WIMAX = 6;

	private int m_iLayout = -1;
	private boolean m_blHide = false;
	private boolean m_blAutoLogin = false;
	private boolean m_blStartForResult = false;
	private boolean m_blAcocuntAdded = false;
	private boolean m_blInterrupt = false;

	private AuthenticatorThread m_tProcess = null;
	private String m_strRequestSrc = null;

	private String m_strAuthToken = null;
	private String m_strAuthRefreshToken = null;

	private String m_str3rdPartyAuthToken = null;
	private String m_str3rdPartyType = null;
	private String m_str3rdPartyAuthRefreshToken = null;
	private String m3rdPartyOpenId = null;
	private String m_strUserID = null;
	private String m_strPassword = null;

	private boolean m_blIsOOB = false;
	private boolean m_blIsPhoneNumber = false;
	private boolean m_blIsCreating = false;
	private Bundle m_bdProfile = null;

	private boolean m_bIsNotActivated = true;
	public static final int RESULT_SKIP = 1;
	private int ENTRY_POINT_DEFAULT = 6002;
	private int m_entryPoint = ENTRY_POINT_DEFAULT;

	public interface CheckNetworkCallback {
		public void Connected();

		public void Cancel();
	}

	CheckNetworkCallback m_fnCallback = null;
	private CheckNetworkCallback mPermissionCallBack;

	private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 0;
	private static final int PERMISSION_REQUEST_DIALOG = 1;

	private RelativeLayout mQQLoginBtn = null;
	private final int COUNTRY_RESULT = 600;
	CountryCodeUtils countryCodeUtils = null;

	public static final String INTENT_DATA_EXTRA_TASK_ID = "INTENT_DATA_EXTRA_TASK_ID";
	public static final String INTENT_DATA_EXTRA_FAIL_STRING = "INTENT_DATA_EXTRA_FAIL_STRING";

	public static final String INTENT_DATA_EXTRA_3RD_LOGIN_TYPE = "INTENT_DATA_EXTRA_3RD_LOGIN_TYPE";
	public static final String INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN = "INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN";
	public static final String INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN = "INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN";
	public static final String INTENT_DATA_EXTRA_3RD_OPENID = "INTENT_DATA_EXTRA_3RD_OPENID";

	public static final String NEED_PERMISSION_RATIONALE = "need_permission_rationale";
	public static final String NEED_PERMISSION_RATIONALE_NAME = "need_permission_rationale_name";
	private int mClickTimes = 0;
	private long mLastClickTime = System.currentTimeMillis();

	public static final int DIALOG_CHECKING = 1;
	public static final int DIALOG_CREATING = 2;
	public static final int DIALOG_DATE_PICKER = 3;
	public static final int DIALOG_ONLY_ONE_ACCOUNT = 4;
	public static final int DIALOG_LOADING = 5;
	public static final int DIALOG_SENDING = 6;
	public static final int DIALOG_MAX = 7;

	private static final int BACK_BUTTON_PRESSED = 306;
	private static final int NEXT_BUTTON_PRESSED = 301;

	private static final long MAX_COUNTDOWNTIME_OUT = 60 * 1000;

	public int Brand_ID;
	public int Brand_Sharp;
	public int Brand_InFocus;
	public int Brand_NBC;

	private Handler m_objHandler = new Handler();
	private long m_lStartCountDownTime = 0;

	RelativeLayout m_btnWeChatSignIn = null;
	private boolean m_bEnableWeChat = false;

	public String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_PHONE_STATE };

	public MelroliaAccountAuthenticatorActivity() {
		super();
	}

	private AccountManager mAccountManager;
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

	private TextView m_tvFirstError = null;
	private TextView m_tvInputError = null;
	private TextView m_tvSignError = null;
	private TextView m_tvModifyError = null;
	private TextView m_tvActivatePhoneError = null;
	private TextView m_tvActivateEmailError = null;

	private ProgressDialog m_pdWaiting = null;

	private boolean m_blIsCreateAccount = false;

	private boolean isAutoBackup = false;

	private ScrollView m_sharpScoll = null;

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
		public void onReceive(Context context, Intent intent) {
			Bundle l_objBundle = intent.getExtras();
			SmsMessage[] l_objAMessage = null;
			Object[] l_objPDUs;

			if (l_objBundle == null)
				return;

			l_objPDUs = (Object[]) l_objBundle.get("pdus");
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

}
