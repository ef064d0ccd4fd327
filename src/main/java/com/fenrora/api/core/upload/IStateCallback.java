/*
 * Defines the Binder callback contract through which the service tells a registered client that a
 * task started, succeeded, was cancelled or failed. Stub decodes calls on the client's side and
 * dispatches by transaction code, not by declaration order; Proxy encodes them on the service's
 * side. onSuccess and onFailure carry an optional RemoteWrapper, sent as a 1/0 presence flag
 * followed by its contents, and the reply echoes it back so the sender's object is refreshed in
 * place.
 */
package com.fenrora.api.core.upload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.fenrora.library.RemoteWrapper;

/**
 * 信息传递接口：本地方法
 *
 */
public interface IStateCallback extends IInterface {

	public void onStarted() throws RemoteException;

	public void onSuccess(RemoteWrapper results) throws RemoteException;

	public void onCancelled() throws RemoteException;

	public void onFailure(RemoteWrapper results) throws RemoteException;

	public static abstract class Stub extends Binder implements IStateCallback {

		private static final String DESCRIPTOR = "com.fenrora.api.core.upload.IStateCallback";
		// binder的标识

		static final int TRANSACTION_onStarted = 1;
		/**
		 * onFailure is 3 and onCancelled 4; Proxy and Stub must use these same numbers.
		 */
		static final int TRANSACTION_onSuccess = 2;
		static final int TRANSACTION_onFailure = 3;
		static final int TRANSACTION_onCancelled = 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IStateCallback interface,
		 */
		public static IStateCallback asInterface(IBinder obj) {
			// A null binder gives a null callback instead of a Proxy.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IStateCallback))) {
				return ((IStateCallback) iin);
			}
			// 返回Stub.Proxy
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onStarted: {
				data.enforceInterface(DESCRIPTOR);
				this.onStarted();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onSuccess: {
				data.enforceInterface(DESCRIPTOR);
				RemoteWrapper results = null;
				// A 0 flag means the sender passed null, and onSuccess then receives null.
				if (data.readInt() != 0) {
					results = RemoteWrapper.CREATOR
							.createFromParcel(data);
				}
				
				this.onSuccess(results);

				reply.writeNoException();
				// The object is echoed back after the call so changes made by onSuccess reach the
				// Proxy's readFromParcel.
				if (results != null) {
					reply.writeInt(1);
					results.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_onFailure: {
				data.enforceInterface(DESCRIPTOR);
				RemoteWrapper results = null;
				if (data.readInt() != 0) {
					results = RemoteWrapper.CREATOR
							.createFromParcel(data);
				}
				
				this.onFailure(results);

				reply.writeNoException();
				if (results != null) {
					reply.writeInt(1);
					results.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_onCancelled: {
				data.enforceInterface(DESCRIPTOR);
				this.onCancelled();
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * 服务端对象用Proxy接管
		 */
		private static class Proxy implements IStateCallback {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void onStarted() throws RemoteException {

				// 包裹对象
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_onStarted, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onSuccess(RemoteWrapper results) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flag 1 and the contents for a value, flag 0 alone for null, as the Stub
					// expects.
					if (results != null) {
						data.writeInt(1);
						results.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_onSuccess, data, reply, 0);
					reply.readException();
					// The Stub answers 1 only when it rebuilt an object from a flag of 1, so
					// results is non-null whenever this branch runs.
					if (0 != reply.readInt()) {
						results.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onFailure(RemoteWrapper results) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (results != null) {
						data.writeInt(1);
						results.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_onFailure, data, reply, 0);
					reply.readException();
					// Same echo as onSuccess: a 1 flag refreshes the caller's object from the
					// reply.
					if (0 != reply.readInt()) {
						results.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onCancelled() throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_onCancelled, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

		}
	}
}
