/*
 * Hosts manual checks for account and service code. The only wired path is the test button, which
 * opens the system image picker and, on a successful result, looks up the picked image's DATA
 * column through the content resolver. Other helpers call DeviceRegistrar and AccountManager
 * directly and fetch an auth token on a background thread. They also bind to an AIDL service whose
 * connection stores the interface in mService and registers mCallback. Several helpers call
 * finish, which closes the activity once their work is done.
 */
package com.melrolia.C2DMProxy;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.AccountAPI;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;
import com.melrolia.C2DMProxy.c2dm.AddAccountActivity;
import com.zaltator.devicefinder.IDeviceFinder;
import com.zaltator.devicefinder.IDeviceFinderCallback;

public class TestMainActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();

    private static final int FIRST_REQUEST_OR_ALWAYS_DENY = 0;
    private static final int PERMISSION_REQUEST_DIALOG = 1;
    /**
     * Request code for the image picker; onActivityResult handles only results that carry this
     * code.
     */
    private static int LOAD_IMAGE_RESULTS = 1;

    public String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity_main);

        Button btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(this);
    }

    private void test_getWebServiceHeaders() {
        // The returned headers are discarded, so the call only exercises how the headers are
        // built.
        WebServiceUtils.getWebServiceHeaders(this.getApplicationContext(), "application/json; charset=utf-8");//for function test
        return;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.btnTest:
                imageChoose();
                break;
        }
    }

    private void handleVerifyAccount(Context context, PendingIntent pendingIntent) {

        String userId = "test.user@mail.example";
        String password = "11111";
        boolean isPhoneNumber = false;

        // Uses fixed credentials, so this only exercises VerifyAccount with whichever
        // PendingIntent the caller passes in.
        DeviceRegistrar.GetInstance(context).VerifyAccount(userId, password, isPhoneNumber, pendingIntent);
    }

    private AccountManager mAccountManager;
    /**
     * Returns null when GET_ACCOUNTS is not granted, otherwise the accounts of this app's type. An
     * empty array also starts the create-account action with NEED_BIND set and finishes this
     * activity, but the empty array is still returned to the caller.
     */
    private Account[] checkExistAccount() {
        Account[] arrayCerAccounts = null;

        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            LogTool.e(TAG, "Do not permit GET_ACCOUNTS");
            return null;
        }

        mAccountManager = AccountManager.get(this);

        String packageName = AddAccountActivity.getAccountType(this);

        arrayCerAccounts = mAccountManager.getAccountsByType(packageName);

        if (arrayCerAccounts.length == 0) {
            // certification account not exist or not logged
            LogTool.w(TAG, "We can't get certification - Case 2: createaccount and NEED_BIND");
            final String ACTION_CREATEACCOUT = "com.hmdglobal.appstore.lite.AccountProxy.action.createaccount";
            Intent it_createaccount = new Intent(ACTION_CREATEACCOUT);

            it_createaccount.putExtra("NEED_BIND", true);
            it_createaccount.putExtra("PROVIDER", "iQIYI");
            /*To createaccount*/
            this.startActivity(it_createaccount);
            finish();
        }

        return arrayCerAccounts;
    }

    /**
     * Runs after addAccount completes, so getResult does not wait. Whether the request succeeds,
     * is cancelled or fails, the finally block closes the activity.
     */
    private AccountManagerCallback<Bundle> m_fnCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {

            try {
                Bundle result = future.getResult();
                LogTool.d(TAG, "account added: " + result);
            } catch (OperationCanceledException e) {
                LogTool.d(TAG, "addAccount was canceled");
            } catch (Exception e) {
                LogTool.d(TAG, "addAccount failed: " + e);
            } finally {
                finish();
            }
        }
    };

    private void getAuthenToekn() {
        String password = "11111";
        final Account account = new Account("test.user@mail.example", AddAccountActivity.getAccountType(this));

        final AccountManager accountManager = AccountManager.get(getApplicationContext());

        accountManager.setPassword(account, password);

        // The token request runs on a new thread so it stays off the main thread, and its result
        // is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String m_szAuthToken = AccountAPI.getAuthToken(accountManager, null, account, AddAccountActivity.getAccountType(getApplicationContext()));
                LogTool.d(TAG, "getAuthenToekn: m_szAuthToken=" + m_szAuthToken);
            }
        }).start();
    }


    private void addAccount(String accountType) {
        // Passing this activity lets AccountManager launch the authenticator's add-account screen
        // itself. The null handler means m_fnCallback runs on the main thread.
        AccountManager.get(this).addAccount(accountType, null, null, null, this, m_fnCallback, null);
    }

    private ServiceConnection mDeviceFinderAIDLServiceConn = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Converts the raw binder into the AIDL interface, then registers mCallback. A
            // RemoteException there is only printed, which leaves mService set without a
            // registered callback.
            mService = IDeviceFinder.Stub.asInterface(service);

            try {
                LogTool.d(TAG, "onServiceConnected");
                mService.registerCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Clears mService so later code sees the service as gone. A binding made with
            // BIND_AUTO_CREATE may reconnect, which calls onServiceConnected again.
            mService = null;
            LogTool.d(TAG, "onServiceDisconnected");
        }
    };

    private IDeviceFinder mService = null;

    /**
     * Callback stub handed to the remote service; it receives both outcomes and does nothing with
     * them.
     */
    private final IDeviceFinderCallback.Stub mCallback = new IDeviceFinderCallback.Stub() {
        public void onSuccess(int errorCode, String message) {

        }

        public void onFail(int errorCode, String message) {

        }
    };

    public void bindDeviceFinderAIDLService() {
        LogTool.d(TAG, "bindDeviceFinderAIDLService");
        Intent it = new Intent();
        // Setting the package makes the intent explicit enough for bindService, which rejects
        // implicit service intents from API 21 onward.
        it.setPackage("com.zaltator.android.AccountProxy");
        it.setAction("com.zaltator.devicerfinder.IDeviceFinderAIDLService");
        bindService(it, mDeviceFinderAIDLServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void unbindlunchboxService() {
        // Call this only after a successful bindService with the same connection; otherwise
        // unbindService throws IllegalArgumentException.
        unbindService(mDeviceFinderAIDLServiceConn);
    }

    private void imageChoose() {

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        this.startActivityForResult(intent, LOAD_IMAGE_RESULTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Skips other request codes, cancelled picks and results that carry no data.
        if (requestCode == LOAD_IMAGE_RESULTS && resultCode == RESULT_OK
                && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Requests only the DATA column for the picked image's URI.
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            try {
                // If there is no row or no DATA column, processing stops, and the finally block
                // still closes the cursor on these early returns.
                if (!cursor.moveToFirst()) {
                    return;
                }

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0) {
                    return;
                }
                String picturePath = cursor.getString(columnIndex);

                new ProgressDialog(this).setTitle(R.string.dialog_message_processing);
            } finally {
                cursor.close();
            }
        }

    }
}
