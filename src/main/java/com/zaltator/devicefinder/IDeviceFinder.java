package com.zaltator.devicefinder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The device finder's binder: startSearch asks the user for the account's password and answers
 * through the registered IDeviceFinderCallback.
 */
public interface IDeviceFinder extends IInterface {

	public abstract static class Stub extends Binder implements IDeviceFinder {

		private static final String DESCRIPTOR = "com.zaltator.devicefinder.IDeviceFinder";

		static final int TRANSACTION_startSearch = 1;

		static final int TRANSACTION_registerCallback = 2;

		static final int TRANSACTION_unregisterCallback = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDeviceFinder asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof IDeviceFinder)) {
				return (IDeviceFinder) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IDeviceFinder {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void startSearch(int requestCode, String account) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestCode);
					_data.writeString(account);
					mRemote.transact(Stub.TRANSACTION_startSearch, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			private void callback(int code, IDeviceFinderCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerCallback(IDeviceFinderCallback callback) throws RemoteException {
				callback(Stub.TRANSACTION_registerCallback, callback);
			}

			@Override
			public void unregisterCallback(IDeviceFinderCallback callback) throws RemoteException {
				callback(Stub.TRANSACTION_unregisterCallback, callback);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startSearch: {
				data.enforceInterface(DESCRIPTOR);
				int requestCode = data.readInt();
				startSearch(requestCode, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				registerCallback(IDeviceFinderCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback(IDeviceFinderCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void startSearch(int requestCode, String account) throws RemoteException;

	public void registerCallback(IDeviceFinderCallback callback) throws RemoteException;

	public void unregisterCallback(IDeviceFinderCallback callback) throws RemoteException;
}
