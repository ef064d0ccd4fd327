package com.tormedex;

/**
 * 书城SDK的运行设置
 */
public class AppContext {
    /** 打开支付日志 */
    public static boolean logEnabled = false;
    /** 皮肤包目录 */
    public static String skinPath = "";
}
