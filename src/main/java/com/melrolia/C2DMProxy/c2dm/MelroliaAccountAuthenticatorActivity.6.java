package com.melrolia.C2DMProxy.c2dm;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.setupwizard.TermOfServiceActivity;

public class MelroliaAccountAuthenticatorActivity extends AccountAuthenticatorActivity implements View.OnClickListener {
	private CheckNetworkCallback mPermissionCallBack;
	private boolean m_blIsCreateAccount;
	private CheckBox m_cbInputEmail;
	private CheckBox m_cbInputPhone;
	private TextView m_tvInputError;
	/**
	 * This stays -1 until a layout is chosen. checkBtnEnable treats any value other than
	 * authenticator_first or authenticator_sign as the create-account layout.
	 */
	private int m_iLayout = -1;
	public String[] PERMISSIONS;
	private TextWatcher mInputAccountTextWatcher;

	/**
	 * Connected lets the pending action go ahead, and Cancel only restores the button.
	 */
	public interface CheckNetworkCallback {
		void Cancel();

		void Connected();
	}
	
	/**
	 * Hands the sign-in to a new instance of this activity using the logining layout. The account,
	 * the password and the phone-number flag travel as extras, and the request code is 0.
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
	 * Enables the next/login button only when the current layout's required fields are filled. The
	 * button is first enabled, and each failing check then disables it, so no later check can
	 * enable it again.
	 */
	private void checkBtnEnable() 
	{
		if (m_iLayout == R.layout.authenticator_first) 
		{
			EditText etAccount = (EditText)findViewById(R.id.authenticator_first_et_input_phone_and_mail);
			EditText etPassword = (EditText)findViewById(R.id.authenticator_first_et_input_password);
			
			// The password counts as filled only if it has at least one character.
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
				// This needs a non-empty password, a non-empty repeat and a ticked agreement box.
				// The two password fields are not compared here.
				boolEnable =  (false || pw && pw2 && cbProtocol.isChecked() == true)  ? true : false;
				etCountyCode =  (EditText)findViewById(R.id.authenticator_country_code);
				tvCountyName =  (TextView)findViewById(R.id.authenticator_country_name);
				tvCountycodeplu = (TextView) findViewById(R.id.authenticator_country_code_plus_signal);
				etOnlyPhone = (EditText)findViewById(R.id.authenticator_input_account_et_only_phone);
				etPhoneAndMail= (EditText)findViewById(R.id.authenticator_input_account_et_phone_and_mail);
			}
			
			// This must come before the checks below, because they only ever disable the button.
			btnNext.setEnabled(true);
			
			// In combined mode only the single phone-or-mail field counts, and the phone/email
			// check boxes are ignored.
			if( getResources().getBoolean(R.bool.config_combine_phone_and_mail)==true )
			{
				if( TextUtils.isEmpty( etPhoneAndMail.getText().toString()) )
					btnNext.setEnabled(false);
			}
			else
			{
				// m_cbInputPhone is read here, so it must already be assigned for either non-first
				// layout. In phone mode the phone fields get the normal colour and email gets the
				// hint colour. Either phone field being filled is enough.
				if( m_cbInputPhone.isChecked() )
				{
					etPhone.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					etCountyCode.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					tvCountyName.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					tvCountycodeplu.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					etOnlyPhone.setTextColor(this.getResources().getColor(R.color.fih_textview_text_color));
					etEmail.setTextColor(this.getResources().getColor(R.color.fih_textview_hint_text_color));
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
			// The password conditions are applied last and override the account checks above.
			if( boolEnable ==false )
				btnNext.setEnabled(false);
		}
		return ;
	}
		
	/**
	 * This wires up the create-account form. It must run after that layout is the content view,
	 * since every view comes from findViewById.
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
				// The request code is 99 for the terms-of-service screen.
				startActivityForResult(i, 99);
			}
		});
		
		String passwordhint_head = getResources().getString(
				R.string.hint_input_password_front);
		String passwordhint_item2 = getResources().getString(
				R.string.hint_input_password_back);
		SpannableString passwordhint_head_tmp = new SpannableString(passwordhint_head);
		SpannableString passwordhint_item2_tmp = new SpannableString(passwordhint_item2);
		// The hint is head + three spaces + back. For example, an 8-char head and a 10-char back
		// give a total of 21. The spans then cover [0,8) at full size in the hint colour, and
		// [8,21), spaces included, at 0.8 size in the helper colour.
		SpannableString passwordhint_all_tmp = new SpannableString(passwordhint_head + "   " + passwordhint_item2);

		LogTool.d("MelroliaAccountAuthenticatorActivity", "Front len= "
				+ passwordhint_head_tmp.length() + ",back len= "
				+ passwordhint_item2_tmp.length() + ",total ="
				+ passwordhint_all_tmp.length());

		// Context.getColor(int) needs API 23. On older releases the hint is shown unstyled.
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
		
		// With the country code disabled, the country and phone rows are hidden. The single phone
		// field is shown instead, prefilled with the default country code string.
		if( blDisbaleCode  )
		{
			countrylayout.setVisibility(View.GONE);
			layout_phone.setVisibility(View.GONE);
			onlyphone.setVisibility(View.VISIBLE);
			onlyphone.setText(this.getString(R.string.config_countrycode_default));
		}
		
		boolean blcombinephoneandmail = getResources().getBoolean(R.bool.config_combine_phone_and_mail); 
		LogTool.i("MelroliaAccountAuthenticatorActivity", "initCreateEmailUI() combine Phone and Email ="+ (blcombinephoneandmail ));  
		
		
		// The field's value is read at this call, so mInputAccountTextWatcher must be assigned
		// before this method runs. A later assignment does not reach these fields.
		etCountryCode.addTextChangedListener(mInputAccountTextWatcher);
		
		
		tvCountryName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),
						ChooseCountryActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The request code is 600 for the country chooser. Tapping the country name also
				// switches the form to phone mode.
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
						// This returns false so the touch is not consumed, and the EditText still
						// places the cursor and takes focus.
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
						// Only the country-code phone field resets its underline highlight on
						// touch.
						CommonUtils.disableEditTextHighlighUnderlineColor(etPhone);
						v.setFocusable(true);
						v.setFocusableInTouchMode(true);
						
						m_cbInputPhone.setChecked(true);
						m_cbInputEmail.setChecked(false);
						checkBtnEnable();
						return false;
					}}
				);
		
		etPhone.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event)
	        { 

				// Only KEYCODE_NAVIGATE_NEXT is consumed and moves focus to the password field.
				// All other keys fall through to the default handling.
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
					// The password field's "next" key leads to the repeat field rather than to the
					// button.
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
		
		
		// The touch listeners above use m_tvInputError. It is only assigned here, so it is safe
		// only because those listeners run after this method returns.
		m_tvInputError =(TextView)findViewById(R.id.authenticator_input_account_tv_error);
		Button btnNext = (Button)findViewById(R.id.authenticator_input_account_btn_next);
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// This is set even when the click is ignored as a repeat or ends up waiting for
				// permissions.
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
						// A result of 0 is PERMISSION_GRANTED. Every entry in PERMISSIONS must be
						// granted, and PERMISSIONS must be assigned before this runs on M and
						// later.
						if (checkSelfPermission(permission) != 0)
							granted = false;
					}
					
					// When a permission is missing, the button stays disabled until
					// mPermissionCallBack is invoked after the rationale dialog or the permission
					// result. Each such click replaces the stored callback.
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
						// If the returned bundle flags a rationale, a dialog naming it is shown
						// instead of asking the system directly.
						Bundle bundle = shouldShowRequirePermission(PERMISSIONS);
						if( bundle.getBoolean("need_permission_rationale") )
						{
							showRequirePermissionDialog(bundle.getString("need_permission_rationale_name"));
							return;
						}
						// Request code 0 is used for the system permission prompt.
						requestPermissions(PERMISSIONS, 0);
						return;
					}
				}
				
				// This path is reached below M or when all permissions are held. Connected runs
				// the create-account step and then re-enables the button, and Cancel only
				// re-enables it.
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
		
		
		
		
		// Combined mode hides the phone/email choice and the separate fields in favour of one
		// field. Because this runs last, its focus request wins over the one made above.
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
}
