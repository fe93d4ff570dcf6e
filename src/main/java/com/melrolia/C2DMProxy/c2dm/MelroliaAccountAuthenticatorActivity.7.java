package com.melrolia.C2DMProxy.c2dm;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.forgot.ForgotPasswordActivity;

public class MelroliaAccountAuthenticatorActivity extends
		AccountAuthenticatorActivity implements View.OnClickListener {
	private String m_strUserID = null;
	private String m_strPassword = null;
	private boolean m_blIsOOB = false;
	private boolean m_blIsPhoneNumber = false;
	
	private CheckBox m_cbInputPhone;
	private CheckBox m_cbInputEmail;
	private EditText m_etModifyBirth;
	private TextView m_tvInputError;
	private TextView m_tvModifyError;
	// if use spinner, save the changed value
	private boolean mSpinChange;
	private TextWatcher mModifyUITextWatcher;
	public int Brand_ID;
	public int Brand_NBC;

	/**
	 * Validates the account and password on the input screen and, on success, moves to the
	 * checking step. Which account field is read depends on config_combine_phone_and_mail and the
	 * phone checkbox.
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
		
		
		// Cleared first so a stale message cannot steer the focus logic below when validation
		// passes.
		m_tvInputError.setText("");

		String strTemp = "";
		if (combinePhoneMail) {
			AccountFormat af = new AccountFormat(et_phoneEmail.getText().toString());
			int accountType = af.getType();
			strTemp = af.getAccount();
			accountType = af.getType();
			// account types: -1 empty, 0 unknown, 1 and 2 recognized formats
			if (accountType == -1) { // UserID is empty.
				m_tvInputError.setText(getText(R.string.input_error_account_empty));
			} else if (accountType == 0) {
				m_tvInputError.setText(getText(R.string.input_error_account_unknown));
			} else if (accountType == 1) {
				if (checkPasswordFormat (et_password, et_confirmPassword)) {
					m_tvInputError.setText(getText(R.string.input_error_account_unknown));
				}
			} else if (accountType == 2) {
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
			// The password is only checked once the number yields an account, so a phone error is
			// not overwritten by a password error.
			if (strTemp != null && checkPasswordFormat (et_password, et_confirmPassword)) {
				HandleCheckingClick(strTemp, 
						et_password.getText().toString(), true);
			}else if(TextUtils.isEmpty(strTemp) && disableCountryCode){
				m_tvInputError.setText(R.string.input_error_account_unknown);
			}
		} else { 
			boolean blcheckPWF = false;
			//Input E-mail.
			AccountFormat af = new AccountFormat(et_email.getText().toString());
			// Type 2 is rejected in this branch, so this is always false when the checking step is
			// reached.
			boolean blIsPhoneNumber = af.getType() == 2;
			if (af.getType() == -1) { // UserID is empty.
				m_tvInputError.setText(R.string.input_error_account_empty);
			} else if (af.getType() == 0 || af.getType() == 2) {
				m_tvInputError.setText(R.string.input_error_account_unknown);
			} else {
				blcheckPWF = checkPasswordFormat (et_password, et_confirmPassword);
			}
			if (blcheckPWF) {
				HandleCheckingClick(af.getAccount(), 
						et_password.getText().toString(), blIsPhoneNumber);
			}
		}
		// Highlight and focus are chosen by matching the shown error text against these resource
		// strings. A new error message must be added to one of these lists to move focus.
		String errorStr = (String)m_tvInputError.getText();
		// reset all Background
		CommonUtils.disableEditTextHighlighUnderlineColor(et_phoneEmail,et_phone,ocl,et_email,et_password,et_confirmPassword);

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

	protected boolean checkPasswordFormat (EditText et_password, EditText et_confirmPassword) {

		// Checks run in this order: minimum length, maximum length, match with the confirmation,
		// complexity. The first failure sets the error text and returns false. A too-short and a
		// too-simple password show the same message.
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
	
	protected boolean checkPasswordComplexity(String strPW) {
		if(null != strPW) {
			int iCount = strPW.length();
			boolean blDigit = false;
			boolean blLetter = false;
			boolean blSpecial = false;
			// Walks the password from last to first character. Only ASCII a-z and A-Z count as
			// letters, so other letters count as special characters. "abc123" passes, "abcdef"
			// fails, and an empty string fails.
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
	
	protected void initNotAvailableUI() {
		View btn = findViewById(R.id.not_available_login);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When Brand_ID equals Brand_NBC, login closes back to the first layout instead of
				// the existing-account flow.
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
				// Request code 99 marks a result coming back from the forgot-password screen.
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
				// Result code 1 marks a skip; it is set before closeAllActivity runs.
				int RESULT_SKIP = 1;
				setResult(RESULT_SKIP);
				closeAllActivity(RESULT_OK, null);
			}
		});
		// INVISIBLE keeps the button's space in the layout; skip is offered only in the OOB case.
		if (!m_blIsOOB) {
			btn.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void HandleCheckingClick(String strUserID, String strUserPassword,
			boolean blIsPhoneNumber) {
		// Hides the soft keyboard before the next screen starts.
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
		// A missing timestamp reads as 0, so the first attempt always passes the wait check.
		long countTime = prefs.getLong(actiTmeName, 0);
		String strLastID = prefs.getString(actiIDName, "UnKnown");

		LogTool.d("MelroliaAccountAuthenticatorActivity", "countTime=" + countTime);
		LogTool.d("MelroliaAccountAuthenticatorActivity", "lastID=" + strLastID);
		LogTool.d("MelroliaAccountAuthenticatorActivity", "strUserID = " + strUserID);
		
		// the same account may only be sent again after one minute
		if (((countTime + 60000) < currentTime) || (!strLastID.equals(strUserID))) {
			// Each step relaunches this same activity with another ui_layout extra, carrying the
			// account, password and phone flag along.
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
	
	private void checkModifyUINext() {
		Button btnModify = (Button) findViewById(R.id.authenticator_modify_btn_next);
		EditText et_Name = (EditText) findViewById(R.id.authenticator_modify_et_name);
		boolean IsNamezero = et_Name.getText().length() == 0;
		boolean IsBirthzero = m_etModifyBirth.getText().length() == 0;
		// Next is enabled only when the name and birth fields are non-empty and a sex item has
		// been picked.
		if (IsNamezero || IsBirthzero || (!mSpinChange)) {
			btnModify.setEnabled(false);
		} else {
			btnModify.setEnabled(true);
		}
	}
	
	protected void initModifyUI() {

		// Reset so the spinner counts as unpicked until the user chooses.
		mSpinChange = false;
		final EditText et_Name = (EditText) findViewById(R.id.authenticator_modify_et_name);
		et_Name.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_tvModifyError.setText("");
				// Returning false lets the EditText still handle the touch itself.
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
					// The dialog is removed first so showDialog builds it again rather than
					// reusing the cached one.
					removeDialog(3);
					showDialog(3);
				}
			}
		});
		m_etModifyBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_tvModifyError.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				IBinder iBinder = v.getWindowToken();
				// The token can be null when the view is not attached to a window.
				if (null != iBinder) {
					imm.hideSoftInputFromWindow(iBinder, 0);
				}
				removeDialog(3);
				showDialog(3);
			}
		});
		m_etModifyBirth.addTextChangedListener(mModifyUITextWatcher);

		// sex
		final Spinner spinSex = (Spinner) findViewById(R.id.authenticator_modify_spin_sex);
		HintSpinnerAapter adapter_sex = new HintSpinnerAapter(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.ary_sexs));
		adapter_sex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_sex.BindToTarget(spinSex, spinSex.getPrompt().toString());
		
		spinSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only positions 1 to 3 set the flag. Position 0 leaves it unchanged.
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
				// Disabling the button inside the lock lets only the first of several quick taps
				// through.
				synchronized (MelroliaAccountAuthenticatorActivity.this) {
					if (!btnNext.isEnabled()) {
						return;
					}
					btnNext.setEnabled(false);
				}
				m_tvModifyError.setText("");
				boolean IsNamzero = et_Name.getText().length() == 0;
				
				// True when the adapter reports that no item is selected.
				boolean IsSpinnerSelect = !((HintSpinnerAapter) spinSex.getAdapter())
						.IsSelected(spinSex);
				boolean IsBirthzero = m_etModifyBirth.getText().length() == 0;
				if (IsNamzero || IsSpinnerSelect || IsBirthzero) {
					btnNext.setEnabled(true);
					return;
				}
				HandleCreateClick(getObjectProfile(et_Name.getText()
						.toString(), spinSex, m_etModifyBirth.getText()
						.toString().replace("/", "")));
				// Re-enabled once the next screen has been started.
				btnNext.setEnabled(true);
			}
		});
		// When Brand_ID equals Brand_NBC, creation starts at once with the default profile,
		// without waiting for input.
		if ( Brand_ID == Brand_NBC ){
			HandleCreateClick(getObjectProfileDefault());
		}
	}
	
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
		// is_creating tells the activation screen that this run creates a new account with the
		// attached profile.
		intent.putExtra("is_creating", true);
		startActivityForResult(intent, 0);

	}
	
	private Bundle getObjectProfile(String nickname, Spinner spin_sex,
			String birth) {
		Bundle tmp_profile = new Bundle();
		tmp_profile.putString("DisplayName", nickname);
		// Sex is stored only for the first or second entry of ary_sexs. Any other choice leaves
		// the key out.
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
	
	
	
	private Bundle getObjectProfileDefault() {
		Bundle tmp_profile = new Bundle();
		tmp_profile.putString("DisplayName", "NewSharp");
		tmp_profile.putString("Sex", "M");
		tmp_profile.putString("Birth", "20170101"); 
		return tmp_profile;
	}

	
	protected void initActivateEmail() {
		// Email activation uses the same screen setup as phone activation.
		initActivatePhone();
	}
	
}
