package com.tormedex;

/**
 * 书城界面设置
 */
public class AppConfig {
    /** 标题颜色，0 为默认 */
    public static int titleColor = 0;

    public static void init() {
    }
}
