/*
 * Runs the first step of a third-party login. On each resume it reads the third-party token, login
 * type, open ID and refresh token from the launching intent and sends request 301 through
 * executeCommand. Replies come back to handleVolleySuccess or handleVolleyError under the same
 * numeric code. If the grant reply says an account is already linked, the cloud tokens are kept
 * and request 402 fetches the profile, whose phone or account name becomes the user ID returned
 * with RESULT_OK. Otherwise the phone-number step is started with request code 100, and its result
 * is handed straight up to this activity's caller.
 */
package com.cylara.AccountProxy.ThirdAuthLogin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.Report3rdToken;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;

public class LoginActivity3rd_step1_GrantToken extends LoginActivity3rdBase {
	private AccountVolley mVolley;
	
	/**
	 * Third-party credentials read from the intent in onResume; they are never changed here, only
	 * forwarded to the next step or returned to the caller.
	 */
	private String m_3rd_token;
	private String m_3rd_loginType;
	private String m_3rd_refreshToken;
	private String m_3rd_openID;
	
	/**
	 * Cloud account tokens, filled from the grant reply only when it reports a linked account,
	 * then returned in the RESULT_OK intent.
	 */
	private String m_accessToken;
    private String m_refreshToken;
    private int m_accessToken_expiration_time;
    /**
     * Assigned only from the profile reply, so the not-linked branch forwards it to the next step
     * as null.
     */
    private String m_userID;
    
    /**
     * Copied from the INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL extra and passed on under the same
     * key.
     */
    private String m_strRequestSrc;
    
    String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.authenticator_logining_3rd);
		this.setTitle(R.string.title_login_account);
		
		Button btnCancel = (Button)findViewById(R.id.authenticator_logining_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // A tap on a disabled button returns at once; otherwise the button is disabled
                // before the result is set, and the check is repeated inside the lock on the
                // listener object, so a second tap cannot set a result twice.
                if (!btnCancel.isEnabled())
                    return;

                synchronized (this) {
                    if (!btnCancel.isEnabled())
                        return;

                    btnCancel.setEnabled(false);
    				setResult(RESULT_CANCELED);
                    finish();
                }
                btnCancel.setEnabled(true);
			}
		});
		
		mVolley = AccountVolley.getInstance(getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Because the request is sent from onResume rather than onCreate, request 301 is sent
		// again every time this activity resumes.
		Intent intent = getIntent();
		m_3rd_token = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN");
		m_3rd_loginType = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE");
		m_3rd_openID = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_OPENID");
		m_3rd_refreshToken = intent.getStringExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN");
		m_strRequestSrc = intent.getStringExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL");
		LogTool.d(TAG, "onResume:"
				+ ", m_strRequestSrc=" + m_strRequestSrc
				+ ", m_3rd_loginType=" + m_3rd_loginType
				+ ", m_3rd_openID=" + m_3rd_openID);

		// start to grant token, 1st step
		executeCommand(301, 
				new VolleyRequestData_grantToken(m_3rd_token, m_3rd_loginType, 
						m_3rd_openID, m_3rd_refreshToken));
	}

	@Override
	void handleVolleySuccess(int type, Object data) {
		// Replies are routed by the request code passed to executeCommand: 301 is the grant, 402
		// the profile; other codes are ignored.
		switch (type) {
		case 301:
			LogTool.d(TAG, "handleVolleySuccess type: AUTH_3RD_GRANT_TOKEN");
			// A payload of any other type, including null, is only logged; the activity stays open
			// with no result set.
			if (data instanceof Report3rdToken) {
				if (data != null)
					handleGrantTokenResult((Report3rdToken)data);
			} else {
				LogTool.e(TAG, "handleVolleySuccess type: AUTH_3RD_GRANT_TOKEN, parameters error");
			}
			break;
			
		case 402:
			if (data instanceof ReportStatusGetDetailProfile) {
				if (data != null)
					handleGetDetailProfileResult((ReportStatusGetDetailProfile)data);
			} else {
				LogTool.e(TAG, "handleVolleySuccess type: GET_DETAIL_PROFILE, parameters error");
			}
			break;
		}
	}
	
	@Override
	void handleVolleyError(int type, VolleyError error) {
		// Both known codes end in the single-argument overload, which finishes with
		// RESULT_CANCELED; other codes are ignored and the activity stays open.
		switch (type) {
		case 301:
			LogTool.d(TAG, "handleVolleyError type: AUTH_3RD_GRANT_TOKEN");
			handleVolleyError(error);
			break;
			
		case 402:
			handleVolleyError(error);
			LogTool.d(TAG, "handleVolleyError type: GET_DETAIL_PROFILE");
			break;
		}
	}
	
	/**
	 * Decides between the two paths after the grant: a linked account leads to a profile request,
	 * an unlinked one to the phone-number step.
	 */
	private void handleGrantTokenResult(Report3rdToken data) {
	    if (data.isHas_account()) {// already linked to an account: fetch its profile
	        LogTool.d(TAG, "AUTH_3RD_GRANT_TOKEN has associated to account");
	        m_accessToken = data.getAccess_token();
	        m_refreshToken = data.getRefresh_token();
	        m_accessToken_expiration_time = data.getExpires_in();
	        
	        // The profile request authenticates with the cloud access token just received, not the
	        // third-party token.
	        executeCommand(402, 
        			new VolleyRequestData_getDetailProfile(m_accessToken));
	    } else {
	        LogTool.d(TAG, "AUTH_3RD_GRANT_TOKEN has not associated to account");
	        // The task ID comes from the grant reply and the rest from this activity's own fields;
	        // request code 100 is matched in onActivityResult.
	        Intent intent = new Intent(LoginActivity3rd_step1_GrantToken.this, LoginActivity3rd_step2_InputPhoneNumberForSendingSms.class);
	        intent.putExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN", m_3rd_token);
	        intent.putExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE", m_3rd_loginType);
	        intent.putExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN", m_3rd_refreshToken);
	        intent.putExtra("INTENT_DATA_EXTRA_3RD_OPENID", m_3rd_openID);
	        intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID", m_userID);
	        intent.putExtra("INTENT_DATA_EXTRA_SHOULD_BREAK_CANCEL", m_strRequestSrc);
	        LogTool.d(TAG,
                        "m_strRequestSrc=" + m_strRequestSrc
                                + ", m_3rd_loginType=" + m_3rd_loginType
                                + ", m_3rd_openID=" + m_3rd_openID
                                + ", m_accessToken_expiration_time=" + m_accessToken_expiration_time);
	        intent.putExtra("INTENT_DATA_EXTRA_TASK_ID", data.getAccess_task_id());
	        startActivityForResult(intent, 100);
	    }
	}
	
	private void handleGetDetailProfileResult(ReportStatusGetDetailProfile data) {
		// With neither a phone number nor an account name, an error is logged and the step ends
		// with RESULT_CANCELED. The account name is used when there is no usable first phone entry.
		if (data.getPhones() != null && data.getPhones().size() > 0 || !TextUtils.isEmpty(data.getAccount())) {
			// Example: phones empty and account "abc" gives null, then "abc". If the first phone
			// entry is empty and the account is also empty, the user ID is returned empty with
			// RESULT_OK.
			m_userID = (data.getPhones() != null && data.getPhones().size() > 0) ? data.getPhones().get(0) : null;
			if (TextUtils.isEmpty(m_userID)) {
				m_userID = data.getAccount();
			}

			// Pass the account data back to the caller
    		Intent intent = new Intent();
    		// update 3rd data
    		intent.putExtra("INTENT_DATA_EXTRA_3RD_ACCESS_TOKEN", m_3rd_token);
    		intent.putExtra("INTENT_DATA_EXTRA_3RD_LOGIN_TYPE", m_3rd_loginType);
    		intent.putExtra("INTENT_DATA_EXTRA_3RD_REFRESH_TOKEN", m_3rd_refreshToken);
    		intent.putExtra("INTENT_DATA_EXTRA_3RD_OPENID", m_3rd_openID);
    		// update cloud account data
    		intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_USERID", m_userID);
    		intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN", m_accessToken);
    		intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_REFRESH_TOKEN", m_refreshToken);
    		intent.putExtra("INTENT_DATA_EXTRA_CLOUD_ACCOUNT_ACCESS_TOKEN_EXPIRATION", m_accessToken_expiration_time);
    		
    		LogTool.d(TAG,
                            "m_3rd_loginType=" + m_3rd_loginType
                                    + ", m_3rd_openID=" + m_3rd_openID
                                    + ", m_accessToken_expiration_time=" + m_accessToken_expiration_time);
    		
    		// update the user profile ContentProvider
    		CommonUtils.updateUserProfileCotentprovider(getApplicationContext(), data);

    		setResult(RESULT_OK, intent);
    		finish();
		} else {
			LogTool.e(TAG, "VOLLEY_REQUEST_GET_DETAIL_PROFILE: cannot get getPhones");
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
    /**
     * Wraps the Volley error in FihVolleyError for its status and description, and returns the
     * description under INTENT_DATA_EXTRA_FAIL_STRING with RESULT_CANCELED.
     */
    public void handleVolleyError(VolleyError error) {
    	FihVolleyError fihError = new FihVolleyError(error, getApplicationContext());
    	LogTool.e(TAG, "handleVolleyError: "
    			+ "Status code = " + fihError.getStatusCode()
    			+ ",Error = " + fihError.getError()
    			+ ", Description = " + fihError.getError_description());
    	Intent intent = new Intent();
    	intent.putExtra("INTENT_DATA_EXTRA_FAIL_STRING", fihError.getError_description());
    	setResult(RESULT_CANCELED, intent);
    	finish();
    }
    
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
	    LogTool.d(TAG, "onActivityResult - requestCode: " + reqCode + ", resultCode: " + resCode + ", data=" + data);
	    super.onActivityResult(reqCode, resCode, data);
	    switch (reqCode) {
		    case 100:// from the phone number input step
		    	if (RESULT_OK == resCode) {
		    		setResult(RESULT_OK, data);
		    	} else if (resCode == RESULT_CANCELED) {
		    		setResult(RESULT_CANCELED, data);
		    	}
		    	finish();
	            break;
	        } 
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
}
