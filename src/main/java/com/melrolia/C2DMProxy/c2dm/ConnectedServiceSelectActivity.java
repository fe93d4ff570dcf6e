/*
 * Lists connectable third-party services and works out whether the signed-in account of this app's
 * account type is linked to the first provider row. onCreate binds the ILunchBox service. Once it
 * connects, the code reports "start-config" and polls the stage; when the stage is all-ready it
 * loads the provider config and the installed-app list into m_list_service. Each onResume rebuilds
 * the rows and, on a worker thread, asks HttpAPI.Refresh for the linked OpenId. If an OpenId comes
 * back, it binds IQiyiCenterService, whose replies arrive through UpdateHandler and set row 0 to
 * connected or disconnected. Tapping a disconnected row 0 runs executeGetCertification, which
 * chains token, Describe and security-ticket calls and then starts the provider's binding activity
 * for a result. The fields list, mStatusList and the loading flags are shared by the UI thread,
 * worker threads and binder callbacks.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evenwell.lunchbox.ILunchBox;
import com.evenwell.lunchbox.ILunchBoxCB;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.DataCollectionUtil;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.AccountAPI;
import com.melrolia.C2DMProxy.WebAPI.HttpAPI;
import com.melrolia.C2DMProxy.WebAPI.HttpCommand;
import com.qiyi.open.IQiyiCenterCallback;
import com.qiyi.open.IQiyiCenterService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row index 0 is the only entry that the account checks, the callbacks and updateListStatusUI ever
 * rewrite; all other rows stay as they were added.
 */
public class ConnectedServiceSelectActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext;
	private ListView m_service_ListView;
	private AccountManager m_amManager;
	private static final String TAG = "ConnectedServiceSelectActivityTAG";
	/**
	 * Values of the "code" field in the user-info reply. CODE_SUCCESS leads to the
	 * connected-and-VIP check, CODE_NonVIP to the connected-but-not-VIP check, and any other code
	 * marks row 0 disconnected.
	 */
	private static final String CODE_SUCCESS = "A00000";
	private static final String CODE_NonVIP = "Q00301";
	/**
	 * The fingerprint and challenge token are filled from the security-ticket reply in
	 * executeGetCertification. The deadline is filled from the user-info reply and is passed to
	 * the detail page.
	 */
	private String szFingerprint, szChallengeToken, szDeadlineTime;
	/**
	 * szOpenId comes from the Refresh reply; updateAccountUserInfo compares the callback's uid
	 * with it to decide whether row 0 counts as connected. szUID comes from the Describe reply.
	 */
	private String szOpenId, szUID;
	/**
	 * Despite the prefix, this is an int parsed from a string resource in onCreate and sent as the
	 * DATA_FIELD_ACCOUNTTYPE extra.
	 */
	private int szAccountType;

	/**
	 * Extra keys for the intent that opens ConnectedServiceDetailActivity from a connected row.
	 */
	public static final String KEY_OPEN_ID="open_id";
	public static final String KEY_DEADLINE_TIME="deadline_value";
	public static final String KEY_VIP="VIP";
	// intent
	public static final String KEY_SERVICE_NAME = "service";
	/**
	 * KEY_IS_CONNECTED carries one of the SERVICE_* ints. ACTION_CONNECT is also the value that
	 * makes executeGetCertification choose BINDING_REQUEST_CODE.
	 */
	public static final String KEY_IS_CONNECTED = "activated";
	public static final String ACTION_CONNECT = "connect";
	public static final String ACTION_DISCONNECT = "disconnect";

	public static final String KEY_PROVIDER_NAME = "Provider";

	/**
	 * Target of sendIntentToService. The request code chosen there tells onActivityResult which
	 * reply it is handling.
	 */
	public static final String BINDING_ACTION = "com.qiyi.fproject.intent.action.passbind";
	public static final String BINDING_PACKAGE = "com.qiyi.video";
	public static final int BINDING_REQUEST_CODE = 1234;
	public static final int UNBINDING_REQUEST_CODE = 5678;

    private static final int NEXT_BUTTON_PRESSED = 301;
    private static final int BACK_BUTTON_PRESSED = 306;

    /**
     * Message codes for UpdateHandler. The first two are posted from miQIYICallback, which runs on
     * a binder thread.
     */
    public static final int MSG_UPDATE_ACCOUNT_TELEPHONE = 1559;
    public static final int MSG_UPDATE_ACCOUNT_USER_INFO = 1560;
    public static final int MSG_UPDATE_CHECK_SERVICE_BTN = 1561;
	
	/**
	 * Created in onCreate before either service is bound, so the callbacks that post to it find it
	 * set.
	 */
	private UpdateHandler mHandler;
	
	//Input Data List
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Per-row status, parallel to list by position. It must be at least as long as list, because
	 * getView and the click listener index it with every visible position.
	 */
	private ArrayList<Integer> mStatusList = new ArrayList<Integer>();

	//Adapter
	private ServiceAdapter m_adapter;
	
	//Intent from Lunchbox
    Intent intent;
	public static final String ILUNCHBOX_CONFIG = "config";
	
	
	//LunchBox
	private ArrayList<HashMap<String, Object>> m_list_service = new ArrayList<HashMap<String, Object>>();	

    public static final String EXTRA_UI_LAYOUT = "ui_layout";
    private String testString = "{\"Status\":\"Ok\",\"Data\":{\"Name\":\"iQIYI\",\"Bundles\":[{\"Provider\":\"iQIYIXXX\",\"Package\":\"12\",\"Channel\":\"1\",\"InstanceOnPage\":true,\"UserDefined\":{\"Action\":\"com.qiyi.fproject.intent.action.passbindAAA\",\"Package\":\"com.qiyi.videoAAA\"},\"Resources\":[{\"Id\":\"8bc57cce-9e26-4739-a7ef-8de95abf5386\",\"Type\":\"apk\",\"Name\":\"AccountProxy_FIH_V1.0_5.0_6.0030.12.apk\",\"Version\":1,\"Uri\":\"http://mirror.example/apk/AccountProxy_FIH_V1.0_5.0_6.0030.12.apk/1\",\"Size\":3510935,\"Checksum\":\"AB-0A-2E-D8-2D-3A-D8-5F-E4-DD-FD-29-3A-C4-52-DC\",\"PackageName\":\"com.fihtdc.AccountProxy\",\"PackageVersionCode\":6003012,\"PackageVersionName\":\"6.0030.12\"},{\"Id\":\"cc4f32d7-e1e4-48c8-894b-fb8178504caa\",\"Type\":\"apk\",\"Name\":\"InfocusSetupWizard_FIH_V2.3_5.0_6.0020.10.apk\",\"Version\":1,\"Uri\":\"http://mirror.example/apk/InfocusSetupWizard_FIH_V2.3_5.0_6.0020.10.apk/1\",\"Size\":7166647,\"Checksum\":\"48-9E-A6-31-62-A3-74-0D-03-55-F6-96-B7-16-1E-CF\",\"PackageName\":\"com.fihtdc.InfocusSetupWizard10\",\"PackageVersionCode\":6002010,\"PackageVersionName\":\"6.0020.10\"}]},{\"Provider\":\"iQIYIZZZ\",\"Package\":\"12\",\"Channel\":\"1\",\"InstanceOnPage\":true,\"UserDefined\":{\"Action\":\"com.qiyi.fproject.intent.action.passbind\",\"Package\":\"com.qiyi.video\"},\"Resources\":[{\"Id\":\"8bc57cce-9e26-4739-a7ef-8de95abf5386\",\"Type\":\"apk\",\"Name\":\"AccountProxy_FIH_V1.0_5.0_6.0030.12.apk\",\"Version\":1,\"Uri\":\"http://mirror.example/apk/AccountProxy_FIH_V1.0_5.0_6.0030.12.apk/1\",\"Size\":3510935,\"Checksum\":\"AB-0A-2E-D8-2D-3A-D8-5F-E4-DD-FD-29-3A-C4-52-DC\",\"PackageName\":\"com.fihtdc.AccountProxy\",\"PackageVersionCode\":6003012,\"PackageVersionName\":\"6.0030.12\"},{\"Id\":\"cc4f32d7-e1e4-48c8-894b-fb8178504caa\",\"Type\":\"apk\",\"Name\":\"InfocusSetupWizard_FIH_V2.3_5.0_6.0020.10.apk\",\"Version\":1,\"Uri\":\"http://mirror.example/apk/InfocusSetupWizard_FIH_V2.3_5.0_6.0020.10.apk/1\",\"Size\":7166647,\"Checksum\":\"48-9E-A6-31-62-A3-74-0D-03-55-F6-96-B7-16-1E-CF\",\"PackageName\":\"com.fihtdc.InfocusSetupWizard\",\"PackageVersionCode\":6002010,\"PackageVersionName\":\"6.0020.10\"}]}]}}";
    private String testString2 = "com.melrolia.AccountProxy:INSTALLED;com.melrolia.InfocusSetupWizard:INSTALLED";
    /**
     * When false, onResume shows one hard-coded row. When true, rows come from the m_list_service
     * entries whose enable value is "true". Tapping a disconnected row other than 0 toggles this
     * flag.
     */
    public Boolean ENABLE_LUNCHBOX_UPDATE = false;
    private boolean VIPmember = false;
    // Here for show foot bar
    private boolean enable_foot_bar = false ;
    private Button nextBtn,backBtn;
    private ViewGroup vFootbar;
	//2.0 Provider parsing 
	public static final String KEY_PROVIDER_BUNDLES = "Bundles";
	public static final String KEY_PROVIDER_ENABLE = "enable";
	public static final String KEY_PROVIDER_RESOURCES = "Resources";
	public static final String KEY_PROVIDER_APK_PACKAGENAME = "PackageName";
	public static final String KEY_PROVIDER_APK_INSTALLED = "INSTALLED";
	public static final String KEY_PROVIDER_USERDEFIND = "UserDefined";
	public static final String KEY_PROVIDER_PACKAGE = "Package";
	public static final String KEY_PROVIDER_ACTION = "Action";
	//2.0 LunchBox Intent:com.evenwell.lunchbox get information from jsonString
	public static final String ILUNCHBOX_STATUS = "Status";
	public static final String ILUNCHBOX_STAGE = "stage";
	public static final String ILUNCHBOX_APPLIST = "app-list";
	public static final String ILUNCHBOX_ALL_READY = "all-ready";
	public static final String ILUNCHBOX_NOT_READY = "not-ready";

	//One key connection for 2cent connection.
	public static final String INTENT_FROM_OOBE_ACTION = "com.hmdglobal.appstore.lite.AccountProxy.action.service_setup";
	private static final String BINDING_IQIYI_SERVICE_NAME = "com.qiyi.open.QiyiCenterService";
	private static final String BINDING_IQIYI_PACKAGE_NAME = "com.qiyi.video";
	public static final String KEY_RESULT_IQIYI_UNAME = "KEY_RESULT_IQIYI_UNAME";

	/**
	 * Gates for the loading dialog. checkLoadingFinished hides the dialog once both callback
	 * replies have been handled, or at once when Null_OpenID says no account query will follow.
	 * onResume resets all three.
	 */
	boolean hasTelephoneResult =false; 
	boolean hasUserInfoResult = false;
	boolean Null_OpenID = false;
	
	/**
	 * Row status values. SERVICE_STATUS_UNKNOWN is only ever passed to updateListStatusUI, which
	 * stores it as SERVICE_DISCONNECTED.
	 */
	public static final int SERVICE_DISCONNECTED = 0;
	public static final int SERVICE_CONNECTED = 1;
	public static final int SERVICE_STATUS_UNKNOWN = 2;
	//Lunchbox BINDER
	private ILunchBox mService = null;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Parsed once per creation. A resource value that is not a number would throw
		// NumberFormatException here.
		szAccountType = Integer.parseInt(getApplicationContext().getResources().getString(R.string.account_type_id_no));
		Intent i = getIntent();		
		LogTool.d(TAG, "onCreate i.getAction()=" + i.getAction());
		// The no-page action starts the connect flow in the background and calls finish, but
		// creation continues below. The handler, the ILunchBox binding and the views are therefore
		// still set up.
		if(i.getAction().equals("com.hmdglobal.appstore.lite.AccountProxy.action.connect_thirdparty_service_no_page"))
		{
			LogTool.d(TAG, "onCreate connect_thirdparty_service_no_page:  PROVIDER=" + i.getStringExtra("PROVIDER"));
			executeGetCertification(ACTION_CONNECT);
			finish();			
		} 
		// Besides showing the foot bar, this action changes what a tap on a connected row does and
		// whether onActivityResult passes RESULT_OK back.
		if(i.getAction().equals(INTENT_FROM_OOBE_ACTION))
		{
			enable_foot_bar = true;
		} 
		LogTool.d(TAG,"enable_foot_bar" +enable_foot_bar);
		mHandler = new UpdateHandler(this);
		//LunchBox
		bindlunchboxService();
		initView();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		//IQiyi Loading
		showDialog(DIALOG_LOADING, null);
		// Reset so that results from an earlier resume do not count toward hiding this load's
		// dialog.
		hasTelephoneResult =false;
		hasUserInfoResult = false;	
		Null_OpenID = false;
		list.clear();
		mStatusList.clear();
		// In the default mode one row is added, and updateServiceList starts the account check at
		// once. In update mode the rows are rebuilt from m_list_service, and the account check
		// waits for compareService to call updateServiceList.
		if (ENABLE_LUNCHBOX_UPDATE == false){
	       list.add("iQIYI".toString());
	       mStatusList.add(SERVICE_DISCONNECTED);
	       updateServiceList();
		} else{
            for (int i = 0; i < m_list_service.size(); i++) {
               // Enable flags are stored as strings, so they are compared with equals("true") and
               // not as booleans.
               if (m_list_service.get(i).get("enable").equals("true")){
                   list.add(m_list_service.get(i).get("Provider").toString());
               }
               mStatusList.add(SERVICE_DISCONNECTED);
            }
		}
        // Hide the loading dialog after 20 seconds at the latest
        new Thread(new Runnable() {
			@Override
			public void run() {
				try {
						Thread.sleep(1000*20);

						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								hideDialog(DIALOG_LOADING);					}

						});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
    protected void onStop() {
	    super.onStop();
	    // The IQiyiCenterService binding is dropped whenever the activity stops. The next onResume
	    // binds it again if Refresh returns a non-empty OpenId.
	    unbindIQiYiService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The ILunchBox binding lasts from onCreate to onDestroy. unbindIQiYiService is a no-op
		// here if onStop already released that binding.
		unbindlunchboxService();
        unbindIQiYiService();
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// The foot-bar buttons report to the caller: next gives RESULT_OK and back gives
		// RESULT_CANCELED, and both finish the activity.
		if (v.getId() == R.id.next_btn){
			setResult(Activity.RESULT_OK);
			finish();
		} else if (v.getId() == R.id.back_btn) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	public void initView(){
		// The adapter reads list and mStatusList at draw time, so later changes show only after
		// notifyDataSetChanged.
		setContentView(R.layout.activity_lunch_box_select_service);
		m_service_ListView = (ListView) findViewById(R.id.connected_select_service_list);
        m_adapter = new ServiceAdapter(this);
        m_service_ListView.setAdapter(m_adapter);
        m_service_ListView.setOnItemClickListener(servicelistClickListener);
      //Foot Bar next and back
		vFootbar = (ViewGroup) findViewById(R.id.authenticator_first_foot_bar);
		// The foot bar is shown only in the INTENT_FROM_OOBE_ACTION flow; otherwise it is removed
		// from the layout with GONE.
		if (vFootbar != null) {
			if (enable_foot_bar){
				vFootbar.setVisibility(View.VISIBLE);
			} else {
				vFootbar.setVisibility(View.GONE);
			}
		}
		nextBtn = (Button) findViewById(R.id.next_btn);
		backBtn = (Button) findViewById(R.id.back_btn);
        nextBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this); 
	}

	/**
	 * Routes taps by row status. A disconnected row 0 starts the connect flow and sends a
	 * data-collection event. Any other disconnected row only flips ENABLE_LUNCHBOX_UPDATE. A
	 * connected row opens the detail page, except in the INTENT_FROM_OOBE_ACTION flow, where it is
	 * only logged.
	 */
	private AdapterView.OnItemClickListener servicelistClickListener
			= new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mStatusList.get(position) == SERVICE_DISCONNECTED){
		          if (position == 0){
		              executeGetCertification(ACTION_CONNECT);
		              DataCollectionUtil.doDataCollectSendEvent(TAG,getApplicationContext(),3134, 31023, "");
		          } else {
		        	  LogTool.d(TAG,"You click disable position");
		        	  // Nothing is redrawn here; the new mode takes effect at the next list
		        	  // rebuild in onResume or compareService.
		        	  ENABLE_LUNCHBOX_UPDATE  = !ENABLE_LUNCHBOX_UPDATE;
		          }
	        } else { //if had been connected, go to detail page
		        if (getIntent().getAction().equals(INTENT_FROM_OOBE_ACTION)){
	               LogTool.d(TAG,"position" + " "+ position +" status = " + mStatusList.get(position) +"is been connected");
		      } else {
			      // The detail page gets this row's status and label, together with the OpenId,
			      // deadline and VIP flag from the last account check.
			      Intent i = new Intent();				
				  i.setClass(ConnectedServiceSelectActivity.this, ConnectedServiceDetailActivity.class);
				  i.putExtra(KEY_IS_CONNECTED, mStatusList.get(position));
				  i.putExtra(KEY_SERVICE_NAME, list.get(position));
				  i.putExtra(KEY_OPEN_ID, szOpenId);
				  i.putExtra(KEY_DEADLINE_TIME, szDeadlineTime);
				  i.putExtra(KEY_VIP,VIPmember);
				  startActivity(i);
		      }
	        } 
		}
	
	};
	/**
	 * Registered with ILunchBox when the connection comes up. Both methods only log, and they post
	 * to the UI thread because binder calls arrive on a binder thread.
	 */
	private final ILunchBoxCB.Stub mCallback = new ILunchBoxCB.Stub() {

		@Override
		public void success(final String type) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					LogTool.d(TAG,"service report [" + type + "] success" );
				}
			});
		}
		
		@Override
		public void failure(final String type, final String cause, final String detail) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					LogTool.d(TAG,"service report [" + type + "] failed due to " + cause + " " + "(" + detail + ")" );
				}
			});
		}			
	};
	/**
	 * On connect, the order is: register the callback, send "start-config", read Status (which is
	 * only logged), then read the stage. The stage reply drives all further config loading.
	 */
	private ServiceConnection mlunchboxServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ILunchBox.Stub.asInterface(service);
			try {
				LogTool.d(TAG,"onServiceConnected");
				mService.registerCallback(mCallback);
				//Report status to LunchBox 
				runCommand("start-config");
				getInformation(ILUNCHBOX_STATUS);

				getInformation(ILUNCHBOX_STAGE);
			} catch (RemoteException ex) {
				ex.printStackTrace();
			} 
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the binder stops nothing that is already queued; a pending
			// keepTrackingStage poll will still call getInformation.
			mService = null;
			LogTool.d(TAG,"onServiceDisconnected");
		}
	};

	//IQiyi Binder
	private IQiyiCenterService mIQiyiServer;
	/**
	 * Request code 14 carries the user-info JSON and 15 the telephone JSON. Each is posted to
	 * UpdateHandler, so parsing and list changes run on the main thread.
	 */
	private IQiyiCenterCallback miQIYICallback  = new IQiyiCenterCallback.Stub(){
		 @Override
		    public void sendRequstFromService(int requestCode, String json, String json2) {
		        LogTool.d(TAG, " sendRequstFromService:" + json);
		        if (requestCode == 14) {
		        	Message msg = mHandler.obtainMessage(MSG_UPDATE_ACCOUNT_USER_INFO);
		        	msg.obj = json;
		        	mHandler.sendMessage(msg);
		        }
		        if (requestCode == 15) {
		        	Message msg = mHandler.obtainMessage(MSG_UPDATE_ACCOUNT_TELEPHONE);
		        	msg.obj = json;
		        	mHandler.sendMessage(msg);
		        }
		    }
	};
	/**
	 * Once connected, both queries are sent. The replies come back through miQIYICallback, and the
	 * dialog can close only after both have been handled.
	 */
	private ServiceConnection miQIYIServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name,IBinder service){
			mIQiyiServer = IQiyiCenterService.Stub.asInterface(service);
			if (mContext == null) return;
			queryAccountTelephone();
			queryAccountUserInfo();

	   }
		@Override
	    public void onServiceDisconnected(ComponentName name) {
	        // With the reference cleared, unbindIQiYiService skips its unbindService call.
	        mIQiyiServer = null;
        }
	};
	public void bindlunchboxService() {
		LogTool.d(TAG,"bindlunchboxService");
		// The action is limited to one package with setPackage, so the bind has an explicit target
		// as bindService requires on recent Android versions.
		Intent i = new Intent();
		i.setPackage("com.evenwell.lunchbox");
		i.setAction("com.evenwell.lunchbox.ILunchBox");
		bindService(i, mlunchboxServiceConn, Context.BIND_AUTO_CREATE);
	}
		
	public void unbindlunchboxService() {
		unbindService(mlunchboxServiceConn);
	}

	/**
	 * Reads one info type from ILunchBox and sends any non-null reply to parsingJSONData. A
	 * RemoteException is logged; a JSONException from parsing only prints its stack trace, so a
	 * bad config leaves m_list_service as it was.
	 */
	private void getInformation(String type) {
		try {
			String info = mService.getInformation(type);
			LogTool.d(TAG,"getInformation ="+ type +" = " + info);
			if (info != null) {
				parsingJSONData(info,type);
			} else {
				// A null reply matters only for the config type, which falls back to
				// updateContentProvider. A null reply for any other type is ignored.
				if (type == ILUNCHBOX_CONFIG){
			        updateContentProvider();
				}
			}
		} catch (RemoteException ex) {
			LogTool.d(TAG,"getInformation " + type + "Catch RemoteException e = " +ex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    private void runCommand(String command) {
		try {
			String ret = mService.runCommand(command);
			LogTool.d(TAG,"runCommand "+ command +" = " + ret);
		} catch (RemoteException ex) {
			LogTool.d(TAG,"runCommand " + command +"Catch RemoteException e = " +ex);
		}
    }
	
	private void parsingJSONData(String JSonString, String type) throws JSONException  {
		// Dispatch: config goes to parsingService, stage to checkLunchBoxStage and app-list to
		// compareService. Status and unknown types are only logged.
		switch (type) {
		case ILUNCHBOX_CONFIG:
				parsingService(JSonString);
			break;
		case ILUNCHBOX_STATUS:
			LogTool.d(TAG,"Status= " + JSonString);
			break;
		case ILUNCHBOX_STAGE:
				checkLunchBoxStage(JSonString);
			break;
		case ILUNCHBOX_APPLIST:
			compareService(JSonString);
		    break;   
		default:
			LogTool.d(TAG,"default info = " + JSonString);
		}
	}

	private void checkLunchBoxStage(String JSonString){
		// Not all ready: keep polling the stage
		LogTool.d(TAG,"stage= " + JSonString);
		// Only "all-ready" moves on. The config is read before the app list because compareService
		// walks the m_list_service entries that parsingService builds.
		if (JSonString.equals(ILUNCHBOX_ALL_READY)){
			getInformation(ILUNCHBOX_CONFIG);
			getInformation(ILUNCHBOX_APPLIST);
		} else if (JSonString.equals(ILUNCHBOX_NOT_READY)){
			Toast.makeText(mContext, R.string.no_service_enable_message, Toast.LENGTH_LONG).show();
			keepTrackingStage();
		} else { //UNKNOW Stage
			LogTool.d(TAG,"UnKnow LunchBox Stage");
			Toast.makeText(mContext, R.string.no_service_enable_message, Toast.LENGTH_LONG).show();
			keepTrackingStage();
		}
	}
	
	private void keepTrackingStage() {
		// Each call sleeps 2000 ms on a new thread and then re-reads the stage on the UI thread.
		// The isFinishing check ends the chain after the activity is closing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
						Thread.sleep(1000*2);

						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (isFinishing()) return;
								getInformation(ILUNCHBOX_STAGE);
							}

						});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void parsingService(String JSonString) throws JSONException{
		//2.0 parsing all provider
	   JSONObject jObject = new JSONObject(JSonString);
	   String status = null;
	   if (jObject.has(ILUNCHBOX_STATUS)) {
		   status = jObject.getString(ILUNCHBOX_STATUS);
	   }
	   JSONObject jData = jObject.getJSONObject("Data");
	   String name = null;
	   if (jData.has("Name")) {
		   name = jData.getString("Name");
	   }
	   JSONArray Bundles = null;
	   if (jData.has(KEY_PROVIDER_BUNDLES)) {
		   Bundles = jData.getJSONArray(KEY_PROVIDER_BUNDLES);
	   }
	   // With no Bundles array, the loop body never runs and m_list_service is left unchanged.
	   for (int i = 0; Bundles != null && i < Bundles.length(); i++) {
		   JSONObject jObject5 = (JSONObject)Bundles.get(i);
		   HashMap<String, Object> map = new HashMap<String, Object>();
		   // Each bundle must have a "Provider" string, or getString throws and the rest of the
		   // parse is abandoned.
		   map.put(KEY_PROVIDER_NAME, jObject5.getString(KEY_PROVIDER_NAME));
		   map.put("Name", name);
		   map.put("Status", status);
		   // Every provider starts disabled; compareService may later flip it to "true".
		   map.put(KEY_PROVIDER_ENABLE, "false"); //Default Disable
		   String userDefined = null;
		   if (jObject5.has(KEY_PROVIDER_USERDEFIND)) {
			   // UserDefined is a nested object; org.json's getString returns its JSON text, which
			   // is parsed again just below.
			   userDefined = jObject5.getString(KEY_PROVIDER_USERDEFIND);
		   }
		   LogTool.d(TAG, "UserDefined String:" + userDefined);
		   JSONObject jUserDefind = null;
		   String strAction;
		   if (userDefined != null) {
			    jUserDefind = new JSONObject(userDefined);
			    if (jUserDefind != null) {
				    if (jUserDefind.has(KEY_PROVIDER_ACTION)) {
				        strAction = jUserDefind.getString(KEY_PROVIDER_ACTION);
				        LogTool.d(TAG,"Action = " + strAction);
				        map.put(KEY_PROVIDER_ACTION, strAction);
				    }
				    else {
					    LogTool.d(TAG,"No Action label");
				    }
				    if (jUserDefind.has(KEY_PROVIDER_PACKAGE)) {
				       String strPackage = jUserDefind.getString(KEY_PROVIDER_PACKAGE);
				       LogTool.d(TAG,"Package = " + strPackage);
				       map.put(KEY_PROVIDER_PACKAGE,strPackage);
				    }
				    else
				       LogTool.d(TAG,"No Package label");
			    }
		   }
		   JSONArray Resources = null;
		   JSONObject jResource = null;
		   ArrayList<String> packageList = new ArrayList<String>();
		   if (jObject5.has(KEY_PROVIDER_RESOURCES)) {
			   Resources = jObject5.getJSONArray(KEY_PROVIDER_RESOURCES);
		   }
		   if (Resources != null) {
			    // Each resource must have a "Type". Only "apk" resources are collected, and each
			    // of those must carry a PackageName.
			    for (int j = 0;j < Resources.length(); j++) {
			    	jResource = (JSONObject)Resources.get(j);
			    	String strType = jResource.getString("Type");
				    if (strType.equals("apk")){
				       String strPackageName = jResource.getString(KEY_PROVIDER_APK_PACKAGENAME);
				       LogTool.d(TAG,"PackageName = " + strPackageName);
				       packageList.add(strPackageName);
				    }
			    }
		   }
		   else 
			    LogTool.d(TAG,"LunchBox JSON Resources = null");
		   // The collected package names become the set that checkServiceEnable requires to be
		   // installed.
		   map.put(KEY_PROVIDER_RESOURCES,packageList);
		   // On a first parse, inserting at index i is the same as appending. If the list already
		   // holds entries, the new maps go in front of them.
		   m_list_service.add(i, map);
		   LogTool.d(TAG,"m_list_service = "  + m_list_service);
	   }
	}
	
	/**
	 * The app list is semicolon-separated "package:STATE" entries. For example,
	 * "com.melrolia.AccountProxy:INSTALLED;com.melrolia.InfocusSetupWizard:INSTALLED" splits into two
	 * entries. Enable flags only change from "false" to "true" here. Visible rows are rebuilt from
	 * m_list_service only when ENABLE_LUNCHBOX_UPDATE is set.
	 */
	private void compareService(String JSonString){
		// A string with no semicolon becomes one entry, so the matching below still runs against
		// it.
		String[] lines = JSonString.split(";"); //Package Installed Status
		//Compare each service to find which ones are enabled
		for (int i = 0; i < m_list_service.size(); i++){
			   // This local list holds the provider's apk package names and hides the row-label
			   // field inside the loop. After the loop, list refers to the field again.
			   ArrayList<String> list = (ArrayList<String>) m_list_service.get(i).get(ConnectedServiceSelectActivity.KEY_PROVIDER_RESOURCES);
			   //check all apk service enable or disable
	    	   if (checkServiceEnable(list,lines))
	    		   m_list_service.get(i).put(KEY_PROVIDER_ENABLE, "true");
			   LogTool.d(TAG,"Enable = " + m_list_service.get(i).get(ConnectedServiceSelectActivity.KEY_PROVIDER_ENABLE));
		}
        // In update mode mStatusList gets one entry for every provider, enabled or not, while list
        // gets only the enabled labels.
        if (ENABLE_LUNCHBOX_UPDATE){
            list.clear();
            mStatusList.clear();
            for (int i = 0; i < m_list_service.size(); i++) {
               if (m_list_service.get(i).get("enable").equals("true")){
                   list.add(m_list_service.get(i).get("Provider").toString());
               }
               mStatusList.add(SERVICE_DISCONNECTED);
            }
        }
       // Runs in both modes, so in the default mode the account check starts a second time once
       // the app list arrives.
       updateServiceList();
	}
	
	// A service is enabled only if every one of its packages is listed and marked INSTALLED
	private boolean checkServiceEnable(ArrayList<String> packageList, String[] apkList){
		// Worked example: packageList [A, B] with apkList ["A:INSTALLED", "B:PENDING"]. A matches
		// an entry that contains INSTALLED, so it passes. B matches without INSTALLED, so the
		// method returns false. An empty packageList returns true. Matching uses contains, so a
		// package name found inside a longer entry counts as a match.
		boolean enable = true;
		boolean hadInstalled = false;
		LogTool.d(TAG,"apkList = " + apkList + ",packageList = " + packageList);
		for (int i = 0; i < packageList.size(); i++) {
			String packageName = packageList.get(i);
			hadInstalled = false;
			for (int j = 0; j < apkList.length; j++) {
				if (apkList[j].toString().contains(packageName)){
					hadInstalled = true;
					if(apkList[j].toString().contains(KEY_PROVIDER_APK_INSTALLED)) {
						LogTool.d(TAG,packageName + "had been install," + apkList[j].toString());
						hadInstalled = true;
					} else {
						LogTool.d(TAG,"Package Status " + apkList[j].toString());
						hadInstalled = false;
					}
						// Forcing j to the array length ends the inner loop at the first entry
						// that mentions the package; later entries for the same package are
						// ignored.
						j = apkList.length;//out the for loop
				}
			}
			if (!hadInstalled) {
				enable = false;
				break; //If one of the packages is missing or not installed, leave the loop
			}
		}		
		return enable;
	}


    private Account[] checkExistAccount(){
		// Returns null without the GET_ACCOUNTS permission. With no account of this app's type, it
		// starts the create-account flow with NEED_BIND and PROVIDER extras, finishes, and returns
		// the empty array. Callers stop on either result.
		if (ActivityCompat.checkSelfPermission(ConnectedServiceSelectActivity.this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			LogTool.e(TAG, "Do not permit GET_ACCOUNTS");
			return null;
		}
		m_amManager = AccountManager.get(this);
        Account[] accounts = m_amManager.getAccountsByType(AddAccountActivity.getAccountType(this));
        if(accounts.length == 0)
        {
        	LogTool.w(TAG, "We can't get certification - Case 2: createaccount and NEED_BIND");
			Intent i = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.createaccount");
			i.putExtra("NEED_BIND", true);
			i.putExtra("PROVIDER", "iQIYI");
			startActivity(i);
			finish();
        	return accounts;
        }
        return accounts;
    }

	private void updateServiceList(){
		// In update mode, an empty provider list ends the activity with a toast before any account
		// work starts.
		if(m_list_service.isEmpty() && ENABLE_LUNCHBOX_UPDATE){
            Toast.makeText(mContext, R.string.no_service_enable_message, Toast.LENGTH_LONG).show();
            finish();
            return;
		}

		Account[] accounts = checkExistAccount();
		if (accounts == null)
			return;
		if (accounts.length == 0)
			return;

    	// Only the first account of the type is ever used, here and in executeGetCertification.
    	LogTool.i(TAG, "The current user is " + accounts[0].name);
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The token and web calls run on this worker thread because they are network
					// requests.
					String accessToken = AccountAPI.getAuthToken(m_amManager,
						null,
						accounts[0],
						AddAccountActivity.getAccountType(ConnectedServiceSelectActivity.this));
					
					if(accessToken == null)
					{
						LogTool.w(TAG, "updateServiceList get access Token fail");

						// Each early failure sets Null_OpenID, so checkLoadingFinished can close
						// the dialog without waiting for callbacks that will never come.
						Null_OpenID = true;
						checkLoadingFinished();
						return;
					}
									  
					HttpCommand.CallbackData c_updatelist = 
						HttpAPI.Refresh(accessToken,"1",HttpAPI.GetCurrentWebAPIServerSite(getApplicationContext()));

					if (c_updatelist.m_szStatus == null){
						LogTool.w(TAG, "updateServiceList get service connected status fail");

						Null_OpenID = true;
						checkLoadingFinished();
						return;
					}
					if (c_updatelist.m_szStatus.equals("Ok")){
						LogTool.d(TAG, "connection status = Ok");
						// A missing OpenId and an empty OpenId both end in the not-linked branch
						// below, because szOpenId starts as "".
						szOpenId = "";
						if(c_updatelist.m_mapData.get("OpenId") == null){
						    LogTool.w(TAG, "updateServiceList get service connected OpenId = null ");

						    Null_OpenID = true;
						}
						else{
							szOpenId = c_updatelist.m_mapData.get("OpenId") ;
						}
						// A non-empty OpenId clears Null_OpenID and binds IQiyiCenterService. The
						// checkLoadingFinished call below then leaves the dialog up until both
						// replies arrive.
						if (!"".equals(szOpenId)){
							LogTool.d(TAG, "connected service JSON = " + c_updatelist.m_mapData);
							Null_OpenID = false;
							//if already have openID then connected to iqiyi accountserver to confirm vip or non vip
							bindIQiYiService();
						}
						else
						{
							LogTool.d(TAG, "F Account had not connected with any iQIYI account");

							Null_OpenID = true;//no need to query iqiyi account again

							// Row 0 is marked disconnected. updateListStatusUI repeats the write
							// and posts the adapter refresh to the UI thread, because this code
							// runs on a worker thread.
							mStatusList.set(0, 0);
							updateListStatusUI(SERVICE_DISCONNECTED);

						}

						checkLoadingFinished();
					}
					else
					{
						LogTool.d(TAG, "updateServiceList get service connected status = " + c_updatelist.m_szStatus);

						Null_OpenID = true;

						mStatusList.set(0, 0);
						updateListStatusUI(SERVICE_DISCONNECTED);

						checkLoadingFinished();
					}
				}//end of thread
			}).start();
		}
	}

	private void updateContentProvider(){
		// Reads every row of this table and, for each row read, updates the row with _ID 1. The
		// same update is therefore repeated once per row returned.
		String table = "ConnectedServiceStatus";	

		Cursor cursor = null;
		ContentResolver resolver = getContentResolver();		
		cursor = resolver.query(Uri.parse("content://com.hmdglobal.appstore.lite.AccountProxy.providers.AccountProxyContentProvider/" + table), null, null, null, null);
		
		if(cursor != null)
		{
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs and nothing is updated.
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false)
			{
				LogTool.d(TAG, "Connected Service Status table field1(ID):" + cursor.getString(0) + ", field2(Status):" + cursor.getString(1));
				String result = cursor.getString(1);
				String where = "_ID=?";
				String selectionArgs[] = {"1"};//iQIYI
				ContentValues values = new ContentValues();
				//2.0 updateContentProvider UI
				if (getApplicationContext().getResources().getBoolean(R.bool.config_SSO_enable)){
					if (mStatusList.get(0) == SERVICE_CONNECTED){
				   		values.put("CONNECTED_SERVICE_STATUS", true);
				     } else {
				           values.put("CONNECTED_SERVICE_STATUS", false);
				     }
				} else { //Force to show Connected Status
					values.put("CONNECTED_SERVICE_STATUS", true);
				}
				int c_result = getContentResolver().update(Uri.parse("content://com.hmdglobal.appstore.lite.AccountProxy.providers.AccountProxyContentProvider/" + table), 
						                                   values,
						                                   where, 
						                                   selectionArgs);							       								      
				LogTool.d(TAG, " CONNECTED_SERVICE_STATUS result = " + c_result); 
				
				cursor.moveToNext();			
			}
			cursor.close();
		}
	}

	private void executeGetCertification(final String KeyAction)
	{
		// Same permission and account checks as checkExistAccount. The chain then runs on a worker
		// thread: auth token, then Describe (which gives the UID), then a security ticket built
		// from the UID JSON and PSN (which gives the fingerprint and challenge token), then
		// sendIntentToService.
		if (ActivityCompat.checkSelfPermission(ConnectedServiceSelectActivity.this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			LogTool.e(TAG, "Do not permit GET_ACCOUNTS");
			return;
		}
		m_amManager = AccountManager.get(this);
        final Account[] accounts = m_amManager.getAccountsByType(AddAccountActivity.getAccountType(this));
        if(accounts.length == 0)
        {
        	LogTool.w(TAG, "We can't get certification - Case 2: createaccount and NEED_BIND");
			Intent i = new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.createaccount");
			i.putExtra("NEED_BIND", true);
			i.putExtra("PROVIDER", "iQIYI");
			startActivity(i);
			finish();
        	return;
        }
		
		LogTool.i(TAG, "The current user is " + accounts[0].name);
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					String accessToken = AccountAPI.getAuthToken(m_amManager,
						null,
						accounts[0],
						AddAccountActivity.getAccountType(ConnectedServiceSelectActivity.this));
					// A null token or a null status at any step ends the thread with only a
					// warning log. The caller is not told.
					if(accessToken == null)
					{
						LogTool.w(TAG, "We can't get certification - Case 3");
						return;
					}
									  
					String serverSite = HttpAPI.GetCurrentWebAPIServerSite(getApplicationContext());
					HttpCommand.CallbackData describe_result = 
									  HttpAPI.Describe(accessToken,serverSite);
					
					if(describe_result.m_szStatus == null)
					{
						LogTool.w(TAG, "We can't get certification - Case 4");
						return;
					}
					
					// A Describe status other than "Ok" skips the ticket request and falls through
					// to startActivityToGetToken.
					if(describe_result.m_szStatus.equals("Ok"))
					{
						szUID = describe_result.m_mapData.get("UID");
						
					    JSONObject json = new JSONObject(); 
					    try { 
					    	json.put("UID", szUID); 
					    } catch (Exception e) {
					    	LogTool.e(TAG, "item executeGetCertification() Exception = " + e);
					    }						
						HttpCommand.CallbackData c_ticket_result = 
								HttpAPI.getSecurityTicket(accessToken,
										HttpAPI.getPSN(getApplicationContext()),
										json,
										serverSite);
								
								
									if(c_ticket_result.m_szStatus == null)
									{
										LogTool.w(TAG, "We can't get certification - Case 6");						
										return;
									}
										
									
									// A ticket status other than "Ok" also falls through to
									// startActivityToGetToken.
									if(c_ticket_result.m_szStatus.equals("Ok"))
									{
										szFingerprint = c_ticket_result.m_mapData.get("Fingerprint");
										szChallengeToken = c_ticket_result.m_mapData.get("ChallengeToken");
										
										LogTool.i(TAG, "We can get certification!!!");
										
										// This log prints the extra key names for the token and
										// fingerprint, not their values.
										LogTool.d(TAG, "certification KEY_ACTION = " + ACTION_CONNECT + ", DATA_FIELD_UID = " + szUID + 
												", DATA_FIELD_CHALLENGETOKEN = " + DATA_FIELD_CHALLENGETOKEN +
												", DATA_FIELD_FINGERPRINT = " + DATA_FIELD_FINGERPRINT + 
												", DATA_FIELD_ACCOUNTTYPE = " + szAccountType);
										//connect iQIYI Service NOT Check status first
										sendIntentToService(BINDING_ACTION, BINDING_PACKAGE, KeyAction, szUID, szChallengeToken, szFingerprint, szAccountType, (KeyAction.equals(ACTION_CONNECT))?BINDING_REQUEST_CODE:UNBINDING_REQUEST_CODE);
										return;
									}
					 }
					 
					 startActivityToGetToken();
		         }

			// Invalidates the account's token through AccountAPI, then opens
			// RefreshFIHAuthTokenActivity in a new task to get a new one.
			private void startActivityToGetToken() {
				LogTool.i(TAG, "We can't refresh token from Service. Therefore, we open a new activity to do it.");
				AccountAPI.invalidateAuthToken(m_amManager,null,
							accounts[0],
							AddAccountActivity.getAccountType(ConnectedServiceSelectActivity.this));
				Intent i = new Intent(ConnectedServiceSelectActivity.this, RefreshFIHAuthTokenActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}

		}).start();
		}
	}


	private void sendIntentToService(String action, String
										packageName, String actionValue, String uid,
									 String challengeToken, String fingerprint, int
			                                 accountType, int requestCode) {
		// The target is found by action and package. The five DATA_FIELD_* extras carry the action
		// value, UID, challenge token, fingerprint and account type.
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		intent.putExtra(DATA_FIELD_ACTION, actionValue);
		intent.putExtra(DATA_FIELD_UID, uid);
		intent.putExtra(DATA_FIELD_CHALLENGETOKEN, challengeToken);
		intent.putExtra(DATA_FIELD_FINGERPRINT, fingerprint);
		intent.putExtra(DATA_FIELD_ACCOUNTTYPE, accountType);
		try {
			// The result comes back to onActivityResult with the same request code. If no activity
			// matches, the failure is only logged and no result arrives.
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			LogTool.e(TAG, "sendIntentToService() no activity for " + packageName + ", Exception = " + e);
		}
	}


	/**
	 * Extra keys shared by sendIntentToService and the binding activity it starts.
	 */
	public static final String DATA_FIELD_ACTION = "Action";
	public static final String DATA_FIELD_UID = "UID";
	public static final String DATA_FIELD_CHALLENGETOKEN = "ChallengeToken";
	public static final String DATA_FIELD_FINGERPRINT = "Fingerprint";
	public static final String DATA_FIELD_ACCOUNTTYPE = "AccountType";
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Only the INTENT_FROM_OOBE_ACTION flow passes RESULT_OK back. In any other flow the
		// caller gets Activity's default result, RESULT_CANCELED, unless a foot-bar button set one
		// earlier.
		boolean oneStepDone = getIntent().getAction().equals(INTENT_FROM_OOBE_ACTION);
		switch(requestCode) {
            //Connected back and OneStep, finish current and setResult
	        case BINDING_REQUEST_CODE:
	            if (resultCode == RESULT_OK) {
            	    data.getStringExtra(KEY_RESULT_IQIYI_UNAME);
				    if (oneStepDone) //If OneKeyConnection
					    setResult(Activity.RESULT_OK);
	            }
			    break;
			 //Get Connection status back
			 case UNBINDING_REQUEST_CODE:
                if (resultCode == RESULT_OK){
            	    data.getStringExtra(KEY_RESULT_IQIYI_UNAME);
					if (oneStepDone) //If OneKeyConnection
				        setResult(Activity.RESULT_OK);
				}
			    break;
			 default:
			    break;
		}
        // Every returned result, whatever its request code or result code, closes this activity.
        finish();//One StepConnect
	}
	
	// Connect to Service (iQiyi) to check Service & Account
	public void bindIQiYiService() {
		// The explicit component names the provider's center service. If the bind fails, no
		// queries are sent, and the dialog waits for the 20-second timer.
		Intent clintent = new Intent();
		clintent.setComponent(new ComponentName(BINDING_IQIYI_PACKAGE_NAME,
				            BINDING_IQIYI_SERVICE_NAME));
		bindService(clintent, miQIYIServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void unbindIQiYiService() {
        // Unbinds only after a connection callback has delivered the binder. Clearing the field
        // first makes the second call (onStop, then onDestroy) a no-op.
        if (mIQiyiServer != null) {
            mIQiyiServer = null;
            unbindService(miQIYIServiceConnection);          
        }
    }
	private void queryAccountUserInfo() {
		try{
			// Request code 14 with empty payloads. The answer arrives asynchronously through
			// miQIYICallback, not as a return value.
			mIQiyiServer.sendRequstToService(miQIYICallback,
                                   14, "", "");
		} catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    private void queryAccountTelephone() {
    	try  {
    		// Request code 15 asks for the telephone reply, which is handled by
    		// updateAccountTelephone.
    		mIQiyiServer.sendRequstToService(miQIYICallback,
                                       15, "", "");
		} catch (RemoteException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Built in onCreate, so it runs on the main thread's looper. It reaches the activity through a
	 * WeakReference and drops messages once the activity is gone or finishing.
	 */
	private class UpdateHandler extends Handler{
        private WeakReference<ConnectedServiceSelectActivity> mWeakReference;

        public UpdateHandler(ConnectedServiceSelectActivity activity){
        	mWeakReference = new WeakReference<>(activity);
        }
		
		@Override
		public void handleMessage(Message message){
			super.handleMessage(message);
			ConnectedServiceSelectActivity activity = mWeakReference.get();
			if (activity == null || activity.isFinishing()) return;
			switch(message.what){
              case MSG_UPDATE_ACCOUNT_TELEPHONE:
			      // message.obj is the raw JSON string from the callback.
			      activity.updateAccountTelephone(message.obj.toString());
			      break;
              case MSG_UPDATE_ACCOUNT_USER_INFO:
			      activity.updateAccountUserInfo(message.obj.toString());
			      break;
			  default:
			      break;
			}
		}
		
	}
    
	private class QueryAccountTelephoneResponse {
        /**
         * JSON field names read from the callback replies.
         */
        public static final String TELEPHONE = "telephone";
    }
    
    private class QueryAccountUserInfoResponse {
        public static final String CODE = "code";
        public static final String UID = "uid";
        public static final String TYPE_ID = "type_id";
        public static final String LEVEL_ID = "level_id";
        public static final String STATUS = "status";
        public static final String PAY_VALUE = "pay_type";
        public static final String GROW_VALUE = "grow_value";
        public static final String CREATE_DATE = "create_time";
        public static final String DEADLINE = "deadline";
    }

    public void checkLoadingFinished() {
		// The dialog is hidden when both replies have been handled, or when Null_OpenID says none
		// will come. Otherwise the call does nothing.
		if ((hasUserInfoResult && hasTelephoneResult) || Null_OpenID) {
		    hideDialog(DIALOG_LOADING);
		}
	}
	
    public void updateAccountTelephone(String json){
	    try {
		    // The reply is counted before parsing, so a malformed telephone reply still lets the
		    // dialog close. The number is only logged.
		    hasTelephoneResult =true;
		    checkLoadingFinished();
		    JSONObject obj = new JSONObject(json);
			String telephone = obj.getString(QueryAccountTelephoneResponse.TELEPHONE);
			LogTool.d("ConnectedServiceSelectActivityTAG", "Tel:" + telephone);
		} catch (JSONException e) {
			LogTool.d(TAG, "updateAccountTelephone catch JSON exception");
			e.printStackTrace();
		}
	}
	
	public void updateAccountUserInfo(String json){
		try {
			// The reply is counted before parsing, for the same reason as in
			// updateAccountTelephone.
			hasUserInfoResult = true;
		    checkLoadingFinished();
		    
			JSONObject obj = new JSONObject(json);
			String ret = obj.getString(QueryAccountUserInfoResponse.CODE);
			if (CODE_SUCCESS.equals(ret)) {
				if (obj != null) {
			        for (int i = 0;i < obj.names().length(); i++) {
				        if (!obj.isNull(obj.names().getString(i))) {
					        LogTool.d(TAG, "key = " + obj.names().getString(i) + "value = " +
							     obj.getString(obj.names().getString(i)));
				        }
			        }
			     }
				// In the success branch, create_time, uid and deadline must all be present. A
				// missing one throws into the catch block, which marks row 0 disconnected, and
				// szDeadlineTime keeps any earlier value.
				String create_date = obj.getString(QueryAccountUserInfoResponse.CREATE_DATE);
				String uid = obj.getString(QueryAccountUserInfoResponse.UID);
				szDeadlineTime = obj.getString(QueryAccountUserInfoResponse.DEADLINE);
				// Worked example: code A00000 with uid equal to szOpenId gives row 0 connected and
				// VIPmember true; a uid that does not match gives disconnected.
				if (uid.equals(szOpenId)) {
							mStatusList.set(0, SERVICE_CONNECTED);
							VIPmember = true;
							LogTool.d(TAG,"Login iQIYI account is equal connected account");
							updateListStatusUI(SERVICE_CONNECTED);
				} else{
					mStatusList.set(0, SERVICE_DISCONNECTED);
					VIPmember = false;
					LogTool.d(TAG,"Login iQIYI account is not equal connected account");
					updateListStatusUI(SERVICE_DISCONNECTED);
				}
			} else if (CODE_NonVIP.equals(ret)) {
				if (obj != null) {
			        for (int i = 0;i < obj.names().length(); i++) {
				        if (!obj.isNull(obj.names().getString(i))) {
					        LogTool.d(TAG, "key = " + obj.names().getString(i) + "value = " +
							     obj.getString(obj.names().getString(i)));
				        }
			        }
			     }
					// Code Q00301 with a matching uid gives connected with VIPmember false. A uid
					// that does not match gives disconnected.
					if (obj.getString(QueryAccountUserInfoResponse.UID).equals(szOpenId)) {//OnLine
						mStatusList.set(0, SERVICE_CONNECTED);
						VIPmember = false;
						LogTool.d(TAG,"Login iQIYI account is equal connected account but not VIP");
						updateListStatusUI(SERVICE_CONNECTED);//ONLINE
						} else {
							mStatusList.set(0, SERVICE_DISCONNECTED);
							VIPmember = false;
	                        LogTool.d(TAG,"Login iQIYI account is not equal connected account and not VIP");
	                        updateListStatusUI(SERVICE_DISCONNECTED);//OFFLINE
	                    }
		     } else{
				// Any other code is sent as SERVICE_STATUS_UNKNOWN, which updateListStatusUI
				// stores as disconnected.
				LogTool.d(TAG, "error code:" + obj.getString(QueryAccountUserInfoResponse.CODE));
				VIPmember = false;
                mStatusList.set(0, SERVICE_DISCONNECTED);
                updateListStatusUI(SERVICE_STATUS_UNKNOWN);
			}
		} catch (JSONException e) {
			LogTool.d(TAG, "updateAccountUserInfo catch JSON exception");
			mStatusList.set(0, SERVICE_DISCONNECTED);
			updateListStatusUI(SERVICE_DISCONNECTED);
			e.printStackTrace();
		}
	}

	public void updateListStatusUI(int status){
        
	    // Row 0 is written on the caller's thread. The adapter refresh and the content-provider
	    // update are posted to the UI thread.
	    if (status != SERVICE_STATUS_UNKNOWN){
	    	mStatusList.set(0, status);
	    }
	    else{
		    mStatusList.set(0, SERVICE_DISCONNECTED);
	    }
        this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_adapter.notifyDataSetChanged();
				// Keeps the ConnectedServiceStatus table in step with row 0 after every status
				// change.
				updateContentProvider();
			}

		});
	}

    
	public class ServiceAdapter extends BaseAdapter {
		
        private LayoutInflater s_inflater; 
        
        public ServiceAdapter(Context context)
        {
 
            s_inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // The count follows list, so mStatusList entries past list's length are never drawn.
            return list.size();      
        }

        @Override
        public Object getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup arg2)
        {
            // A new row view is inflated on every call; convertView is not reused.
            View v = s_inflater.inflate(R.layout.oobe_service_list, null);
            intent = getIntent();
            int layout = intent.getIntExtra(EXTRA_UI_LAYOUT, 0);
            TextView service_name = (TextView) v.findViewById(R.id.service_name);
            //2.0 Provider Name Hint
            service_name.setText("[" + list.get(position) + "]");
                // Any status other than SERVICE_CONNECTED gets the disconnected icon and text.
                if (mStatusList.get(position) == SERVICE_CONNECTED) {
                    ImageView enableView = (ImageView) v.findViewById(R.id.connected_img);
                    enableView.setImageResource(R.drawable.connected_icon);
                    
                	TextView service_desc = (TextView) v.findViewById(R.id.service_desc);
                    service_desc.setText(R.string.other_service_connection_status_connected);
                } else{
                	ImageView enableView = (ImageView) v.findViewById(R.id.connected_img);
                	enableView.setImageResource(R.drawable.login_to_connect_icon);
                	TextView service_desc = (TextView) v.findViewById(R.id.service_desc);
                	service_desc.setText(R.string.other_service_connection_status_disconnected);
                }
            
            return v;
	    }
	
	}
}
