package com.melrolia.AccountProxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of IAccountProxy: onSuccess with the JSON answer, onFail with an error code
 * (0 no account, 1 network, 2 other).
 */
public interface IAccountProxyCB extends IInterface {

	public abstract static class Stub extends Binder implements IAccountProxyCB {

		private static final String DESCRIPTOR = "com.melrolia.AccountProxy.IAccountProxyCB";

		static final int TRANSACTION_onSuccess = 1;

		static final int TRANSACTION_onFail = 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAccountProxyCB asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof IAccountProxyCB)) {
				return (IAccountProxyCB) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IAccountProxyCB {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onSuccess(String response) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(response);
					mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onFail(int error) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(error);
					mRemote.transact(Stub.TRANSACTION_onFail, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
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
				onSuccess(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onFail: {
				data.enforceInterface(DESCRIPTOR);
				onFail(data.readInt());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void onSuccess(String response) throws RemoteException;

	public void onFail(int error) throws RemoteException;
}
