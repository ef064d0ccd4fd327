package com.tormedex.util;

import android.content.Context;
import android.text.TextUtils;

import com.tormedex.bean.HttpCacheInfo;

/**
 * 网络返回缓存，离线时使用
 */
public class HttpCacheUtils {

    public static void save(Context context, HttpCacheInfo info) {
        if (info != null && !TextUtils.isEmpty(info.response)) {
            DbUtils.saveHttpCache(context, info);
        }
    }
}
