package com.tormedex.util;

/**
 * 服务器时间
 */
public class TimeUtils {
    private static long serverTimeOffset;

    public static void setServerTimeOffset(long offset) {
        serverTimeOffset = offset;
    }

    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }
}
