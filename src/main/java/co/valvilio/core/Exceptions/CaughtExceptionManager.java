/*
 * Routes throwables from any calling thread onto one background HandlerThread, where they are
 * handed to the registered ICaughtExceptionHandler. setCaughtExceptionHandler must be called
 * first: it stores the receiver and, on first use, starts the worker thread. That thread's
 * onLooperPrepared then builds workerHandler around the shared messageCallback. handleException
 * wraps each throwable in a Message and posts it, and until both the receiver and workerHandler
 * exist it posts nothing. The static counters rotationIndex and rotationOffset are stepped by the
 * static methods, kept in 0..127 by % 128, and their parity picks between branches.
 */
package co.valvilio.core.Exceptions;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class CaughtExceptionManager {
    /**
     * Assigned on the worker thread once its looper is ready and null before then, so throwables
     * reported earlier are not posted.
     */
    public static Handler workerHandler;
    /**
     * Read at delivery time through getCaughtExceptionHandler, so a receiver registered later also
     * gets messages that are already queued.
     */
    public static ICaughtExceptionHandler caughtExceptionHandler;
    /**
     * Only its low 16 bits affect decodeString, because the combined XOR there is cast to char.
     */
    public static long decodeKey;
    /**
     * Paired with rotationIndex: a method adds a constant to one counter, stores the sum modulo
     * 128 in the other, and branches on the sum's parity.
     */
    public static int rotationOffset;
    /**
     * Assigned only by setCaughtExceptionHandler, and only while null, so a non-null value stops
     * later calls from starting a second thread.
     */
    public static HandlerThread handlerThread;
    public static Handler.Callback messageCallback;
    public static int rotationIndex;

    static {
        rotationIndex = 1;
        initDecodeKey();
        // Runs on the worker thread and forwards queued throwables to the registered handler
        messageCallback = new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                // handleException stores the throwable in msg.obj, which is why the cast expects a
                // Throwable. Returning true marks the message handled. On a null obj it returns
                // false, which lets Handler fall back to its own handleMessage.
                Object payload = msg.obj;
                if (payload != null) {
                    Throwable throwable = (Throwable) payload;
                    CaughtExceptionManager.getCaughtExceptionHandler().handleException(throwable);
                    return true;
                }
                return false;
            }
        };
        // From the initial offset of 0 this gives 115, so rotationIndex becomes 115 and the odd
        // sum skips the block below.
        int next = rotationOffset + 115;
        rotationIndex = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 1) {
            try {
                throw null;
            } catch (Throwable throwable) {
                throw throwable;
            }
        }
    }

    public static void initDecodeKey() {
        decodeKey = 2139854180138081220L;
    }

    public static synchronized void handleException(Throwable throwable) {
        // Posts only when a receiver is registered and the worker thread has produced its Handler.
        // Otherwise the throwable is not queued at all.
        if ((caughtExceptionHandler != null ? 11 : 76) != 76 && (workerHandler != null ? 0 : 1) != 1) {
            int next = rotationIndex + 53;
            rotationOffset = next % 128;
            int branch = next % 2 != 0 ? 3 : 80;
            try {
                if (branch != 3) {
                    // Message.obtain reuses a pooled message instead of allocating one.
                    // sendMessage queues it for messageCallback on the worker thread, so the
                    // receiver never runs on the reporting thread.
                    Message message = Message.obtain();
                    message.obj = throwable;
                    workerHandler.sendMessage(message);
                    return;
                }
                Message message = Message.obtain();
                message.obj = throwable;
                workerHandler.sendMessage(message);
                int trap = 17 / 0;
                return;
            } catch (Throwable caught) {
                decodeString("").intern();
            }
        }
        int next = rotationIndex + 73;
        rotationOffset = next % 128;
        if ((next % 2 != 0 ? 58 : 49) != 58) {
            return;
        }
        try {
            throw null;
        } catch (Throwable caught) {
            throw caught;
        }
    }

    public static Handler setWorkerHandler(Handler handler) {
        int next = rotationOffset + 89;
        rotationIndex = next % 128;
        int branch = next % 2 == 0 ? 1 : 0;
        // Called from onLooperPrepared on the worker thread. The handler is returned so the call
        // can be used as an expression.
        workerHandler = handler;
        if (branch != 1) {
            int after = rotationIndex + 97;
            rotationOffset = after % 128;
            int parity = after % 2;
            return handler;
        }
        try {
            throw null;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    // The first character is the key; each following character is XORed with its index times the key and the static key
    public static String decodeString(String encoded) {
        int next = rotationIndex + 25;
        rotationOffset = next % 128;
        int parity = next % 2;
        // A non-null string is copied to a fresh array, so the input is left untouched.
        char[] buffer = (char[]) ((encoded != null ? 1 : 0) != 0 ? encoded.toCharArray() : encoded);
        char key = buffer[0];
        char[] output = new char[buffer.length - 1];
        int index = 1;
        while ((index < buffer.length ? 83 : 0) == 83) {
            int step = rotationIndex + 41;
            rotationOffset = step % 128;
            int stepParity = step % 2;
            // For key character k, the character at index 3 becomes buffer[3] ^ 3k ^ decodeKey,
            // truncated to 16 bits. The output is one character shorter than the input because
            // index 0 only carries the key.
            output[index - 1] = (char) (int) (buffer[index] ^ index * key ^ decodeKey);
            index++;
            int tail = rotationIndex + 27;
            rotationOffset = tail % 128;
            if (tail % 2 != 0) {}
        }
        return new String(output);
    }

    public static HandlerThread getHandlerThread() {
        int next = rotationIndex + 99;
        rotationOffset = next % 128;
        if ((next % 2 != 0 ? 27 : 95) != 27) {
            HandlerThread current = CaughtExceptionManager.handlerThread;
            int after = rotationOffset + 13;
            rotationIndex = after % 128;
            int parity = after % 2;
            return current;
        }
        try {
            throw null;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    public static synchronized void setCaughtExceptionHandler(ICaughtExceptionHandler caughtExceptionHandler) {
        int next = rotationOffset + 87;
        rotationIndex = next % 128;
        if ((next % 2 == 0 ? 22 : 34) != 22) {
            // A worker thread already exists, so only the receiver is replaced.
            if (CaughtExceptionManager.handlerThread != null) {
                CaughtExceptionManager.caughtExceptionHandler = caughtExceptionHandler;
                return;
            }
        } else {
            HandlerThread current = CaughtExceptionManager.handlerThread;
            try {
                int trap = 75 / 0;
            } catch (Throwable throwable) {
                throw throwable;
            }
            if (current != null) {
                CaughtExceptionManager.caughtExceptionHandler = caughtExceptionHandler;
                return;
            }
        }
        (CaughtExceptionManager.handlerThread = new HandlerThread(decodeString("")
                .intern()) {
            @Override
            public final void onLooperPrepared() {
                super.onLooperPrepared();
                // The looper exists at this point, so the new Handler is bound to the worker
                // thread's queue, with messageCallback processing each message.
                CaughtExceptionManager.setWorkerHandler(new Handler(CaughtExceptionManager.getHandlerThread().getLooper(),
                        CaughtExceptionManager.getMessageCallback()));
            }
        }).start();
        int after = rotationOffset + 105;
        rotationIndex = after % 128;
        int parity = after % 2;
        // The receiver is stored after start() while the class lock is still held, so
        // handleException cannot run in between. workerHandler may still be null here, in which
        // case throwables reported right away are not posted.
        CaughtExceptionManager.caughtExceptionHandler = caughtExceptionHandler;
    }

    public static Handler.Callback getMessageCallback() {
        int next = rotationOffset + 3;
        rotationIndex = next % 128;
        int parity = next % 2;
        // Returns the single callback created in the static initializer, so every worker Handler
        // shares it.
        Handler.Callback callback = CaughtExceptionManager.messageCallback;
        int after = rotationOffset + 1;
        rotationIndex = after % 128;
        int afterParity = after % 2;
        return callback;
    }

    public static ICaughtExceptionHandler getCaughtExceptionHandler() {
        int next = rotationIndex + 97;
        rotationOffset = next % 128;
        if ((next % 2 != 0 ? 1 : 0) == 0) {
            // Returns whichever receiver was last registered, or null before any registration.
            ICaughtExceptionHandler current = CaughtExceptionManager.caughtExceptionHandler;
            int after = rotationOffset + 13;
            rotationIndex = after % 128;
            int parity = after % 2;
            return current;
        }
        try {
            throw null;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }
}
