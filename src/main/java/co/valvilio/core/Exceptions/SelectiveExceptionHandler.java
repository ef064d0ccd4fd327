package co.valvilio.core.Exceptions;

import codec.text.cipher.CharBlockCipher;

import co.valvilio.core.log.Logger;

import java.util.Set;

public class SelectiveExceptionHandler implements Thread.UncaughtExceptionHandler {

    static {
        initDecodeKey();
        new Logger();
    }

    public Thread.UncaughtExceptionHandler previousHandler;

    public Listener listener;

    public Set<String> ignoredFrames;

    /**
     * Init the handler with trace listener
     *
     * @param listener - the interface to get the uncaught exceptions to trace
     * @param frames   - the set of frame fragments that select the exceptions traced by the listener
     */
    public SelectiveExceptionHandler(Listener listener, Set<String> frames) {
        this.ignoredFrames = frames;
        this.listener = listener;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static int[] decodeKey;

    public static void initDecodeKey() {
        decodeKey = new int[]{};
    }

    /**
     * Decodes packed character blocks into a string.
     *
     * @param data  Packed characters, two per int.
     * @param size  Length of the decoded string.
     * @return Decoded string.
     */
    public static String decodeBlocks(int[] data, int size) {
        char[] chars = new char[4];
        char r[] = new char[data.length << 1];
        int[] key = decodeKey.clone();
        for (int i = 0; i < data.length; i += 2) {
            chars[0] = (char) (data[i] >> 16);
            chars[1] = (char) data[i];
            chars[2] = (char) (data[i + 1] >> 16);
            chars[3] = (char) data[i + 1];
            //deciphering chars array here
            CharBlockCipher.process(chars, key, false);
            r[0 + (i << 1)] = chars[0];
            r[1 + (i << 1)] = chars[1];
            r[2 + (i << 1)] = chars[2];
            r[3 + (i << 1)] = chars[3];
        }
        return new String(r, 0, size);
    }

    /**
     * Traces uncaught exceptions.
     *
     * @param thread - the thread where the exception occurred
     * @param ex     - the uncaught exception
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ignoredFrames == null || listener == null) {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
                return;
            } else {
                decodeBlocks(new int[]{}, 0x28).intern();
                return;
            }
        } else {
            // Exceptions passing through a listed frame go to the listener, the rest to the previous handler
            boolean blocked = false;
            try {
                for (StackTraceElement ste : ex.getStackTrace()) {
                    String frame = ste.toString();
                    for (String ignoredFrame : ignoredFrames) {
                        if (frame != null && frame.contains(ignoredFrame)) {
                            blocked = true;
                            break;
                        }
                    }
                    if (blocked) {
                        break;
                    }
                }
            } catch (Throwable t) {
                decodeBlocks(new int[]{}, 0x45).intern();
            }
            if (blocked) {
                this.listener.traceUncaughtException(thread, ex);
            } else if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * The interface for trace uncaught exceptions.
     */
    public interface Listener {
        /**
         * Send the trace of uncaught exception
         *
         * @param thread - the thread where the exception occurred
         * @param ex     - the uncaught exception
         */
        void traceUncaughtException(Thread thread, Throwable ex);
    }
}
