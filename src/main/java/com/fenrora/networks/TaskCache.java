/*
 * Tracks running tasks and pools finished ones for reuse. pushTask adds a task to currentQueue and
 * starts it on a new thread. When the task ends, it calls recycle(), which resets it and moves it
 * from the queue into recycleBin, and getCache() hands pooled tasks back to NetworkTaskBuilder.
 */
package com.fenrora.networks;

import com.dravirio.util.PLog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TaskCache {
    
    static final String TAG = "TaskCache";
    
    /**
     * Running tasks. The list is synchronized because tasks on worker threads remove themselves
     * while callers push new ones.
     */
    private static final List<NetworkTask> currentQueue = Collections.synchronizedList(new LinkedList<NetworkTask>());
    /**
     * Soft references let the garbage collector drop idle tasks under memory pressure; every
     * access holds this list's own lock.
     */
    private static final ArrayList<SoftReference<NetworkTask>> recycleBin = new ArrayList<SoftReference<NetworkTask>>();
    
    public static boolean pushTask(NetworkTask networkTask, boolean force) {
        if (null != networkTask) {
            if (!force) {
                NetworkTask task;
                NetworkTask[] queued = currentQueue.toArray(new NetworkTask[0]);
                for (int i = 0; i < queued.length; i++) {
                    if (null != (task = queued[i])) {
                        if (networkTask.toString().equals(task.toString())) {
                            PLog.v(TAG, "the href is " + networkTask.getHref());
                            if (networkTask != task) {
                                networkTask.recycle();
                            }
                            return false;
                        }
                    }
                }
            }
            currentQueue.add(networkTask);
            new Thread(networkTask).start();
        }
        return true;
    }
    
    public static boolean pushTask(NetworkTask networkTask) {
        return pushTask(networkTask, false);
    }
    
    public static NetworkTask getCache() {
        NetworkTask networkTask = null;
        synchronized (recycleBin) {
            // Takes the oldest entry. A cleared soft reference yields null, the entry is dropped,
            // and the builder then constructs a new task.
            if (recycleBin.size() > 0) {
                SoftReference<NetworkTask> softRef = recycleBin.remove(0);
                if (null != softRef) {
                    if (null != (networkTask = softRef.get())) {
                        networkTask.reset();
                    }
                }
            }
        }
        return networkTask;
    }
    
    public static void recycle(NetworkTask networkTask) {
        synchronized (networkTask) {
            // Only a task still in currentQueue is reset and pooled, so recycling a task twice, or
            // one never pushed, has no effect.
            if (currentQueue.remove(networkTask)) {
                networkTask.reset();
                synchronized (recycleBin) {
                    recycleBin.add(new SoftReference<NetworkTask>(networkTask));
                }
            }
        }
    }
    
    /**
     * Running tasks keep running; their later recycle() finds them gone from the queue, so they
     * are not pooled.
     */
    public static synchronized void clear() {
        synchronized (recycleBin) {
            recycleBin.clear();
        }
        currentQueue.clear();
    }

}
