// Stand-in for the Sina Weibo sign-in/share SDK behind the project's helper: the microblog service can't be had here, so binding always fails and nothing is posted.
package com.fenrora.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * Sina Weibo account of the share and settings screens. Reports to the handler: 0 bound, 2 binding
 * failed, 1 published, 3 publishing failed. The token is kept in the preferences; binding needs
 * the Sina sign-in SDK, which this host does not have, so it fails.
 */
public class WeiboHelper {

	private static final String PREFS = "sina_weibo";

	public String accessToken;

	private final Activity activity;
	private final Handler handler;

	public WeiboHelper(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		accessToken = prefs().getString("access_token", null);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void authorize() {
		handler.sendEmptyMessage(accessToken != null ? 0 : 2);
	}

	public void publishStatus(String text) {
		handler.sendEmptyMessage(3);
	}

	public void logout() {
		accessToken = null;
		prefs().edit().remove("access_token").commit();
	}
}
