package co.valvilio.core.Exceptions;

import co.valvilio.core.util.TelemetryUtils;

public class ExceptionManager {

    static {
        initXorKey();
    }

    public static long xorKey;

    public static void initXorKey() {
        xorKey = -5185062333069045014L;
    }

    public static String decodeString(String encoded) {
        char[] chars = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
        char key = chars[0];
        char[] decoded = new char[chars.length - 1];
        int index = 1;
        while (index < chars.length) {
            decoded[index - 1] = (char) (chars[index] ^ (index * key) ^ xorKey);
            index++;
        }
        return new String(decoded);
    }

    public static synchronized String getCallerSimpleName() {
        String className = decodeString("").intern();

        try {
            StackTraceElement[] pila = Thread.currentThread().getStackTrace();
            boolean flag = false;

            int i = 0;

            while (i < pila.length) {

                StackTraceElement stackTraceElement = pila[i];
                if (stackTraceElement.getClassName().contains(ExceptionManager.class.getSimpleName())) {
                    flag = true;
                    i++;
                    continue;
                }
                if (flag) {
                    className = stackTraceElement.getClassName();
                    String[] parts = className.split(decodeString("").intern());
                    className = parts[parts.length - 1];
                    break;
                }
                i++;
                continue;
            }
        } catch (Throwable t) {
            decodeString("").intern();
            t.getMessage();
        }
        return className;
    }

    /**
     * This method handles an exception of type Throwable by generating a telemetry of the event.
     * This telemetry contains the simple name of the caller class where the exception occurred, the
     * type of exception and the section where the exception occurred.
     *
     * @param t         Exception to handle
     * @param sectionId Exception section id
     */
    public static synchronized void handleCaughtException(Throwable t, int sectionId) {
        String exception = null;
        try {
            if (t != null) {
                exception = t.getClass().getSimpleName();
                Throwable throwable = t.getCause();
                while (throwable != null) {
                    exception = String.format(decodeString("").intern(), exception, throwable.getClass().getSimpleName());
                    throwable = throwable.getCause();
                }
            }
            //noinspection ResultOfMethodCallIgnored
            decodeString("").intern();
            decodeString("").intern();
            Object[] args = new Object[]{exception != null ? exception : ""};
            TelemetryUtils.saveExceptionInfoEvent(sectionId, getCallerSimpleName(), exception);
        } catch (Throwable throwable1) {
            decodeString("").intern();
            throwable1.getMessage();
        }
        CaughtExceptionManager.handleException(t);
        decodeString("").intern();
        t.getMessage();
    }

    /**
     * This method handles an exception of type Throwable by generating a telemetry of the event.
     * This telemetry contains the simple name of the caller class where the exception occurred, the
     * type of exception and the section -1 where the exception occurred.
     *
     * @param t exception to handle
     */
    public static synchronized void handleException(Throwable t) {
        handleCaughtException(t, -1);
    }
}
