package com.melrolia.AccountProxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The account app's binder for other apps: a certification of the signed-in account, a service
 * token and service rights. Answers come through the registered IAccountProxyCB.
 */
public interface IAccountProxy extends IInterface {

	public abstract static class Stub extends Binder implements IAccountProxy {

		private static final String DESCRIPTOR = "com.melrolia.AccountProxy.IAccountProxy";

		static final int TRANSACTION_getCertification = 1;

		static final int TRANSACTION_registerCallback = 2;

		static final int TRANSACTION_unregisterCallback = 3;

		static final int TRANSACTION_getServiceToken = 4;

		static final int TRANSACTION_listServiceRights = 5;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAccountProxy asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof IAccountProxy)) {
				return (IAccountProxy) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IAccountProxy {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private void call(int code, String text, IInterface callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (code == Stub.TRANSACTION_registerCallback || code == Stub.TRANSACTION_unregisterCallback) {
						_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					} else if (code != Stub.TRANSACTION_getCertification) {
						_data.writeString(text);
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void getCertification() throws RemoteException {
				call(Stub.TRANSACTION_getCertification, null, null);
			}

			@Override
			public void registerCallback(IAccountProxyCB cb) throws RemoteException {
				call(Stub.TRANSACTION_registerCallback, null, cb);
			}

			@Override
			public void unregisterCallback(IAccountProxyCB cb) throws RemoteException {
				call(Stub.TRANSACTION_unregisterCallback, null, cb);
			}

			@Override
			public void getServiceToken(String provider) throws RemoteException {
				call(Stub.TRANSACTION_getServiceToken, provider, null);
			}

			@Override
			public void listServiceRights(String provider) throws RemoteException {
				call(Stub.TRANSACTION_listServiceRights, provider, null);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getCertification: {
				data.enforceInterface(DESCRIPTOR);
				getCertification();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				registerCallback(IAccountProxyCB.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				unregisterCallback(IAccountProxyCB.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getServiceToken: {
				data.enforceInterface(DESCRIPTOR);
				getServiceToken(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_listServiceRights: {
				data.enforceInterface(DESCRIPTOR);
				listServiceRights(data.readString());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void getCertification() throws RemoteException;

	public void registerCallback(IAccountProxyCB cb) throws RemoteException;

	public void unregisterCallback(IAccountProxyCB cb) throws RemoteException;

	public void getServiceToken(String provider) throws RemoteException;

	public void listServiceRights(String provider) throws RemoteException;
}
