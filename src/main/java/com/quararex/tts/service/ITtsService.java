package com.quararex.tts.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The external TTS app's service interface (the AIDL contract TTSPlugin binds to). */
public interface ITtsService extends IInterface {

	/** Returns 0 when the task is accepted, -1 when the service needs activating, -2 or -3 when it can't speak. */
	int speak(TtsTask task) throws RemoteException;

	void stopCallerAll(String caller) throws RemoteException;

	int activate() throws RemoteException;

	abstract class Stub extends Binder implements ITtsService {
		private static final String DESCRIPTOR = "com.quararex.tts.service.ITtsService";
		static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_stopCallerAll = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_activate = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ITtsService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof ITtsService) {
				return (ITtsService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_speak:
				data.enforceInterface(DESCRIPTOR);
				int status = speak(data.readInt() != 0 ? TtsTask.CREATOR.createFromParcel(data) : null);
				reply.writeNoException();
				reply.writeInt(status);
				return true;
			case TRANSACTION_stopCallerAll:
				data.enforceInterface(DESCRIPTOR);
				stopCallerAll(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_activate:
				data.enforceInterface(DESCRIPTOR);
				int result = activate();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements ITtsService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int speak(TtsTask task) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (task != null) {
						data.writeInt(1);
						task.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_speak, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stopCallerAll(String caller) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(caller);
					remote.transact(TRANSACTION_stopCallerAll, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int activate() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_activate, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
