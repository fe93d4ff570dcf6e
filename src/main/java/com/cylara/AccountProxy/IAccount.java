/*
 * Defines the two-method binder contract between a client and the account service, together with
 * its stub and proxy. On the caller's side, Proxy writes the descriptor and the arguments in a
 * fixed order into a Parcel and makes a blocking transact call. On the service side,
 * Stub.onTransact checks the descriptor, reads the arguments back in the same order and dispatches
 * to the implementation. asInterface returns the local object when the binder lives in the same
 * process, and a Proxy otherwise.
 */
package com.cylara.AccountProxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccount extends IInterface {

	public abstract static class Stub extends Binder implements IAccount {

		/**
		 * Both sides must use the same descriptor string, because enforceInterface rejects parcels
		 * written with a different token.
		 */
		private static final String DESCRIPTOR = "com.cylara.AccountProxy.IAccount";

		/**
		 * These codes link each Proxy method to its case in onTransact, so they must stay equal on
		 * both sides.
		 */
		static final int TRANSACTION_getExchangeToken = 1;

		static final int TRANSACTION_checkIfAccountExist = 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAccount asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof IAccount)) {
				return (IAccount) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IAccount {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void getExchangeToken(String requesterPkgName, String client_auth, String scope, IAccountCB cb) throws RemoteException {
				// Parcels come from a shared pool and are recycled in the finally block, even when
				// transact throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(requesterPkgName);
					_data.writeString(client_auth);
					_data.writeString(scope);
					// A null callback travels as a null binder. IAccountCB.Stub.asInterface then
					// returns null, and the service drops the request.
					_data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
					// Flags 0 make the call synchronous. readException rethrows any exception the
					// remote side wrote into the reply.
					mRemote.transact(Stub.TRANSACTION_getExchangeToken, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean checkIfAccountExist(String packageName, String accountType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeString(accountType);
					mRemote.transact(Stub.TRANSACTION_checkIfAccountExist, _data, _reply, 0);
					_reply.readException();
					// The boolean travels as an int, with 1 meaning true and 0 meaning false.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without running any method.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getExchangeToken: {
				data.enforceInterface(DESCRIPTOR);
				// The fields are read in exactly the order Proxy wrote them, so the two sides must
				// change together.
				String requesterPkgName = data.readString();
				String client_auth = data.readString();
				String scope = data.readString();
				IAccountCB callback = IAccountCB.Stub.asInterface(data.readStrongBinder());
				getExchangeToken(requesterPkgName, client_auth, scope, callback);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_checkIfAccountExist: {
				data.enforceInterface(DESCRIPTOR);
				String packageName = data.readString();
				String accountType = data.readString();
				boolean _result = checkIfAccountExist(packageName, accountType);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

	}

	public void getExchangeToken(String requesterPkgName, String client_auth, String scope, IAccountCB cb) throws RemoteException;

	public boolean checkIfAccountExist(String packageName, String accountType) throws RemoteException;

}
