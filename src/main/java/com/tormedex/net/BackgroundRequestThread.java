package com.tormedex.net;

import android.content.Context;

import java.util.Map;

/**
 * 后台上传登录结果等信息
 */
public class BackgroundRequestThread extends Thread {
    private final DataRequestManager manager;
    private final Map<String, Object> params;
    private final Context context;

    public BackgroundRequestThread(DataRequestManager manager, Map<String, Object> params, Context context) {
        this.manager = manager;
        this.params = params;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            manager.submitPublic(params);
        } catch (Exception e) {
            com.tormedex.util.LogUtil.logException(e);
        }
    }
}
