package cn.tormedex.sdk;

/**
 * 阅读服务回调
 */
public interface AkListenerCall {

    void onComplete(int requestTag, int resultTag, Object info);

    void onFail(int requestTag, String errorMsg);
}
