package com.tormedex.net;

import android.app.Activity;
import android.widget.Toast;

import com.melroro.R;
import com.tormedex.util.LogUtil;


/**
 * 书城页面的数据请求：后台执行，结果在界面线程交给页面；失败时提示网络不给力
 */
public abstract class StoreLoader<T> {

    protected abstract T load() throws Exception;

    protected abstract void show(T result);

    public void start(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T data = null;
                try {
                    data = load();
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                final T result = data;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            Toast.makeText(activity, R.string.net_work_notcool, Toast.LENGTH_SHORT).show();
                        } else {
                            show(result);
                        }
                    }
                });
            }
        }, "bookstore-load").start();
    }
}
