/*
 * Shows details for one connected account service and handles disconnecting it. The list holds a
 * header row with the intent's open id, plus one row per mDetailList entry with a button that
 * opens a payment URI. On each resume, a worker thread gets an auth token for the first account of
 * the app's type and calls HttpAPI.Refresh to set mIsConnected. The disconnect button confirms,
 * then runs executeGetCertification: token, then Describe for the UID, then getSecurityTicket for
 * Fingerprint and ChallengeToken, then a for-result launch of the bind action in another package.
 * onActivityResult only logs and finishes. With no account, both paths launch account creation and
 * finish. A non-Ok server reply invalidates the token and opens RefreshFIHAuthTokenActivity.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.DataCollectionUtil;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.AccountAPI;
import com.melrolia.C2DMProxy.WebAPI.HttpAPI;
import com.melrolia.C2DMProxy.WebAPI.HttpCommand;

import org.json.JSONObject;

public class ConnectedServiceDetailActivity extends AppCompatActivity {
    /**
     * Chosen from the action string: "connect" maps to BINDING_REQUEST_CODE and any other value to
     * UNBINDING_REQUEST_CODE. onActivityResult switches on these.
     */
    public static final int BINDING_REQUEST_CODE = 1234;
    public static final int UNBINDING_REQUEST_CODE = 5678;
    public static final String KEY_RESULT_IQIYI_UNAME = "KEY_RESULT_IQIYI_UNAME";
    /**
     * Opened with ACTION_VIEW by the subscribe button on each service row.
     */
    private static final String SCHEMA_IQYI_PAY = "iqiyi://mobile/payment?page=list";

    private static final String TAG = "ConnectedServiceDetailActivity";

    private ListView mListView;
    private DetailServiceAdapter mAdapter;
    /**
     * Written only by the worker thread in updateConnectedStatus. It becomes true on an Ok reply
     * with a non-empty OpenId, and non-Ok replies leave it unchanged.
     */
    private boolean mIsConnected = false;
    private String mOpenId;
    /**
     * These fields are filled by the executeGetCertification worker thread just before they are
     * sent as intent extras.
     */
    private String szUID;
    private int szAccountType;
    private String szFingerprint;
    private String szChallengeToken;
    /**
     * Set by executeGetCertification or checkExistAccount before either starts its worker thread,
     * so the threads always see it.
     */
    private AccountManager mAccountManager;

    /**
     * Has one slot, which initView overwrites with a string resource; the adapter adds a header
     * row in front of it.
     */
    private String[] mDetailList = {""};

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Integer.parseInt throws NumberFormatException, ending onCreate, if this resource is not
        // a decimal integer.
        szAccountType = Integer.parseInt( getApplicationContext( ).getResources( ).getString(R.string.account_type_id_no));

        initView();
        DataCollectionUtil.doDataCollectSendEvent(TAG, getApplicationContext(),
                3134, 31016, "iQIYI");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status is queried again whenever the screen returns, for
        // example after the token-refresh activity closes.
        updateConnectedStatus();
    }

    public void initView() {
        setContentView(R.layout.activity_lunch_box_detail_service);

        // The "service" extra is used only to format the screen title.
        String name = getIntent().getStringExtra("service");
        mDetailList[0] = getString(R.string.iQIYI_VOD_service);
        
        ((TextView) findViewById(R.id.service_detail_title)).setText(getResources().getString(
                R.string.connected_detail_service_title, name));
        
        findViewById(R.id.connected_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be dismissed by tapping outside, so the user must choose OK or
                // Cancel.
                new AlertDialog.Builder(
                        ConnectedServiceDetailActivity.this,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                        .setMessage(getString(R.string.disconnect_service_confirm_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        try{
                                            // The call returns once its worker thread starts, so
                                            // the analytics event is sent without waiting for the
                                            // bind launch.
                                            executeGetCertification( "disconnect" );
                                            DataCollectionUtil.doDataCollectSendEvent(TAG, getApplicationContext(),
                                                    3134, 31024, "");
                                        }catch(IllegalArgumentException e){
                                        }
                                        
                                    }
                                })
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Nothing to do.
                                    }
                                }).show();
            }
        });

        mListView = (ListView) findViewById(R.id.connected_detail_service_list);
        mAdapter = new DetailServiceAdapter(this);
        mListView.setAdapter(mAdapter);

    }

    private void updateConnectedStatus() {
        final Account[] accounts = checkExistAccount();
        // null means GET_ACCOUNTS is not granted. An empty array means checkExistAccount has
        // already launched account creation and finished this activity.
        if(accounts == null || accounts.length == 0)
        {
            return;
        }
        LogTool.i(TAG, "The current user is " + accounts[0].name);
        
        // The AccountManager and HTTP calls run off the main thread, and only the first account is
        // used.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String szToken = AccountAPI.getAuthToken(mAccountManager , null , accounts[0], AddAccountActivity.getAccountType(ConnectedServiceDetailActivity.this));
                if(szToken == null)
                {
                    LogTool.w(TAG, "updateServiceList get access Token fail");
                    return;
                }

                HttpCommand.CallbackData data = HttpAPI.Refresh(szToken, "1" , HttpAPI.GetCurrentWebAPIServerSite(getApplicationContext( ) ) );                

                // A null status means the HTTP command itself failed, and the connection fields
                // stay as they were.
                if ( data.m_szStatus == null ){
                    LogTool.w(TAG, "updateServiceList get service connected status fail");
                    return ;
                }

                if (data.m_szStatus.equals("Ok")){
                    LogTool.d(TAG, "connection status = Ok");
                    // Example: a missing OpenId leaves mOpenId empty and sets mIsConnected false,
                    // while a non-empty OpenId sets it true.
                    mOpenId = "";                         
                    if (null == data.m_mapData.get("OpenId")){
                        LogTool.w(TAG, "updateServiceList get service connected OpenId = null ");
                    } else {
                        mOpenId = data.m_mapData.get("OpenId");
                    }
                    if (!"".equals(mOpenId)){
                        LogTool.d(TAG, "connected service JSON = " + data.m_mapData );
                        mIsConnected = true;
                    } else {
                        mIsConnected = false;
                    }
                } else {
                    LogTool.d(TAG, "updateServiceList get service connected status = " + data.m_szStatus);
                }
            }
        }).start();
    }

    /**
     * KeyAction is passed on as the "Action" extra and selects the request code.
     */
    private void executeGetCertification(final String KeyAction) {
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            LogTool.e(TAG, "Do not permit GET_ACCOUNTS");
            return;
        }
        mAccountManager = AccountManager.get(this);        
        final Account[] accounts = mAccountManager.getAccountsByType(AddAccountActivity.getAccountType(this));
        // No account of this type: the same account-creation intent as checkExistAccount is sent
        // with NEED_BIND and a provider name, and this screen closes.
        if(accounts.length == 0)
        {
            // Case 2: createaccount and NEED_BIND.
            LogTool.w(TAG, "We can't get certification - Case 2: createaccount and NEED_BIND");
            Intent intent = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.createaccount");
            intent.putExtra("NEED_BIND", true);
            intent.putExtra("PROVIDER", "iQIYI");
            startActivity(intent);
            finish();
            return;
        }
        LogTool.i(TAG, "The current user is " + accounts[0].name);

        new Thread(new Runnable() {
            @Override
            public void run() {                
                // Get auth token.
                String szToken = AccountAPI.getAuthToken(mAccountManager , null , accounts[0], AddAccountActivity.getAccountType(ConnectedServiceDetailActivity.this));
                if(szToken == null)
                {
                    // Case 3: getAuthToken from AccountManager is fail.
                    LogTool.w(TAG, "We can't get certification - Case 3");
                    return;
                }
                String site = HttpAPI.GetCurrentWebAPIServerSite(getApplicationContext( ) );
                // Describe supplies the UID that the security ticket request needs.
                HttpCommand.CallbackData data = HttpAPI.Describe(szToken , site );
                if ( data.m_szStatus == null ){
                    // Case 4: HTTP command fail.
                    LogTool.w(TAG, "We can't get certification - Case 4");
                    return ;
                }
                
                if (data.m_szStatus.equals("Ok")){
                    szUID = data.m_mapData.get("UID");

                    JSONObject json = new JSONObject( );
                    // If the put fails, the error is only logged and the ticket request still goes
                    // out.
                    try{
                        json.put("UID", szUID);
                    }catch(Exception e){
                        LogTool.e(TAG, "item executeGetCertification() Exception = " + e);
                    }

                    // Generate a security ticket
                    data = HttpAPI.getSecurityTicket(szToken , HttpAPI.getPSN( getApplicationContext( ) ) , json , site);
                    if ( data.m_szStatus == null ){
                        // Case 6: HTTP command fail.
                        LogTool.w(TAG, "We can't get certification - Case 6");
                        return ;
                    }
                    if (data.m_szStatus.equals("Ok")){
                        szFingerprint = data.m_mapData.get("Fingerprint");
                        szChallengeToken = data.m_mapData.get("ChallengeToken");

                        LogTool.i(TAG, "We can get certification!!!");
                        LogTool.d(TAG, "certification KEY_ACTION = connect, DATA_FIELD_UID = " + szUID 
                         + ", DATA_FIELD_ACCOUNTTYPE = " + szAccountType);

                        // Started for result in the target package; the request code tells
                        // onActivityResult whether this was a bind or an unbind.
                        sendIntentToService("com.qiyi.fproject.intent.action.passbind",
                                "com.qiyi.video",
                                KeyAction,
                                szUID,
                                szChallengeToken,
                                szFingerprint,
                                szAccountType,
                                KeyAction.equals("connect") ? BINDING_REQUEST_CODE : UNBINDING_REQUEST_CODE);
                    }else{
                        // A non-Ok status at either server step leads to the token refresh. A null
                        // status only logs and stops.
                        startActivityToGetToken();
                    }
                }else{
                    startActivityToGetToken();
                }
            }
            // Calls AccountAPI.invalidateAuthToken for the first account, then opens
            // RefreshFIHAuthTokenActivity with FLAG_ACTIVITY_NEW_TASK. onResume re-queries the
            // status when this screen comes back.
            private void startActivityToGetToken() {
                LogTool.i(TAG, "We can't refresh token from Service. Therefore, we open a new activity to do it.");
                AccountAPI.invalidateAuthToken(mAccountManager, null, accounts[0], AddAccountActivity.getAccountType(ConnectedServiceDetailActivity.this));
                Intent intent = new Intent(ConnectedServiceDetailActivity.this, RefreshFIHAuthTokenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }).start();
    }
    
    /**
     * Repeats the opening checks of executeGetCertification but hands back the accounts for
     * updateConnectedStatus to use.
     */
    private Account[] checkExistAccount()
    {
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            LogTool.e(TAG, "Do not permit GET_ACCOUNTS");
            return null;
        }
        mAccountManager = AccountManager.get(this);        
        final Account[] accounts = mAccountManager.getAccountsByType(AddAccountActivity.getAccountType(this));
        // Unlike executeGetCertification, this branch does not return early. The empty array is
        // still returned, and the caller stops on its length.
        if(accounts.length == 0)
        {
            // Case 2: createaccount and NEED_BIND.
            LogTool.w(TAG, "We can't get certification - Case 2: createaccount and NEED_BIND");
            Intent intent = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.createaccount");
            intent.putExtra("NEED_BIND", true);
            intent.putExtra("PROVIDER", "iQIYI");
            startActivity(intent);
            finish();
        }
        return accounts;
    }

    /**
     * Builds a package-restricted intent with the ticket data. If no activity handles it, the
     * failure is only logged, so onActivityResult never runs and the screen stays open.
     */
    public void sendIntentToService(String action, String packageName, String keyAction, String strUID, String strToken, String strFingerprint, int szAccountType, int requestCode) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.putExtra("Action" , keyAction);
        intent.putExtra("UID", strUID);
        intent.putExtra("ChallengeToken", strToken);
        intent.putExtra("Fingerprint", strFingerprint);
        intent.putExtra("AccountType", szAccountType);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LogTool.e(TAG, "sendIntentToService() no activity for " + packageName + ", Exception = " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two known request codes are logged. Every result, including unknown codes, ends
        // with finish().
        switch (requestCode){
        case BINDING_REQUEST_CODE:
            switch (resultCode){
            case RESULT_OK:
                // Reads the user-name extra from the returned data; it is not used further here.
                String username = data.getStringExtra(KEY_RESULT_IQIYI_UNAME);
                LogTool.d(TAG, getString(R.string.other_service_connecting_status_success));
                break;
            case RESULT_CANCELED:
                LogTool.d(TAG, getString(R.string.other_service_connecting_status_unsuccess));
            }
            break;
        case UNBINDING_REQUEST_CODE:
            switch (resultCode){
            case RESULT_OK:
                String username = data.getStringExtra(KEY_RESULT_IQIYI_UNAME);
                LogTool.d(TAG, getString(R.string.other_service_disconnecting_status_success));
                break;
            case RESULT_CANCELED:
                LogTool.d(TAG, getString(R.string.other_service_disconnecting_status_unsuccess));
            }
            break;
        }
        finish();
    }    

    /**
     * Builds one header row and then one row per mDetailList entry.
     */
    public class DetailServiceAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DetailServiceAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Example: with mDetailList.length == 1, there are two rows, the header and one
            // service.
            return mDetailList.length + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the header and has no item, so null is returned; every later position
            // is shifted down by one into mDetailList.
            return position == 0 ? null : mDetailList[position - 1];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not used.
            View item = mInflater.inflate(R.layout.connected_detail_service_list, null);

            if (position == 0){
                // The header shows the "open_id" intent extra, not the mOpenId value fetched by
                // Refresh.
                String openId = getIntent().getStringExtra("open_id");
                ((TextView) item.findViewById(R.id.service_name)).setText(R.string.brand_account);
                ((TextView) item.findViewById(R.id.service_desc)).setText(openId);
                item.findViewById(R.id.subscribe_btn).setVisibility(View.GONE);
            } 
            else {
                ((TextView) item.findViewById(R.id.service_name)).setText("[" + mDetailList[position - 1] + "]");
                
                // The "VIP" extra chooses the button label: true shows extend, while false or
                // missing shows subscribe.
                Boolean isVIP = Boolean.valueOf(getIntent().getBooleanExtra("VIP", false));
                if (isVIP){
                    ((Button) item.findViewById(R.id.subscribe_btn)).setText(R.string.extend_service);
                } else {
                    ((Button) item.findViewById(R.id.subscribe_btn)).setText(R.string.subscribe_service);
                }
                
                // The description text comes straight from the "deadline_value" intent extra.
                String deadlineValue = getIntent().getStringExtra("deadline_value");
                ((TextView) item.findViewById(R.id.service_desc)).setText(deadlineValue);
                item.findViewById(R.id.subscribe_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no app handles the payment URI scheme, startActivity throws
                        // ActivityNotFoundException, which is only logged.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);  
                        intent.setData(Uri.parse(SCHEMA_IQYI_PAY));  
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            LogTool.e(TAG, "subscribe no activity for payment URI, Exception = " + e);
                        }
                    }
                });
            }
            return item;
        }
    }
}
