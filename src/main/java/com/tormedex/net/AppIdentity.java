package com.tormedex.net;

import android.content.Context;

import com.tormedex.util.AppPrefs;

/**
 * 当前可用的服务器地址
 */
public class AppIdentity {

    private static String availableIp = "";

    public static String getIdentity() {
        return availableIp;
    }

    public static void setAvailableIp(Context context, String ip) {
        availableIp = ip == null ? "" : ip;
        AppPrefs.getInstance(context).putString("available_ip", availableIp);
    }
}
