/*
 * Exposes a bound IDeviceFinder interface that shows a password dialog for an account and reports
 * the outcome to registered remote callbacks. startSearch runs the dialog on a new thread with its
 * own Looper and blocks the binder call until that loop quits, on success or on cancel. Dialog
 * results arrive through pwdDlgListener, go through postResult as Result messages, and
 * callbackHandler broadcasts each one to every registered callback. Broadcasting and killing the
 * shared callback list are serialized on the service instance.
 */
package com.zaltator.devicerfinder;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.melrolia.C2DMProxy.Util.LogTool;
import com.zaltator.devicefinder.IDeviceFinder;
import com.zaltator.devicefinder.IDeviceFinderCallback;

public class DeviceFinderAIDLService extends Service {
    public static final String TAG = DeviceFinderAIDLService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent){
        LogTool.d(TAG, "onBind()");
        // Every client gets the same stub, so all clients share one callback list.
        return binder;
    }

    @Override
    public void onCreate(){
        LogTool.d(TAG, "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        LogTool.d(TAG, "onDestroy()");

        // Locking on the service keeps kill from running while callbackHandler is between
        // beginBroadcast and finishBroadcast.
        synchronized (this){
            callbacks.kill();
        }

        super.onDestroy();
    }

    private DeviceFinderPswDlgListener pwdDlgListener = new DeviceFinderPswDlgListener() {
        @Override
        public void onSuccess(int requestCode, String szJsonObject) {
            LogTool.d(TAG, "DeviceFinderPswDlgListener onSuccess: requestCode=" + requestCode + ", szJsonObject=" + szJsonObject);
            postResult(requestCode, true, szJsonObject);
            // Runs on the search thread, where the dialog's handler was created; quitting its
            // Looper ends Looper.loop in startSearch, so join returns and the binder call
            // completes.
            Looper.myLooper().quit();
        }

        @Override
        public void onFail(int requestCode, String szJsonObject) {
            LogTool.d(TAG, "DeviceFinderPswDlgListener onFail: requestCode=" + requestCode + ", szJsonObject=" + szJsonObject);
            // Do not exit dialog to retry
            postResult(requestCode, false, szJsonObject);
        }
    };

    private IDeviceFinder.Stub binder = new IDeviceFinder.Stub() {
        @Override
        public void startSearch(int requestCode, String account){
            LogTool.d(TAG, "showDeviceFinderPwdDlg: account=" + account);
            // a binder thread is reused and can't prepare a second Looper, so each search loops on a thread of its own
            Thread search = new Thread(() -> {
                try {
                    Looper.getMainLooper();
                    // Must come before the dialog is built, because DeviceFinderPwdDlg creates a
                    // Handler that needs this thread's Looper.
                    Looper.prepare();

                    DeviceFinderPwdDlg pwdDialog;
                    pwdDialog = new DeviceFinderPwdDlg(getApplicationContext(), account, pwdDlgListener, requestCode);
                    // Cancelling is the only other way out of the loop; it also releases the
                    // joined binder call.
                    pwdDialog.setOnCancelListener(dialog -> Looper.myLooper().quit());
                    pwdDialog.show();

                    Looper.getMainLooper();
                    Looper.loop();
                } catch (Exception e) {
                    LogTool.e(TAG, "showDeviceFinderPwdDlg()", e);
                    e.printStackTrace();
                }
            });
            search.start();
            try {
                // If interrupted, the flag is restored and the call returns while the dialog may
                // still be open.
                search.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        @Override
        public void registerCallback(IDeviceFinderCallback callback){
            callbacks.register(callback);
        }
        @Override
        public void unregisterCallback(IDeviceFinderCallback callback){
            callbacks.unregister(callback);
        }
    };

    private RemoteCallbackList<IDeviceFinderCallback> callbacks = new RemoteCallbackList<IDeviceFinderCallback>();

    private Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            synchronized (DeviceFinderAIDLService.this){
                Result result = (Result)message.obj;
                LogTool.d(TAG, "beginBroadcast()");
                // beginBroadcast snapshots the registered callbacks; with none the count is 0 and
                // the loop is skipped.
                int callbackCount = callbacks.beginBroadcast();
                LogTool.d(TAG, "We have " + callbackCount + " callback(s) has been registed.");
                try {
                    for (int i = 0; i < callbackCount; i++){
                        if (result.success)
                            callbacks.getBroadcastItem(i).onSuccess(result.requestCode, result.json);
                        else
                            callbacks.getBroadcastItem(i).onFail(result.requestCode, result.json);
                    }
                } catch (RemoteException e){
                    LogTool.e(TAG, "executeCallback()", e);
                    e.printStackTrace();
                } finally {
                    // Each beginBroadcast must be matched by finishBroadcast, even after a
                    // RemoteException, or the next broadcast throws.
                    callbacks.finishBroadcast();
                }
                LogTool.d(TAG, "finishBroadcast()");
            }
        }
    };

    /**
     * Hands the Result from the search thread to callbackHandler's thread, where the remote
     * callbacks run.
     */
    private void postResult(int requestCode, boolean success, String json){
        synchronized (this){
            Message msg = Message.obtain();
            msg.obj = new Result(requestCode, success, json);
            callbackHandler.sendMessage(msg);
        }           
    }

    public class Result{
        public int requestCode;
        public String json;
        public boolean success;

        public Result(int requestCode, boolean success, String json){
            this.requestCode = requestCode;
            this.json = json;
            this.success = success;
        }
    }

}
