/*
 * Uploads one file under the part name "file" to the picture-upload web service and reports the
 * outcome to a listener. uploadFile does all its work on a new background thread. It builds an
 * OkHttpClient with 30-second connect, read and write timeouts, passes it with the context to
 * a_2.a, and takes the URL, access token and headers from WebServiceUtils. It then chains the
 * upload call with progress and response callbacks. The listener's onSuccess or onFail is called
 * from those callbacks, not from uploadFile itself, which returns as soon as the thread starts.
 */
package com.melrolia.C2DMProxy.WebAPI;

import android.content.Context;

import com.androidnetworking.a_2;
import com.androidnetworking.b.e;
import com.androidnetworking.d.a;
import com.androidnetworking.f.g;
import com.androidnetworking.f.q;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNetworkingAPI {

  public static String TAG = "AndroidNetworkingAPI";

  public AndroidNetworkingAPI() {}

  public static void uploadFile(final Context context, final File file,
      final AndroidNetworkingAPIStatusListener androidNetworkingAPIStatusListener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).build();

        a_2.a(context, okHttpClient);

        String webServiceUrl =
            WebServiceUtils.getWebServiceUrl(context, API_Type.UPLOAD_PICTURE);
        String accessToken =
            WebServiceUtils.getAuthorization(context, API_Type.UPLOAD_PICTURE);
        // The content type given here is multipart/form-data, and the access token fetched for
        // UPLOAD_PICTURE is placed into these headers.
        Map<String, String> headers =
            WebServiceUtils.getWebServiceHeaders(context, "multipart/form-data", accessToken);

        a_2.b(webServiceUrl)
            .a("file", file)
            .a(headers)
            .a(e.HIGH)
            .a()
            .a(new q() {
              @Override
              public void onProgress(long bytesUploaded, long totalBytes) {
                LogTool.d(TAG,
                    "AndroidNetworking.upload onProgress:  bytesUploaded="+bytesUploaded+", totalBytes"+totalBytes);
              }
            }).a(new g() {
              @Override
              public void onResponse(JSONObject response) {
                LogTool.d(TAG, "AndroidNetworking.upload onResponse:" + response.toString());
                try {
                  // picture_url is only logged; if the key is missing, the JSONException is
                  // printed and onSuccess is still called, so onSuccess follows every onResponse
                  // with or without that key.
                  String picture_url = response.getString("picture_url");
                  LogTool.d(TAG, "picture_url=" + picture_url);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                androidNetworkingAPIStatusListener.onSuccess();
              }

              @Override
              public void onError(a anError) {
                LogTool.d(TAG, "AndroidNetworking.upload onError:" + anError.toString());
                anError.printStackTrace();
                // The listener receives only the error's toString text, not the error object.
                androidNetworkingAPIStatusListener.onFail(anError.toString());
              }
            });
      }
    }).start();

  }

}
