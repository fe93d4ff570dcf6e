package com.zaltator.devicefinder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of IDeviceFinder: the request code and the server's JSON answer, or the failure text.
 */
public interface IDeviceFinderCallback extends IInterface {

	public abstract static class Stub extends Binder implements IDeviceFinderCallback {

		private static final String DESCRIPTOR = "com.zaltator.devicefinder.IDeviceFinderCallback";

		static final int TRANSACTION_onSuccess = 1;

		static final int TRANSACTION_onFail = 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDeviceFinderCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof IDeviceFinderCallback)) {
				return (IDeviceFinderCallback) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IDeviceFinderCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private void call(int code, int requestCode, String json) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(requestCode);
					_data.writeString(json);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onSuccess(int requestCode, String json) throws RemoteException {
				call(Stub.TRANSACTION_onSuccess, requestCode, json);
			}

			@Override
			public void onFail(int requestCode, String json) throws RemoteException {
				call(Stub.TRANSACTION_onFail, requestCode, json);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onSuccess: {
				data.enforceInterface(DESCRIPTOR);
				int requestCode = data.readInt();
				onSuccess(requestCode, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onFail: {
				data.enforceInterface(DESCRIPTOR);
				int requestCode = data.readInt();
				onFail(requestCode, data.readString());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void onSuccess(int requestCode, String json) throws RemoteException;

	public void onFail(int requestCode, String json) throws RemoteException;
}
