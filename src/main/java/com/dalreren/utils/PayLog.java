package com.dalreren.utils;

/**
 * 计费日志开关
 */
public class PayLog {
    /** 由书城按日志设置与渠道打开 */
    public static boolean recordSwitchByNet = false;
}
