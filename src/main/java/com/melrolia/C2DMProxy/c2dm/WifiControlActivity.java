package com.melrolia.C2DMProxy.c2dm;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;

/**
 * Hosts the system Wi-Fi settings screen inside this activity's own layout. Next is enabled only
 * while Wi-Fi is connected. Back returns result 0 (RESULT_CANCELED) and Next returns -1
 * (RESULT_OK).
 */
public class WifiControlActivity extends ActivityGroup
{
  private static final String TAG = "WifiControlActivity";
  private Button m_btnNext;

  private BroadcastReceiver m_objReceiver = new BroadcastReceiver() {
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str = paramIntent.getAction();
      LogTool.d("WifiControlActivity", "onReceive: strAction=" + str);

      if (str.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
        // Re-checks the real Wi-Fi state on every connectivity change rather than reading the
        // broadcast extras.
        WifiControlActivity.this.m_btnNext.setEnabled(WifiControlActivity.this.CheckWifiConnected());
      }
    }
  };

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.wifi_control);

    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.layout_wifi_control);

    Intent localIntent = new Intent("android.settings.WIFI_SETTINGS");
    // 67108864 is 0x04000000, Intent.FLAG_ACTIVITY_CLEAR_TOP.
    localIntent.addFlags(67108864);
    Window localWindow = getLocalActivityManager().startActivity("WifiControl", localIntent);
    localLinearLayout.addView(localWindow.getDecorView());

    Button localButton1 = (Button)findViewById(R.id.button_back);
    localButton1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View paramView) {
        WifiControlActivity.this.setResult(0);
        WifiControlActivity.this.finish();
      }
    });
    this.m_btnNext = ((Button)findViewById(R.id.button_next));
    this.m_btnNext.setOnClickListener(new View.OnClickListener() {
      public void onClick(View paramView) {
        WifiControlActivity.this.setResult(-1);
        WifiControlActivity.this.finish();
      }
    });
  }

  protected void onPause()
  {
    // Must pair with the registerReceiver in onResume. Unregistering a receiver that is not
    // registered throws IllegalArgumentException.
    unregisterReceiver(this.m_objReceiver);
    super.onPause();
  }

  protected void onResume()
  {
    super.onResume();
    // Broadcasts are not received while paused, so the button state is refreshed here before
    // listening again.
    this.m_btnNext.setEnabled(CheckWifiConnected());

    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

    registerReceiver(this.m_objReceiver, localIntentFilter);
  }

  protected void onDestroy()
  {
    System.gc();
    super.onDestroy();
  }

  protected boolean CheckWifiConnected() {
    ConnectivityManager localConnectivityManager = (ConnectivityManager)getSystemService("connectivity");

    // Type 1 is ConnectivityManager.TYPE_WIFI. A null result leaves the state UNKNOWN, which
    // counts as not connected.
    NetworkInfo localNetworkInfo = localConnectivityManager.getNetworkInfo(1);

    NetworkInfo.State localState = NetworkInfo.State.UNKNOWN;

    if (localNetworkInfo != null) {
      localState = localNetworkInfo.getState();
    }

    LogTool.d("WifiControlActivity", "CheckWifiConnected: Wifi state=" + localState.toString());

    return localState != NetworkInfo.State.CONNECTED ? false : true;
  }
}
