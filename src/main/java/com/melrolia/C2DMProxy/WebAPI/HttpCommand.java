/*
 * Sends one JSON request to a single URL and turns the JSON reply into a status string plus a flat
 * string map. Callers construct it with a URL, callback and HTTP method (POST by default) and add
 * body members with setFields. They then call executeSync from a background thread, or
 * executeAsync, which runs the request on a new thread and hands the result to the callback. Both
 * paths go through execute, which serializes the stored fields, sends them through
 * HttpConnectionBuilder, reads the reply with readStream and unpacks its top-level Status and Data
 * members. The field map is instance state that no run clears, so reusing an instance sends
 * earlier fields again.
 */
package com.melrolia.C2DMProxy.WebAPI;

import android.os.Looper;

import com.melrolia.C2DMProxy.Util.LogTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpCommand {

    private String m_szRequestURL = null;
    private ICallback m_iCallback = null;
    /**
     * Becomes the JSON request body; putting an existing key again replaces its value, and HashMap
     * order means members are serialized in no fixed order.
     */
    private Map<String, Object> m_mapFields = new HashMap<String, Object>();
    private String mMethod;

    public static final String HTTP_HEADER_CONTENT ="application/json";
    public static final String STATUS = "Status";
    public static final String DATA = "Data";
    public static final String NULL = "null";

    public static final String TAG = "HttpCommand";


    /**
     * Status is null when the reply had no Status member, the code was not 200, or a failure came
     * before parsing. The map is null in the last two cases; otherwise it holds Data's members, or
     * one entry keyed "Data" with an empty value when Data is missing or null.
     */
    public static class CallbackData {
        public String m_szStatus = null;
        public HashMap<String, String> m_mapData = null;

        public CallbackData(String szStatus, HashMap<String, String> mapData) {
            m_szStatus = szStatus;
            m_mapData = mapData;
        }
    }

    public static interface ICallback {
        void onComplete(CallbackData data);
    }

    public HttpCommand(String url, ICallback callback, String method) {
        m_szRequestURL = url;
        m_mapFields.clear();
        m_iCallback = callback;
        mMethod = method;
    }

    public HttpCommand(String url, ICallback callback) {
        this(url, callback, HttpConnectionBuilder.METHOD_POST);
    }

    public void setFields(String strKey, Object objValue) {
        m_mapFields.put(strKey, objValue);
    }

    /**
     * On a plain thread myLooper() returns null, which never equals the main looper, so only the
     * UI thread is refused here.
     */
    public CallbackData executeSync() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Cannot be Called from the Main Thread");
        return execute();
    }

    /**
     * One new thread per call, and the callback runs on that worker thread, so UI work inside it
     * must be posted to the main thread.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallbackData data = execute();
                m_iCallback.onComplete(data);
            }
        }).start();
    }

    /**
     * Every exception is caught and logged, and the result keeps whatever was set before the
     * failure: if Status parsed but Data was a JSON array, getJSONObject throws and you get the
     * status with a null map.
     */
    private CallbackData execute() {

        HttpConnectionBuilder connectionBuilder = new HttpConnectionBuilder(m_szRequestURL);
        JSONObject objCommand = new JSONObject();
        JSONObject objRetMsg = null;
        JSONObject objData = null;
        String szStatus = null;
        HashMap<String, String> mapData = null;
        LogTool.d(TAG, "Execute start");

        try {
            for (Map.Entry<String, Object> entry : m_mapFields.entrySet()) {
                objCommand.put(entry.getKey(), entry.getValue());
            }
            connectionBuilder.setMethod(mMethod);
            connectionBuilder.setContentType(HTTP_HEADER_CONTENT);
            connectionBuilder.setBody(objCommand.toString().getBytes());
            // Passing null means no upload progress or cancel; the body is already written when
            // connect returns.
            HttpURLConnection connector = connectionBuilder.connect(null);
            LogTool.i(TAG, "Command body " + objCommand);

            // Only 200 counts as success: a 201 or 204 reply is logged and returns null status and
            // null map.
            int retCode = connector.getResponseCode();
            if (retCode != 200) {
                LogTool.i(TAG, "Command retCode " + retCode);
                InputStream errorStream = connector.getErrorStream();
                LogTool.i(TAG, "Command errorMsg " + (errorStream != null ? readStream(errorStream) : null));
                connector.disconnect();
                return new CallbackData(szStatus, mapData);
            }
            String recvBody = readStream(connector.getInputStream());
            objRetMsg = new JSONObject(recvBody);
            LogTool.i(TAG, "objRetMsg body " + objRetMsg);
            if (objRetMsg.has(STATUS))
                szStatus = objRetMsg.getString(STATUS);
            // Android's org.json getString turns a JSON null into "null", so this test covers both
            // a JSON null and the literal text "null".
            if (objRetMsg.has(DATA) && !objRetMsg.getString(DATA).equals(NULL)) {
                objData = objRetMsg.getJSONObject(DATA);
            } else {
                objData = null;
            }
            mapData = new HashMap<String, String>();
            if (objData != null) {
                int i = 0;
                // For an empty Data object names() returns null, so the NullPointerException lands
                // in the catch and the caller gets the status with the empty map created above.
                for (; i < objData.names().length(); i++) {
                    if (!objData.isNull(objData.names().getString(i))) {
                        LogTool.d(TAG, "key = " + objData.names().getString(i) + "value = " + objData.getString(objData.names().getString(i)));
                    }
                    // getString coerces non-string values: 5 becomes "5", a nested object becomes
                    // its JSON text.
                    String value = objData.getString(objData.names().getString(i));
                    if (value != null) {
                        mapData.put(objData.names().getString(i), objData.getString(objData.names().getString(i)));
                    } else {
                        mapData.put(objData.names().getString(i), "");
                    }
                }
            } else {
                mapData.put(DATA, "");
            }

        } catch (Exception e) {
            LogTool.e(TAG, "Exception " + e.toString());
            e.printStackTrace();
        }
        LogTool.d(TAG, "Execute end");
        return new CallbackData(szStatus, mapData);
    }

    /**
     * Lines are joined without separators, so "a\nb" reads as "ab". Bytes are decoded with the
     * platform default charset, and an IOException mid-read returns whatever text was gathered.
     * Closing the reader also closes the given stream.
     */
    public static String readStream(InputStream is) {
        StringBuffer sb = new StringBuffer();
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                    new InputStreamReader(is));
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}
