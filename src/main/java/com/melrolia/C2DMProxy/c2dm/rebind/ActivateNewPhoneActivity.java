/*
 * Runs the screen where the user confirms a new phone number with a texted verification code. On
 * start, and on each "get code" click, a `GRANT_PHONE_BY_SMS` request asks the server to send a
 * code and returns an access task id. A 60-second countdown then replaces the get-code button, and
 * an SMS receiver fills in a code from a matching incoming message. Verifying sends `MODIFY_PHONE`
 * with the old number, the task id and the typed code; on success it returns `RESULT_OK` and
 * closes. On Android 6.0 and later, `READ_SMS` must be granted before a code is requested, so the
 * permission callbacks resume that flow.
 */
package com.melrolia.C2DMProxy.c2dm.rebind;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements `OnClickListener` itself, so every view registered in `initView` is routed through
 * the single `onClick` switch by view id.
 */
public class ActivateNewPhoneActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "ActivateNewPhoneActivity";

	/**
	 * Request codes that tell apart the Wi-Fi settings result, the two permission request paths,
	 * and a confirm result that `onActivityResult` handles.
	 */
	private static final int REQUEST_CODE_WIFI = 1;
	private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 2;
	private static final int PERMISSION_REQUEST_DIALOG = 3;
	private static final int REQUEST_CODE_CONFIRM = 4;
	
	private EditText m_etActivateInput;
	private Button m_btnActivateGetCode;
	private Button m_btnActivateWait;
	private TextView m_tvActivateTitle;
	private TextView m_tvActivateError;
	private TextView m_btnBack;
	private Button m_btnOK;

	/**
	 * Account being verified; `initView` uses it for the title text and the code request splits it
	 * into region and local parts.
	 */
	private String m_szAccountName;
    /**
     * Previous number, sent as `originPhone` when the change is submitted.
     */
    private String m_originAccountName;
	/**
	 * Typed code, read on the UI thread in `doVerify` and later posted by a worker thread.
	 */
	private String m_szCaptcha;
    /**
     * Access task id returned by the code request; it stays null until a code request succeeds and
     * is then sent with the verification.
     */
    private String task_id;
	
	/**
	 * When true, the SMS receiver is registered and the `READ_SMS` permission is checked;
	 * `onCreate` overwrites it from the intent, defaulting to true.
	 */
	private boolean m_blIsPhoneNumber = false;

	//Volley Tool
	public AccountVolley mVolley;

	/**
	 * Holds the latest command thread; each `executeCommand` call replaces it with a new one.
	 */
	private CommandThread2 m_thdCommand;
	private Handler m_objHandler = new Handler();

	/**
	 * Autofills and submits the code when a matching text message arrives; it is only registered
	 * while `m_blIsPhoneNumber` is true.
	 */
	private BroadcastReceiver m_objSMSReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;

			// A multi-part SMS arrives as several PDUs; each is decoded into its own `SmsMessage`.
			Object[] objPdus = (Object[]) bundle.get("pdus");
			SmsMessage[] objMessages = new SmsMessage[objPdus.length];

			for (int i = 0; i < objPdus.length; i++) {
				objMessages[i] = SmsMessage.createFromPdu((byte[]) objPdus[i]);
			}

			SmsMessage objMessage;
			for (int i = 0; i < objMessages.length; i++) {
				objMessage = objMessages[i];

				// Only messages whose body contains the brand name are used; each matching part
				// overwrites the input and triggers its own verification.
				if (FunctionUtils.containBrandName(ActivateNewPhoneActivity.this, objMessage.getDisplayMessageBody())) {
					if (m_etActivateInput != null) {
						m_etActivateInput.setText(FunctionUtils.getVerfiyCodeFromSMS(objMessage.getDisplayMessageBody()));
					}
					LogTool.d(TAG, "Verify code received from SMS");
					doVerify();
				}
			}
		}
	};

	/**
	 * Time the current countdown began, set when a code request succeeds; zero until then.
	 */
	private long m_lStartCountDownTime = 0;
	private static final long MAX_COUNTDOWNTIME_OUT = 60 * 1000;
	/**
	 * Updates the wait button once per second until the 60-second window ends, then restores the
	 * get-code button.
	 */
	private Runnable m_runCountDown = new Runnable() {
		@Override
		public void run() {
			long lCurrentTime = System.currentTimeMillis();

			// Example: 23,400 ms after the start, the remaining time is 60,000 − 23,400 = 36,600
			// ms, so the button shows 36 seconds and the runnable reposts itself for one second
			// later.
			if (m_lStartCountDownTime + MAX_COUNTDOWNTIME_OUT > lCurrentTime) {

				long lLeftTime = MAX_COUNTDOWNTIME_OUT - (lCurrentTime - m_lStartCountDownTime);
				m_btnActivateWait.setText(getString(R.string.button_get_again, lLeftTime / 1000));
				m_objHandler.postDelayed(this, 1000);
			} else {
				m_btnActivateGetCode.setVisibility(View.VISIBLE);
				m_btnActivateWait.setVisibility(View.GONE);

				// After the window ends, texts are no longer listened for; the exception is
				// swallowed in case the receiver is already unregistered.
				if (m_blIsPhoneNumber) {
					try {
						unregisterReceiver(m_objSMSReceiver);
					} catch (Exception e) {
						// DO NOTING
					}
				}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogTool.d(TAG, "onCreate()");

		setContentView(R.layout.authenticator_activate_phone);

		// Extras from the caller: the account to verify, the original login number, and whether
		// the account is a phone number.
		m_szAccountName = getIntent().getStringExtra("EXTRA_ACCOUNT");
		m_originAccountName = getIntent().getStringExtra("login_account");
		m_blIsPhoneNumber = getIntent().getBooleanExtra("EXTRP_IS_PHONE", true);

		// Without an account name there is nothing to verify, so the page closes before any view
		// or request is set up.
		if (TextUtils.isEmpty(m_szAccountName)) {
			// 没有accountName，则直接关闭此页面
			finish();
			return;
		}
		
		mVolley = AccountVolley.getInstance(this.getApplicationContext()); //Volley Initialize        

		initView();
		
		// If no network is found, the base class can send the user to settings with
		// `REQUEST_CODE_WIFI`; cancelling there finishes this screen via the callback.
		checkNetworkAvailable(new CheckNetworkCallback(){
			@Override
			public void Connected() {
				LogTool.i(TAG, "Network is connected!!!");
			}

			@Override
			public void Cancel() {
				finish();
			}
			
		}, REQUEST_CODE_WIFI);

        // Before Android 6.0 the SMS permission is granted at install time, so the runtime check
        // only applies on `M` and later.
        if (m_blIsPhoneNumber && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                // Android 系统中，ReadSms权限是危险权限，需要动态检查并申请（6.0之前版本安装应用时会弹出权限对话框，6.0之后需要动态提起申请
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
                    showRequirePermissionDialog(Manifest.permission.READ_SMS);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_SMS}, FIRST_REQUEST_OR_ALWAYS_DENY);
                }
                // Returning here postpones the code request until `onRequestPermissionsResult`
                // reports a grant.
                return;
            }

        }
        registerSmsContentObservers();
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
		// Stops the countdown so the runnable does not touch views after the activity is
		// destroyed.
		m_objHandler.removeCallbacks(m_runCountDown);
		unregisterSmsContentObservers();
		/*--注销广播--*/
		if (m_blIsPhoneNumber) {
			try {
				// Unregistering a receiver that was never registered throws, so the exception is
				// ignored.
				unregisterReceiver(m_objSMSReceiver);
			} catch (Exception e) {
				// DO NOTING
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// `m_fnCallback` is held by the base class and receives the result of the Wi-Fi settings
		// screen: `RESULT_OK` counts as connected, anything else as cancel.
		case REQUEST_CODE_WIFI: {
			if (m_fnCallback != null) {
				if (resultCode == RESULT_OK)
					m_fnCallback.Connected();
				else
					m_fnCallback.Cancel();
			}
			break;
		}
        // A confirmed result is passed back to this screen's caller and the screen closes; other
        // results keep it open.
        case REQUEST_CODE_CONFIRM:{
            if (resultCode == RESULT_OK) {
		         setResult(RESULT_OK);
		         finish();
			} 
			break;
      	}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		setTitle(R.string.title_verify_new_phone);

		m_tvActivateTitle = (TextView) findViewById(R.id.authenticator_activate_phone_tv_title);
		// The title wording depends on whether the account parses as an email or a phone number;
		// any other type keeps the layout's default text.
		AccountFormat accountFormat = new AccountFormat(m_szAccountName);
		int accountType = accountFormat.getType();
		if (accountType == AccountFormat.TYPE_EMAIL) {
			m_tvActivateTitle.setText(getString(R.string.content_verify_account, m_szAccountName));
		} else if (accountType == AccountFormat.TYPE_PHONE) {
			m_tvActivateTitle.setText(getString(R.string.content_title_verify_phone, m_szAccountName));
		}
		m_etActivateInput = (EditText) findViewById(R.id.authenticator_activate_phone_et_input);
        // Makes the input focusable when touched; returning false lets the normal touch handling
        // (cursor placement, keyboard) continue.
        m_etActivateInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
		});
		m_btnActivateGetCode = (Button) findViewById(R.id.authenticator_activate_phone_btn_getcode);
		m_btnActivateGetCode.setOnClickListener(this);
		m_btnActivateWait = (Button) findViewById(R.id.authenticator_activate_phone_btn_wait);
		m_btnActivateWait.setOnClickListener(this);
		m_tvActivateError = (TextView) findViewById(R.id.authenticator_activate_phone_tv_error);
		m_btnBack = (TextView) findViewById(R.id.authenticator_activate_phone_btn_cancel);
		m_btnBack.setOnClickListener(this);
		m_btnOK = (Button) findViewById(R.id.authenticator_activate_phone_btn_ok);
		m_btnOK.setOnClickListener(this);
		
	}
	
	private void onGetVerifyCodeClicked() {
		LogTool.d(TAG, "onGetVerifyCodeClicked()");

		if (m_blIsPhoneNumber) {
			// Unregistering first keeps repeated clicks from registering the same receiver twice.
			try {
				unregisterReceiver(m_objSMSReceiver);
			} catch (Exception e) {
				// DO NOTING
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.provider.Telephony.SMS_RECEIVED");
			// Only senders holding `BROADCAST_SMS` can deliver to this receiver, which limits it
			// to system SMS broadcasts.
			registerReceiver(m_objSMSReceiver, filter, Manifest.permission.BROADCAST_SMS, null);
		}

			// The button stays disabled until the request's success or error handler re-enables
			// it, which blocks duplicate sends while a request is in flight.
			m_btnActivateGetCode.setEnabled(false);
			m_tvActivateError.setText("");
			executeCommand(CommandThread2.GRANTPHONEBYSMS);		
		
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {

        case R.id.authenticator_activate_phone_btn_getcode:{
				LogTool.i(TAG, "The current account is " + m_szAccountName);

				// Same permission gate as in `onCreate`, so a click without `READ_SMS` asks for it
				// instead of requesting a code.
				if (m_blIsPhoneNumber && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
						if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
							showRequirePermissionDialog(Manifest.permission.READ_SMS);
						} else {
							requestPermissions(new String[]{Manifest.permission.READ_SMS}, FIRST_REQUEST_OR_ALWAYS_DENY);
						}
						return;
					}
				}
				onGetVerifyCodeClicked();
				break;
			}
			case R.id.authenticator_activate_phone_btn_wait:{

				break;
			}
			case R.id.authenticator_activate_phone_btn_cancel:{

				finish();
				break;
			}
			case R.id.authenticator_activate_phone_btn_ok:{

			    doVerify();
				break;
			}
			default:

				break;
		}
	}

	public void doVerify() {
		// An empty code is rejected locally with an inline error and no request is sent.
		m_szCaptcha = m_etActivateInput.getText().toString();
		LogTool.i(TAG, "The current account is " + m_szAccountName + " after click ok button.");
		m_tvActivateError.setText("");

		if (TextUtils.isEmpty(m_szCaptcha)) {
			m_tvActivateError.setText(R.string.input_error_verify_code_empty);
			return;
		}

		executeCommand(CommandThread2.MODIFYPHONE);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Empty arrays mean the permission request was interrupted, so neither a grant nor a
		// denial is acted on.
		if (grantResults.length == 0 || permissions.length == 0)
			return;
		switch (requestCode) {
			case FIRST_REQUEST_OR_ALWAYS_DENY:
				// A grant starts the code request. If `shouldShowRequestPermissionRationale` is
				// then false, the user chose not to be asked again, so the only way forward is the
				// app settings page.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					if (permissions[0].equals(Manifest.permission.READ_SMS)) {
						onGetVerifyCodeClicked();
                        break;
                	}
				if (!shouldShowRequestPermissionRationale(permissions[0])) {
					// Always denied: send the user to the app settings
					showManageSettingsDialog();
					break;
				}
				break;
			case PERMISSION_REQUEST_DIALOG:
				// On this path a denial does nothing; the user can tap the get-code button to be
				// asked again.
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					if (permissions[0].equals(Manifest.permission.READ_SMS)) {
						onGetVerifyCodeClicked();
					}
				break;
			default:
                break;
		}
	}
	
	private void showManageSettingsDialog() {
		// The dialog is skipped while the activity is finishing, because it could no longer be
		// shown.
		if (!isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(ActivateNewPhoneActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
					.setTitle(getString(R.string.brand_account))
					.setMessage(String.format(getString(R.string.permission_dialog_manage_permission), getString(R.string.brand_account)))
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							// Opens this app's details page in system settings, where the
							// permission can be enabled by hand.
							startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
						}
					}).setNegativeButton(getString(R.string.permission_dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					}).setCancelable(false).show();
			dialog.setCanceledOnTouchOutside(false);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void showRequirePermissionDialog(final String permission) {
		// The rationale dialog cannot be dismissed by back or an outside tap; OK is the only way
		// out, and it re-requests the permission with `PERMISSION_REQUEST_DIALOG`.
		AlertDialog dialog = new AlertDialog.Builder(ActivateNewPhoneActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
				.setMessage(getString(R.string.permission_dialog_allow_permission))
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[]{permission}, PERMISSION_REQUEST_DIALOG);
					}
				}).setCancelable(false).show();
		dialog.setCanceledOnTouchOutside(false);
	}

	private void executeCommand(int iCommand) {
		LogTool.i(TAG, "Execute Command " + iCommand);

		LogTool.i(TAG, "DIALOG_LOADING");

		// Every call starts a fresh thread; earlier threads are not stopped or waited on.
		m_thdCommand = new CommandThread2(iCommand);
		LogTool.i(TAG, "new CommandThread2(iCommand)");
		m_thdCommand.start();
		LogTool.i(TAG, "new CommandThread2(iCommand)");
	}
	
	/**
	 * Posts to the UI thread, so the network handlers can call it from any thread.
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
	 * Worker that runs one command. `run` dispatches on the command code, and each request method
	 * starts a further thread to make its web service call.
	 */
	public class CommandThread2 extends Thread {
		public static final int GRANTPHONEBYSMS = 0;
		public static final int MODIFYPHONE = 1;	

		private int m_iCommand;

		public CommandThread2(int iCommand) {
			LogTool.d(TAG, "CommandThread2 executeCommand = " + iCommand);

			m_iCommand = iCommand;
		}

		@Override
		public void run() {
			switch (m_iCommand) {

			case GRANTPHONEBYSMS:
				LogTool.d(TAG, "doSIUIGrantPhoneBySMS");
				doSIUIGrantPhoneBySMS();
				break;
			case MODIFYPHONE:
				doSIUIModifyPhone();
				break;
			default:
				break;
			}
		}

		/**
		 * 获取验证码，请求网络执行该操作
		 */
		private void doSIUIGrantPhoneBySMS() {

			new Thread(new Runnable() {

				@Override
				public void run() {
					
					Map<String, String> postBody = new HashMap<>();
					
					// The security task id is optional and is added to the body only when the
					// caller supplied it.
					String security_task_id = getIntent().getStringExtra("intent_extra_security_task_id");
					if(security_task_id != null) {
				    	postBody.put("security_task_id", security_task_id);
					}
					LogTool.d(TAG, "security_task_id from SetNewPhone = " + security_task_id);
				    AccountFormat format= new AccountFormat(m_szAccountName);
				    String phoneNum=format.getAccount();
					LogTool.d(TAG, "doSIUIGrantPhoneBySMS phone number = " + phoneNum);
					// The account string must contain a hyphen: the part before it is sent as
					// `region_code` and the part after it as `local_code`. For example,
					// "886-912345678" becomes "886" and "912345678".
					postBody.put("region_code",phoneNum.split("-")[0]);
					postBody.put("local_code",phoneNum.split("-")[1]);
					
					mVolley.requestWebService(
							API_Type.GRANT_PHONE_BY_SMS, 
							"application/json; charset=utf-8", 
							WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.GRANT_PHONE_BY_SMS), 
							postBody, 
							ReportStatusAccessTaskID.class, 
							new Response.Listener<ReportStatusAccessTaskID>() {
								@Override
								public void onResponse(ReportStatusAccessTaskID report) {
									handleDoSIUIGrantPhoneBySMSResponse(report);
								}
							}, 
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									handleDoSIUIGrantPhoneBySMSError(error);
								}
							}, 
							TAG);
				
				}//run
			}).start();
		}

		public void handleDoSIUIGrantPhoneBySMSResponse(ReportStatusAccessTaskID report) {

			// The task id is saved before the UI update because the later `MODIFY_PHONE` request
			// must send it back.
			task_id = report.getAccess_task_id();
			LogTool.d(TAG, "task_id = " + task_id);

			Runnable runUI = new Runnable() {
				@Override
				public void run() {
					hideDialog(DIALOG_LOADING);
					
					m_btnActivateGetCode.setEnabled(true);
					// The get-code button is re-enabled but hidden, so it reappears ready to use
					// when the countdown ends.
					m_btnActivateGetCode.setVisibility(View.GONE);
					m_btnActivateWait.setVisibility(View.VISIBLE);
					m_btnActivateWait.setText("");
					// The same start time drives the countdown and is passed to
					// `setSMSCurrentUser` with the account.
					m_lStartCountDownTime = System.currentTimeMillis();
					setSMSCurrentUser(m_lStartCountDownTime, m_szAccountName);
					m_objHandler.post(m_runCountDown);
					
					LogTool.d(TAG, "handleDoSIUIGrantPhoneBySMSResponse OK");
					LogTool.d(TAG, "task_id handleDoSIUIGrantPhoneBySMSResponse = " + task_id);
				}
			};
			runOnUiThread(runUI);
		}

		public void handleDoSIUIGrantPhoneBySMSError(final VolleyError error) {
			Runnable runUI = new Runnable() {
				@Override
				public void run() {
					hideDialog(DIALOG_LOADING);
					m_btnActivateGetCode.setEnabled(true);
					
					FihVolleyError fihE = new FihVolleyError(error, getApplicationContext());
					LogTool.d(TAG, "Status code = " + fihE.getStatusCode() + ","
						+ "Error = " + fihE.getError()	+ ", "
						+ "Description = " + fihE.getError_description());

					// Server error codes pick the response: an unavailable access code shows an
					// inline error, an account conflict or resending too soon shows an exit
					// dialog, and anything else shows a generic network error.
					if (fihE.getError().equals("access_code_unavailable")) {
						showErrorMessage(getString(R.string.network_option_error_sendsmsfail));
					} else if(fihE.getError().equals("account_conflicated")){
						showDialog(DIALOG_MESSAGE_EXIT, R.string.network_option_error_accountexist);
				    } else if (fihE.getError().equals("verify_code_not_allow_send_in_short_time")) {
						showDialog(DIALOG_MESSAGE_EXIT, R.string.input_error_send_SMS_short_time);
				    } else {
						showErrorMessage(getString(R.string.network_option_error_native));
					}
				}
			};
			runOnUiThread(runUI);
		} 

		/**
		 * 修改手机号码
		 */
	    
		private void doSIUIModifyPhone() {

			new Thread(new Runnable() {

				@Override
				public void run() {

					// The body pairs the old number with the task id from the code request and the
					// typed code; if no code request has succeeded, `task_id` is null.
					Map<String, String> postBody = new HashMap<>();

				    postBody.put("originPhone", m_originAccountName);
					LogTool.d(TAG, "task_id doSIUIModifyPhone = " + task_id);
					LogTool.d(TAG, "access_code doSIUIModifyPhone set");

					postBody.put("access_task_id", task_id);
				    postBody.put("access_code",m_szCaptcha);                         

					mVolley.requestWebService(
							API_Type.MODIFY_PHONE, 
							"application/json; charset=utf-8", 
							WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.MODIFY_PHONE), 
							postBody, 
							ReportStatusNoValue.class, 
							new Response.Listener<ReportStatusNoValue>() {
								@Override
								public void onResponse(ReportStatusNoValue report) {
									handleDoSIUIModifyPhoneResponse();
								}
							}, 
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError e) {
									handleDoSIUIModifyPhoneError(e);
								}
							}, 
							TAG);
				}
			}).start();
		}

		public void handleDoSIUIModifyPhoneResponse() {
			// Success returns the launching intent with `RESULT_OK` to the caller and closes this
			// screen.
			setResult(RESULT_OK, getIntent());
			finish();
		}

		public void handleDoSIUIModifyPhoneError(VolleyError e) {
			hideDialog(DIALOG_LOADING);
			
			FihVolleyError fihE = new FihVolleyError(e, getApplicationContext());
			LogTool.d(TAG, "Status code = " + fihE.getStatusCode() + ","
					+ "Error = " + fihE.getError() + ", "
					+ "Description = " + fihE.getError_description());
			
			// An invalid or expired code keeps the screen open with a specific inline message so
			// the user can retry; other errors show the generic network message.
			if (fihE.getError().equals("invalid_access_code")) {
				showErrorMessage(getString(R.string.network_option_error_smsverifyfail));
			} else if(fihE.getError().equals("access_code_expired")){
				showErrorMessage(getString(R.string.network_option_error_captcha_overdue));
			} else {
				showErrorMessage(getString(R.string.network_option_error_native));
			}
		}
           	
	}
}
