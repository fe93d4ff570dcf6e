/*
 * Lets the user set a new password after a forgot-password check and sends it to the account
 * service. onCreate reads the intent extras, initView wires both password fields and the two
 * buttons to this activity, and onClick validates the input before storing it in m_szPassword and
 * starting a CommandThread. That thread calls doSIUIResetPassword, which posts a Volley reset
 * request with the task id and the password. On success the handler sets RESULT_OK and shows an
 * exit message; on failure the error handler writes into the message view that onClick looked up.
 * The loading dialog shown by executeCommand is hidden by whichever handler runs.
 */
package com.melrolia.C2DMProxy.c2dm.forgot;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.HttpAPI;
import com.melrolia.C2DMProxy.WebAPI.HttpCommand;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusNoValue;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class ConfirmPhoneActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	public static final String TAG = "ConfirmPhoneActivity";

	/**
	 * Fingerprint, challenge token and phone flag are filled only when the intent lacks
	 * EXTRA_SIUI, and are read by doChangePassword and the onCreate log.
	 */
	private String m_szFingerprint;
	private String m_szChallengeToken;
	private boolean m_blIsPhoneNumber;
	
	/**
	 * Task id from the intent when EXTRA_SIUI is true, sent as access_task_id in the reset
	 * request; it stays null in the other mode.
	 */
	private String task_id;
	/**
	 * Set in onClick only after every check passes and read by the worker threads, so it must be
	 * assigned before executeCommand starts them.
	 */
	private String m_szPassword;

	private EditText m_etNewPassword;
	private EditText m_etConfirmPassword;
	private TextView m_btnBack;
	private Button m_btnOK;
	private String m_szWebAPIDomain;
	private CommandThread m_thdCommand;
	/**
	 * Looked up on the first OK click rather than in initView, so it is null until then; the reset
	 * error handler writes into it, and it can only run after such a click.
	 */
	private TextView error_message_textView;
	
	/**
	 * Worker thread that maps a command code to a request; CHANGEPASSWORD, the only code, leads to
	 * doSIUIResetPassword.
	 */
	public class CommandThread extends Thread {
		public static final int CHANGEPASSWORD = 0;
		private int m_iCommand;

		public CommandThread(int command) {
			m_iCommand = command;
		}

		@Override
		public void run() {
			if (m_iCommand == CHANGEPASSWORD) {
				doSIUIResetPassword();
			}
		}

		/**
		 * Picks the phone or email password call by m_blIsPhoneNumber, then maps the status. A
		 * null status shows a network message and keeps the screen open, "Ok" sets RESULT_OK with
		 * an exit message, and any other status shows the network message in an exit dialog.
		 */
		private void doChangePassword() {
			LogTool.i(TAG, "First, we start do change password with fingerprint " + m_szFingerprint + ", and challengeToken " + !TextUtils.isEmpty(m_szChallengeToken) + ", is phone number: " + m_blIsPhoneNumber);
			HttpCommand.CallbackData data;
			if (m_blIsPhoneNumber == true) {
				data = HttpAPI.ChangePassword(m_szPassword, m_szFingerprint,
						m_szChallengeToken, m_szWebAPIDomain);
			} else {
				data = HttpAPI.ChangeEmailPassword(m_szPassword, m_szFingerprint,
						m_szChallengeToken, m_szWebAPIDomain);
			}
			LogTool.i(TAG, "After we do it finished, we get status with " + data.m_szStatus);
			hideDialog(DIALOG_LOADING);
			if (data.m_szStatus == null) {
				showDialog(DIALOG_MESSAGE, R.string.network_option_error_native);
			} else if (data.m_szStatus.equals("Ok")) {
				setResult(RESULT_OK);
				showDialog(DIALOG_MESSAGE_EXIT, R.string.message_change_password_ok);
			} else {
				showDialog(DIALOG_MESSAGE_EXIT, R.string.network_option_error_native);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.d(TAG, "onCreate()");
		setContentView(R.layout.activity_forgot_phone_confirm);

		setTitle(R.string.title_set_new_password);
		
		// EXTRA_SIUI selects the task-id flow; otherwise the fingerprint and challenge token are
		// read, and EXTRA_IS_PHONE defaults to true when absent.
		if(getIntent().getBooleanExtra("EXTRA_SIUI", false)) {
			task_id = getIntent().getStringExtra("EXTRA_SIUI_TASK_ID");
			LogTool.d(TAG, "task_id = " + task_id);
		} else {
			m_szFingerprint = getIntent().getStringExtra("EXTRA_FINGERPRINT");
			m_szChallengeToken = getIntent().getStringExtra(
					"EXTRA_CHALLENGETOKEN");
			m_blIsPhoneNumber = getIntent().getBooleanExtra("EXTRA_IS_PHONE",
					true);
			// Only whether a challenge token is present is logged, not its value.
			LogTool.i(TAG, "Fingerprint: " + m_szFingerprint
					+ ", ChallengeToken: " + !TextUtils.isEmpty(m_szChallengeToken));
		}

		initView();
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
		// Clears the error underline on both fields when the screen is left.
		CommonUtils.disableEditTextHighlighUnderlineColor(m_etNewPassword, m_etConfirmPassword);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LogTool.d(TAG, "onDestroy()");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		
	}

	/**
	 * Both fields register this watcher, so edits in either land here. OK is enabled once both
	 * fields are non-empty; this method only ever enables the button.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
		
		int newPasswordLength = m_etNewPassword.getText().toString().length();
		int confirmPasswordLength = m_etConfirmPassword.getText().toString().length();
			
		if ( newPasswordLength != 0 && confirmPasswordLength != 0) {
			m_btnOK.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		int newPasswordLength = m_etNewPassword.getText().toString().length();
		int confirmPasswordLength = m_etConfirmPassword.getText().toString().length();
		
		if (vid == R.id.activity_forgot_phone_confirm_btn_back) {
			finish();
		} else if (vid == R.id.activity_forgot_phone_confirm_btn_ok) {
			
			error_message_textView = (TextView) findViewById(R.id.activity_forgot_phone_confirm_tv_log);
			
			// Computed before the checks but used only by the last branch.
			boolean pswDLScheck = checkPasswordComplexity(m_etNewPassword.getText().toString());

			// Resets both underlines first, so only the field of the failing check is highlighted
			// below.
			CommonUtils.disableEditTextHighlighUnderlineColor(m_etNewPassword, m_etConfirmPassword);
			// Checks run in this order and stop at the first failure: mismatch, too long, too
			// short, complexity. A mismatched pair is reported as a mismatch even when it is also
			// too short.
			if (!m_etNewPassword.getText().toString().equals(m_etConfirmPassword.getText().toString())){
				CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etConfirmPassword);
				m_etConfirmPassword.requestFocus();
				error_message_textView.setText(R.string.input_error_password_doesnt_match);
			}else if (newPasswordLength > getResources().getInteger(R.integer.config_password_count_max)){
				CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
				error_message_textView.setText(R.string.input_error_password_too_long);
				m_etNewPassword.requestFocus();
			}else if (newPasswordLength < getResources().getInteger(R.integer.config_password_count_min)){
				CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
				error_message_textView.setText(R.string.input_error_password_too_short);
				m_etNewPassword.requestFocus();
			} else if (!pswDLScheck) {
				CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
				error_message_textView.setText(R.string.input_error_password_not_enough);
				m_etNewPassword.requestFocus();				
			}else{
				// Stored before executeCommand because the worker thread reads this field.
				m_szPassword = m_etNewPassword.getText().toString();
				executeCommand(CommandThread.CHANGEPASSWORD);
                // Hides the soft keyboard while the request runs.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
		}
	}

	/**
	 * Accepts a password with at least two of three classes: digits (any Unicode digit, via
	 * Character.isDigit), ASCII letters, and everything else. "abc123" gives letter and digit, so
	 * true; "abc!" gives letter and other, so true; "abcdef" gives letter only, so false. Null and
	 * "" return false. A non-ASCII letter such as 'é' counts as other.
	 */
	protected boolean checkPasswordComplexity(String psw) {
		if (psw == null) {
			return false;
		}
		
		int i, cLen;
		cLen = psw.length();
		
		boolean bfDigit = false;
		boolean bfLetter = false;
		boolean bfOther = false;
		
		// The scan order has no effect on the result; each char only sets flags.
		for (i = cLen-1; i >= 0; i--) {
			char c = psw.charAt(i);
			if (Character.isDigit(c)) {
				bfDigit = true;
			} else if ((c >= 'a' && c <= 'z') ||(c >= 'A' && c <= 'Z')) {
				bfLetter = true;
			} else {
				bfOther = true;
			}
		}
		
		LogTool.d(TAG, "DLS = "+bfDigit +bfLetter + bfOther);
		
		if ((bfDigit && bfLetter) || (bfLetter && bfOther) || (bfDigit && bfOther)) {
			return true;
		} else {
			return false;
		}
	}
	
	private void initView() {
		m_etNewPassword = (EditText) findViewById(R.id.activity_forgot_phone_confirm_et_new);
		String str_new = getResources().getString(R.string.hint_input_new_password);
		String str_back = getResources().getString(R.string.hint_input_password_back);
		SpannableString new_hint_len = new SpannableString(str_new);
		SpannableString back_hint_len = new SpannableString(str_back);
		// The hint is the new-password text, three spaces, then the back text.
		SpannableString total_hint_len = new SpannableString(str_new + "   " + str_back);
		LogTool.d(TAG, "Front len= "+ new_hint_len.length() +",back len= " + back_hint_len.length() +",total =" + total_hint_len.length());
		// Context.getColor(int) exists from API 23, so older devices get the same hint without
		// size or colour styling.
		if (Build.VERSION.SDK_INT >= 23) {
			total_hint_len.setSpan(new RelativeSizeSpan(1.0f), 0, str_new.length(), 0);
			total_hint_len.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_hint_text_color)), 0, str_new.length(), 0);		
			// Everything after the first part, the three spaces included, is drawn at 80% size in
			// the helper colour.
			total_hint_len.setSpan(new RelativeSizeSpan(0.8f), str_new.length(), total_hint_len.length(), 0);
			total_hint_len.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_helper_text_color)), str_new.length(), total_hint_len.length(), 0);
		}
		m_etNewPassword.setHint(total_hint_len);
		m_etNewPassword.addTextChangedListener(this);
		// Returning false leaves the touch to the EditText's normal handling; the listener only
		// makes the field focusable again.
		m_etNewPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		m_etConfirmPassword = (EditText) findViewById(R.id.activity_forgot_phone_confirm_et_confirm);
		m_etConfirmPassword.addTextChangedListener(this);
		m_etConfirmPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		m_btnBack = (TextView) findViewById(R.id.activity_forgot_phone_confirm_btn_back);
		m_btnBack.setOnClickListener(this);
		m_btnOK = (Button) findViewById(R.id.activity_forgot_phone_confirm_btn_ok);
		m_btnOK.setOnClickListener(this);
	}

	/**
	 * Shows the loading dialog before starting the thread; the response handlers hide it.
	 */
	private void executeCommand(int command) {
		LogTool.i(TAG, "Execute Command "+command);
		showDialog(DIALOG_LOADING);
		m_thdCommand = new CommandThread(command);
		m_thdCommand.start();
	}

	/**
	 * Runs the request on another thread, and the Volley listeners then call the handlers below. A
	 * success is parsed into ReportStatusNoValue, whose content is not read.
	 */
	private void doSIUIResetPassword() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AccountVolley volley = AccountVolley.getInstance(getApplicationContext());
				Map<String,String> params = new HashMap<String, String>();
				params.put("access_task_id", task_id);
				params.put("password", m_szPassword);
				
				LogTool.d(TAG, "task_id = "+ task_id);
				volley.requestWebService(API_Type.RESET_PASSWORD, "application/json; charset=utf-8", params, ReportStatusNoValue.class, new Response.Listener<ReportStatusNoValue>() {
					@Override
					public void onResponse(ReportStatusNoValue response) {
						handleDoSIUIResetPasswordResponse();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handleDoResetPasswordError(error);
					}
				},TAG);
			}
		}).start();	
	}

	/**
	 * Sets RESULT_OK before the exit dialog so the calling screen receives success.
	 */
	public void handleDoSIUIResetPasswordResponse() {
		hideDialog(DIALOG_LOADING);
		setResult(RESULT_OK);
		showDialog(DIALOG_MESSAGE_EXIT, R.string.message_change_password_ok);		
	}

	/**
	 * Only the server error "password_complexity_not_meet_rules" is told apart; it shows the
	 * complexity message and moves the highlight from the confirm field to the new one. Any other
	 * error shows the network message.
	 */
	public void handleDoResetPasswordError(VolleyError error) {
		hideDialog(DIALOG_LOADING);
		FihVolleyError fih_error = new FihVolleyError(error,getApplicationContext());
		if (fih_error.getError().equals("password_complexity_not_meet_rules")){
			error_message_textView.setText(R.string.input_error_password_not_enough);
			// Underline and focus changes are posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CommonUtils.disableEditTextHighlighUnderlineColor(m_etConfirmPassword);
					CommonUtils.enableEditTextHighlighUnderlineColor(getApplicationContext(), m_etNewPassword);
					m_etNewPassword.requestFocus();
				}
			});
		}else{
			error_message_textView.setText(R.string.network_option_error_native);
		}
		LogTool.d(TAG, "DoResetPasswordError Status code = " + fih_error.getStatusCode()+ ",Error = "+ fih_error.getError()+ ", Description = " + fih_error.getError_description());
	}
}
