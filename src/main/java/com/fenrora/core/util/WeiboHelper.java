package com.fenrora.core.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.fenrora.data.SNSAccountHelper;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;

/**
 * Sina Weibo account of the share and settings screens, on the Sina SDK. SNSAccountHelper keeps the
 * token in the preferences. Reports to the handler: 0 bound, 2 binding failed, 1 published, 3
 * publishing failed.
 */
public class WeiboHelper {

	private static final String SINA_SECRET = "YOUR_SINA_APP_SECRET";

	public AccessToken accessToken;

	private final Activity activity;
	private final Handler handler;

	public WeiboHelper(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		accessToken = SNSAccountHelper.getSinaAccessToken(activity);
	}

	public void authorize() {
		Weibo.getInstance().authorize(activity, new WeiboDialogListener() {

			public void onComplete(Bundle values) {
				accessToken = new AccessToken(values.getString("access_token"), SINA_SECRET);
				SNSAccountHelper.saveSinaAccessToken(activity, accessToken);
				handler.sendEmptyMessage(0);
			}

			public void onError(Exception e) {
				handler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * The request runs on the calling thread.
	 */
	public void publishStatus(String text) {
		try {
			Weibo.getInstance().update(activity, accessToken, text);
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			handler.sendEmptyMessage(3);
		}
	}

	public void logout() {
		accessToken = null;
		SNSAccountHelper.saveSinaAccessToken(activity, null);
	}
}
