// Stand-in for the vendor LunchBox app's AIDL callback (com.evenwell.lunchbox): the reports the
// LunchBox service sends back. Only the members the connected-services page implements.
package com.evenwell.lunchbox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILunchBoxCB extends IInterface {

  void success(String type) throws RemoteException;

  void failure(String type, String cause, String detail) throws RemoteException;

  abstract class Stub extends Binder implements ILunchBoxCB {
    private static final String DESCRIPTOR = "com.evenwell.lunchbox.ILunchBoxCB";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
