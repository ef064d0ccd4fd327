package com.tormedex.pay;

import java.util.Map;

/**
 * 支付/登录结果回调
 */
public abstract class PayCallback {

    public abstract void onSuccess(int status, Map map);

    public abstract void onFail(Map map);
}
