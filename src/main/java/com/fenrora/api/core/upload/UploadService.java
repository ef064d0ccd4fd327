/*
 * Runs as a bound Android service that uploads a queue of UploadTask objects one at a time, each
 * through its own HttpUploader. Clients register IStateCallback objects through the binder, submit
 * or remove tasks, and receive every state change via RemoteCallbackList broadcasts. startNextTask
 * picks the next task with selectTask and findRunnableTask. The uploader's callbacks (onFileReady,
 * onError, reportProgress, updateFileSize) move tasks between states and trigger the next pick,
 * mostly on new threads. currentTask and the tasks list are shared across binder, receiver and
 * worker threads. Subclasses store and restore data through the onTasks* hooks and turn finished
 * files into results with importFile.
 */
package com.fenrora.api.core.upload;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.fenrora.AnyviewApp;
import com.fenrora.api.ContextHolder;
import com.fenrora.api.DownloadInfo;
import com.fenrora.api.SdcardListener;
import com.fenrora.api.core.BaseFileInfo;
import com.fenrora.api.core.DownloadFileInfo;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.CrashHandler;
import com.fenrora.core.util.SdcardStatusMonitor;
import com.fenrora.library.RemoteWrapper;
import com.fenrora.networks.NetworkManager;
import com.fenrora.networks.NetworkTask;
import com.dravirio.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class UploadService extends Service implements UploadCallback,
		StatusListener {

	public static class UploadTask extends DownloadFileInfo {

		String tempPath;

		private HttpUploader executor;

		public UploadTask(DownloadInfo info) {
			super(info);
		}

		/**
		 * Each call replaces any earlier executor. isIdle() reports true until this runs and again
		 * after releaseExecutor or detachExecutor.
		 */
		HttpUploader createExecutor(UploadService service) {
			executor = new HttpUploader(service, this);
			return executor;
		}

		void releaseExecutor(boolean removed) {
			if (executor != null) {
				executor = null;
			}
		}

		public String getTempPath() {
			return tempPath;
		}

		public void setTempPath(String tempPath) {
			// When the temp path changes to a different value, the old temp file is deleted first,
			// so a task never leaves more than one temp file behind.
			if (!TextUtils.isEmpty(this.tempPath)) {
				if (!tempPath.equals(this.tempPath)) {
					File file = new File(this.tempPath);
					if (file.exists()) {
						file.delete();
					}
				}
			}
			this.tempPath = tempPath;
		}

		void detachExecutor() {
			executor = null;
		}

		boolean isIdle() {
			return executor == null;
		}
	}

	String logTag = "DataTransService";

	/**
	 * Guards lastTaskId so that concurrent nextTaskId calls see each other's results.
	 */
	private final Object idLock = new Object();

	private long lastTaskId;

	private final List<DownloadFileInfo> completedTasks = new ArrayList<DownloadFileInfo>();
	/**
	 * A synchronized LinkedList. Iteration and multi-step checks still lock on tasks explicitly,
	 * as findTaskById and selectTask do.
	 */
	private final List<UploadTask> tasks = Collections
			.synchronizedList(new LinkedList<UploadTask>());

	private final RemoteCallbackList<IStateCallback> callbacks = new RemoteCallbackList<IStateCallback>();

	private boolean stopWhenIdle = false;
	/**
	 * 结束了所有任务
	 */
	private boolean idle = false;

	private boolean networkAvailable = true;

	/**
	 * Reacts to connectivity changes, but does work only when the availability actually flips. On
	 * reconnect, a task still marked 2 goes through onTaskStateChanged; otherwise the next task is
	 * scheduled.
	 */
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null) {
				if (info.isConnected()) {
					AppLog.logWarn(logTag, "network connected: "
							+ networkAvailable);
					if (!networkAvailable) {
						networkAvailable = true;
						AppLog.logWarn(logTag, "The count of task: "
								+ tasks.size());
						if (tasks.size() > 0) {
							UploadTask wrapper = currentTask;
							if (wrapper == null) {
								AppLog.logWarn(logTag,
										"current wrapper is null");
								scheduleNext();
							} else {
								AppLog.logWarn(
										logTag,
										"state of wrapper: "
												+ wrapper.getState());
								if (wrapper.getState() == 2) {
									onTaskStateChanged(wrapper);
								} else {
									scheduleNext();
								}
							}
						}
					}
					AppLog.logWarn(logTag, "network is connected once");
				} else {
					AppLog.logWarn(logTag, "network is disconnected ");
					// networkAvailable is cleared before onTaskStateChanged runs, so the
					// startNextTask call inside it does nothing while offline.
					networkAvailable = false;

					UploadTask task = currentTask;
					if (task != null && task.getState() == 2) {
						onTaskStateChanged(task);
					}

					onTasksUpdated(tasks);
					notificationManager.cancelAll();
				}
			} else {// if not available networks.
				AppLog.logWarn(logTag, "no network available");
				networkAvailable = false;

				onTasksUpdated(tasks);
				notificationManager.cancelAll();
			}
		}
	};

	/**
	 * Given to CrashHandler as the default uncaught-exception handler. On release it lets the
	 * subclass save tasks, stops the service and kills the process.
	 */
	private final ContextHolder exitHandler = new ContextHolder() {
		@Override
		public Context getContext() {
			return getApplicationContext();
		}

		@Override
		public void release() {
			onTasksUpdated(tasks);
			stopSelf();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	private UploadTask currentTask;

	private RemoteWrapper currentWrapper;

	private NotificationManager notificationManager;

	private final Binder binder = new IEventsController.Stub() {
		@Override
		public void registerCallback(IStateCallback callback) {
			if (callback != null) {
				callbacks.register(callback);
			}
		}

		@Override
		public void unregisterCallback(IStateCallback callback) {
			if (callback != null) {
				callbacks.unregister(callback);
			}
		}

		@Override
		public void cancel() {
			// Passes null to the hook; LocalService's override ignores the argument. State 9 is
			// then broadcast with an empty wrapper.
			onTasksAdded(null);
			broadcastState(9, null);

			if (tasks.size() > 0) {
				startNextTask(-1);
			}
		}

		@Override
		public void submitFiles(List<BaseFileInfo> list) {
			if (list.size() > 0) {
				for (final BaseFileInfo wrapper : list) {
					AppLog.logWarn(logTag, "href: " + wrapper.getHref());
					// Lookup is by getId(), while new tasks get a fresh task id from nextTaskId().
					// A task already queued and not in state 2 is reset to state 1.
					final UploadTask task = findTaskById(wrapper.getId());
					if (task == null) {
						wrapper.setTaskId(nextTaskId());
						tasks.add(new UploadTask(wrapper));
					} else if (task.getState() != 2) {
						task.setState(1);
					}
				}
				int index = -1;

				if (currentTask != null) {
					index = indexOf(currentTask);
					AppLog.logVerbose(logTag, "current state: "
							+ currentTask.getState());
				} else {
					AppLog.logVerbose(logTag, "It have not current task");
				}
				// The scan starts at the current task's position, or at index -1 (treated as 0)
				// when there is no current task.
				startNextTask(index);
			}
		}

		@Override
		public void notifyProgress(boolean result, long taskId) {
			// A true result refers to a finished task in completedTasks; a false one refers to a
			// queued task, which onTaskStateChanged moves to its next state.
			if (result) {
				final DownloadFileInfo info = findCompletedById(taskId);
				if (info != null) {
					onTaskCompleted(info);
				}
			} else {
				final UploadTask task = findTaskByTaskId(taskId);

				AppLog.logVerbose("===========================================>iscompleted taskid."
						+ task);
				if (task != null) {
					onTaskStateChanged(task);
				}
			}

			onTasksUpdated(tasks);
		}

		@Override
		public void notifyResult(boolean result, long id, boolean delete) {
			if (result) {
				onTaskRemoved(completedTasks, id, delete);
			} else {
				final UploadTask task = findTaskByTaskId(id);
				if (task != null) {
					deleteTaskFiles(task);

					tasks.remove(task);

					if (currentTask == null) {
						scheduleNext();
					}
				}
			}
		}

		@Override
		public void notifyFileSizes(boolean removed, long[] itemIds) {
			if (removed) {
				onTasksRemoved(itemIds);
			} else if (itemIds.length != 0) {
				final ArrayList<UploadTask> holders = new ArrayList<UploadTask>(
						itemIds.length);
				for (long id : itemIds) {
					UploadTask holder = findTaskByTaskId(id);
					if (holder != null) {
						holders.add(holder);

						deleteTaskFiles(holder);
					}
				}
				tasks.removeAll(holders);
				if (currentTask == null) {
					scheduleNext();
				}
			}
		}
	};

	private final SdcardListener sdcardListener = new SdcardListener() {
		@Override
		public void onSdcardStatusChanged(boolean secondSdcard) {
			notificationManager.cancelAll();
		}
	};

	/**
	 * 开始执行下一个任务
	 */
	private synchronized void startNextTask(int index) {
		if (networkAvailable) {
			AppLog.logVerbose(logTag, "start get a task...");
			final UploadTask taskInfo = selectTask(index);
			if (taskInfo != null && taskInfo.getState() != 2) {
				currentTask = taskInfo;
				AppLog.logWarn(logTag, "get task and start UPLOAD...");
				taskInfo.setState(2);
				currentWrapper = new RemoteWrapper(taskInfo);
				// currentWrapper is replaced here, so progress and size reports that follow go to
				// the new task.
				taskInfo.createExecutor(this).upload("");
				broadcastState(2, taskInfo);
			} else if (taskInfo == null) {
				notificationManager.cancelAll();
			}
		}
	}

	/**
	 * 广播上传任务状态
	 */
	private void broadcastState(int state, DownloadInfo task) {
		// Every state reaches clients through onFailure, carried in a fresh wrapper whose state
		// field tells them which state it is.
		if (task == null) {
			task = new RemoteWrapper();
		}

		RemoteWrapper wrapper = new RemoteWrapper(task);
		wrapper.setState(state);
		synchronized (callbacks) {
			try {
				final int N = callbacks.beginBroadcast();
				try {
					for (int i = 0; i < N; i++) {
						callbacks.getBroadcastItem(i).onFailure(wrapper);
					}
				} finally {
					callbacks.finishBroadcast();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取下一个可以执行的任务。</br> 如果没有任务，需要结束自己
	 * 
	 * @param currentIndex
	 *            当前任务的索引，从0开始
	 */
	private UploadTask selectTask(int currentIndex) {
		UploadTask wrapper;
		idle = false;
		synchronized (tasks) {
			if (tasks.size() == 0) {
				currentTask = null;

				idle = true;
				notifyStopped();
				if (stopWhenIdle) { // 没有任务了,决定了结束Service
					stopSelf();
				}
				wrapper = null;
			} else {
				wrapper = currentTask;
				if (wrapper == null || wrapper.getState() != 2) {
					// Any index of -1 or below is replaced by the current task's position, which
					// is itself -1 when there is none.
					if (currentIndex <= -1) {
						currentIndex = indexOf(wrapper);
					}
					AppLog.logWarn(logTag, "current task index in: "
							+ currentIndex);
					wrapper = findRunnableTask(currentIndex);
				} else if (wrapper.isIdle()) {
					AppLog.logWarn(logTag, "It has UPLOADing task...");
					wrapper.setState(1);
				}
			}
		}
		return wrapper;
	}

	/**
	 * 获取一个等待的任务并返回它。</n> 从index遍历到tasks.size()，如果与它匹配（WAITING），则返回此任务；否则
	 * 继续从0、遍历到index直到匹配。
	 */
	private UploadTask findRunnableTask(int index) {
		final List<UploadTask> tasks = this.tasks;
		final int len = tasks.size();
		AppLog.logWarn(logTag, "It is tasks count: " + tasks.size());
		if (len != 1) {
			UploadService.UploadTask wrapper;
			if (index == -1)
				index = 0;

			for (int i = index; i < len; i++) {
				wrapper = tasks.get(i);
				int state = wrapper.getState();
				AppLog.logWarn(logTag, "This task's state is " + state);
				if (state == 1) {
					return wrapper;
				}
			}

			if (index != 0) {
				// Caps the second pass so that an index beyond the list end cannot read past it.
				if (index > len)
					index = len;
				for (int i = 0; i < index; i++) {
					wrapper = tasks.get(i);
					int state = wrapper.getState();
					AppLog.logWarn(logTag, "This task's state is " + state);
					if (state == 1) {
						return wrapper;
					}
				}
			}
			return null;
		} else {
			final UploadService.UploadTask wrapper = tasks.get(0);
			AppLog.logWarn(logTag, "This task's state is "
					+ wrapper.getState());
			if (wrapper.getState() == 1) {
				return wrapper;
			}
			return null;
		}
	}

	private List<RemoteWrapper> toWrappers(List<UploadTask> tasks) {
		final int size = tasks.size();
		List<RemoteWrapper> wrappers = new ArrayList<RemoteWrapper>(size);
		for (int i = 0; i < size; i++) {
			wrappers.add(new RemoteWrapper(tasks.get(i)));
		}
		return wrappers;
	}

	/**
	 * Runs on a new thread, so binder and receiver callers return before the subclass save and the
	 * next start happen.
	 */
	private void scheduleNext() {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				onTasksUpdated(tasks);
				startNextTask(-1);
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		getApplicationContext().registerReceiver(networkReceiver, filter);
	}

	private void notifyStopped() {
		synchronized (callbacks) {
			try {
				final int N = callbacks.beginBroadcast();
				try {
					for (int i = 0; i < N; i++) {
						callbacks.getBroadcastItem(i).onCancelled();
					}
				} finally {
					callbacks.finishBroadcast();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		onTasksUpdated(tasks);
	}

	private RemoteWrapper getCurrentWrapper() {
		// Created lazily from currentTask when startNextTask has not set it yet.
		if (currentWrapper == null && currentTask != null) {
			currentWrapper = new RemoteWrapper(currentTask);
		}
		return currentWrapper;
	}

	protected abstract DownloadFileInfo importFile(File file,
			UploadTask taskInfo);

	UploadTask findTaskById(long taskId) {
		synchronized (tasks) {
			for (UploadTask task : tasks) {
				if (taskId == task.getId()) {
					return task;
				}
			}
		}
		return null;
	}

	public abstract String getSavePath();

	protected void updateNotification(NotificationManager notificationManager,
			DownloadFileInfo task) {
	}

	protected void onTaskCompleted(DownloadFileInfo task) {
	}

	@Override
	public Context getContext() {
		return this;
	}

	void deleteTaskFiles(UploadTask task) {
		// Files are left in place while the task is in state 2, but the executor is always
		// released. If the task is the current one, currentTask is cleared so the caller can
		// schedule a new task.
		if (task.getState() != 2) {
			final String filepath = task.getFilepath();
			if (!TextUtils.isEmpty(filepath)) {
				final File file = new File(filepath);
				if (file.exists()) {
					file.delete();
				}
			}

			final String tempPath = task.getTempPath();
			if (!TextUtils.isEmpty(tempPath)) {
				final File file = new File(tempPath);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		task.releaseExecutor(true);

		if (task == currentTask) {
			currentTask = null;
			notificationManager.cancelAll();
		}
	}

	public void onError(final TaskStatus status, String msg) {
		AppLog.logWarn(logTag, "error: " + msg + ", code: "
				+ status.toString());
		// Errors reported while offline are ignored here; the network receiver handles the task on
		// reconnect. A TIMEOUT leaves the task queued as current in state 4, while any other
		// status removes it.
		if (networkAvailable) {
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					final UploadTask task = currentTask;
					if (task != null) {
						task.setState(4);
						task.detachExecutor();
						broadcastState(4, task);
						if (status != TaskStatus.TIMEOUT) {
							AppLog.logWarn(logTag,
									"download error and remove task");
							tasks.remove(task);
							currentTask = null;
						}
					}

					onTasksUpdated(tasks);

					if (NetworkManager.isConnected(getApplicationContext())) {
						startNextTask(-1);
					}
				}
			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	@Override
	public void onStatusChanged(NetworkTask executor, TaskStatus status) {

	}

	public void onFileReady(final File file) {
		// The task is captured before the thread starts, because currentTask may change before
		// run() executes.
		final UploadTask task = currentTask;
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				// The index is taken before removal, so the scan resumes at the slot the finished
				// task occupied. For example, with [A, B, C], finishing A makes B index 0.
				int index = indexOf(task);
				UploadTask wrapper;
				if (task != null) {
					task.releaseExecutor(false);

					task.setState(5);
					wrapper = task;

					DownloadFileInfo combined = importFile(file, wrapper);

					// A null result from importFile counts as a failure, and the task is removed
					// with state 4 instead of state 5.
					if (combined != null) {
						synchronized (completedTasks) {
							completedTasks.add(combined);
						}

						updateNotification(notificationManager, task);
						tasks.remove(task);
						broadcastState(5, combined);
					} else {
						wrapper.setState(4);
						broadcastState(4, wrapper);
						tasks.remove(wrapper);
					}
					currentTask = null;
				}
				onTasksUpdated(tasks);
				startNextTask(index);
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	protected void onTasksAdded(List<UploadTask> tasks) {
	}

	protected void onTasksUpdated(List<UploadTask> tasks) {
	}

	protected void onTasksRemoved(long[] taskIds) {
	}

	protected void onTaskRemoved(List<DownloadFileInfo> completedTasks,
			long itemId, boolean deleteFile) {

	}

	/**
	 * Matches by identity, not equals. Returns -1 for null or for a task that is not in the list.
	 */
	int indexOf(UploadTask task) {
		if (task != null) {
			synchronized (tasks) {
				final List<UploadTask> tasks = this.tasks;
				final int N = tasks.size();
				for (int k = 0; k < N; k++) {
					if (task == tasks.get(k)) {
						return k;
					}
				}
			}
		}
		return -1;
	}

	protected DownloadFileInfo findCompletedById(long id) {
		synchronized (completedTasks) {
			for (DownloadFileInfo task : completedTasks) {
				if (id == task.getTaskId()) {
					return task;
				}
			}
		}

		return null;
	}

	protected abstract Class<?> getExplorerClass();

	protected abstract List<RemoteWrapper> toRemoteWrappers(
			List<DownloadFileInfo> completedTasks);

	/**
	 * The id is the current time in milliseconds, raised above the last id handed out; the lock
	 * keeps ids unique.
	 */
	protected long nextTaskId() {
		synchronized (idLock) {
			long id = System.currentTimeMillis();
			// Two calls within the same millisecond T return T and T+1, and the last id is kept
			// even if the clock goes back.
			if (id <= lastTaskId) {
				id = lastTaskId + 1;
			}
			lastTaskId = id;
			return id;
		}
	}

	public void updateFileSize(long fileSize) {
		// The size is stored on the cached wrapper, but state 6 is broadcast with currentTask when
		// there is one.
		DownloadInfo task = getCurrentWrapper();
		if (task != null) {
			((RemoteWrapper) task).setFileSize(fileSize);
		}
		if (currentTask != null)
			task = currentTask;
		if (task != null) {
			broadcastState(6, task);
		}
	}

	void onTaskStateChanged(UploadTask task) {
		// State 2 becomes 3, and the scan starts after this task. States 3 and 4 become 1, and the
		// same task is retried first. Any other state restarts only when this is the sole queued
		// task.
		task.releaseExecutor(false);
		int index = indexOf(task);
		switch (task.getState()) {
		case 2:
			task.setState(3);
			broadcastState(3, task);
			startNextTask(index + 1); // start next task
			break;
		case 3:
		case 4:
			task.setState(1);
			broadcastState(1, task);
			startNextTask(index); // retry current task
			break;
		default:
			if (tasks.size() == 1) {
				startNextTask(index);
			}
			break;
		}
	}

	public void reportProgress(long progress) {
		// Progress always goes out with state 2 through onSuccess, on the one cached wrapper.
		RemoteWrapper wrapper = getCurrentWrapper();
		if (wrapper != null) {
			synchronized (callbacks) {
				try {
					wrapper.setState(2);
					wrapper.setProgress(progress);
					final int N = callbacks.beginBroadcast();
					try {
						for (int i = 0; i < N; i++) {
							callbacks.getBroadcastItem(i).onSuccess(wrapper);
						}
					} finally {
						callbacks.finishBroadcast();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Matches getTaskId(), unlike findTaskById, which compares getId().
	 */
	UploadTask findTaskByTaskId(long taskId) {
		synchronized (tasks) {
			final List<UploadTask> tasks = this.tasks;
			AppLog.logVerbose("==============================>taskId:" + taskId
					+ "*******" + tasks);
			for (UploadTask task : tasks) {
				if (taskId == task.getTaskId()) {
					return task;
				}
			}
		}

		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The initial network state is read once here; after that only networkReceiver changes it.
		networkAvailable = NetworkManager.isConnected(getApplicationContext());
		final AnyviewApp app = (AnyviewApp) getApplication();
		app.lockExit();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
				exitHandler));

		SdcardStatusMonitor monitor = SdcardStatusMonitor.getInstance();
		monitor.registerSecondListener(getApplicationContext(), sdcardListener);
		registerNetworkReceiver();

		// Gives the subclass a chance to restore saved data into the queue before the first upload
		// is picked.
		onTasksAdded(tasks);

		/*
		 * start the next pending upload
		 */
		if (tasks.size() > 0) {
			startNextTask(-1);
		} else {
			idle = true;
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the same receiver and listener that onCreate registered.
		getApplicationContext().unregisterReceiver(networkReceiver);
		SdcardStatusMonitor.getInstance().unregisterSecondListener(getApplicationContext(), sdcardListener);
		super.onDestroy();
	}

}
