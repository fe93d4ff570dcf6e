/*
 * Collects an account name for the forgotten-answer flow and passes it to
 * ForgotQuestionAnswerActivity. On creation it builds the views, then asks BaseActivity to check
 * the network, and closes if the user cancels. The confirm button is enabled only while the field
 * has text. A click parses the input with AccountFormat and either shows an error or starts the
 * next screen for a result, whose RESULT_OK is passed back to this activity's caller.
 */
package com.melrolia.C2DMProxy.c2dm.SecurityQuestion;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.AccountFormat;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.c2dm.BaseActivity;

public class ForgotAnswerActivity extends BaseActivity implements TextWatcher {
	
	public static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
	/**
	 * The receiving activity must read the extra with this exact key string.
	 */
	public static final String EXTRA_IS_PHONE = "EXTRP_IS_PHONE";
	
	/**
	 * Request codes route onActivityResult between the network-settings round trip and the confirm
	 * screen.
	 */
	private static final int REQUEST_CODE_WIFI = 1;
	private static final int REQUEST_CODE_CONFIRM = 2;
	
	private EditText m_etAccount;
	private TextView m_tvError;
	private String m_szAccountName;
	private Button m_btnConfirm;
	private String TAG = this.getClass().getSimpleName();
	@Override
	protected
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogTool.d(TAG, "onCreate()");
		
		initView();
		
		// initView must run first, because the callback and later results touch the views it
		// creates.
		checkNetworkAvailable(new CheckNetworkCallback() {
			@Override
			public void Connected() {
				LogTool.i(TAG, "Network is connected!!!");
			}
			@Override
			public void Cancel() {
				finish();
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
		super.onDestroy();

		LogTool.d(TAG, "onDestroy()");

	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Every edit clears any shown error, and an empty field keeps confirm disabled, so an empty
	 * account is never submitted.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		int nLength = m_etAccount.getText().toString().length();
		m_btnConfirm.setEnabled(nLength > 0);
		m_tvError.setText("");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTool.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CODE_WIFI:
			// m_fnCallback comes from BaseActivity; when it is null, the network result is
			// ignored.
			if (m_fnCallback != null) {
				if (resultCode == RESULT_OK) {
					m_fnCallback.Connected();
				} else {
					m_fnCallback.Cancel();
				}
			}
			break;
		case REQUEST_CODE_CONFIRM:
			// Any result other than RESULT_OK leaves this screen open so the user can retry.
			if (resultCode == RESULT_OK) {
				this.setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}
	
	
	private void initView() {
		setContentView(R.layout.activity_forgot_answer);
		setTitle(R.string.title_forgot_answer);
		
		m_tvError = (TextView) findViewById(R.id.error_msg);
		
		m_etAccount = (EditText) findViewById(R.id.activity_forgot_password_et_account);
		m_etAccount.addTextChangedListener(this);
		m_etAccount.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				// Returning false lets the EditText still handle the touch normally after focus is
				// enabled.
				return false;
			}
		});
		
		m_btnConfirm = (Button) findViewById(R.id.activity_forgot_answer_btn_confirm);
		m_btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_szAccountName = m_etAccount.getText().toString();
				AccountFormat m_accountFormat = new AccountFormat(m_szAccountName);
				
				String regName = m_accountFormat.getAccount();
				int type = m_accountFormat.getType();

				// type 0: account format not recognized
				if(type == AccountFormat.TYPE_UNKNOWN){
					m_tvError.setText(getText(R.string.input_error_account_unknown));
				}
				else if(getSendSMSCheck(regName)){
					Intent intent = new Intent(ForgotAnswerActivity.this, ForgotQuestionAnswerActivity.class);
					intent.putExtra(EXTRA_ACCOUNT, regName);
					// This flag is set to true for every recognized account type, not only phone
					// numbers.
					intent.putExtra(EXTRA_IS_PHONE, true);
					startActivityForResult(intent, REQUEST_CODE_CONFIRM);
				}
				else {
					// Hint to let the user know that operation is too frequent.
					m_tvError.setText(getText(R.string.input_error_send_SMS_short_time));
				}
			}
		});
	}
}
