// Stand-in for the WeChat open SDK (host sign-in/share service): the API the app registers and calls.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean sendReq(com.tencent.mm.sdk.modelbase.BaseReq req);

	void unregisterApp();

	boolean isWXAppSupportAPI();
}
