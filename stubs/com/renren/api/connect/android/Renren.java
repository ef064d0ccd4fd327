// Stand-in for the Renren connect SDK (host sign-in/share service): no Renren session can be had on this host.
package com.renren.api.connect.android;

import android.app.Activity;
import android.content.Context;

import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

public class Renren {
	private String sessionKey;

	public Renren(String apiKey, String secret, String appId, Context context) {
	}

	public void authorize(Activity activity, RenrenAuthListener listener) {
		listener.onRenrenAuthError(new RenrenAuthError("Renren sign-in can't be had on this host"));
	}

	public boolean isSessionKeyValid() {
		return sessionKey != null;
	}

	public void logout(Context context) {
		sessionKey = null;
	}
}
