// Stand-in for the vendor LunchBox app's AIDL interface (com.evenwell.lunchbox), another app's
// service that the connected-services page binds. Only the members the page calls; the binder is
// used in-process (the service side is whoever plays the LunchBox app).
package com.evenwell.lunchbox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILunchBox extends IInterface {

  void registerCallback(ILunchBoxCB cb) throws RemoteException;

  String runCommand(String command) throws RemoteException;

  String getInformation(String type) throws RemoteException;

  abstract class Stub extends Binder implements ILunchBox {
    private static final String DESCRIPTOR = "com.evenwell.lunchbox.ILunchBox";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static ILunchBox asInterface(IBinder obj) {
      return obj == null ? null : (ILunchBox) obj.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
