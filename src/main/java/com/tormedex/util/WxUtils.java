package com.tormedex.util;

import android.content.Context;

/**
 * 微信签名：未接入微信时为空
 */
public class WxUtils {

    public static String getWxSign(Context context) {
        return "";
    }
}
