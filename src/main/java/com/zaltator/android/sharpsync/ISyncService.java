/*
 * Defines a cross-process contract with three calls (configure, sync and cancel), along with the
 * Binder plumbing that carries them. A caller turns an IBinder into this interface with
 * Stub.asInterface. That returns the implementation itself when it lives in the same process, and
 * otherwise wraps the binder in Proxy. Proxy writes the arguments into a Parcel in a fixed order
 * and sends them under transaction code 1, 2 or 3. Stub.onTransact reads the same fields in the
 * same order and dispatches to the concrete implementation. Both sides must agree on codes, the
 * interface token and field order, or every call misreads its data.
 */
package com.zaltator.android.sharpsync;

import android.content.SyncResult;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncService extends IInterface
{
  /**
   * Sent as transaction 1. The boolean travels as an int, 1 or 0.
   */
  public abstract void configure(int paramInt1, long paramLong, boolean paramBoolean, float paramFloat, double paramDouble, String paramString)
    throws RemoteException;

  /**
   * Sent as transaction 2. Both the SyncResult argument and the returned SyncResult may be null,
   * which is signalled by a leading int flag.
   */
  public abstract SyncResult sync(String paramString1, String paramString2, int paramInt, SyncResult paramSyncResult)
    throws RemoteException;

  /**
   * Sent as transaction 3 with a single int and no result.
   */
  public abstract void cancel(int paramInt)
    throws RemoteException;

  /**
   * A service subclasses Stub and implements the three methods. Because Stub is itself a Binder,
   * the instance can be handed to clients as their IBinder.
   */
  public static abstract class Stub extends Binder
    implements ISyncService
  {
    public static ISyncService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      // queryLocalInterface is non-null only when the binder is a local object registered under
      // this descriptor, so a same-process call skips marshalling entirely.
      IInterface iin = obj.queryLocalInterface("com.zaltator.android.sharpsync.ISyncService");
      if ((iin != null) && ((iin instanceof ISyncService))) {
        return (ISyncService)iin;
      }
      return new Proxy(obj);
    }

    /**
     * Returns true for codes 1 to 3 and for the descriptor query. Any other code goes to Binder's
     * default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      SyncResult _arg3 = null;
      switch (code)
      {
      // This is IBinder.INTERFACE_TRANSACTION. It answers a descriptor query with the interface
      // name.
      case 1598968902:
        reply.writeString("com.zaltator.android.sharpsync.ISyncService");
        return true;
      case 1:
        // Checks the token written by Proxy's writeInterfaceToken, so a parcel built for another
        // interface is rejected before any field is read.
        data.enforceInterface("com.zaltator.android.sharpsync.ISyncService");
        int _arg0 = data.readInt();

        long _arg1 = data.readLong();

        // Any non-zero int decodes as true, matching Proxy's 1/0 encoding.
        boolean _arg2 = data.readInt() != 0;

        float _arg3_1 = data.readFloat();

        double _arg4 = data.readDouble();

        String _arg5 = data.readString();

        configure(_arg0, _arg1, _arg2, _arg3_1, _arg4, _arg5);
        reply.writeNoException();
        return true;
      case 2:
        data.enforceInterface("com.zaltator.android.sharpsync.ISyncService");

        String _arg0_1 = data.readString();

        String _arg1_1 = data.readString();

        int _arg2_1 = data.readInt();
        // A presence flag of 0 means the caller passed null, so _arg3 stays null.
        if (data.readInt() != 0) {
          _arg3 = SyncResult.CREATOR.createFromParcel(data);
        }

        SyncResult _result = sync(_arg0_1, _arg1_1, _arg2_1, _arg3);
        // The no-exception header goes first because Proxy calls readException before reading the
        // result flag.
        reply.writeNoException();
        if (_result != null) {
          reply.writeInt(1);
          // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return value.
          _result.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        return true;
      case 3:
        data.enforceInterface("com.zaltator.android.sharpsync.ISyncService");
        int _arg0_2 = data.readInt();
        cancel(_arg0_2);
        reply.writeNoException();
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy
      implements ISyncService
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public void configure(int attr, long value, boolean setOrGet, float value_float, double value_double, String value_str)
        throws RemoteException
      {
        // Parcels come from a pool. The finally block returns both even when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.zaltator.android.sharpsync.ISyncService");
          _data.writeInt(attr);
          _data.writeLong(value);
          _data.writeInt(setOrGet ? 1 : 0);
          _data.writeFloat(value_float);
          _data.writeDouble(value_double);
          _data.writeString(value_str);
          // Flags 0 make this a synchronous call that blocks until the remote side replies.
          this.mRemote.transact(1, _data, _reply, 0);
          // Rethrows any exception that the remote onTransact recorded in the reply.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public SyncResult sync(String account_name, String account_type, int syncMode, SyncResult syncResult)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        SyncResult _result = null;
        try {
          _data.writeInterfaceToken("com.zaltator.android.sharpsync.ISyncService");
          _data.writeString(account_name);
          _data.writeString(account_type);
          _data.writeInt(syncMode);
          // Writes the same presence flag that onTransact checks before reading the object.
          if (syncResult != null) {
            _data.writeInt(1);
            syncResult.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }

          this.mRemote.transact(2, _data, _reply, 0);
          _reply.readException();
          // A zero flag means the service returned null, so null is passed back to the caller.
          if (0 != _reply.readInt()) {
            _result = (SyncResult)SyncResult.CREATOR.createFromParcel(_reply);
          }
          SyncResult	_RetResult = _result;

          return _RetResult;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void cancel(int syncMode)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.zaltator.android.sharpsync.ISyncService");
          _data.writeInt(syncMode);
          this.mRemote.transact(3, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
