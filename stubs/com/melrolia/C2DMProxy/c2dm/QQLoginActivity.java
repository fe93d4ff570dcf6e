// Stand-in for QQ's sign-in (the QQ SDK and app are not served). The account app starts it for a
// result and reads the extras openId, access_token and refresh_token. It shows an Allow / Cancel
// prompt: Allow answers RESULT_OK with this device's QQ user id and new tokens, Cancel answers
// RESULT_CANCELED.
package com.melrolia.C2DMProxy.c2dm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class QQLoginActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    TextView prompt = new TextView(this);
    prompt.setText("QQ sign-in: allow this app to use your QQ account?");
    layout.addView(prompt);
    Button allow = new Button(this);
    allow.setId(android.R.id.button1);
    allow.setText("Allow");
    allow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SharedPreferences prefs = getSharedPreferences("qq_sign_in", MODE_PRIVATE);
        String openId = prefs.getString("open_id", null);
        if (openId == null) {
          openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
          prefs.edit().putString("open_id", openId).apply();
        }
        Intent data = new Intent();
        data.putExtra("openId", openId);
        data.putExtra("access_token", UUID.randomUUID().toString());
        data.putExtra("refresh_token", UUID.randomUUID().toString());
        setResult(RESULT_OK, data);
        finish();
      }
    });
    layout.addView(allow);
    Button cancel = new Button(this);
    cancel.setId(android.R.id.button2);
    cancel.setText("Cancel");
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    layout.addView(cancel);
    setContentView(layout);
  }
}
