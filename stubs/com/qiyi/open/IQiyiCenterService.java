// Stand-in for the video app's AIDL interface (com.qiyi.open.IQiyiCenterService), another app's
// service that the connected-services page binds to read the linked user's status. Only the
// members the page calls; the binder is used in-process (the service side is whoever plays the
// video app).
package com.qiyi.open;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IQiyiCenterService extends IInterface {

  void sendRequstToService(IQiyiCenterCallback callback, int requestCode, String json, String json2)
      throws RemoteException;

  abstract class Stub extends Binder implements IQiyiCenterService {
    private static final String DESCRIPTOR = "com.qiyi.open.IQiyiCenterService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IQiyiCenterService asInterface(IBinder obj) {
      return obj == null ? null : (IQiyiCenterService) obj.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
