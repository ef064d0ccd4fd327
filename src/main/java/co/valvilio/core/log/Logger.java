/*
 * Implements ILogger with a level threshold and an on/off switch, both static and so shared by
 * every instance. The static initializer decodes a class name and scans that class's public
 * methods for two names, keeping the matches as static Method handles. error() and user() build a
 * caller tag plus the formatted message and invoke those handles reflectively with a tag. The
 * other level methods apply the same gate but only compute the caller tag. Nearly every method
 * also rewrites the static counters branchSeed and branchCounter, whose parities choose between
 * branches, so the calls share that mutable state.
 */
package co.valvilio.core.log;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

public class Logger implements ILogger
{
    /**
     * Severities run from VERBOSE 2 to ASSERT 7; a call at severity L passes the gate only when
     * mCurrentLevel <= L, and setLevel accepts only this 2..7 range.
     */
    public static final int ASSERT = 7;
    public static final int DEBUG = 3;
    public static final int ERROR = 6;
    public static final int INFO = 4;
    public static final int VERBOSE = 2;
    public static final int WARN = 5;

    /** Encoded string table read by {@link #decode(int, char, int)}. */
    public static char[] encodedChars;
    /**
     * Multiplied by each character's index inside decode and XORed into the table entry; only its
     * low 16 bits survive the char cast.
     */
    public static long decodeKey;

    /** Control-flow counters; the parity of their sums selects branches. */
    public static int branchSeed;
    public static int branchCounter;

    /**
     * Used by error() and user() whenever an instance's mTag is null; because it is static,
     * setGlobalDefaultTag changes it for every instance at once.
     */
    public static String defaultTag;
    /**
     * Static despite the m prefix, so one threshold governs all instances; starts at VERBOSE (2),
     * letting every level through until setLevel raises it.
     */
    public static int mCurrentLevel;
    /**
     * Checked before the level in each gated method; when false, nothing passes regardless of
     * mCurrentLevel.
     */
    public static boolean mIsEnabled;

    /** Reflectively resolved output methods used by error() and user(). */
    public static Method errorLogMethod;
    public static Method userLogMethod;

    /**
     * Per-instance tag; null means error() and user() fall back to defaultTag.
     */
    public String mTag = null;

    static {
        // branchSeed keeps its default of 0, so the first parity computations start from this
        // known pair of values.
        branchCounter = 1;
        // Must run before any decode call, since decode reads encodedChars and decodeKey.
        initCharTable();
        defaultTag = decode(92, '\0', 10).intern();
        mCurrentLevel = 2;
        mIsEnabled = true;
        // Look up the two output methods of the target class by name
        lookup: {
            Throwable failure;
            scan: {
                Method[] methods;
                int length;
                int index;
                try {
                    // The target class name is the concatenation of two decoded pieces, 12
                    // characters from offset 102 and 4 from offset 114; getMethods returns its
                    // public methods, inherited ones included.
                    String classNamePrefix = decode(102, '\u8989', 12).intern();
                    methods = Class.forName(new StringBuilder().append(classNamePrefix).append(decode(114, '\u04e3', 4).intern())
                            .toString()).getMethods();
                    length = methods.length;
                    index = 0;
                } catch (Throwable t) {
                    failure = t;
                    break scan;
                }
                while (true) {
                    next: {
                        Method method;
                        assignError: {
                            try {
                                // Once index reaches the array length the scan leaves the outer
                                // block normally, skipping the failure handling below.
                                if ((index < length ? 52 : 5) != 52) {
                                    break lookup;
                                }
                                method = methods[index];
                                // A match on this name exits to the block that stores
                                // errorLogMethod; a match on the next name stores userLogMethod;
                                // any other method is skipped.
                                if ((decode(118, '\uefbc', 1).intern().equals(method.getName()) ? 0 : 1) != 1) {
                                    break assignError;
                                }
                                if (!decode(119, '\u2b89', 1).intern().equals(method.getName())) {
                                    break next;
                                }
                            } catch (Throwable t) {
                                failure = t;
                                break;
                            }
                            int step = branchSeed + 25;
                            branchCounter = step % 128;
                            int parity = step % 2;
                            try {
                                // Each match overwrites the field, so if several overloads share
                                // the name, the last one in getMethods order is kept.
                                userLogMethod = method;
                                break next;
                            } catch (Throwable t) {
                                failure = t;
                                break;
                            }
                        }
                        int step = branchSeed + 31;
                        branchCounter = step % 128;
                        int parity = step % 2;
                        try {
                            // Both branches store the same method into errorLogMethod.
                            if (parity == 0) {
                                errorLogMethod = method;
                                int trap = 21 / 0;
                            } else {
                                errorLogMethod = method;
                            }
                        } catch (Throwable t) {
                            failure = t;
                            break;
                        }
                    }
                    try {
                        // Advances to the next method; reached after each skipped or stored entry.
                        index++;
                    } catch (Throwable t) {
                        failure = t;
                        break;
                    }
                }
            }
            // Reached only when something in the scan threw, for example when the class cannot be
            // found; the failure is reported and any handle not yet assigned stays null, so later
            // invoke calls fail inside their own try blocks.
            CaughtExceptionManager.handleException(failure);
            decode(120, '\u3678', 6).intern();
            decode(126, '\0', 18).intern();
            failure.getMessage();
        }
    }

    public Logger()
    {
    }

    /**
     * Stores the tag that error() and user() prefer over defaultTag.
     */
    public Logger(String tag)
    {
        mTag = tag;
    }

    /**
     * Builds the caller tag from the thread name and the calling class.
     */
    public static String getCallerTag()
    {
        try {
            String threadName = Thread.currentThread().getName();
            String currentStacktrace;
            Exception error;
            try {
                // Needs at least five frames; element 4's class name is combined with the thread
                // name using a decoded format pattern under Locale.ENGLISH.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                if ((stackTrace.length >= 5 ? 0 : 1) == 0) {
                    String className = stackTrace[4].getClassName();
                    return String.format(Locale.ENGLISH, decode(6, '\0', 5).intern(), threadName, className);
                }
                // With fewer than five frames, the current stack is captured as text to be
                // reported as a diagnostic.
                currentStacktrace = Utility.getCurrentStacktrace(Thread.currentThread());
            } catch (Exception e) {
                error = e;
                CaughtExceptionManager.handleException(error);
                decode(73, '\0', 19).intern();
                return String.format(Locale.ENGLISH, decode(58, '\0', 15).intern(), threadName);
            }
            int step = branchCounter + 97;
            branchSeed = step % 128;
            int parity = step % 2;
            int next = branchSeed + 37;
            branchCounter = next % 128;
            int nextParity = next % 2;
            Throwable stackException;
            try {
                Object[] constructorArgs = {currentStacktrace};
                // Builds an Exception whose message is the captured stack text, reflectively
                // through the String constructor.
                stackException = (Throwable) Exception.class.getDeclaredConstructor(String.class).newInstance(constructorArgs);
            } catch (Throwable t) {
                try {
                    // Construction failures are unwrapped to their cause when one exists;
                    // Exceptions fall back to the thread-only tag, while other Throwables reach
                    // the outer catch.
                    Throwable cause = t.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw t;
                } catch (Exception e) {
                    error = e;
                    CaughtExceptionManager.handleException(error);
                    decode(73, '\0', 19).intern();
                    return String.format(Locale.ENGLISH, decode(58, '\0', 15).intern(), threadName);
                }
            }
            try {
                // The synthesized exception is reported rather than thrown, and the caller still
                // receives the thread-only tag.
                CaughtExceptionManager.handleException(stackException);
                decode(11, '\0', 47).intern();
                return String.format(Locale.ENGLISH, decode(58, '\0', 15).intern(), threadName);
            } catch (Exception e) {
                error = e;
            }
            CaughtExceptionManager.handleException(error);
            decode(73, '\0', 19).intern();
            return String.format(Locale.ENGLISH, decode(58, '\0', 15).intern(), threadName);
        } catch (Throwable t) {
            // sneakyThrow lets checked throwables escape even though this method declares none.
            throw sneakyThrow(t);
        }
    }

    public static void initCharTable()
    {
        // Fixes the key and table consumed by decode; calling it again resets both.
        decodeKey = 7350910521256435318L;
        encodedChars = new char[]{};
    }

    /**
     * Builds a string of length characters where character i is encodedChars[offset + i] XOR (i *
     * decodeKey) XOR mask, computed in long and cut to 16 bits; at i = 0 the key term is zero, so
     * that character depends only on the entry and the mask. Requires offset + length <=
     * encodedChars.length.
     */
    public static String decode(int offset, char mask, int length)
    {
        int step = branchSeed + 87;
        branchCounter = step % 128;
        int parity = step % 2;
        char[] chars = new char[length];
        int index = 0;
        while ((index < length ? 82 : 76) == 82) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ mask);
            index++;
            int next = branchCounter + 45;
            branchSeed = next % 128;
            int nextParity = next % 2;
        }
        return new String(chars);
    }

    /**
     * set default log tag
     */
    public static void setGlobalDefaultTag(String tag)
    {
        int step = branchCounter + 115;
        branchSeed = step % 128;
        int marker = step % 2 != 0 ? 69 : 40;
        // The new tag is stored before the parity test, so it takes effect whichever branch
        // follows.
        defaultTag = tag;
        if (marker != 69) {
            int next = branchSeed + 59;
            branchCounter = next % 128;
            int parity = next % 2;
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * set log level
     *
     * @param logLevel
     */
    public static void setLevel(int logLevel)
    {
        // Values outside VERBOSE..ASSERT are ignored: setLevel(1) or setLevel(8) leaves the
        // threshold as it was, while setLevel(5) selects WARN, after which d, i and v no longer
        // pass.
        if ((logLevel >= VERBOSE ? 8 : 29) == 8) {
            int step = branchCounter + 69;
            branchSeed = step % 128;
            int parity = step % 2;
            if ((logLevel <= ASSERT ? 47 : 46) == 47) {
                int next = branchSeed + 113;
                branchCounter = next % 128;
                int nextParity = next % 2;
                mCurrentLevel = logLevel;
            }
        }
        int step = branchSeed + 107;
        branchCounter = step % 128;
        int parity = step % 2;
    }

    @Override
    public int currentLevel()
    {
        int step = branchSeed + 123;
        branchCounter = step % 128;
        if ((step % 2 == 0 ? 0 : 1) == 1) {
            // Reads the shared static threshold, so every instance reports the same value.
            int level = mCurrentLevel;
            int next = branchSeed + 23;
            branchCounter = next % 128;
            if ((next % 2 == 0 ? 49 : 75) != 49) {
                return level;
            }
            try {
                int trap = 24 / 0;
                return level;
            } catch (Throwable e) {
                throw e;
            }
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    // The level-gated methods below only build the caller tag; they write no output.

    @Override
    public void d(String msg, Object... args)
    {
        int step = branchSeed + 99;
        branchCounter = step % 128;
        int parity = step % 2;
        // Passes only when enabled and the threshold is DEBUG or lower; with the threshold at INFO
        // (4), nothing is computed.
        if ((mIsEnabled ? 0 : 1) != 1 && mCurrentLevel <= DEBUG) {
            getCallerTag();
            decode(0, '\u8134', 3).intern();
            return;
        }
        int next = branchCounter + 87;
        branchSeed = next % 128;
        int nextParity = next % 2;
    }

    @Override
    public void e(String msg, Object... args)
    {
        int step = branchSeed + 41;
        branchCounter = step % 128;
        if ((step % 2 == 0 ? 59 : 89) != 59) {
            // The ERROR gate: a disabled logger or a threshold above 6 (only ASSERT) returns
            // without computing the tag.
            if ((mIsEnabled ? 6 : 1) != 6 || mCurrentLevel > ERROR) {
                int next = branchCounter + 57;
                branchSeed = next % 128;
                if (next % 2 != 0) {
                    try {
                        int trap = 58 / 0;
                        return;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return;
            }
            getCallerTag();
            decode(0, '\u8134', 3).intern();
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void e(Throwable tr)
    {
        int step = branchCounter + 19;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            // The enable switch is checked first; the threshold comparison depends on the parity
            // of the updated counter.
            if ((mIsEnabled ? 1 : 0) != 0) {
                int next = branchSeed + 15;
                branchCounter = next % 128;
                if ((next % 2 == 0 ? 0 : 1) != 1 ? mCurrentLevel <= 41 : mCurrentLevel <= ERROR) {
                    getCallerTag();
                    decode(0, '\u8134', 3).intern();
                }
            }
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void e(Throwable tr, String msg, Object... args)
    {
        // Disabled loggers return at once without touching the counters.
        if (mIsEnabled) {
            int step = branchCounter + 79;
            branchSeed = step % 128;
            int parity = step % 2;
            int zero = 0;
            if ((parity != 0 ? 1 : 0) != 0 ? mCurrentLevel <= 20 : mCurrentLevel <= ERROR) {
                getCallerTag();
                decode(0, '\u8134', 3).intern();
                int next = branchCounter + 87;
                branchSeed = next % 128;
                if ((next % 2 != 0 ? 1 : zero) != 1) {
                    return;
                }
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }
    }

    @Override
    public void error(String msg, Object... args)
    {
        // The ASSERT gate passes whenever the logger is enabled, since setLevel never allows a
        // threshold above 7.
        if ((mIsEnabled ? 1 : 0) != 1 || mCurrentLevel > ASSERT) {
            return;
        }
        // Formatting happens before any guarded block, so a malformed format in msg throws
        // IllegalFormatException out of error() itself.
        String message = new StringBuilder().append(getCallerTag()).append(decode(0, '\u8134', 3).intern())
                .append(String.format(Locale.US, msg, args)).toString();
        Method method;
        Object[] invokeArgs;
        String tag;
        int step;
        Throwable failure;
        tagChosen: {
            ownTag: {
                try {
                    method = errorLogMethod;
                    invokeArgs = new Object[3];
                    // A non-null instance tag takes the ownTag path; otherwise the static
                    // defaultTag is used.
                    if ((mTag != null ? 0 : 1) != 1) {
                        break ownTag;
                    }
                    tag = defaultTag;
                } catch (Throwable t) {
                    failure = t;
                    CaughtExceptionManager.handleException(failure);
                    failure.getMessage();
                    return;
                }
                step = branchSeed + 75;
                branchCounter = step % 128;
                break tagChosen;
            }
            int branch = branchSeed + 111;
            branchCounter = branch % 128;
            int branchParity = branch % 2;
            try {
                tag = mTag;
            } catch (Throwable t) {
                failure = t;
                CaughtExceptionManager.handleException(failure);
                failure.getMessage();
                return;
            }
            step = branchCounter + 81;
            branchSeed = step % 128;
        }
        int parity = step % 2;
        try {
            // The target is invoked as a static method (null receiver) with tag, message and a
            // null third argument.
            invokeArgs[0] = tag;
            invokeArgs[1] = message;
            invokeArgs[2] = null;
            // Exceptions thrown by the target arrive wrapped in InvocationTargetException; like a
            // null handle, they are reported to CaughtExceptionManager and not rethrown.
            method.invoke(null, invokeArgs);
            return;
        } catch (Throwable t) {
            failure = t;
        }
        CaughtExceptionManager.handleException(failure);
        failure.getMessage();
    }

    /**
     * get log line of details
     *
     * @return
     */
    @Override
    public String getLogLine()
    {
        int zero;
        String line;
        try {
            // Element 4 of the current stack supplies the file name and line number; a stack
            // shorter than five frames throws here, and the method returns an empty string.
            StackTraceElement callerStack = Thread.currentThread().getStackTrace()[4];
            String fileName = callerStack.getFileName();
            int lineNumber = callerStack.getLineNumber();
            StringBuilder builder = new StringBuilder().append(decode(3, '\ub575', 1).intern()).append(fileName);
            zero = 0;
            // Produces decoded prefix, file name, decoded separator, line number, decoded suffix;
            // a null file name is appended as the text null.
            line = builder.append(decode(4, '\0', 1).intern()).append(lineNumber).append(decode(5, '\0', 1).intern()).toString();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
            return "";
        }
        int step = branchSeed + 61;
        branchCounter = step % 128;
        if ((step % 2 != 0 ? 1 : zero) == 1) {
            return line;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void i(String msg, Object... args)
    {
        int step = branchSeed + 119;
        branchCounter = step % 128;
        if ((step % 2 == 0 ? 80 : 0) == 0) {
            // The INFO gate: with the threshold at WARN or above, or with the logger disabled, no
            // tag is computed.
            if ((mIsEnabled ? 89 : 43) != 89 || mCurrentLevel > INFO) {
                int next = branchCounter + 99;
                branchSeed = next % 128;
                if (next % 2 == 0) {
                    return;
                }
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            getCallerTag();
            decode(0, '\u8134', 3).intern();
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void s(String msg, Object... args)
    {
        int step = branchSeed + 59;
        branchCounter = step % 128;
        if ((step % 2 == 0 ? 64 : 84) != 64) {
            // When disabled the method returns before any threshold check.
            if ((Logger.mIsEnabled ? 80 : 71) == 71) {
                return;
            }
        } else {
            boolean enabled = Logger.mIsEnabled;
            try {
                int trap = 51 / 0;
            } catch (Throwable e) {
                throw e;
            }
            if (!enabled) {
                return;
            }
        }
        int next = branchSeed + 83;
        branchCounter = next % 128;
        if (next % 2 == 0 ? mCurrentLevel <= 23 : mCurrentLevel <= ASSERT) {
            getCallerTag();
            decode(0, '\u8134', 3).intern();
        }
    }

    @Override
    public void setTag(String tag)
    {
        int step = branchSeed + 49;
        branchCounter = step % 128;
        int marker = step % 2 == 0 ? 39 : 87;
        // The instance tag is stored before the parity test, so later error() and user() calls see
        // it on either path.
        this.mTag = tag;
        if (marker == 87) {
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void user(String msg, Object... args)
    {
        if ((mIsEnabled ? 0 : 1) == 0) {
            int step = branchCounter + 95;
            branchSeed = step % 128;
            int parity = step % 2;
            // The same ASSERT gate as error(), so it passes whenever the logger is enabled.
            if (mCurrentLevel <= ASSERT) {
                // Formatting sits outside the guarded blocks, so a malformed format in msg
                // propagates to the caller.
                String message = new StringBuilder().append(getCallerTag()).append(decode(0, '\u8134', 3).intern())
                        .append(String.format(Locale.US, msg, args)).toString();
                Method method;
                Object[] invokeArgs;
                String tag;
                Throwable failure;
                tagChosen: {
                    try {
                        method = userLogMethod;
                        invokeArgs = new Object[3];
                        // Null instance tag falls back to the static defaultTag, exactly as in
                        // error().
                        if (mTag == null) {
                            tag = defaultTag;
                            break tagChosen;
                        }
                    } catch (Throwable t) {
                        failure = t;
                        CaughtExceptionManager.handleException(failure);
                        failure.getMessage();
                        return;
                    }
                    int branch = branchSeed + 5;
                    branchCounter = branch % 128;
                    int branchParity = branch % 2;
                    try {
                        if (branchParity == 0) {
                            tag = mTag;
                            int trap = 39 / 0;
                        } else {
                            tag = mTag;
                        }
                    } catch (Throwable t) {
                        failure = t;
                        CaughtExceptionManager.handleException(failure);
                        failure.getMessage();
                        return;
                    }
                }
                try {
                    invokeArgs[0] = tag;
                    invokeArgs[1] = message;
                    invokeArgs[2] = null;
                    // Uses userLogMethod, which stays null if the lookup failed; any invoke
                    // failure is reported and the method returns without rethrowing.
                    method.invoke(null, invokeArgs);
                } catch (Throwable t) {
                    failure = t;
                    CaughtExceptionManager.handleException(failure);
                    failure.getMessage();
                    return;
                }
                int next = branchCounter + 37;
                branchSeed = next % 128;
                if (next % 2 == 0) {
                    return;
                }
                try {
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }
        int step = branchCounter + 1;
        branchSeed = step % 128;
        if ((step % 2 != 0 ? 2 : 75) != 2) {
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void v(String msg, Object... args)
    {
        int step = branchSeed + 55;
        branchCounter = step % 128;
        int parity = step % 2;
        if ((mIsEnabled ? 1 : 0) != 0) {
            int next = branchSeed + 63;
            branchCounter = next % 128;
            // The VERBOSE gate; the threshold it compares against depends on the parity of the
            // updated counter.
            if ((next % 2 == 0 ? 1 : 0) != 1 ? mCurrentLevel <= VERBOSE : mCurrentLevel <= DEBUG) {
                getCallerTag();
                decode(0, '\u8134', 3).intern();
                return;
            }
        }
        int next = branchSeed + 83;
        branchCounter = next % 128;
        int nextParity = next % 2;
    }

    @Override
    public void w(String msg, Object... args)
    {
        int step = branchCounter + 105;
        branchSeed = step % 128;
        int parity = step % 2;
        if ((mIsEnabled ? 0 : 1) == 0) {
            int next = branchSeed + 103;
            branchCounter = next % 128;
            int nextParity = next % 2;
            // The WARN gate: only thresholds of VERBOSE through WARN let the tag be computed.
            if (mCurrentLevel <= WARN) {
                getCallerTag();
                decode(0, '\u8134', 3).intern();
                int after = branchCounter + 89;
                branchSeed = after % 128;
                int afterParity = after % 2;
                return;
            }
        }
    }

    @Override
    public void x(String msg, Object... args)
    {
        int step = branchCounter + 63;
        branchSeed = step % 128;
        int parity = step % 2;
        if ((mIsEnabled ? 51 : 19) == 51) {
            int next = branchSeed + 121;
            branchCounter = next % 128;
            int nextParity = next % 2;
            // The ASSERT gate, which every threshold accepted by setLevel satisfies while the
            // logger is enabled.
            if (mCurrentLevel <= ASSERT) {
                getCallerTag();
                decode(0, '\u8134', 3).intern();
                return;
            }
        }
        int next = branchCounter + 39;
        branchSeed = next % 128;
        if ((next % 2 != 0 ? 63 : 23) != 63) {
            return;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original throwable is rethrown unchanged;
        // the declared return type lets callers write throw sneakyThrow(t) so the compiler treats
        // the path as ending.
        throw (T) thrown;
    }
}
