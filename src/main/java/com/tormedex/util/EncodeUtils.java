package com.tormedex.util;

import android.util.Base64;

/**
 * 参数编码：Base64（不换行）
 */
public class EncodeUtils {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
