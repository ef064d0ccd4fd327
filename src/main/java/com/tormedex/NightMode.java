package com.tormedex;

/**
 * 书城夜间模式
 */
public class NightMode {
    private static boolean nightMode = false;

    public static boolean isNightMode() {
        return nightMode;
    }

    public static void setNightMode(boolean night) {
        nightMode = night;
    }
}
