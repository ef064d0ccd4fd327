package com.tormedex.net;

/**
 * 请求过程回调
 */
public interface RequestCallback {

    void onRequest(String call, String request);

    void onHttpConnected(String millis);
}
