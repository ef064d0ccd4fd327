// Stand-in for the Renren connect SDK (host sign-in/share service): no Renren session can be had on this host.
package com.renren.api.connect.android;

import android.content.Context;

public class Renren {
	private String sessionKey;

	public Renren(String apiKey, String secret, String appId, Context context) {
	}

	public boolean isSessionKeyValid() {
		return sessionKey != null;
	}

	public void logout(Context context) {
		sessionKey = null;
	}
}
