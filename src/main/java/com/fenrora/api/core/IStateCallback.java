package com.fenrora.api.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fenrora.library.RemoteWrapper;

/**
 * The callbacks a download service sends to its screens (an AIDL interface): a task started,
 * its progress, an error, and the end of the queue.
 */
public interface IStateCallback extends IInterface {

	public void onStarted() throws RemoteException;

	public void onUpdated(RemoteWrapper wrapper) throws RemoteException;

	public void onError(RemoteWrapper wrapper) throws RemoteException;

	public void onFinished() throws RemoteException;

	public static abstract class Stub extends Binder implements IStateCallback {

		private static final String DESCRIPTOR = "com.fenrora.api.core.IStateCallback";

		static final int TRANSACTION_onStarted = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onUpdated = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onFinished = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IStateCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IStateCallback) {
				return (IStateCallback) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onStarted:
				data.enforceInterface(DESCRIPTOR);
				onStarted();
				break;
			case TRANSACTION_onUpdated:
				data.enforceInterface(DESCRIPTOR);
				onUpdated(data.readInt() != 0 ? RemoteWrapper.CREATOR.createFromParcel(data) : null);
				break;
			case TRANSACTION_onError:
				data.enforceInterface(DESCRIPTOR);
				onError(data.readInt() != 0 ? RemoteWrapper.CREATOR.createFromParcel(data) : null);
				break;
			case TRANSACTION_onFinished:
				data.enforceInterface(DESCRIPTOR);
				onFinished();
				break;
			default:
				return super.onTransact(code, data, reply, flags);
			}
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IStateCallback {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private void call(int code, RemoteWrapper wrapper, boolean withArg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (withArg) {
						if (wrapper != null) {
							data.writeInt(1);
							wrapper.writeToParcel(data, 0);
						} else {
							data.writeInt(0);
						}
					}
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onStarted() throws RemoteException {
				call(TRANSACTION_onStarted, null, false);
			}

			@Override
			public void onUpdated(RemoteWrapper wrapper) throws RemoteException {
				call(TRANSACTION_onUpdated, wrapper, true);
			}

			@Override
			public void onError(RemoteWrapper wrapper) throws RemoteException {
				call(TRANSACTION_onError, wrapper, true);
			}

			@Override
			public void onFinished() throws RemoteException {
				call(TRANSACTION_onFinished, null, false);
			}
		}
	}
}
