package com.dravirio.util;

import com.dravirio.log.AppLog;

/**
 * Short names of {@link AppLog}, kept for the callers that log through PLog.
 */
public class PLog extends AppLog {

	public static void v(String msg) { logVerbose(msg); }

	public static void v(String tag, String msg) { logVerbose(tag, msg); }

	public static void d(String msg) { logDebug(msg); }

	public static void d(String tag, String msg) { logDebug(tag, msg); }

	public static void i(String msg) { logInfo(msg); }

	public static void i(String tag, String msg) { logInfo(tag, msg); }

	public static void w(String msg) { logWarn(msg); }

	public static void w(String tag, String msg) { logWarn(tag, msg); }

	public static void e(String msg) { logError(msg); }

	public static void e(String tag, String msg) { logError(tag, msg); }
}
