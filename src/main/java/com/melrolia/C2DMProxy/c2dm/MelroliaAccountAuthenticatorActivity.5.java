package com.melrolia.C2DMProxy.c2dm;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.forgot.ForgotPasswordActivity;

public class MelroliaAccountAuthenticatorActivity extends AccountAuthenticatorActivity
		implements OnClickListener {

	private TextView m_tvSignError;

	private CheckBox m_cbInputPhone;
	private CheckBox m_cbInputEmail;
	private Button m_btnSignLogIn;
	private TextWatcher mInputAccountTextWatcher;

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
		// With the country code disabled, the country and phone rows are hidden. The single phone
		// field is prefilled with the configured default code.
		if (disableCountryCode) {
			llCountryName.setVisibility(View.GONE);
			llPhone.setVisibility(View.GONE);
			etOnlyPhone.setVisibility(View.VISIBLE);
			etOnlyPhone.setText(getString(R.string.config_countrycode_default));
		}
		
		// Kept final so the click listener below can read it. In combined mode one field accepts
		// either a phone number or an email.
		final boolean m_boolCombinePhoneMail= getResources().getBoolean(R.bool.config_combine_phone_and_mail);
		LogTool.i("MelroliaAccountAuthenticatorActivity", "initSignUI() combine Phone and Email ="+m_boolCombinePhoneMail);
		
		//---------------------------------------------------------
		// Click Phone
		//---------------------------------------------------------
		m_cbInputPhone = (CheckBox) findViewById(R.id.authenticator_sign_account_cb_phone);
		m_cbInputPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The two checkboxes act as a radio pair. Setting both explicitly keeps the
				// clicked one checked even when it was already checked, since a click toggles it.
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
		// Picking a country switches to phone mode at once, before the chooser returns its result.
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
		// This only switches to phone mode. Unlike the other fields, the error text is left as it
		// is.
		etCountryCode.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_cbInputPhone.setChecked(true);
				m_cbInputEmail.setChecked(false);
				checkBtnEnable();
				return false;
			}
		});
		// Every touch listener returns false so the EditText still gets the touch for focus and
		// cursor placement. Touching a field also clears the previous error and selects the
		// matching mode checkbox.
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
        // Three spaces separate the two parts. The back span starts at sFront.length() and so
        // covers the spaces too. With an 8-char front and a 10-char back, the total is 21, the
        // front span is 0–8 and the back span is 8–21.
        SpannableString totalSpannable = new SpannableString(sFront+"   "+sBack);
        LogTool.d("MelroliaAccountAuthenticatorActivity", "Front len= "+frontSpannable.length()+",back len= "+backStr.length()+",total ="+totalSpannable.length());
		// Context.getColor(int) exists only from API 23. On older releases the hint is shown as
		// plain text with no size or colour spans.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			totalSpannable.setSpan(new RelativeSizeSpan(1f), 0, sFront.length(), 0);
			totalSpannable.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_hint_text_color)), 0, sFront.length(), 0);
			totalSpannable.setSpan(new RelativeSizeSpan(0.8f), sFront.length(), totalSpannable.length(), 0);
			totalSpannable.setSpan(new ForegroundColorSpan(getColor(R.color.fih_textview_helper_text_color)), sFront.length(),totalSpannable.length(), 0);
		}
        
		etPassword.setHint(totalSpannable);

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
				// Switching to a password variation makes TextView use a monospace typeface, so
				// the default is restored on every toggle.
				etPassword.setTypeface(Typeface.DEFAULT);
				// Puts the cursor back at the end of the text after the input type changes.
				etPassword.setSelection(etPassword.getText().length());
			}
		});

		m_btnSignLogIn = (Button) findViewById(R.id.authenticator_sign_btn_login);
			m_btnSignLogIn.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					if (!m_btnSignLogIn.isEnabled())
						return;
					// Checked again under the activity lock so two rapid taps cannot both get past
					// the guard. The button stays disabled until validation and HandleSignInClick
					// return.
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
						boolean isEmail = ((accountFormat.getType() == 2) ? true
								: false);

						// Type -1 is reported as an empty account and 0 as unknown. Type 1 is
						// rejected only after the password passes its checks. Type 2 signs in as
						// email, and any other type passes isEmail as false.
						if (nType == -1) {
							m_tvSignError
									.setText(getText(R.string.input_error_account_empty));
						} else if (nType == 0) {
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
								
								// Both bounds are inclusive. With min 6 and max 12, a 5-character
								// password is too short, 13 is too long, and 6 through 12 pass.
								int nPwdLenMin = getResources().getInteger(R.integer.config_password_count_min);
								int nPwdLenMax = getResources().getInteger(R.integer.config_password_count_max);
								
								if (strPwd.length() < nPwdLenMin) {
									m_tvSignError.setText(getText(R.string.input_error_password_too_short));
								} else if (strPwd.length() > nPwdLenMax) {
									m_tvSignError.setText(getText(R.string.input_error_password_too_long));
								} else {
									if (nType == 1) {
										m_tvSignError
												.setText(getText(R.string.input_error_account_unknown));
									} else {
										if(nType == 2){
											HandleSignInClick(szAccount, strPwd,
													true);
										}else{
											HandleSignInClick(accountFormat.getAccount(), strPwd,
													isEmail);
										}
										
									}
								}
							}
						}

					}else{
						if (m_cbInputPhone.isChecked()) {
		
							// The user types digits without the plus sign, so "44" becomes "+44"
							// here.
							String szCountryCode = "+" + etCountryCode.getText().toString();
							String szPhoneNumber = "";
							if( !disableCountryCode ){
								szPhoneNumber = AccountFormat.checkPhoneNumber(MelroliaAccountAuthenticatorActivity.this, szCountryCode, etPhone.getText().toString(), m_tvSignError);
							}else{
								AccountFormat accountFormat = new AccountFormat(etOnlyPhone.getText().toString());
								szPhoneNumber = accountFormat.getAccount();
							}
		
							// A null or empty number stops sign-in. This branch sets the error
							// text only when the country code is disabled.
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
							AccountFormat accountFormat = new AccountFormat(
									etAccount.getText().toString());
							boolean isEmail = ((accountFormat.getType() == 2) ? true
									: false);
		
							// In this email-field mode, types 0 and 2 both get the unknown-account
							// message.
							if( accountFormat.getType() == -1 ) {
								m_tvSignError.setText(getText(R.string.input_error_account_empty));
							}
							else if( accountFormat.getType() == 0 || accountFormat.getType() == 2) {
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
											HandleSignInClick(accountFormat.getAccount(), strPwd, isEmail);
										}
								}
							}
						}
					}
					// Re-enabled on every path, whether validation failed or sign-in was handed
					// off.
					m_btnSignLogIn.setEnabled(true);
			        
					// Disable EditText highlight, then re-enable and focus the field the error belongs to.
			        String szErrorMessage=(String) m_tvSignError.getText();
			        if(szErrorMessage==null) { return; }
					CommonUtils.disableEditTextHighlighUnderlineColor(etPhoneAndMail,etPhone,etAccount,etPassword);
			        
					// The error text is compared with string resources to choose which field to
					// re-highlight and focus. Any other message leaves every underline disabled
					// and focus where it was.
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
				startActivityForResult(intent, 99);
			}
		});

		// Assigned before any callback can run, because clicks and touches are dispatched only
		// after this method returns.
		m_tvSignError = (TextView) findViewById(R.id.authenticator_sign_tv_error);

		// When both extras are present, only the email and password fields are filled, and the
		// method returns here. The touch and key listeners below, the shared text watcher and the
		// initial focus are then not installed.
		if (intent.hasExtra("login_account")
				&& intent.hasExtra("login_account_pw")) {
			etAccount.setText(intent.getStringExtra("login_account"));
			etPassword.setText(intent.getStringExtra("login_account_pw"));
			return;
		}

		// Local copy kept effectively final so the key listeners can move focus to the password
		// field.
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
		
		etPhone.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// NAVIGATE_NEXT is consumed and moves focus straight to the password field. All
				// other keys fall through to normal handling.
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
		// One watcher is shared by all six inputs, so a change in any of them reaches the same
		// handler.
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
		
		// Runs last, so in combined mode its focus request replaces the one above, and the
		// separate phone and email inputs are hidden.
		if( m_boolCombinePhoneMail ){
			m_cbInputPhone.setVisibility(View.GONE);
			m_cbInputEmail.setVisibility(View.GONE);
			etOnlyPhoneRef.setVisibility(View.GONE);
			etPhoneAndMailRef.setVisibility(View.VISIBLE);
			findViewById(R.id.authenticator_sign_ll_Email).setVisibility(View.GONE);
			etPhoneAndMailRef.requestFocus();
		}

	}

}
