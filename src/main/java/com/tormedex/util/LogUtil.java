package com.tormedex.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * 书城SDK日志
 */
public class LogUtil {
    private static final String TAG = "tormedex";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logException(Throwable e) {
        Log.w(TAG, String.valueOf(e), e);
    }

    public static void printException(Throwable e) {
        Log.w(TAG, String.valueOf(e), e);
    }

    public static void printStackTrace(Throwable e) {
        Log.w(TAG, String.valueOf(e), e);
    }

    /**
     * 追加一行到日志文件；写不了时忽略
     */
    public static void writeToFile(String fileName, String line) {
        File file = new File(fileName);
        if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            return;
        }
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(line + "\n");
        } catch (Exception e) {
            Log.d(TAG, "log file: " + e);
        }
    }
}
