/*
 * Defines the Binder IPC contract between a controller and the upload service: control calls
 * (progress, cancel, file submission, results, file sizes) plus registration of IStateCallback
 * listeners. Stub runs on the receiving side, decoding each transaction code and calling the
 * matching abstract method. Proxy runs on the calling side and writes arguments in the exact order
 * Stub reads them. Every call is a blocking two-way transaction whose reply begins with an
 * exception marker that readException rethrows. submitFiles and notifyFileSizes also send their
 * argument back in the reply, so the caller's list or array reflects what the service left in it.
 */
package com.fenrora.api.core.upload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fenrora.api.core.BaseFileInfo;

import java.util.List;

/**
 * 下载状态控制消息机制 1、controller → service；2、service → controller
 */
public interface IEventsController extends IInterface {

	public void notifyProgress(boolean isCompleted, long taskId)
			throws RemoteException;

	public void cancel() throws RemoteException;

	public void submitFiles(java.util.List<BaseFileInfo> actions)
			throws RemoteException;

	public void notifyResult(boolean isFop, long taskId,
			boolean deleteFileTx) throws RemoteException;

	public void notifyFileSizes(boolean isFop,
			long[] taskIds) throws RemoteException;

	public void registerCallback(IStateCallback callback)
			throws android.os.RemoteException;

	public void unregisterCallback(IStateCallback callback)
			throws android.os.RemoteException;

	public static abstract class Stub extends Binder implements
			IEventsController {

		/**
		 * Both ends write and check this token; enforceInterface rejects a parcel carrying a
		 * different descriptor.
		 */
		private static final String DESCRIPTOR = "com.fenrora.api.core.upload.IEventsController";
		/**
		 * Codes start at 1, the first user transaction code Binder allows, and must agree between
		 * Stub and Proxy.
		 */
		static final int TRANSACTION_notifyProgress = 1;
		static final int TRANSACTION_cancel = 2;
		static final int TRANSACTION_submitFiles = 3;
		static final int TRANSACTION_notifyResult = 4;
		static final int TRANSACTION_notifyFileSizes = 5;
		static final int TRANSACTION_registerCallback = 6;
		static final int TRANSACTION_unregisterCallback = 7;

		/**
		 * Registering this object with its descriptor lets queryLocalInterface find it when the
		 * caller is in the same process.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IEventsController interface,
		 */
		public static IEventsController asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process the Stub itself is returned and calls skip marshalling;
			// otherwise a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IEventsController))) {
				return ((IEventsController) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers Binder's descriptor query with the interface name.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_notifyProgress: {
				data.enforceInterface(DESCRIPTOR);

				// Java evaluates arguments left to right, so the int flag is read before the long,
				// matching the Proxy's write order.
				this.notifyProgress(data.readInt() != 0, data.readLong());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				this.cancel();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_submitFiles: {
				data.enforceInterface(DESCRIPTOR);
				// The list is rebuilt from the parcel, and after the call it is written back so
				// the Proxy can copy the service's changes into the caller's list.
				java.util.List<BaseFileInfo> actions = data
						.createTypedArrayList(BaseFileInfo.CREATOR);
				this.submitFiles(actions);
				reply.writeNoException();
				reply.writeTypedList(actions);
				return true;
			}
			case TRANSACTION_notifyResult: {
				data.enforceInterface(DESCRIPTOR);

				this.notifyResult(data.readInt() != 0, data.readLong(),
						data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			// taskIds is sent back after the call, so values the service stores in the array are
			// copied into the caller's array.
			case TRANSACTION_notifyFileSizes: {
				data.enforceInterface(DESCRIPTOR);
				boolean isFop = data.readInt() != 0;
				long[] taskIds = data.createLongArray();
				this.notifyFileSizes(isFop, taskIds);
				reply.writeNoException();

				reply.writeLongArray(taskIds);
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				IStateCallback callback;
				// A binder from the same process yields the callback object itself, other binders
				// a callback Proxy, and a null binder a null callback.
				callback = IStateCallback.Stub.asInterface(data
						.readStrongBinder());

				this.registerCallback(callback);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				IStateCallback callback;

				callback = IStateCallback.Stub.asInterface(data
						.readStrongBinder());

				this.unregisterCallback(callback);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IEventsController {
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

			public void cancel() throws RemoteException {

				// Both parcels are recycled in finally, so they go back to the pool even when
				// transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_cancel, data, reply, 0);
					// Rethrows any exception the service side recorded before the reply payload.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void registerCallback(IStateCallback callback)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// 代表要传递的对象
					if (callback != null) {
						data.writeStrongBinder(callback.asBinder());
						// 传递binder对象，多进程传递对象的关键
					} else {
						// A null callback goes as a null binder, which Stub.asInterface turns back
						// into null.
						data.writeStrongBinder(null);
					}

					remote.transact(TRANSACTION_registerCallback, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void submitFiles(List<BaseFileInfo> actions)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeTypedList(actions);
					remote.transact(TRANSACTION_submitFiles, data, reply, 0);
					reply.readException();
					// Replaces the caller's list contents with the entries the service wrote back.
					reply.readTypedList(actions, BaseFileInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void notifyProgress(boolean isCompleted, long taskId)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(((isCompleted) ? (1) : (0)));
					data.writeLong(taskId);
					remote.transact(TRANSACTION_notifyProgress, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void notifyResult(boolean isFop, long taskId,
					boolean deleteFileTx) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(((isFop) ? (1) : (0)));
					data.writeLong(taskId);
					// Order isFop, taskId, deleteFileTx matches the three reads in onTransact.
					data.writeInt(((deleteFileTx) ? (1) : (0)));
					remote.transact(TRANSACTION_notifyResult, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void notifyFileSizes(boolean isFop, 
					long[] taskIds) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(((isFop) ? (1) : (0)));
					data.writeLongArray(taskIds);
					remote.transact(TRANSACTION_notifyFileSizes, data, reply,
							0);
					reply.readException();
					// Copies the service's values into taskIds in place; Parcel requires the
					// returned length to equal taskIds.length.
					reply.readLongArray(taskIds);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterCallback(IStateCallback callback)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// 代表要传递的对象
					if (callback != null) {
						data.writeStrongBinder(callback.asBinder());
						// 传递binder对象，多进程传递对象的关键
					} else {
						data.writeStrongBinder(null);
					}

					remote.transact(TRANSACTION_unregisterCallback, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

		}

	}

}
