/*
 * Runs one setup step with Next, Back and add-account buttons, reporting the outcome to its caller
 * as result code 301 (next) or 306 (back). The add-account path first makes sure GET_ACCOUNTS is
 * granted on Android M and later, asking through the system prompt, a rationale dialog, or a
 * settings dialog when the request is refused with no rationale. Once the permission is held, it
 * calls checkNetworkAvailable. The callback's Connected method then opens
 * ConnectedServiceSelectActivity for a result. mPermissionCallBack carries the callback from the
 * click to the permission result, so onClick must set it before onPermissionGranted runs.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.melrolia.C2DMProxy.R;

public class ConnectedServiceSetupActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Extra key under which the layout resource id is sent to ConnectedServiceSelectActivity.
	 */
	public static final String EXTRA_UI_LAYOUT = "ui_layout";
	/**
	 * Request codes that let onRequestPermissionsResult tell a request made after the rationale
	 * dialog (1) from a direct one (0).
	 */
	private static final int PERMISSION_REQUEST_DIALOG = 1;
	private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 0;
	private static final String TAG = "ConnectedServiceSetupActivity";

	private final static int REQUEST_CODE_WIFI = 3;

	private Button m_continueBtn;
	private Button nextBtn;
	private Button backBtn;
	/**
	 * Result codes returned to the caller through setResult; onActivityResult maps the selection
	 * screen's outcome onto these two.
	 */
	private static final int NEXT_BUTTON_PRESSED = 301;
	private CheckNetworkCallback mPermissionCallBack;

	@Override
	public void onBackPressed() {
		setResult(BACK_BUTTON_PRESSED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.oobe_lunch_box_service_setup);

		m_continueBtn = (Button) findViewById(R.id.connected_service_setup_add_account_btn);

		m_continueBtn.setOnClickListener(this);

		nextBtn = (Button) findViewById(R.id.next_btn);
		backBtn = (Button) findViewById(R.id.back_btn);
		nextBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

	}

	private static final int BACK_BUTTON_PRESSED = 306;

	// ///////////////////////////////////
	// implements View.OnClickListener
	// ///////////////////////////////////
	@Override
	public void onClick(View v) {
		CheckNetworkCallback m_fnCallback = null;
		if (v.getId() == R.id.next_btn) {
			setResult(NEXT_BUTTON_PRESSED);
			finish();
		} else if (v.getId() == R.id.back_btn) {
			setResult(BACK_BUTTON_PRESSED);
			finish();
		} else if (v.getId() == R.id.connected_service_setup_add_account_btn) {
			// The check and disable happen together, so a second tap while the flow is running
			// returns early. onResume turns the button back on.
			synchronized (this) {
				if (!m_continueBtn.isEnabled())
					return;
				m_continueBtn.setEnabled(false);
			}
			// Below M, permissions are granted at install, so the runtime request is skipped and
			// the network check runs at once.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
					&& checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				// Stored in a field because the permission result arrives later in
				// onRequestPermissionsResult, which reaches it through onPermissionGranted.
				mPermissionCallBack = new CheckNetworkCallback() {
					@Override
					public void Cancel() {
					}

					@Override
					public void Connected() {
						HandleContinueServiceSelectClick();
					}
				};

				// True after an earlier denial without "don't ask again", so the explanation
				// dialog appears before the system prompt.
				if (this.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
					showRequirePermissionDialog(Manifest.permission.GET_ACCOUNTS);
				} else
					this.requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS },
							FIRST_REQUEST_OR_ALWAYS_DENY);
			} else {
				m_fnCallback = new CheckNetworkCallback() {
					@Override
					public void Cancel() {
					}

					@Override
					public void Connected() {
						HandleContinueServiceSelectClick();
					}
				};

				checkNetworkAvailable(m_fnCallback, REQUEST_CODE_WIFI);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_continueBtn.setEnabled(true);
	}

	protected void HandleContinueServiceSelectClick() {
		// setClass makes the intent explicit, so ConnectedServiceSelectActivity is started
		// whatever the action string is.
		Intent iService = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.service_setup");

		iService.setClass(ConnectedServiceSetupActivity.this, ConnectedServiceSelectActivity.class);

		iService.putExtra(EXTRA_UI_LAYOUT, R.layout.oobe_lunch_box_service_setup);

		startActivityForResult(iService, REQUEST_CODE_SELECTSERVICE);
	}

	private static final int REQUEST_CODE_SELECTSERVICE = 4;

	@TargetApi(Build.VERSION_CODES.M)
	private void showRequirePermissionDialog(final String permission) {
		// Skipped while finishing, so no dialog is attached to a closing window. The cancel
		// settings below leave OK as the only way out.
		if (!isFinishing())
			new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
					.setTitle(getString(R.string.brand_account))
					.setMessage(getString(R.string.permission_dialog_allow_permission)).setPositiveButton(

							getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ConnectedServiceSetupActivity.this.requestPermissions(new String[] { permission },
											PERMISSION_REQUEST_DIALOG);

								}
							}).setCancelable(false).show().setCanceledOnTouchOutside(false);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request can deliver empty arrays; returning here avoids indexing [0].
		if (grantResults.length == 0 || permissions.length == 0)
			return;
		switch (requestCode) {
		case FIRST_REQUEST_OR_ALWAYS_DENY:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.GET_ACCOUNTS))
				onPermissionGranted();
			else {
				// Still showing a rationale means a plain denial, so nothing more is done.
				// Otherwise the denial is final, and the user is sent toward app settings.
				if (ConnectedServiceSetupActivity.this.shouldShowRequestPermissionRationale(permissions[0]))
					return;
				showManageSettingsDialog();
			}
			break;
		// After the rationale dialog, only a grant moves on; a denial leaves the screen waiting
		// for another tap.
		case PERMISSION_REQUEST_DIALOG:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.GET_ACCOUNTS))
				onPermissionGranted();
			break;
		default:
			break;
		}
	}

	private void showManageSettingsDialog() {
		if (!isFinishing())
			new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
					.setTitle(getString(R.string.brand_account))
					.setMessage(String.format(getString(R.string.permission_dialog_manage_permission), getString(R.string.brand_account)))
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							// Builds a "package:<this app>" URI, which opens this app's own
							// details page in system settings.
							intent.setData(Uri.fromParts("package", getPackageName(), (String) null));
							startActivity(intent);
						}
					}).setNegativeButton(getString(R.string.permission_dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setCancelable(false).show().setCanceledOnTouchOutside(false);
	}

	private void onPermissionGranted() {
		checkNetworkAvailable(mPermissionCallBack, REQUEST_CODE_WIFI);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_SELECTSERVICE:
			// Any result other than RESULT_OK, including a cancel, is reported as back (306).
			if (resultCode == Activity.RESULT_OK) {
				setResult(NEXT_BUTTON_PRESSED);
			} else {
				setResult(BACK_BUTTON_PRESSED);
			}
			finish();
			break;
		default:
			// Other request codes, such as REQUEST_CODE_WIFI's 3, go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
