/*
 * Lets a signed-in user confirm their password before changing the phone number bound to the
 * account, then sends them to the next step. The confirm button shows a waiting dialog and starts
 * a CommandThread that checks the password. On success it stores the returned task id and starts a
 * second CommandThread, which fetches the profile to learn whether a security question exists.
 * With a question, the user goes to AnswerSecurityQuestionActivity, whose result may replace the
 * task id, and then to SetNewPhoneActivity; without one they go straight there. security_task_id
 * is the state carried along this chain, and the screen finishes once SetNewPhoneActivity returns.
 */
package com.melrolia.C2DMProxy.c2dm.rebind;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusAccessTaskID;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;
import com.melrolia.C2DMProxy.c2dm.SecurityQuestion.AnswerSecurityQuestionActivity;

import java.util.HashMap;
import java.util.Map;

public class AnswerPasswordActivity extends BaseActivity implements
		TextWatcher {
	private String TAG = this.getClass().getSimpleName();
	/**
	 * Request codes that onActivityResult uses to tell apart the security-question screen, the
	 * new-phone screen and the network prompt started through checkNetworkAvailable.
	 */
	private static final int REQUEST_CODE_ANSWER = 5;
	private static final int REQUEST_CODE_CONFIRM = 4;
	private static final int REQUEST_CODE_WIFI = 1;
	boolean defineQuestion;
	private ProgressDialog m_progress_dialog;

	private EditText m_etPassword;
	private TextView m_error_code_tv;
	private Button m_btnConfirm;
	private TextView m_tv_account;
	private CommandThread m_thdCommand;
	private String m_szAccountName;
	/**
	 * Task id from the password check, possibly overwritten by the one the security-question
	 * screen returns; it is passed on to whichever follow-up screen is opened.
	 */
	String security_task_id;
	private CheckNetworkCallback mPermissionCallBack;

	/**
	 * Records whether the profile response reported a security question; it is written only in
	 * that response.
	 */
	private Boolean m_isSecurityQuestionExist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.d(TAG, "onCreate()");
		setContentView(R.layout.activity_change_phone_number);
		setTitle(R.string.title_change_phone_number);

		Intent intent = getIntent();
		// The account extra must be read before initViews runs, because initViews passes it to
		// markPhoneNumber for the account label.
		m_szAccountName = intent.getStringExtra("login_account");
		defineQuestion = getResources().getBoolean(
				R.bool.config_define_Security_Question);
		initViews();
		// If the user backs out of the network prompt, Cancel closes this screen; the prompt's
		// answer comes back through onActivityResult under REQUEST_CODE_WIFI.
		checkNetworkAvailable(new CheckNetworkCallback() {
			@Override
			public void Connected() {
				LogTool.i(TAG, "Network is connected!!!");
			}

			@Override
			public void Cancel() {
				AnswerPasswordActivity.this.finish();
			}
		}, REQUEST_CODE_WIFI);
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
		// The waiting dialog is dismissed before the activity is torn down so it does not outlive
		// the activity's window.
		dismissWaitingFIHAccountDialog();
		super.onDestroy();
		LogTool.d(TAG, "onDestroy()");
	}

	@Override
	public void afterTextChanged(Editable ediText) {
		// The button follows the text length: typing the first character (len 1) enables a
		// disabled button, and deleting the last one (len 0) disables it again.
		int len = m_etPassword.getText().toString().length();

		if (len > 0 && !m_btnConfirm.isEnabled()) {
			m_btnConfirm.setEnabled(true);
		} else if (len <= 0) {
			m_btnConfirm.setEnabled(false);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode
				+ ", resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_WIFI:
			// The null check covers a result that arrives with no pending network callback;
			// RESULT_OK continues through Connected, and any other result closes the screen
			// through Cancel.
			if (m_fnCallback != null) {
				if (resultCode == RESULT_OK) {
					m_fnCallback.Connected();
				} else {
					m_fnCallback.Cancel();
				}

			}
			break;
		case REQUEST_CODE_ANSWER:
			// Only an accepted answer continues, and its task id replaces the one from the
			// password check before it is forwarded; any other result leaves the user on this
			// screen to try again.
			if (resultCode == RESULT_OK) {
				security_task_id = data
						.getStringExtra("intent_extra_security_task_id");
				enterSetNewPhoneNumber();
			}
			break;
		case REQUEST_CODE_CONFIRM:
			if (resultCode == RESULT_OK) {
				// This screen finishes whatever the new-phone screen returns, so the user never
				// comes back to the password step.
				finish();
			}
			finish();
			break;
		default:
			break;
		}
	}



	protected void initViews() {
		m_tv_account = (TextView) findViewById(R.id.activity_change_phone_number_tv_account);
		// The account label shows the account after it passes through markPhoneNumber, not the raw
		// extra.
		String rep_account = markPhoneNumber(m_szAccountName);
		m_tv_account.setText(rep_account);
		m_etPassword = (EditText) findViewById(R.id.activity_change_phone_number_et_passsword);
		m_etPassword.addTextChangedListener(this);
		m_etPassword.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText still handle the touch itself, so cursor
				// placement and the keyboard behave normally after focus is enabled.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}

		});


		final CheckBox cbShow = (CheckBox) findViewById(R.id.activity_change_phone_number_cb_input_password);
		cbShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the checkbox switches between the visible-password and password
				// variations of plain text input, so the same field can show or hide what was
				// typed.
				m_etPassword
						.setInputType(InputType.TYPE_CLASS_TEXT
								| (cbShow.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
										: InputType.TYPE_TEXT_VARIATION_PASSWORD));
				// The typeface is reset because a password input type can switch the field to a
				// monospace font, and the cursor is moved to the end of the existing text.
				m_etPassword.setTypeface(Typeface.DEFAULT);
				m_etPassword.setSelection(m_etPassword.getText().length());
			}
		});


		m_error_code_tv = (TextView) findViewById(R.id.activity_change_phone_number_tv_error);
		m_btnConfirm = (Button) findViewById(R.id.activity_change_phone_number_btn_confirm);
		m_btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyPassword();
			}
		});
		m_progress_dialog = new ProgressDialog(this);
	}
	/**
	 * Clears any earlier error first. An empty password only shows an error; otherwise the waiting
	 * dialog stays up until a network callback dismisses it. The method always returns true.
	 */
	private boolean verifyPassword() {
		String password = m_etPassword.getText().toString();
		m_error_code_tv.setText("");
		if (TextUtils.isEmpty(password)) {
			m_error_code_tv.setText(getText(R.string.input_error_password_empty));
		} else {
			showWaitingFIHAccountDialog();
			executeCommand(CommandThread.CHECKSECURITYSECRET);
		}
		return true;
	}
	/**
	 * Each call starts a new thread, and the field keeps a reference only to the latest one.
	 */
	private void executeCommand(int command) {
		LogTool.i(TAG, "Execute Command " + command);
		m_thdCommand = new CommandThread(command);
		m_thdCommand.start();
	}

	/**
	 * Runs one web request per thread, chosen by the command code; a code other than the two
	 * constants makes run do nothing.
	 */
	public class CommandThread extends Thread {
		public static final int CHECKSECURITYQUESTION = 1;
		public static final int CHECKSECURITYSECRET = 2;

		private int m_iCommand;

		public CommandThread(int iCommand) {
			m_iCommand = iCommand;
		}

		@Override
		public void run() {
			switch (m_iCommand) {
			case CHECKSECURITYQUESTION:
				checkSecurityQuestion();
				break;
			case CHECKSECURITYSECRET:
				checkSecurityBySecret();
				break;
			}
		}

		private void checkSecurityQuestion() {
			AccountVolley account_volley = AccountVolley
					.getInstance(getApplicationContext());
			// web service action: get detail profile
			int restaction_idx = 402;
			account_volley.requestWebService(
					restaction_idx,
					"application/json; charset=utf-8",
					WebServiceUtils.getAuthorization(
							getApplicationContext(), restaction_idx),
					null,
					ReportStatusGetDetailProfile.class,
					new Response.Listener<ReportStatusGetDetailProfile>() {
						@Override
						public void onResponse(
								ReportStatusGetDetailProfile response) {
							dismissWaitingFIHAccountDialog();
							// Both branches first dismiss the waiting dialog that was raised in
							// verifyPassword, then open the question screen or go straight to the
							// new-phone screen.
							if (response.isHas_question()) {
								m_isSecurityQuestionExist = true;
								enterAnswerSecurityQuestionActivity();
							} else {
								m_isSecurityQuestionExist = false;
								enterSetNewPhoneNumber();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dismissWaitingFIHAccountDialog();
							FihVolleyError fihError = new FihVolleyError(error,
									getApplicationContext());
							LogTool.d(TAG, "Status code = "
									+ fihError.getStatusCode() + ",Error = "
									+ fihError.getError() + ", Description = "
									+ fihError.getError_description());
							// Only account_not_found gets its own message here; every other error
							// code shows the generic network message.
							if (fihError.getError().equals("account_not_found")) {
								m_error_code_tv
										.setText(getText(R.string.network_option_error_invalidaccount));
							} else {
								m_error_code_tv
										.setText(getText(R.string.network_option_error_native));
							}
						}
					}, TAG);
		}

		private void checkSecurityBySecret() {
			AccountVolley account_volley = AccountVolley
					.getInstance(getApplicationContext());
			// The password is read from the field again when the thread runs; it is not taken from
			// verifyPassword, and it is sent as the only body field.
			String password = m_etPassword.getText().toString();
			// web service action: verify password for the phone number change
			int restaction_idx = 605;
			Map<String, String> map = new HashMap<String, String>();
			map.put("password", password);
			account_volley.requestWebService(
					restaction_idx,
					"application/json; charset=utf-8",
					WebServiceUtils.getAuthorization(getApplicationContext(),
							restaction_idx),
					map,
					ReportStatusAccessTaskID.class,
					new Response.Listener<ReportStatusAccessTaskID>() {
						@Override
						public void onResponse(ReportStatusAccessTaskID response) {
							// The waiting dialog is not dismissed here; it stays up through the
							// profile request, whose callbacks dismiss it.
							security_task_id = response.getAccess_task_id();
							LogTool.d(TAG,
									"checkSecurityBySecret security_task_id ="
											+ security_task_id);
							executeCommand(CommandThread.CHECKSECURITYQUESTION);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dismissWaitingFIHAccountDialog();
							FihVolleyError fihError = new FihVolleyError(error,
									getApplicationContext());
							LogTool.d(TAG, "Status code = "
									+ fihError.getStatusCode() + ",Error = "
									+ fihError.getError() + ", Description = "
									+ fihError.getError_description());
							// Error codes map to messages: account_not_found gives the
							// invalid-account text, invalid_password gives the verification-failed
							// text, and anything else gives the generic network text.
							if (fihError.getError().equals("account_not_found")) {
								m_error_code_tv
										.setText(getText(R.string.network_option_error_invalidaccount));
							} else if (fihError.getError().equals(
									"invalid_password")) {
								m_error_code_tv
										.setText(getText(R.string.network_option_error_accountverifyfail));
							} else {
								m_error_code_tv
										.setText(getText(R.string.network_option_error_native));
							}
						}
					}, TAG);
		}
	}

	private void enterAnswerSecurityQuestionActivity() {
		Intent intent = new Intent(this, AnswerSecurityQuestionActivity.class);

		// The flag and the task id tell the question screen it is part of the phone-number change;
		// its answer returns under REQUEST_CODE_ANSWER.
		intent.putExtra(
				"intent_extra_is_change_phone_number",
				true);
		intent.putExtra("intent_extra_security_task_id", security_task_id);
		LogTool.d(TAG, "enterAnswerSecurityQuestionActivity security_task_id ="
				+ security_task_id);
		startActivityForResult(intent,
				REQUEST_CODE_ANSWER);

	}

	private void enterSetNewPhoneNumber() {
		Intent intent = new Intent(this, SetNewPhoneActivity.class);
		// The login account is forwarded so the new-phone screen can pass it on to the activation
		// step.
		intent.putExtra("intent_extra_security_task_id", security_task_id);
		intent.putExtra("login_account", m_szAccountName);
		LogTool.d(TAG, "security_task_id = " + security_task_id);
		startActivityForResult(intent, REQUEST_CODE_CONFIRM);
	}
}
