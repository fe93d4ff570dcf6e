// Stand-in for the video app's AIDL callback (com.qiyi.open.IQiyiCenterCallback): the replies
// its center service sends back. Only the member the connected-services page implements.
package com.qiyi.open;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IQiyiCenterCallback extends IInterface {

  void sendRequstFromService(int requestCode, String json, String json2) throws RemoteException;

  abstract class Stub extends Binder implements IQiyiCenterCallback {
    private static final String DESCRIPTOR = "com.qiyi.open.IQiyiCenterCallback";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
