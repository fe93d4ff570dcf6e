/*
 * Simple notice screen: it shows the not-complete layout and title, hides the action bar through
 * the base class, and closes when OK is tapped. The lifecycle overrides log each step. onDestroy
 * also requests a garbage collection before the base teardown.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;

public class NotCompleteActivity extends BaseActivity {

	private static final String TAG = "NotCompleteActivity";

	private Button m_btnOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogTool.d(TAG, "onCreate()");
		setContentView(R.layout.authenticator_not_complete);
		setTitle(R.string.title_not_complete);

		m_btnOK = (Button) findViewById(R.id.authenticator_not_complete_btn_ok);
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing sets no result, so the caller receives the default canceled result.
				NotCompleteActivity.this.finish();
				
			}
		});
		
		disableActionbBar();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		LogTool.d(TAG, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		LogTool.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogTool.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LogTool.d(TAG, "onDestroy()");

		System.gc();
		super.onDestroy();
	}
}
