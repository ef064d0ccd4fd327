package com.tormedex.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormedex.pay.bean.Action;
import com.tormedex.pay.bean.ObserverConstants;

import java.util.Map;

/**
 * 支付/登录结果的接收者，转给PayCallback（后台线程）或ObserverAction（主线程）
 */
public class Observer {

    /**
     * 界面上的结果处理
     */
    public interface ObserverAction {
        void runPayResult(int errorCode, String codeContent, String payCode, String payOrderId,
                          boolean orderSuccess, boolean isLocalOrder, boolean isLocalCache);
    }

    private final Context context;
    private final PayCallback callback;
    private final ObserverAction action;
    private final Action type;

    public Observer(Context context, PayCallback callback, Action type) {
        this.context = context;
        this.callback = callback;
        this.action = null;
        this.type = type;
    }

    public Observer(Context context, ObserverAction action, Action type) {
        this.context = context;
        this.callback = null;
        this.action = action;
        this.type = type;
    }

    public Action getAction() {
        return type;
    }

    /**
     * @param status ObserverConstants 结果码
     */
    public void update(final int status, final Map map) {
        if (callback != null) {
            if (status == ObserverConstants.SUCESS) {
                callback.onSuccess(status, map);
            } else {
                callback.onFail(map);
            }
        }
        if (action != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean ok = status == ObserverConstants.SUCESS;
                    action.runPayResult(ok ? 0 : status, String.valueOf(map.get("msg")), String.valueOf(type.actionCode()),
                            "", ok, false, false);
                }
            });
        }
    }
}
