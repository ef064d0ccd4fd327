package com.fenrora.api.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fenrora.library.RemoteWrapper;

import java.util.List;

/**
 * What a screen asks of a download service (an AIDL interface): the task lists, queueing files,
 * pausing/resuming or removing tasks, and the callback registration.
 */
public interface IEventsController extends IInterface {

	public List<RemoteWrapper> getWrappers(boolean done) throws RemoteException;

	public void reset() throws RemoteException;

	public void registerCallback(IStateCallback cb) throws RemoteException;

	public void unregisterCallback(IStateCallback cb) throws RemoteException;

	public void updateFileInfos(List<BaseFileInfo> infos) throws RemoteException;

	public void updateState(boolean completed, long id) throws RemoteException;

	public void updateStateArray(boolean completed, long[] ids) throws RemoteException;

	public void updateStateWithFlag(boolean completed, long id, boolean flag) throws RemoteException;

	public static abstract class Stub extends Binder implements IEventsController {

		private static final String DESCRIPTOR = "com.fenrora.api.core.IEventsController";

		static final int TRANSACTION_getWrappers = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_updateFileInfos = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_updateState = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_updateStateArray = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_updateStateWithFlag = IBinder.FIRST_CALL_TRANSACTION + 7;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IEventsController asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IEventsController) {
				return (IEventsController) iin;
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
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_getWrappers || code > TRANSACTION_updateStateWithFlag) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_getWrappers: {
				List<RemoteWrapper> result = getWrappers(data.readInt() != 0);
				reply.writeNoException();
				reply.writeTypedList(result);
				return true;
			}
			case TRANSACTION_reset:
				reset();
				break;
			case TRANSACTION_registerCallback:
				registerCallback(IStateCallback.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_unregisterCallback:
				unregisterCallback(IStateCallback.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_updateFileInfos:
				updateFileInfos(data.createTypedArrayList(BaseFileInfo.CREATOR));
				break;
			case TRANSACTION_updateState:
				updateState(data.readInt() != 0, data.readLong());
				break;
			case TRANSACTION_updateStateArray:
				updateStateArray(data.readInt() != 0, data.createLongArray());
				break;
			default:
				updateStateWithFlag(data.readInt() != 0, data.readLong(), data.readInt() != 0);
				break;
			}
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IEventsController {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private Parcel start() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			private void call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<RemoteWrapper> getWrappers(boolean done) throws RemoteException {
				Parcel data = start();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(done ? 1 : 0);
					remote.transact(TRANSACTION_getWrappers, data, reply, 0);
					reply.readException();
					return reply.createTypedArrayList(RemoteWrapper.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void reset() throws RemoteException {
				call(TRANSACTION_reset, start());
			}

			@Override
			public void registerCallback(IStateCallback cb) throws RemoteException {
				Parcel data = start();
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				call(TRANSACTION_registerCallback, data);
			}

			@Override
			public void unregisterCallback(IStateCallback cb) throws RemoteException {
				Parcel data = start();
				data.writeStrongBinder(cb != null ? cb.asBinder() : null);
				call(TRANSACTION_unregisterCallback, data);
			}

			@Override
			public void updateFileInfos(List<BaseFileInfo> infos) throws RemoteException {
				Parcel data = start();
				data.writeTypedList(infos);
				call(TRANSACTION_updateFileInfos, data);
			}

			@Override
			public void updateState(boolean completed, long id) throws RemoteException {
				Parcel data = start();
				data.writeInt(completed ? 1 : 0);
				data.writeLong(id);
				call(TRANSACTION_updateState, data);
			}

			@Override
			public void updateStateArray(boolean completed, long[] ids) throws RemoteException {
				Parcel data = start();
				data.writeInt(completed ? 1 : 0);
				data.writeLongArray(ids);
				call(TRANSACTION_updateStateArray, data);
			}

			@Override
			public void updateStateWithFlag(boolean completed, long id, boolean flag)
					throws RemoteException {
				Parcel data = start();
				data.writeInt(completed ? 1 : 0);
				data.writeLong(id);
				data.writeInt(flag ? 1 : 0);
				call(TRANSACTION_updateStateWithFlag, data);
			}
		}
	}
}
