/*
 * Keeps a queue of download tasks in an Android service and runs them one after another, reporting
 * progress, errors and completion to remote callbacks. Work arrives through onStartCommand or the
 * bound binder. startDownload then uses pickTask and findWaitingTask to choose a task, builds a
 * DownloadJob and a NetworkTask, and enqueues it with this service as status listener. The
 * transfer ends in onFileDownloaded, onError or onStatusChanged, and each of these chooses the
 * next task through startDownload. Binder threads, the network receiver and short worker threads
 * all share the tasks list, completedTasks, currentTask and networkAvailable, while subclasses
 * save and load the queue through hooks such as onTasksSaved and onTasksLoaded.
 */
package com.fenrora.api.core;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.fenrora.AnyviewApp;
import com.fenrora.api.ContextHolder;
import com.fenrora.api.DownloadInfo;
import com.fenrora.api.KindCodes;
import com.fenrora.api.SdcardListener;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.CrashHandler;
import com.fenrora.core.util.SdcardStatusMonitor;
import com.fenrora.library.NetworkFileInfo;
import com.fenrora.library.RemoteWrapper;
import com.fenrora.networks.DownloadJob;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.fenrora.networks.TaskPool;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses must supply buildCompletedTask, toCompletedWrappers, the download directory and the
 * activity class; the empty protected methods are hooks that the queue logic calls at fixed
 * points.
 */
public abstract class DataTransService extends Service implements KindCodes, StatusListener {
    String tag = "DataTransService";

    /**
     * Guards only lastTaskId in newTaskId; the queue is guarded by the monitor of the tasks list
     * itself.
     */
    private final Object lock = new Object();
    /**
     * Maps 5 to 2 and every other value to 1, so 5 gives 2 while 4 or 1 gives 1.
     */
    protected int mapStatus(int source) {
        if (source == 5)
            return 2;
        return 1;
    }
    // index of the given task in the queue, or -1.
    int indexOfTask(DownloadTask t) {
        if (t != null) {
            synchronized (tasks) {
                final List<DownloadTask> direct = tasks;
                final int count = direct.size();
                DownloadTask current;
                for (int i = 0; i < count; i++) {
                    current = direct.get(i);
                    if (t.getTaskId() == current.getTaskId())
                        return i;
                }
            }
        }
        return -1;
    }
    /**
     * Compares getId, not getTaskId, and returns the first match or null; updateFileInfos uses it
     * to tell whether incoming file info is already queued.
     */
    DownloadTask findTaskById(long id) {
        DownloadTask current = null;
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                if (id == task.getId()) {
                    current = task;
                    break;
                }
            }
        }
        return current;
    }
    /**
     * Ids are the current time in milliseconds, moved past the last id given out when needed.
     */
    private long lastTaskId;
    /**
     * Within this process each id is larger than the one before it. For example, two calls in the
     * same millisecond 1000 give 1000 and 1001, and if the clock then reads 990 the next id is
     * 1002.
     */
    protected long newTaskId() {
        synchronized(lock) {
            long id = System.currentTimeMillis();
            if (id <= lastTaskId) {
                id = lastTaskId + 1;
            }
            lastTaskId = id;
            return id;
        }
    }
    /**
     * Returns the first queued task with this task id, or null, and logs the id together with the
     * whole queue.
     */
    DownloadTask findTaskByTaskId(long id) {
        synchronized (tasks) {
            final List<DownloadTask> direct = tasks;
            AppLog.logVerbose("==============================>taskId:" + id+"*******"+tasks);
            for (DownloadTask t : direct) {
                if (id == t.getTaskId())
                {
                    return t;
                }

            }
        }
        return null;
    }
    /**
     * Looks up a finished record by its task id while holding the completed list's monitor;
     * returns null when none matches.
     */
    protected DownloadFileInfo findCompletedById(long id) {
        synchronized(completedTasks) {
            for (DownloadFileInfo i : completedTasks) {
                if (id == i.getTaskId())
                    return i;
            }
        }
        return null;
    }
    /**
     * Returns the live list itself; the service adds to it only while holding its monitor.
     */
    public List<DownloadFileInfo> getCompletedTasks() {
        return completedTasks;
    }

    private final List<DownloadFileInfo> completedTasks = new ArrayList<DownloadFileInfo>();
    /**
     * Wrapped so that single calls are atomic. Each loop over it here also takes its monitor,
     * because iteration is not covered by the wrapper.
     */
    private final List<DownloadTask> tasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
    /**
     * Set by onUnbind and cleared by onBind; when pickTask finds the queue empty and this is set,
     * the service stops itself.
     */
    private boolean stopOnUnbind = false;
    /**
     * Becomes true when the queue is found empty; onUnbind stops the service and returns this
     * value.
     */
    private boolean idle = false;
    /**
     * While false, startDownload returns at once. onCreate, the network receiver and
     * onStatusChanged update it.
     */
    private boolean networkAvailable = true;
    /**
     * A null result marks the finished task as state 4 in onFileDownloaded, and the task is
     * dropped without a completed record.
     */
    protected abstract DownloadFileInfo buildCompletedTask(File saved, DownloadTask currentTask);

    /**
     * Called from onStartCommand before the new task is added.
     */
    protected void onNewRequest() {
    }

    /**
     * Set in onCreate before the first startDownload, which may call cancelAll on it.
     */
    private NotificationManager notificationManager;
    protected void onTaskNotification(NotificationManager mgr, DownloadFileInfo o) {}
    protected void addRequestHeaders(DownloadTask req, ArrayList<BasicNameValuePair> headers){}
    /**
     * Set by startDownload when it launches a job; cleared on completion, on non-timeout errors,
     * on removal and on some network statuses.
     */
    private DownloadTask currentTask;
    protected void onTaskCompleted(DownloadFileInfo task) {}
    private RemoteWrapper currentWrapper;
    /**
     * Puts state 2 and the byte count on the current wrapper and sends onUpdated to each callback.
     * finishBroadcast runs in finally so the RemoteCallbackList can start its next broadcast, and
     * the lock on callbacks keeps broadcasts from overlapping.
     */
    public void updateProgress(long size) {
        RemoteWrapper wrapper = getCurrentWrapper();
        if (wrapper != null) {
            synchronized(callbacks) {
                try {
                    wrapper.setState(2);
                    wrapper.setProgress(size);
                    int count = callbacks.beginBroadcast();
                    try {
                        for (int i = 0; i < count; i++) {
                            callbacks.getBroadcastItem(i).onUpdated(wrapper);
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
     * Stores the size on the wrapper and broadcasts code 6. Because getCurrentWrapper creates a
     * wrapper whenever there is a current task, the broadcast carries the current task whenever
     * one exists and the wrapper otherwise.
     */
    public void updateFileSize(long size) {
        RemoteWrapper w = getCurrentWrapper();
        DownloadInfo dest = w;
        if (w != null) {
            w.setFileSize(size);
        }
        if (currentTask != null) {
            dest = currentTask;
        }
        if (dest != null){
            broadcastState(6, dest);
        }

    }
    /**
     * Receives the live completed list, the task id and the flag passed to updateStateWithFlag.
     */
    protected void onCompletedRemoved(List<DownloadFileInfo> queue, long pid, boolean includeFile){}
    /**
     * Receives the raw id array from updateStateArray when its completed flag is true.
     */
    protected void onTasksRemoved(long[] ids){}
    /**
     * Builds the wrapper lazily from the current task; startDownload replaces it on each new
     * start.
     */
    private RemoteWrapper getCurrentWrapper() {
        if (currentWrapper == null && currentTask != null) {
            currentWrapper = new RemoteWrapper(currentTask);
        }
        return currentWrapper;
    }

    /**
     * Keeps the remote callbacks and drops those whose process has died.
     */
    private final RemoteCallbackList<IStateCallback> callbacks = new RemoteCallbackList<IStateCallback>();
    /**
     * Passed to the CrashHandler in onCreate; on release it saves the queue, stops the service and
     * kills this process.
     */
    private final ContextHolder serviceControl = new ContextHolder() {
        @Override
        public Context getContext() {
            return DataTransService.this.getApplicationContext();
        }

        @Override
        public void release() {
            DataTransService.this.onTasksSaved(tasks);
            DataTransService.this.stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
    /**
     * onCreate passes the live queue so the subclass can fill it; reset passes null.
     */
    protected void onTasksLoaded(List<DownloadTask> tasks){}
    protected void onTasksSaved(List<DownloadTask> tasks) {}
    /**
     * Called while the completed list's monitor is held.
     */
    protected abstract List<RemoteWrapper> toCompletedWrappers(List<DownloadFileInfo> t);
    public abstract String getDownloadDirectory();
    protected abstract Class<?> getActivityClass();

    /**
     * Wraps di, or an empty RemoteWrapper when di is null, in a new RemoteWrapper carrying the
     * code, and delivers it through onError to each callback. This is the path for every code,
     * including 2 and 5.
     */
    private void broadcastState(int state, DownloadInfo di) {
        DownloadInfo i;
        if (di == null) {
            i = new RemoteWrapper();
        } else {
            i = di;
        }
        RemoteWrapper wrapper = new RemoteWrapper(i);
        wrapper.setState(state);
        synchronized (callbacks) {
            try {
                int count = callbacks.beginBroadcast();
                try {
                    for (int j = 0; j < count; j++) {
                        callbacks.getBroadcastItem(j).onError(wrapper);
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
     * Any change of card status cancels all notifications of this service.
     */
    private final SdcardListener sdcardListener = new SdcardListener() {
        @Override
        public void onSdcardStatusChanged(boolean to) {
            notificationManager.cancelAll();
        }
    };

    /**
     * These methods run on binder threads, alongside the worker threads started by
     * onFileDownloaded, onError and restartQueue.
     */
    private final IBinder binder = new IEventsController.Stub() {
        @Override
        public List<RemoteWrapper> getWrappers(boolean done) {
            if (done) {
                synchronized (completedTasks) {
                    return toCompletedWrappers(completedTasks);
                }
            } else {
                return toTaskWrappers(tasks);
            }
        }
        @Override
        public void reset() {
            onTasksLoaded(null);
            broadcastState(9, null);
            if (tasks.size() > 0) {
                startDownload(-1);
            }
        }
        @Override
        public void registerCallback(IStateCallback cb) {
            if (cb != null) {
                callbacks.register(cb);
            }
        }
        @Override
        public void updateFileInfos(List<BaseFileInfo> t) {
            if (t.size() > 0) {
                DownloadTask task;
                for (BaseFileInfo w : t) {
                    task = findTaskById(w.getId());
                    if(task == null){
                        AppLog.logVerbose("============获取的taskwrpper是null");
                        w.setTaskId(newTaskId());
                        tasks.add(new DownloadTask(w));
                    }else{
                        AppLog.logVerbose("============获取的taskwrpper不是null在下载队列");
                        if(task.getState()!=2){
                            task.setState(1);
                        }
                    }

                }
                int index = -1;
                if (currentTask != null) {
                    index = indexOfTask(currentTask);
                    AppLog.logVerbose(tag, "current state: " + currentTask.getState());
                } else {
                    AppLog.logVerbose(tag, "It have not current task");
                }
                startDownload(index);
            }
        }

        @Override
        public void updateState(boolean completed, long pid) {
                if (completed) {
                    DownloadFileInfo task = findCompletedById(pid);
                    if (task != null) {
                        onTaskCompleted(task);
                    }
                } else {
                    DownloadTask task = findTaskByTaskId(pid);
                    AppLog.logVerbose("===========================================>iscompleted taskid." + task);
                    if (task != null) {
                        handleStateChange(task);
                    }
                }
            onTasksSaved(tasks);

        }

        // Ids here are task ids, as in updateStateWithFlag. An empty array
        // returns before any change. The queue is restarted only when no task is current.
        // removeTaskFiles clears currentTask when it removes that task.
        @Override
        public void updateStateArray(boolean completed, long[] ids) {
            if (completed) {
                onTasksRemoved(ids);
            } else {
                if (ids.length == 0) {
                    return;
                }
                // Files are deleted first, then all found tasks leave the queue in one removeAll;
                // ids with no queued task are skipped.
                List<DownloadTask> removed = new ArrayList<DownloadTask>(ids.length);
                DownloadTask current;
                for (long id : ids) {
                    current = findTaskByTaskId(id);
                    if (current != null) {
                        removed.add(current);
                        removeTaskFiles(current);
                    }
                }
                tasks.removeAll(removed);
                if (currentTask == null) {
                    restartQueue();
                }
            }
        }

        @Override
        public void updateStateWithFlag(boolean completed, long pid, boolean includeFile) {
            if (completed) {
                onCompletedRemoved(completedTasks, pid, includeFile);
            } else {
                DownloadTask dtw = findTaskByTaskId(pid);
                AppLog.logVerbose("要删除的wapper:" + dtw);
                if (dtw != null) {
                    removeTaskFiles(dtw);
                    tasks.remove(dtw);
                     if (currentTask == null) {
                        restartQueue();
                    }
                }
            }
        }
        @Override
        public void unregisterCallback(IStateCallback cb) {
            if (cb != null) {
                callbacks.unregister(cb);
            }
        }

    };
    // pauses a running task or resumes a waiting/failed one, then picks the next task
    void handleStateChange(DownloadTask target) {
        target.cancelJob(false);
        final int index = indexOfTask(target);
        switch (target.getState()) {
            case 2:
                target.setState(3);
                broadcastState(3, target);
                startDownload(index + 1);
                break;
            case 3:
            case 4:
                target.setState(1);
                broadcastState(1, target);
                startDownload(index);
                break;
            default:
                if (tasks.size() == 1) startDownload(index);
                break;
        }
    }
    /**
     * Synchronized on the service because binder threads, the receiver and worker threads all call
     * it. A task already at 2 is left alone. Any other picked task becomes current and gets a job,
     * a wrapper, a NetworkTask and a notification before code 2 is broadcast. No task cancels all
     * notifications.
     */
    private synchronized void startDownload(int index) {
            if (!networkAvailable) {
                return;
            }
            AppLog.logVerbose(tag, "start get a task...");
            DownloadTask task = pickTask(index);
            if (task != null && task.getState() != 2) {
                currentTask = task;
                AppLog.logWarn(tag, "get task and start download...");
                task.setState(2);
                DownloadJob job = task.startJob(this);
                currentWrapper = new RemoteWrapper(task);
                final NetworkTask nt = TaskFactory.obtain(task.getHref(), job);
                nt.setStatusListener(DataTransService.this);
                nt.addHeaders(buildHeaders(task));
                TaskPool.enqueue(nt, true);
                onTaskNotification(notificationManager, task);
                broadcastState(2, task);
            } else if (task == null) {
                notificationManager.cancelAll();
            }
    }
    /**
     * An empty queue clears the current task, marks the service idle, notifies callbacks and stops
     * the service if it is unbound. A current task at 2 is kept; if its job has been cleared it is
     * reset to 1, so startDownload starts it again. Otherwise findWaitingTask chooses.
     */
    private DownloadTask pickTask(int index) {
        DownloadTask t = null;
        idle = false;
        synchronized (tasks) {
            if (tasks.size() == 0) {
                currentTask = null;
                idle = true;
                notifyQueueEmpty();
                if (stopOnUnbind) {
                    stopSelf();
                }
            } else {
                t = currentTask;
                if (t != null && t.getState() == 2) {
                    if (t.isJobIdle()) {
                        // restart current
                        AppLog.logWarn(tag, "It has downloading task...");
                        t.setState(1);
                    }
                } else {
                    // A negative index resumes the scan at the current task's position. If that is
                    // -1 too, findWaitingTask treats it as 0.
                    if (index <= -1) {
                        index = indexOfTask(t);
                    }
                    AppLog.logWarn(tag, "current task index in: " + index);
                    t = findWaitingTask(index);
                }
            }
        }
        return t;
    }
    /**
     * With a single task, that task is returned only if it is at state 1, whatever the index.
     * Otherwise the scan runs from index to the end and does not wrap. For example, [A at 1, B at
     * 4, C at 3] scanned from 1 gives null, and an index past the end gives null too.
     */
    private DownloadTask findWaitingTask(int index) {
        final List<DownloadTask> tl = tasks;
        final int total = tl.size();
        DownloadTask target;
        AppLog.logWarn(tag, "It is tasks count: " + tl.size());
        if (total == 1) {
            target = tl.get(0);
            AppLog.logWarn(tag, "This task's state is " + target.getState());
            if (target.getState() == 1)
            {
                return target;
            }
        } else {
            if (index == -1) {
                index = 0;
            }
            for (int i = index; i < total; i++) {
                target = tl.get(i);
                int state = target.getState();
                AppLog.logWarn(tag, "This task's state is " + state);
                if (state == 1)
                    return target;
            }
        }
        return null;
    }
    /**
     * Holds the list's monitor for the whole copy, so the snapshot cannot see a task half added or
     * removed.
     */
    private List<RemoteWrapper> toTaskWrappers(List<DownloadTask> ts) {
        synchronized (ts) {
            final int count = ts.size();
            final List<RemoteWrapper> results = new ArrayList<RemoteWrapper>(count);
            for (int i = 0; i < count; i++) {
                results.add(new RemoteWrapper(ts.get(i)));
            }
            return results;
        }
    }
    /**
     * Fixed headers come first, then subclass additions, then a range header when bytes already
     * exist. With 1048576 bytes held, the header is bytes=1048576- and the transfer resumes there;
     * with 0 bytes, no range is sent and the whole file is fetched.
     */
    protected ArrayList<BasicNameValuePair> buildHeaders(DownloadTask t) {
        ArrayList<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        headers.add(new BasicNameValuePair("accept", "*/*"));
        headers.add(new BasicNameValuePair("accept-charset", "utf-8"));
        headers.add(new BasicNameValuePair("connection", "Keep-Alive"));
        addRequestHeaders(t, headers);
        final long max = t.getHadSize();
        if(max>0){
            headers.add(new BasicNameValuePair("range", "bytes=" + max + "-"));
        }
        return headers;
    }
    /**
     * Appends the task, tries to start work from the current position, then broadcasts code 7.
     */
    private void addTask(DownloadTask task) {
        tasks.add(task);
        startDownload(-1);
        broadcastState(7, task);
    }
    /**
     * Registered on the application context, which is the context onDestroy unregisters it from.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter;
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getApplicationContext().registerReceiver(networkReceiver, filter);
    }
    /**
     * A connect event only matters after the service was offline; it then resumes through
     * restartQueue, or through handleStateChange when a task is still at 2. A disconnect sets
     * networkAvailable false before handleStateChange, so the startDownload call inside it returns
     * at once and nothing new starts.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected()) {
                    AppLog.logWarn(tag, "network connected: " + networkAvailable);
                    if (!networkAvailable) {
                        networkAvailable = true;
                        AppLog.logWarn(tag, "The count of task: " + tasks.size());
                        if (tasks.size() > 0) {
                            DownloadTask wrapper = currentTask;
                            if (wrapper == null) {
                                AppLog.logWarn(tag, "current wrapper is null");
                                restartQueue();
                            } else {
                                AppLog.logWarn(tag, "state of wrapper: " + wrapper.getState());
                                if (wrapper.getState() == 2) {
                                    handleStateChange(wrapper);
                                } else {
                                    restartQueue();
                                }
                            }
                        }
                    }
                    AppLog.logWarn(tag, "network is connected once");
                } else {
                    AppLog.logWarn(tag, "network is disconnected ");
                    networkAvailable = false;
                    DownloadTask wrapper = currentTask;
                    if (wrapper != null && wrapper.getState() == 2) {
                        handleStateChange(wrapper);
                    }
                    onTasksSaved(tasks);
                    notificationManager.cancelAll();
                }
            } else {
                AppLog.logWarn(tag, "no network available");
                networkAvailable = false;
                onTasksSaved(tasks);
                notificationManager.cancelAll();
            }
        }
    };
    /**
     * Runs the save and the restart on a new thread, so binder and receiver callers return without
     * waiting for startDownload's monitor.
     */
    private void restartQueue() {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                onTasksSaved(tasks);
                startDownload(-1);
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }
    /**
     * Files are kept while the task is at state 2, but the job is always cancelled with
     * deleteImmediate set. If this task is current, it stops being current, which lets callers see
     * currentTask as null and restart the queue.
     */
    void removeTaskFiles(DownloadTask wrapper) {
        if (wrapper.getState() != 2) {
            String filename = wrapper.getFilepath();
            if (!TextUtils.isEmpty(filename)) {
                File temp = new File(filename);
                if (temp.exists()) {
                    temp.delete();
                }
            }
            filename = wrapper.getInfoFilePath();
            if (!TextUtils.isEmpty(filename)) {
                File temp = new File(filename);
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }
        wrapper.cancelJob(true);
        if (wrapper == currentTask) {
            currentTask = null;
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before startDownload below, which returns at once when the network is down.
        networkAvailable = NetworkUtil.isNetworkAvailable(getApplicationContext());
        ((AnyviewApp) getApplication()).lockExit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Installed for every thread in the process, so any uncaught exception goes to
        // serviceControl.release.
        final Thread.UncaughtExceptionHandler handler = new CrashHandler(serviceControl);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        SdcardStatusMonitor.getInstance().registerSecondListener(getApplicationContext(), sdcardListener);
        registerNetworkReceiver();
        // The hook fills the live queue; work starts if it loaded tasks, otherwise the service is
        // idle.
        onTasksLoaded(tasks);
        if (tasks.size() > 0) {
            startDownload(-1);
        } else {
            idle = true;
        }
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new bind cancels the stop-when-empty rule that onUnbind set.
        stopOnUnbind = false;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning idle as true asks Android to call onRebind for later binds; the service stops
        // at once only if it is already idle.
        super.onUnbind(intent);
        stopOnUnbind = true;
        onTasksSaved(tasks);
        if (idle) {
            stopSelf();
        }
        return idle;
    }

    @Override
    public void onDestroy() {
        // Saves the queue before unregistering; unlockExit after super pairs with lockExit in
        // onCreate.
        onTasksSaved(tasks);
        getApplicationContext().unregisterReceiver(networkReceiver);
        SdcardStatusMonitor.getInstance().unregisterSecondListener(getApplicationContext(), sdcardListener);
        super.onDestroy();
        ((AnyviewApp) getApplication()).unlockExit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final Bundle args = intent.getExtras();
            if (args != null){
                // The extra must be a NetworkFileInfo, or the cast throws. It gets a new task id
                // and state 1 before it is queued.
                Serializable o = args.getSerializable("download-bundle");
                if (o != null){
                    onNewRequest();
                    NetworkFileInfo ti = (NetworkFileInfo)o;
                    ti.setTaskId(newTaskId());
                    ti.setState(1);
                    this.addTask(new DownloadTask(ti));
                    AppLog.logWarn(tag, "library service start and push task of " + ti.getFilename());
                }
            }
        }
        // START_STICKY lets Android recreate the service with a null intent, which the null check
        // above handles.
        return START_STICKY;
    }

    /**
     * Sends onFinished to each callback, then saves the now empty queue; pickTask calls it while
     * holding the queue's monitor.
     */
    private void notifyQueueEmpty() {
        synchronized (callbacks) {
            try {
                int count = callbacks.beginBroadcast();
                try {
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onFinished();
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
        onTasksSaved(tasks);
    }
    /**
     * Sends onStarted to each callback; onStatusChanged calls it for UNAUTHORIZED and does not
     * restart the queue afterwards.
     */
    private void notifyUnauthorized() {
        synchronized (callbacks) {
            try {
                int count = callbacks.beginBroadcast();
                try {
                    for (int i = 0; i < count; i++) {
                        callbacks.getBroadcastItem(i).onStarted();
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
    // HANDLE_FINISHED ends a request whose failure came before (as its status or through onError),
    // by when the next task may be current, so it marks no task.
    @Override
    public void onStatusChanged(NetworkTask task, TaskStatus ts) {
        if (currentTask != null && ts != TaskStatus.HANDLE_FINISHED) {
            currentTask.setState(4);
            broadcastState(4, currentTask);
        }
        switch (ts) {
            case NETWORK_UNAVAILABLE:
                networkAvailable = false;
                AppLog.logWarn(tag, "network break");
                break;
            case INVALID_HTTP_URL:
            case TIMEOUT:
            case FAILURE:
            case CODE_404:
            case CODE_503:
                currentTask = null;
                startDownload(-1);
                break;
            case UNAUTHORIZED:
                currentTask = null;
                notifyUnauthorized();
                break;
            default:
                break;
        }
    }

    /**
     * Captures the current task now, then works on a new thread. The position is read before
     * removal, so startDownload(pos) scans from the task that followed. For example, [A, B, C]
     * with A done becomes [B, C] and the scan starts at 0, on B.
     */
    public void onFileDownloaded(File saved) {
        final DownloadTask task = currentTask;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final int pos = indexOfTask(task);
                if (task != null) {
                    task.cancelJob(false);
                    task.setState(5);
                    DownloadFileInfo completed = buildCompletedTask(saved, task);
                    if (completed != null) {
                        synchronized (completedTasks) {
                            completedTasks.add(completed);
                        }
                        onTaskNotification(notificationManager, task);
                        tasks.remove(task);
                        broadcastState(5, completed);
                    } else {
                        task.setState(4);
                        broadcastState(4, task);
                        tasks.remove(task);
                    }
                    currentTask = null;
                }
                onTasksSaved(tasks);
                startDownload(pos);
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Errors are ignored while offline. Otherwise the current task becomes 4 and loses its job
     * without a cancel. TIMEOUT keeps it queued and current, so the next scan starts at its index
     * and skips it; any other status removes it. The queue restarts only if the network is really
     * available.
     */
    public void onError(final TaskStatus status, String errMsg) {
        AppLog.logWarn(tag, "error: " + errMsg + ", code: " + status.toString());
        if (!networkAvailable) {
            return;
        }
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadTask task = currentTask;
                if (task != null) {
                    task.setState(4);
                    task.clearJob();
                    broadcastState(4, task);
                    if (status != TaskStatus.TIMEOUT) {
                        AppLog.logWarn(tag, "download error and remove task");
                        tasks.remove(task);
                        currentTask = null;
                    }
                }
                onTasksSaved(tasks);
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    startDownload(-1);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Queue entry holding the running DownloadJob and the path of its info file; a null job is how
     * isJobIdle tells pickTask to restart a task at state 2.
     */
    public static class DownloadTask extends DownloadFileInfo {
        private DownloadJob job;
        String infoFilePath;

        public DownloadTask(DownloadInfo info) {
            super(info);
        }
        /**
         * Binds a new job to the service and this task, and keeps it until cancelJob or clearJob.
         */
        DownloadJob startJob(DataTransService dts) {
            job = new DownloadJob(dts, this);
            return job;
        }
        /**
         * Passes the flag on to the job and then drops it, so a second call does nothing.
         */
        void cancelJob(boolean deleteImmediate) {
            if (job != null) {
                job.cancelTask(deleteImmediate);
                job = null;
            }
        }

        public String getInfoFilePath() {
            return infoFilePath;
        }

        /**
         * Changing to a different path deletes the old file first; setting the same path, or
         * setting one for the first time, deletes nothing. f must not be null once a path is set,
         * because f.equals is called on it.
         */
        public void setInfoFilePath(String f) {
            if (!TextUtils.isEmpty(infoFilePath) && !f.equals(infoFilePath)) {
                File temp = new File(infoFilePath);
                if (temp.exists()) {
                    temp.delete();
                }
            }
            infoFilePath = f;
        }
        /**
         * Drops the job without cancelling it; onError uses this after the transfer has already
         * failed.
         */
        void clearJob() {
            job = null;
        }
        boolean isJobIdle() {
            return job == null;
        }

    }

}
