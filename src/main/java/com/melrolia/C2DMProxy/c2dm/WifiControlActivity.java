/*
 * Embeds the system Wi-Fi settings screen inside this ActivityGroup and finishes with
 * RESULT_CANCELED from Back or RESULT_OK from Next. Next is enabled only while Wi-Fi reports
 * CONNECTED. The state is read in onResume and again on each connectivity-change broadcast. The
 * receiver is registered in onResume and unregistered in onPause, so updates arrive only while the
 * activity is in the foreground.
 */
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

public class WifiControlActivity extends ActivityGroup
{
  private static final String TAG = "WifiControlActivity";
  private Button m_btnNext;

  /**
   * Re-evaluates the Next button from the current Wi-Fi state rather than from the broadcast's
   * extras.
   */
  private BroadcastReceiver m_objReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String strAction = intent.getAction();
      LogTool.d("WifiControlActivity", "onReceive: strAction=" + strAction);

      if (strAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
        WifiControlActivity.this.m_btnNext.setEnabled(WifiControlActivity.this.CheckWifiConnected());
      }
    }
  };

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wifi_control);

    LinearLayout layout = (LinearLayout)findViewById(R.id.layout_wifi_control);

    Intent intent = new Intent("android.settings.WIFI_SETTINGS");
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The embedded settings activity runs under the id WifiControl in the local activity manager.
    // Its decor view is added to this layout so it appears inside this screen.
    Window window = getLocalActivityManager().startActivity("WifiControl", intent);
    layout.addView(window.getDecorView());

    Button btnBack = (Button)findViewById(R.id.button_back);
    btnBack.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        WifiControlActivity.this.setResult(RESULT_CANCELED);
        WifiControlActivity.this.finish();
      }
    });
    this.m_btnNext = ((Button)findViewById(R.id.button_next));
    this.m_btnNext.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        WifiControlActivity.this.setResult(RESULT_OK);
        WifiControlActivity.this.finish();
      }
    });
  }

  protected void onPause()
  {
    // This must stay paired with the registration in onResume, because unregistering a receiver
    // that was never registered throws.
    unregisterReceiver(this.m_objReceiver);
    super.onPause();
  }

  protected void onResume()
  {
    super.onResume();
    // The button is set before the receiver is registered, so it is correct even if no broadcast
    // arrives.
    this.m_btnNext.setEnabled(CheckWifiConnected());

    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

    registerReceiver(this.m_objReceiver, filter);
  }

  protected void onDestroy()
  {
    System.gc();
    super.onDestroy();
  }

  /**
   * Returns true only for State.CONNECTED; connecting, disconnected and unknown states all disable
   * Next.
   */
  protected boolean CheckWifiConnected() {
    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService("connectivity");

    // A null result leaves the state UNKNOWN, which counts as not connected.
    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    NetworkInfo.State state = NetworkInfo.State.UNKNOWN;

    if (networkInfo != null) {
      state = networkInfo.getState();
    }

    LogTool.d("WifiControlActivity", "CheckWifiConnected: Wifi state=" + state.toString());

    return state != NetworkInfo.State.CONNECTED ? false : true;
  }
}
