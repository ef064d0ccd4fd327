/*
 * Holds shared constants: an image size of 72 that can be reassigned, and three hint key strings.
 */
package com.fenrora.adisk.bean;

/**
 * 公共常量
 */
public class ADisk {
    public static int IMAGE_SIZE = 72;

    public static final String HINT_ADDUSER = "HINT_ADDUSER";
    public static final String HINT_ADDUSER_UNLOGIN = "HINT_ADDUSER_UNLOGIN";

    public static final String HINT_CHANGE_FILE_ATTRIBUTE = "HINT_CHANGE_FILE_ATTRIBUTE";
}
