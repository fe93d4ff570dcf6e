/*
 * Lets a signed-in user change the password of the first account of this app's type. onCreate
 * binds the views and looks up the account through initView. It then leaves if no account exists,
 * shows a closing dialog for third-party accounts, or checks the network. Text edits gate the
 * confirm button. A click validates locally and then starts a CommandThread. The thread's UPDATE
 * command posts old and new passwords to the web service. The listeners store the new password in
 * AccountManager on success, or map the server error code to a message and a highlighted field.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusNoValue;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends BaseActivity implements
		TextWatcher {
	public static final String TAG = "ChangePasswordActivity";

	/**
	 * Carries the profile and password values for one change; the submit click creates it with the
	 * no-argument constructor and fills only the two passwords.
	 */
	public static class UserData {
		public String m_szDisplayName;
		public String m_szPhoneNumber;
		public String m_szGender;
		public String m_szBirthday;
		public String m_szOldPassword;
		public String m_szNewPassword;

		public UserData() {

		}

		public UserData(String szDisplayName, String szPhoneNumber,
				String szGender, String szBirthday) {
			m_szDisplayName = szDisplayName;
			m_szPhoneNumber = szPhoneNumber;
			m_szGender = szGender;
			m_szBirthday = szBirthday;
		}

		public void setPasswords(String szOldPassword, String szNewPassword) {
			m_szOldPassword = szOldPassword;
			m_szNewPassword = szNewPassword;
		}

		/**
		 * Logs profile fields verbatim but only whether each password is null, so password text
		 * never reaches the log.
		 */
		public void printData() {
			LogTool.i(
					TAG,
					"[DisplayName] "
							+ m_szDisplayName
							+ "\n[PhoneNumber] "
							+ m_szPhoneNumber
							+ "\n[Gender] "
							+ m_szGender
							+ "\n[Birthday] "
							+ m_szBirthday
							+ "\n[OldPassword] "
							+ (m_szOldPassword == null)
							+ "\n[NewPassword] "
							+ (m_szNewPassword == null)
							+ "\n");
		}
	}

	private EditText m_etOldPassword;
	private EditText m_etNewPassword;
	private EditText m_etConfirmPassword;
	private Button m_btnConfirm;
	private TextView m_tvErrorText;
	private AccountVolley mVolley;

	private UserData m_udUser;
	/**
	 * Holds the most recently started worker; each executeCommand call replaces it with a new
	 * thread.
	 */
	private CommandThread m_thdCommand;
	private AccountManager m_amManager;
	private Account m_acntUser;
	/**
	 * Request code passed to checkNetworkAvailable and matched again in onActivityResult to route
	 * the settings result back to the network callback.
	 */
	private static final int REQUEST_CODE_WIFI = 1;

	/**
	 * Runs one command off the UI thread after executeCommand has shown the loading dialog; values
	 * other than DESCRIBE and UPDATE fall through and do nothing.
	 */
	public class CommandThread extends Thread {
		public static final int DESCRIBE = 0;
		public static final int UPDATE = 1;
		private int m_iCommand;

		public CommandThread(int iCommand) {
			m_iCommand = iCommand;
		}

		@Override
		public void run() {
			switch (m_iCommand) {
			case DESCRIBE:
				// DESCRIBE only dismisses the loading dialog, so after a successful network check
				// the screen simply becomes usable.
				hideDialog(DIALOG_LOADING);
				break;
			case UPDATE:
				doChangePassword();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.d(TAG, "onCreate()");

		setContentView(R.layout.activity_change_password);

		setTitle(R.string.title_change_password);

		// 1. Initialize view
		initView();
		mVolley = AccountVolley.getInstance(getApplicationContext());

		// 2. Leave if no account is available
		if (m_acntUser == null) {
			finish();
			return;
		}

		// 2.1 Handle 3rd party case
		String szAccountType = m_amManager.getUserData(m_acntUser,
				"account_3rdparty");
		// Account user data is stored as a string; parseBoolean is case-insensitive, so "true" or
		// "TRUE" marks a third-party account and anything else, including null, does not.
		boolean isFrom3rdParty = !TextUtils.isEmpty(szAccountType)
				&& Boolean.parseBoolean(szAccountType);

		String accountType = m_amManager.getUserData(m_acntUser,
				"account_activated");
		LogTool.i(
				TAG,
				"onCreate() isFrom3rdParty:" + isFrom3rdParty + " ,isActivated:"
						+ Boolean.parseBoolean(accountType));
		// 2.2 Otherwise check network status
		if (isFrom3rdParty) {
			// The dialog cannot be cancelled or dismissed by an outside touch, so the only way out
			// is OK, which closes the activity.
			new AlertDialog.Builder(this)
					.setMessage(R.string.message_change_password_3rd_party)
					.setPositiveButton(getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).setCancelable(false).show()
					.setCanceledOnTouchOutside(false);
		} else {
			checkNetworkAvailable(
					new BaseActivity.CheckNetworkCallback() {
						@Override
						public void Connected() {
							// Execute command
							LogTool.i(TAG, "Network is connected!!!");
							executeCommand(CommandThread.DESCRIBE);
						}

						@Override
						public void Cancel() {
							finish();
						}
					}, REQUEST_CODE_WIFI);
		}

	}// onCreate

	@Override
	protected void onResume() {
		super.onResume();
		LogTool.d(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogTool.d(TAG, "onPause()");
		// Clears the error underline on all three fields when leaving, so a returning user does
		// not see stale highlighting.
		CommonUtils.disableEditTextHighlighUnderlineColor(m_etOldPassword,
				m_etNewPassword, m_etConfirmPassword);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogTool.d(TAG, "onDestroy()");
	}

	// TextWatcher
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Reads all three fields on every edit, whichever field fired, and enables confirm when old is
	 * non-empty, new meets the configured minimum and confirm has the same length as new. With a
	 * minimum of 6, new "abc123" and confirm "xyz789" enable the button; the text comparison
	 * happens later, in the click handler.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		CommonUtils.disableEditTextHighlighUnderlineColor();
		
		int iOldLength = m_etOldPassword.getText().toString().length();
		int iNewLength = m_etNewPassword.getText().toString().length();
		int iConfirmLength = m_etConfirmPassword.getText().toString()
				.length();
		m_btnConfirm.setEnabled((iOldLength > 0)
				&& (iNewLength >= getResources().getInteger(
						R.integer.config_password_count_min))
				&& (iNewLength == iConfirmLength));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode
				+ ", resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// m_fnCallback is the inherited field checked for null here; RESULT_OK from the network
		// settings screen continues as Connected, and any other result cancels and finishes.
		if (requestCode == REQUEST_CODE_WIFI && m_fnCallback != null) {
			if (resultCode == RESULT_OK) {
				m_fnCallback.Connected();
			} else {
				m_fnCallback.Cancel();
			}
		}
	}

	// Initialization
	private void initView() {
		// 1. Old Password
		m_etOldPassword = (EditText) findViewById(R.id.activity_changed_password_old_edittext);
		m_etOldPassword.addTextChangedListener(this);
		// Makes the field focusable on touch and returns false so the EditText still handles the
		// touch normally.
		m_etOldPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		// 2. New Password
		m_etNewPassword = (EditText) findViewById(R.id.activity_changed_password_new_edittext);
		
		String szFront = getResources().getString(R.string.hint_input_password_front);
		String szBack = getResources().getString(R.string.hint_input_password_back);
		
		
		// ssFront and ssBack are built only for the length log; the hint itself uses ssTotal.
		SpannableString ssFront = new SpannableString(szFront);
		SpannableString ssBack = new SpannableString(szBack);
		SpannableString ssTotal = new SpannableString(szFront +"   " +szBack);
		LogTool.d(TAG,"Front len= " + ssFront.length()+",back len= "+ssBack.length()+",total ="+ssTotal.length());
		// Per-color spans need Context.getColor from API 23; older devices get the combined text
		// unstyled. Example: front length 10 and back length 12 give a total of 25, with normal
		// size and hint color on [0,10) and 0.8 size and helper color on [10,25), which covers the
		// three spaces.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Hint front part in normal size, helper part smaller
			ssTotal.setSpan(new RelativeSizeSpan(1f),0,szFront.length(),0);
			ssTotal.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_hint_text_color)),0,szFront.length(),0);
			ssTotal.setSpan(new RelativeSizeSpan(0.8f),szFront.length(),ssTotal.length(),0);
			ssTotal.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_helper_text_color)),szFront.length(),ssTotal.length(),0);
		}
		m_etNewPassword.setHint(ssTotal);
		
		m_etNewPassword.addTextChangedListener(this);
		m_etNewPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		// 3. Password Confirmation
		m_etConfirmPassword = (EditText) findViewById(R.id.activity_changed_password_confirm_edittext);
		
		m_etConfirmPassword.addTextChangedListener(this);
		m_etConfirmPassword.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		// 4. Submit button
		m_btnConfirm = (Button) findViewById(R.id.activity_changed_password_confirm_button);
		m_btnConfirm.setEnabled(false);
		// Checks run in a fixed order and the first failure wins: too short, too long, mismatch
		// with confirm, then complexity. Each failure shows one message, highlights one field and
		// moves focus there.
		m_btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Complexity is computed before the branches but only consulted once length and
				// match have passed.
				boolean iComplexFlag = checkPasswordComplexity(m_etNewPassword
						.getText().toString());
				CommonUtils.disableEditTextHighlighUnderlineColor(m_etOldPassword,
						m_etNewPassword, m_etConfirmPassword);
				
				if (m_etNewPassword.length() < getResources().getInteger(
						R.integer.config_password_count_min)) {
					m_tvErrorText
							.setText(getText(R.string.input_error_password_too_short));
					CommonUtils.enableEditTextHighlighUnderlineColor(
							getApplicationContext(), m_etNewPassword);
					m_etNewPassword.requestFocus();
				} else if (m_etNewPassword.length() > getResources().getInteger(
						R.integer.config_password_count_max)) {
					m_tvErrorText
							.setText(getText(R.string.input_error_password_too_long));
					CommonUtils.enableEditTextHighlighUnderlineColor(
							getApplicationContext(), m_etNewPassword);
					m_etNewPassword.requestFocus();
				} else if (!m_etNewPassword
						.getText()
						.toString()
						.equals(m_etConfirmPassword.getText().toString())) { // Password
																				// does
																				// not
																				// match
					m_tvErrorText
							.setText(R.string.input_error_password_doesnt_match);
					CommonUtils.enableEditTextHighlighUnderlineColor(
							getApplicationContext(), m_etConfirmPassword);
					m_etConfirmPassword.requestFocus();
				} // Complexity not meet rules
				else if (!iComplexFlag) {

					m_tvErrorText
							.setText(getText(R.string.input_error_password_not_enough));
					CommonUtils.enableEditTextHighlighUnderlineColor(
							getApplicationContext(), m_etNewPassword);
					m_etNewPassword.requestFocus();

				} else { // All right
					LogTool.i(
							TAG,
							"After click submit, we get user data successfully? "
									+ (m_udUser != null));

					// The four-argument UserData constructor is not used on this path, so an empty
					// instance is created here just to carry the passwords.
					if (m_udUser == null) {
						m_udUser = new UserData();
					}

					// Storing the new password here matters because the success handler writes
					// m_udUser.m_szNewPassword into AccountManager.
					m_udUser.setPasswords(m_etOldPassword.getText().toString(),
							m_etNewPassword.getText().toString());
					// Execute command
					executeCommand(CommandThread.UPDATE);
				}

			}

		});

		// Initialize AccountManager
		m_amManager = AccountManager.get(this);
		// Get current user account
		Account[] acntUsers = m_amManager
				.getAccountsByType(AddAccountActivity
						.getAccountType(ChangePasswordActivity.this));
		// When several accounts of the type exist, index 0 is taken; with none, m_acntUser stays
		// null and onCreate finishes the activity.
		if (acntUsers.length == 0) {
			LogTool.d(TAG, "Can not get Account. some problem happened");
		} else {
			m_acntUser = acntUsers[0];
			LogTool.i(TAG, "The current user account name is " + m_acntUser.name);
		}

		m_tvErrorText = (TextView) findViewById(R.id.activity_change_password_tv_error);
	}

	/**
	 * Returns true when at least two of three classes appear: digits (Character.isDigit), ASCII
	 * letters a-z or A-Z, and everything else. "abc123" and "!!!111" pass, while "abcdef" fails.
	 * Non-ASCII letters such as "é" count as "other", so "éé11" passes. Null or empty input
	 * returns false.
	 */
	protected boolean checkPasswordComplexity(String szPassword) {
		boolean bIsDigit = false;
		boolean bIsLetter = false;
		boolean bIsDLS = false;

		if (szPassword != null) {
			int iLength = szPassword.length();

			// Scans from the last character to the first; order does not matter since only the
			// three flags are kept.
			while (--iLength >= 0) {
				if (Character.isDigit(szPassword.charAt(iLength))) {
					bIsDigit = true;
				} else {
					char c = szPassword.charAt(iLength);
					if (c >= 97 && c <= 122 || c >= 65 && c <= 90) { // Letter
																		// =
																		// a~z
																		// or A~Z
						bIsLetter = true;
					} else {
						// Other
						bIsDLS = true;
					}
				}
			}
			LogTool.d(TAG, "DLS = " + bIsDigit + bIsLetter + bIsDLS);
			if (!((bIsDigit && bIsLetter) || (bIsLetter && bIsDLS) || (bIsDigit && bIsDLS))) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	// Networking
	private void executeCommand(int iCommand) {
		LogTool.i(TAG, "Execute Command " + iCommand);
		// The loading dialog is shown before the thread starts; every command path is expected to
		// hide it, either directly or in a response handler.
		showDialog(DIALOG_LOADING);
		m_thdCommand = new CommandThread(iCommand);
		m_thdCommand.start();
	}

	/**
	 * Runs on the CommandThread and reads both password fields directly, so the request carries
	 * whatever text they hold at that moment.
	 */
	public void doChangePassword() {
		String sOldPassword = m_etOldPassword.getText().toString();
		String sNewPassword = m_etNewPassword.getText().toString();
		String sSecurityTaskId = getIntent().getStringExtra(
				"intent_extra_security_task_id");

		Map<String, String> params = new HashMap<String, String>();
		// The security task id comes from an optional intent extra and is sent only when the
		// launcher supplied it; the two password keys are always present.
		if (sSecurityTaskId != null) {
			params.put("security_task_id", sSecurityTaskId);
		}
		params.put("old_password", sOldPassword);
		params.put("new_password", sNewPassword);

		// The request uses the UPDATE_PASSWORD API type with an authorization value derived for
		// that same type and a JSON content type. ReportStatusNoValue is the expected success
		// body, and TAG is passed as the final argument.
		mVolley.requestWebService(
				API_Type.UPDATE_PASSWORD,
				"application/json; charset=utf-8",
				WebServiceUtils.getAuthorization(getApplicationContext(),
						API_Type.UPDATE_PASSWORD), params,
				ReportStatusNoValue.class,
				new Response.Listener<ReportStatusNoValue>() {
					@Override
					public void onResponse(ReportStatusNoValue response) {
						handleDoChangePasswordResponse();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						handleDoChangePasswordError(error);
					}
				}, TAG);
	}

	// Data Response Handling
	public void handleDoChangePasswordResponse() {
		// Dismisses the loading dialog first so the success dialog is not stacked under it.
		hideDialog(DIALOG_LOADING);
		// Change password on AccountManager
		m_amManager.setPassword(m_acntUser, m_udUser.m_szNewPassword);

		// Show successful dialog
		showDialog(DIALOG_MESSAGE_EXIT,
				R.string.message_change_password_ok); 
		
		// Hide the soft keyboard
		View view = getCurrentFocus();
		// getCurrentFocus can be null when no view holds focus, in which case there is no window
		// token and the keyboard step is skipped.
		if (view != null) {
		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void handleDoChangePasswordError(VolleyError error) {
		hideDialog(DIALOG_LOADING);

		// Wraps the Volley error so the server's error code, description and HTTP status can be
		// read; branches below compare the error code string.
		FihVolleyError FihError = new FihVolleyError(error,
				getApplicationContext());
		LogTool.d(TAG,
				"DoChangePassword Status code = " + FihError.getStatusCode()
						+ ",Error = " + FihError.getError()
						+ ", Description = " + FihError.getError_description());

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Clears all highlights before the matching branch re-enables one, so at most one
				// field ends up marked.
				CommonUtils.disableEditTextHighlighUnderlineColor(m_etOldPassword,m_etNewPassword,m_etConfirmPassword);
			}
		});
		// Both a wrong current password and this mismatch code are shown against the old-password
		// field.
		if (FihError.getError().equals(
				"invalid_password")
				|| FihError
						.getError()
						.equals("old_password_new_password_not_match")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					m_tvErrorText.setText(R.string.message_change_password_ok_old_password);

					CommonUtils.enableEditTextHighlighUnderlineColor(
							getApplicationContext(), m_etOldPassword);
					m_etOldPassword.requestFocus();
				}
			});

		} else if (FihError
				.getError()
				.equals("new_password_not_allow_same_as_previous")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					m_tvErrorText.setText(R.string.message_change_password_new_password_the_same_as_old);

					CommonUtils.enableEditTextHighlighUnderlineColor(
							getApplicationContext(), m_etNewPassword);
					m_etNewPassword.requestFocus();
				}
			});

		} else if (FihError.getError()
				.equals("password_complexity_not_meet_rules")) {

			// The message is set in this thread, and only the highlight and focus step goes
			// through runOnUiThread.
			m_tvErrorText.setText(R.string.input_error_password_not_enough);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CommonUtils.enableEditTextHighlighUnderlineColor(
							getApplicationContext(), m_etNewPassword);
					
					m_etNewPassword.requestFocus();
				}
			});

		} else if (FihError.getError().equals("new_password_not_allow_same_as_previous")) {
			m_tvErrorText.setText(R.string.new_password_not_allow_same_as_previous);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CommonUtils.enableEditTextHighlighUnderlineColor(
							getApplicationContext(), m_etNewPassword);
					m_etNewPassword.requestFocus();
				}
			});
		} else {
			// Any unrecognised error code falls back to a generic network error message with no
			// field highlighted.
			m_tvErrorText.setText(R.string.network_option_error_native);
		}
	}
}
