/*
 * Static logging entry points, with an untagged and a tagged overload for each level from verbose
 * to error and a verbose variant that also takes a Throwable. No method reads its arguments, so
 * callers such as the keyboard-light classes can log with any values, null included, and their
 * behaviour does not change.
 */
package com.dravirio.log;

/**
 * <p><b>Description:</b><br>
 * AppLog.java<br>
 * 应用日志，用于控制调试和生产运行程序功能；当前各方法均不输出
 * </p>
 */
public class AppLog {

    /**
     * Compile-time constant, so any test of it elsewhere is resolved by the compiler.
     */
    public static final boolean DEBUG = false;

    public static final String LEVEL = "info";

    /**
     * <p>Description: 调试日志输出</p>
     *
     * @param msg 输出消息
     */
    public static void logVerbose(String msg) {

    }

    /**
     * <p>Description: 调试日志输出</p>
     *
     * @param tag
     * @param msg 输出消息
     */
    public static void logVerbose(String tag, String msg) {


    }

    /**
     * Takes a Throwable besides tag and message; like the other overloads it ignores all three.
     */
    public static void logVerboseWithThrowable(String tag, String msg, Throwable tr){

    }

    /**
     * <p>Description: 调试日志输出</p>
     *
     * @param msg 输出消息
     */
    public static void logDebug(String msg) {

    }

    public static void logDebug(String tag, String msg) {

    }

    public static void logInfo(String msg) {

    }

    public static void logInfo(String tag, String msg) {

    }

    public static void logWarn(String msg) {

    }

    public static void logWarn(String tag, String msg) {

    }

    public static void logError(String msg) {

    }

    public static void logError(String tag, String msg) {

    }
}
