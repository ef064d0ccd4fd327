package co.valvilio.core.async;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import tables.text.chars.data.CharTable;

import ciphers.text.stream.KeyStream;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.log.ILogger;
import co.valvilio.core.log.Logger;
import co.valvilio.core.util.IContext;
import co.valvilio.core.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <h1>AsyncTaskQueue class</h1>
 * This class will run task in queue. And you will get callback.
 *
 * @param <T> Type of task.
 */
public class AsyncTaskQueue<T extends Task> {

    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_BACKGROUND = 10;
    public static final int PRIORITY_FOREGROUND = -2;

    public static long stringKey;
    public static char[] stringData;

    public static int intMask;
    public static long longMask;
    public static char charMask = '\u2afd';

    static {
        loadStringData();
    }

    public final HandlerThread handlerThread;

    public static final ILogger logger = new Logger();

    public volatile QueueState queueState;
    public Handler handler;
    public IContext context;

    public final List<T> pendingTasks = new ArrayList<>();
    public final Map<T, Long> pendingDelays = new HashMap<>();
    public final Object taskLock = new Object();
    public ICallback<Boolean> startCallback;

    public final Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj == null) {
                return false;
            }
            final T task = (T) msg.obj;
            try {
                task.updateStatus(Status.Running);
                final Object result = task.execute();
                task.updateStatus(Status.FinishedSuccessfully);

                task.onFinished(result);

            } catch (Throwable error) {
                String message = String.format(decodeFormat("", '\ubbf8', "", 0,
                                "").intern(),
                        task.getToken(), task.getTotalTime(), task.getRunningTime());
                CaughtExceptionManager.handleException(new Exception(message, error));
                task.onError(error);
                task.updateStatus(Status.FinishedWithError);

                return false;
            }

            return true;
        }
    };

    /**
     * AsyncTaskQueue class constructor.
     *
     * @param queueName name of queue.
     */
    public AsyncTaskQueue(final String queueName) {
        this(queueName, null, PRIORITY_DEFAULT);
    }

    /**
     * AsyncTaskQueue class constructor.
     *
     * @param queueName name of queue.
     * @param context   object of context.
     */
    @SuppressWarnings("unused")
    public AsyncTaskQueue(final String queueName, final IContext context) {
        this(queueName, context, PRIORITY_DEFAULT);
    }

    /**
     * AsyncTaskQueue class constructor. Context and priority are optional.
     *
     * @param queueName name of queue.
     * @param context   object of context.
     * @param priority  priority of queue.
     */
    @SuppressWarnings("unused")
    public AsyncTaskQueue(final String queueName, final IContext context, final int priority) {
        super();
        if (queueName == null) {
            throw new NullPointerException(decodeString(0, '\0', 51).intern());
        }

        this.context = context;
        this.handlerThread = new HandlerThread(queueName, priority) {

            /**
             * Initialize the looper and then drain the backlog.
             */
            @Override
            public final void onLooperPrepared() {
                try {
                    super.onLooperPrepared();

                    // now create the handler and drain the pending tasks.
                    startQueue(AsyncTaskQueue.this);
                } catch (Throwable error) {
                    CaughtExceptionManager.handleException(error);
                }
            }
        };

        queueState = QueueState.IDLE;
    }

    /**
     * Fills the packed string table used by {@link #decodeString(int, char, int)}.
     */
    public static void loadStringData() {
        stringKey = 4155468933139000953L;
        char[] data = new char[552];
        CharTable.unpack("",
                "", data, 0, 552);
        stringData = data;
    }

    /**
     * Decodes an entry of the packed string table.
     *
     * @param offset start of the entry in the table.
     * @param mask   mask applied to every char.
     * @param length length of the entry.
     * @return the decoded string.
     */
    public static String decodeString(int offset, char mask, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (stringData[offset + index] ^ index * stringKey ^ mask);
        }
        return new String(chars);
    }

    /**
     * Decodes a string with a key stream built from the two seeds.
     */
    public static String decodeFormat(String stateSeed, char keyMask, String keySeed, int stateShift,
                                      String encoded) {
        char[] data = encoded.toCharArray();
        char[] key = keySeed.toCharArray().clone();
        char[] state = stateSeed.toCharArray().clone();
        key[0] = (char) (keyMask ^ key[0]);
        state[2] += (char) stateShift;
        int length = data.length;
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            KeyStream.advance(key, state, index);
            chars[index] = (char) (data[index] ^ key[(index + 3) % 4] ^ longMask ^ intMask ^ charMask);
        }
        return new String(chars);
    }

    /**
     * Start Queue and drain all old task.
     *
     * @param asyncTaskQueue object of class {@link AsyncTaskQueue}
     */
    @SuppressWarnings("all")
    public static void startQueue(final AsyncTaskQueue asyncTaskQueue) {
        asyncTaskQueue.startHandlerAndDrain();
    }

    /**
     * Initialize the handler and drain the old queue
     */
    @SuppressWarnings("unused")
    private synchronized void startHandlerAndDrain() {
        // now it's time to instantiate the handler from handler thread
        handler = new Handler(handlerThread.getLooper(), messageCallback);

        // now drain the backlog immediately
        synchronized (taskLock) {
            for (T queueItem : pendingTasks) {
                try {
                    queueItem.setContext(context);
                    handler.sendMessageDelayed(
                            Message.obtain(null, queueItem.getToken(), queueItem),
                            pendingDelays.get(queueItem));
                } catch (Throwable error) {
                    CaughtExceptionManager.handleException(error);
                }
            }

            pendingTasks.clear();
            pendingDelays.clear();
            queueState = QueueState.RUNNING;
        }

        if (startCallback != null) {
            startCallback.onFinished(true);
        }
    }

    /**
     * Post a new task in queue.
     *
     * @param queueItem object of queue to be posted
     * @param delayTime delay time of task.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public synchronized void postDelayedTask(final T queueItem, final long delayTime) {
        if (queueState == QueueState.STOPPED) {
            return;
        }

        if (queueState == QueueState.IDLE) {
            throw new IllegalStateException(decodeString(247, '\u43f4', 54).intern());
        }

        if (queueItem == null) {
            throw new NullPointerException(decodeString(456, '\u8a68', 18).intern());

        }

        switch (queueItem.getTaskStatus()) {
            case Initialize:
            case FinishedSuccessfully:
                //ok then it's ok to schedule the task
                break;

            default:
                throw new IllegalStateException(decodeString(518, '\0', 34).intern()
                        + queueItem.getTaskStatus());
        }

        queueItem.updateStatus(Status.Pending);
        synchronized (taskLock) {
            if (queueState == QueueState.RUNNING) {
                queueItem.setContext(context);
                handler.sendMessageDelayed(
                        Message.obtain(null, queueItem.getToken(), queueItem),
                        delayTime);
            } else {
                //queue is not running yet, keep the task until the looper is ready
                pendingTasks.add(queueItem);
                pendingDelays.put(queueItem, delayTime);
            }

        }

    }

    /**
     * Post a task without delay.
     *
     * @param queueItem object of queue to be posted
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public synchronized void postTask(T queueItem) {
        postDelayedTask(queueItem, 0);
    }

    /**
     * Queue will be quit.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void quit() {
        if (queueState == QueueState.STOPPED) {
            return;
        }

        queueState = QueueState.STOPPED;

        if (handler == null) {
            throw new IllegalStateException(decodeString(93, '\0', 41).intern());
        }

        // Remove all pending runnables.
        handler.removeCallbacksAndMessages(null);

        // Try to terminating the looper.
        handler.getLooper().quit();
        handler = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }

    }

    /**
     * All task from queue will be stop based on token of queue item.
     *
     * @param taskToken token of queue item
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void stopTasks(final int taskToken) {
        if (queueState == QueueState.STOPPED) {
            return;
        }

        synchronized (taskLock) {
            for (Iterator<T> iterator = pendingTasks.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getToken() == taskToken) {
                    iterator.remove();
                }
            }
            // tasks are posted with their token as the message "what"
            if (handler != null) {
                handler.removeMessages(taskToken);
            }
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public void removeAllTasks() {
        synchronized (taskLock) {
            pendingTasks.clear();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Start queue.
     * Tasks posted before the handler thread is ready are kept in a pending queue and are
     * posted to the message queue in order as soon as the looper is prepared.
     *
     * @param callback notified with true once the queue is running.
     */
    public synchronized void start(final ICallback<Boolean> callback) {
        if (queueState != QueueState.IDLE) {
            return;
        }

        startCallback = callback;
        handlerThread.start();
        queueState = QueueState.STARTED;
    }

}
