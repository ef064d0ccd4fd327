package com.tormedex.skin;

/**
 * 书城启动动画设置
 */
public class RevealConfig {
    private static boolean enable = true;
    private static boolean bgEnable = true;
    private static long drawBgTime;

    public static void setEnable(boolean enabled) {
        enable = enabled;
    }

    public static void setBgEnable(boolean enabled) {
        bgEnable = enabled;
    }

    public static void setDrawBgTime(long time) {
        drawBgTime = time;
    }
}
