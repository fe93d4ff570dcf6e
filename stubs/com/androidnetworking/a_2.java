// Stand-in for the Fast Android Networking library (com.androidnetworking), under the obfuscated
// names the account app's AndroidNetworkingAPI imports; the library is not served. Only the
// multipart upload that the app calls: a(context, client) keeps the client, b(url) starts an
// upload, the builder takes the file part, headers and priority, and the request sends it over
// okhttp3, reports upload progress and delivers the JSON reply or the error on the main thread.
package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.b.e;
import com.androidnetworking.d.a;
import com.androidnetworking.f.g;
import com.androidnetworking.f.q;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class a_2 {

  private static OkHttpClient client = new OkHttpClient();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /** Initialises the library with the client that every later request uses. */
  public static void a(Context context, OkHttpClient okHttpClient) {
    client = okHttpClient;
  }

  /** Starts a multipart upload to url. */
  public static Upload b(String url) {
    return new Upload(url);
  }

  public static class Upload {
    private final String url;
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();

    Upload(String url) {
      this.url = url;
    }

    public Upload a(String key, File file) {
      files.put(key, file);
      return this;
    }

    public Upload a(Map<String, String> headerMap) {
      if (headerMap != null) {
        headers.putAll(headerMap);
      }
      return this;
    }

    public Upload a(e priority) {
      return this;
    }

    public Request a() {
      return new Request(this);
    }
  }

  public static class Request {
    private final Upload upload;
    private q progressListener;

    Request(Upload upload) {
      this.upload = upload;
    }

    public Request a(q listener) {
      progressListener = listener;
      return this;
    }

    /** Sends the request; the listener gets the reply as a JSON object, or the error. */
    public void a(final g listener) {
      MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
      for (Map.Entry<String, File> file : upload.files.entrySet()) {
        body.addFormDataPart(file.getKey(), file.getValue().getName(),
            RequestBody.create(MediaType.parse("application/octet-stream"), file.getValue()));
      }
      okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(upload.url)
          .post(new Counting(body.build(), progressListener));
      for (Map.Entry<String, String> header : upload.headers.entrySet()) {
        if (header.getValue() != null) {
          request.header(header.getKey(), header.getValue());
        }
      }
      client.newCall(request.build()).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException ex) {
          fail(listener, new a(0, null, ex));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          String text = response.body() != null ? response.body().string() : "";
          if (!response.isSuccessful()) {
            fail(listener, new a(response.code(), text, null));
            return;
          }
          try {
            final JSONObject json = new JSONObject(text);
            MAIN.post(new Runnable() {
              @Override
              public void run() {
                listener.onResponse(json);
              }
            });
          } catch (JSONException ex) {
            fail(listener, new a(response.code(), text, ex));
          }
        }
      });
    }

    private static void fail(final g listener, final a error) {
      MAIN.post(new Runnable() {
        @Override
        public void run() {
          listener.onError(error);
        }
      });
    }
  }

  /** Passes the body through and reports the bytes written so far. */
  private static class Counting extends RequestBody {
    private final RequestBody body;
    private final q listener;

    Counting(RequestBody body, q listener) {
      this.body = body;
      this.listener = listener;
    }

    @Override
    public MediaType contentType() {
      return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
      return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
      final long total = contentLength();
      BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
        long written;

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
          super.write(source, byteCount);
          written += byteCount;
          if (listener != null) {
            listener.onProgress(written, total);
          }
        }
      });
      body.writeTo(counting);
      counting.flush();
    }
  }
}
