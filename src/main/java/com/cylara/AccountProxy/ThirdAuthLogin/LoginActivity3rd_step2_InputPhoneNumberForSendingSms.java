/*
 * Collects a phone number for a third-party login whose account is not linked yet. onResume reads
 * the third-party credentials, task ID and request source from the launching intent. The confirm
 * button, enabled by afterTextChanged only while the field is non-empty, checks the input with
 * AccountFormat. A phone-type input that passes getSendSMSCheck starts the SMS verification step
 * with request code 100 and the same extras plus the user ID. That step's OK result is handed up
 * unchanged, and so is a cancel, unless it carries INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL set to
 * true, in which case this screen stays open.
 */
package com.cylara.AccountProxy.ThirdAuthLogin;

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

public class LoginActivity3rd_step2_InputPhoneNumberForSendingSms extends BaseActivity implements TextWatcher {
	/**
	 * Passed to checkNetworkAvailable and matched in onActivityResult; it has to differ from 100,
	 * the code used for the SMS step.
	 */
	private static final int REQUEST_CODE_WIFI = 1;
	/**
	 * Extra key set to true for the SMS step; receivers must read it by this string value, not by
	 * the constant's name.
	 */
	public static final String EXTRA_IS_PHONE = "EXTRP_IS_PHONE";
	private TextView m_tvError;
	private EditText m_etAccount;
	private Button m_btnConfirm;
	
	private String m_szAccountName;
	
	/**
	 * Filled from the intent on each resume and forwarded as-is to the SMS step.
	 */
	String m_taskId;
	String m_3rd_token;
	String m_3rd_loginType;
	String m_3rd_refreshToken;
	String m_3rd_openID;
	/**
	 * Set only when confirm is clicked, from the formatted input, so the first onResume logs it as
	 * null.
	 */
	String m_userID; // may be null
	
    private String m_strRequestSrc;
	
    private String TAG = getClass().getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.d(TAG, "onCreate()");
		initView();
		// Connected only logs; Cancel finishes without a result, so the caller sees
		// RESULT_CANCELED with no data.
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
		
		// Re-read on every resume, including after returning from the SMS step; m_userID is not
		// taken from the intent.
		Intent intent = getIntent();
		m_taskId = intent.getStringExtra("INTENT_DATA_EXTRA_TASK_ID");
		m_3rd_token = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN");
		m_3rd_loginType = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE");
		m_3rd_openID = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_OPENID");
		m_3rd_refreshToken = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN");
		m_strRequestSrc = intent.getStringExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL");
		LogTool.d(TAG,
                (new StringBuilder()).append("m_strRequestSrc=").append(m_strRequestSrc).append(", m_3rd_loginType=").append
                        (m_3rd_loginType).
                        append(", m_3rd_openID=").append(m_3rd_openID).append(", m_userID=").append(m_userID).toString());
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
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}	

	private void initView() {
		setContentView(R.layout.activity_login_3rd_step2_input_phone_number_for_sending_verify_sms);
		this.setTitle(R.string.login_activity_3rd_verify_title);
		m_tvError = (TextView) findViewById(R.id.error_msg);
		m_etAccount = (EditText) findViewById(R.id.activity_login_3rd_verify_phone_number_et_account);
		m_etAccount.addTextChangedListener(this); // set input action listener
		// Makes the field focusable on first touch and returns false so the normal touch handling
		// still runs.
		m_etAccount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		
		m_btnConfirm = (Button) findViewById(R.id.activity_login_3rd_verify_phone_number_btn_confirm);
		m_btnConfirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
			    // validate the account and show the sms check window
	            m_szAccountName = m_etAccount.getText().toString();
	            AccountFormat mAF = new AccountFormat(m_szAccountName);//Format the szAccountName
	            // The formatted account, not the raw text, becomes the user ID forwarded to the
	            // next step.
	            String szUserID = mAF.getAccount();
	            m_userID = szUserID;//save the userID
	            // Anything but a phone number is reported as an unknown-account error: the next
	            // step sends its code by SMS to a "region-local" number.
	            if (mAF.getType() != AccountFormat.TYPE_PHONE) {
	                // Errors stay in m_tvError until the next edit, when afterTextChanged clears
	                // them.
	                m_tvError.setText(getText(R.string.input_error_account_unknown));
	            } else if (getSendSMSCheck(szUserID)) {//check the sms send time is qualified
	                //show the verifySMS activity
	                Intent intent = new Intent(LoginActivity3rd_step2_InputPhoneNumberForSendingSms.this, LoginActivity3rd_step3_VerifyPhoneNumberBySmsAccessCode.class);
	                intent.putExtra(EXTRA_IS_PHONE, true);
	                intent.putExtra("INTENT_DATA_EXTRA_TASK_ID", m_taskId);
	        		intent.putExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN", m_3rd_token);
	        		intent.putExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE", m_3rd_loginType);
	        		intent.putExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN", m_3rd_refreshToken);
	        		intent.putExtra("INTENT_DATA_EXTRA_3RD_OPENID", m_3rd_openID);
	        		intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID", m_userID);
	        		intent.putExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL", m_strRequestSrc);
	        		
	                startActivityForResult(intent, 100);
	            } else {
	                m_tvError.setText(getText(R.string.input_error_send_SMS_short_time));
	            }
			}
		});
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Counts the whole field, so a field holding only spaces still enables confirm.
		int nSize = m_etAccount.getText().toString().length();
		m_btnConfirm.setEnabled(nSize > 0);
		m_tvError.setText(""); // clear the error message
	}

	/**
	 * Left empty; only afterTextChanged is needed from TextWatcher.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
	    LogTool.d(TAG, "onActivityResult - requestCode: " + reqCode + ", resultCode: " + resCode + ", data=" + data);
	    super.onActivityResult(reqCode, resCode, data);
	    
		switch (reqCode) {
		case REQUEST_CODE_WIFI:
			// RESULT_OK from the network screen calls Connected, and any other code calls Cancel;
			// nothing happens if no callback is held.
			if (m_fnCallback != null) {
				if (resCode == RESULT_OK)
					m_fnCallback.Connected();
				else
					m_fnCallback.Cancel();
			}
			break;
		
        case 100:// from SMS verification
        	// On OK the verified data is handed up unchanged and this step ends too.
        	if (resCode == RESULT_OK) {
        		setResult(RESULT_OK, data);
        		finish();
        	} else if (resCode == RESULT_CANCELED) {
        		// A cancel with no data ends this step. A cancel whose break flag is true leaves
        		// this screen open so another number can be entered; a missing flag counts as
        		// false and the cancel is passed up.
        		if (data != null) {
        			boolean shouldBreakCancel = data.getBooleanExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL", false);
        			LogTool.d(TAG, "shouldBreakCancel=" + shouldBreakCancel);
        			if (!shouldBreakCancel) {//not break_CANCEL
	        			setResult(RESULT_CANCELED, data);
		        		finish();
        			}
        		} else {
        			setResult(RESULT_CANCELED);
	        		finish();
        		}
        	}
            break;
        }
	}
}
