/*
 * Shares a book as a text message through the WeChat SDK. register creates the IWXAPI client and
 * registers the app id, shareBook builds and sends the request, and release unregisters the client
 * and drops both references. shareBook uses api with no null check, so register must run first.
 */
package com.fenrora.synchro;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

@Deprecated
public class WeChatShare {
	// IWXAPI 是第三方app和微信通信的openapi接口
	IWXAPI api;

	Context context;

	// APP_ID 替换为你的应用从官方网站申请到的合法appId
	final String appId = "YOUR_WECHAT_APP_ID";

	/**
	 * Can run more than once: api is set to null after unregistering, so a second call skips it.
	 */
	public void release() {
		if (api != null) {
			api.unregisterApp();
			api = null;
		}
		context = null;
	}
	
	public void shareBook(ShareInfo shareInfo) {
		String name = "《" + shareInfo.bookName + "》" + "这本书还不错啊，"+"你要不要来看一下。\n";
		WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = shareInfo.title;
        
		// 初始化一个WXTextObject对象
        WXTextObject textObject = new WXTextObject();
        textObject.text = name + shareInfo.title;
        

		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObject;
		msg.description = "《" + shareInfo.bookName + "》";

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "text";
		// enabled picks the scene: true posts to the timeline, false sends to a single chat.
		req.scene = shareInfo.enabled ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		
		req.message = msg;

		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	/**
	 * 注册应用到微信
	 * 
	 * @param context
	 *            上下文
	 * @return 是否成功
	 */
	public boolean register(Context context) {
		// The client is created before the install check, so api is set even when this returns
		// false.
		this.context = context;
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(context, appId, true);

		// 注册应用到微信
		if (api.isWXAppInstalled()) {
			Log.v("WeChatShare", "isWXAppSupportAPI: " + api.isWXAppSupportAPI());
			return api.registerApp(appId);
		}
		// Reached only when the app is not installed; the user sees a toast and registration is
		// skipped.
		Toast.makeText(context, "It register wechat fail...", Toast.LENGTH_SHORT).show();;
		return false;
	}

}
