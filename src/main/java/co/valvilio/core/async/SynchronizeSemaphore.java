/*
 * Provides a one-shot signal between threads. doNotify sets a flag under a shared monitor and
 * wakes one waiter, and doWait blocks until that flag is set, then clears it. Because the flag
 * persists, a notify that arrives before the wait is not lost. A static helper builds strings from
 * shifted characters using charOffset, which is set once in the static initializer.
 */
package co.valvilio.core.async;

import runtime.support.text.arrays.ArrayMover;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.log.Logger;

public class SynchronizeSemaphore implements ISynchronized
{
    public static int charOffset;

    public final Object lock = new Object();

    /**
     * Set by doNotify and cleared by each completed wait, so each notify is consumed by a single
     * wait; it is read and written only while holding lock.
     */
    public boolean notified;

    static
    {
        initConstants();
        new Logger();
    }

    public static void initConstants()
    {
        charOffset = 65;
    }

    /**
     * Adds shift to each of the first length source characters and subtracts charOffset. If
     * blockOffset is positive, the result then goes through ArrayMover, and it is reversed when
     * reverse is true.
     */
    public static String decodeText(int shift, int length, int blockOffset, boolean reverse, String source)
    {
        char[] sourceChars = source != null ? source.toCharArray() : null;
        char[] decoded = new char[length];

        for (int i = 0; i < length; i++) {
            decoded[i] = (char) (sourceChars[i] + shift);
            decoded[i] -= charOffset;
        }

        if (blockOffset > 0) {
            char[] buffer = new char[length];
            ArrayMover.move(decoded, 0, buffer, 0, length, length, blockOffset, buffer, 0, decoded, blockOffset, buffer, blockOffset, decoded, 0);
        }

        char[] result;
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = decoded[length - i - 1];
            }
        } else {
            result = decoded;
        }

        return new String(result);
    }

    @Override
    public void doNotify()
    {
        synchronized (lock) {
            notified = true;
            lock.notify();
        }
    }

    /**
     * If a call to the doNotify method is made by other thread, calling thread will be
     * immediately notified
     */
    @Override
    public void doWait()
    {
        synchronized (lock) {
            try {
                // Rechecks the flag after every wakeup, so a spurious wakeup does not end the
                // wait.
                while (!notified) {
                    lock.wait();
                }
                notified = false;
            } catch (InterruptedException ex) {
                CaughtExceptionManager.handleException(ex);
                decodeText(150, 23, 1, true, "").intern();
                Object[] messageArgs = new Object[] {
                    ex.getMessage()
                };
            }
        }
    }

    /**
     * If doNotify() or the timeOut is met, the thread returns
     * @param timeOut
     */
    @Override
    public void doWait(long timeOut)
    {
        synchronized (lock) {
            try {
                // Waits at most once, so the method returns after timeOut milliseconds, or on a
                // spurious wakeup, even if the flag is still false; a timeOut of 0 waits without
                // limit. The flag is cleared either way, so a caller cannot tell a signal from a
                // timeout.
                if (!notified) {
                    lock.wait(timeOut);
                }
                notified = false;
            } catch (InterruptedException ex) {
                CaughtExceptionManager.handleException(ex);
                decodeText(154, 28, 18, false, "").intern();
                Object[] messageArgs = new Object[] {
                    ex.getMessage()
                };
            }
        }
    }
}
