/*
 * Activity base that starts and binds a download service chosen by the subclass and talks to it
 * over an AIDL interface. startDownloadService creates the callback listener once, then starts and
 * binds the service. When the connection arrives, the listener is registered and onServiceReady
 * runs; a lost connection clears the fields and calls onServiceLost. The update and getTasks
 * helpers reach the service only while bound and connected, printing any RemoteException instead
 * of throwing it. onDestroy unregisters the callback and unbinds.
 */
package com.fenrora.api.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.fenrora.library.RemoteWrapper;
import com.dravirio.log.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理器的基类
 */
public abstract class AbsDownloader extends AbsActivity {

	public final String tag = "AbsDownloader";

	
	// 标识绑定Service
	private boolean bound;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// asInterface wraps the binder in an AIDL proxy, or returns the local object when the
			// service runs in the same process.
			service = IEventsController.Stub.asInterface(binder);
			if (service != null) {

				try {
					service.registerCallback(listener);

					onServiceReady(service);

					bound = true;
				} catch (RemoteException e) {
					e.printStackTrace();
					// On a failed registration the binding is dropped and the fields cleared, so
					// later helper calls treat the service as absent.
					unbindService(connection);
					bound = false;
					service = null;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Fields are cleared and onServiceLost runs even when unregistering fails.
			if (service != null) {

				if (listener != null) {

					try {
						service.unregisterCallback(listener);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				service = null;
				bound = false;

				onServiceLost();
			}
		}
	};

	// 与Service通信的AIDL
	private IEventsController service;

	// 注册回调接口
	private IStateCallback listener;

	private void unbind() {

		// 只有绑定服务才需要解绑
		if (bound) {
			if (service != null && listener != null) {
				try {
					service.unregisterCallback(listener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			service = null;
			unbindService(connection);

			bound = false;
		}
	}

	protected abstract Class<?> getServiceClass();

	protected void onServiceReady(IEventsController service) {
		
	}

	protected void updateTask(boolean completed, long taskId) {

		if (bound) {

			if (service != null) {
				try {
					service.updateState(completed, taskId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	protected void updateTaskFlag(boolean completed,
			long taskId, boolean includeFile) {

		if (bound) {
			if (service != null) {
				try {
					service.updateStateWithFlag(completed, taskId,
							includeFile);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	protected void updateTaskList(boolean completed,
			long[] taskIds) {

		if (bound) {
			if (service != null) {
				try {
					service.updateStateArray(completed, taskIds);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected abstract IStateCallback createListener();

	public List<RemoteWrapper> getTasks(boolean done) {

		if (bound) {
			if (service != null) {
				try {
					return service.getWrappers(done);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		// Returns an empty list, never null, when unbound, not yet connected or when the remote
		// call fails.
		return new ArrayList<RemoteWrapper>(0);
	}

	@Override
	protected void onDestroy() {

		// Unregisters the callback and unbinds first; this does nothing if no binding was made.
		unbind();
		super.onDestroy();
	}

	protected void onServiceLost() {
	}

	protected void startDownloadService() {

		if (!bound) {
			// The listener is created once and reused for every later bind.
			if (listener == null) {
				listener = createListener();
			}

			Intent intent = new Intent(getApplicationContext(),
					getServiceClass());
			startService(intent);
			// bound records whether bindService accepted the request, before onServiceConnected
			// runs; service stays null until then, which is why each helper checks both.
			bound = bindService(intent, connection,
					Context.BIND_AUTO_CREATE);

			AppLog.logWarn(tag, bound ? "bind service success"
					: "bind service fail");
		}

	}
	
	protected IEventsController getService() {
		return service;
	}

}
