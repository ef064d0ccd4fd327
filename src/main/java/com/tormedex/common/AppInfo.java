package com.tormedex.common;

/**
 * 应用标识
 */
public class AppInfo {

    /**
     * 用户id存储键的后缀，区分接入的应用
     */
    public static String getUserIdSuffix() {
        return "";
    }
}
