// Stand-in for the Fast Android Networking library (com.androidnetworking), obfuscated names.
// g: listener for a reply parsed as a JSON object.
package com.androidnetworking.f;

import com.androidnetworking.d.a;

import org.json.JSONObject;

public interface g {
  void onResponse(JSONObject response);

  void onError(a anError);
}
