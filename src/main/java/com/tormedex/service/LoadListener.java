package com.tormedex.service;

import android.app.Activity;

/**
 * 章节加载过程回调
 */
public abstract class LoadListener {
    protected final int type;
    protected final Activity activity;

    public LoadListener(int type, Activity activity) {
        this.type = type;
        this.activity = activity;
    }

    public abstract void onStart();

    public abstract void onFinish();

    /**
     * @param isCache 虽然失败，本地已有可用内容
     */
    public abstract void onLoadFail(String errorInfo, boolean isCache);
}
