package com.tormedex.net;

import android.text.TextUtils;

/**
 * 书城服务器地址：系统属性 tormedex.server，或已保存的可用地址
 */
public class ServerConfig {

    public static String getServerAddress() {
        String ip = AppIdentity.getIdentity();
        return TextUtils.isEmpty(ip) ? System.getProperty("tormedex.server", "") : ip;
    }
}
