// Stand-in for the Sina Weibo SDK (host sign-in/share service): sign-in and posting. The service can't be had on this host, so every sign-in is refused and nothing is posted.
package com.weibo.net;

import android.app.Activity;
import android.content.Context;

public class Weibo {
	private static final Weibo instance = new Weibo();

	public static Weibo getInstance() {
		return instance;
	}

	public void authorize(Activity activity, WeiboDialogListener listener) {
		listener.onError(new Exception("Sina Weibo sign-in can't be had on this host"));
	}

	public void update(Context context, AccessToken token, String status) throws Exception {
		throw new Exception("no Sina Weibo session on this host");
	}
}
