// Stand-in for the WeChat open SDK (host sign-in/share service): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
