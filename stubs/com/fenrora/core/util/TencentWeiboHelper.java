// Stand-in for the Tencent Weibo sign-in/share SDK behind the project's helper: no token can be had here, so binding always fails.
package com.fenrora.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.TextView;

/**
 * Tencent Weibo account of the share and settings screens. Reports to the handler: 0 bound, 2
 * binding failed, 1 published, 3 publishing failed. The token is kept in the preferences; binding
 * needs Tencent's OAuth service, which this host does not have, so it fails.
 */
public class TencentWeiboHelper {

	/** Dialog that shows the text being shared. */
	public static class ShareDialog extends Dialog {
		private final TextView textView;
		private String text = "";
		private String message = "";

		public ShareDialog(Context context) {
			super(context);
			textView = new TextView(context);
			setContentView(textView);
		}

		public void setText(String text) {
			this.text = text;
			refresh();
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void refresh() {
			textView.setText(message.length() > 0 ? message + "\n" + text : text);
		}
	}

	private static final String PREFS = "tencent_weibo";

	public ShareDialog shareDialog;

	private final Activity activity;
	private final Handler handler;

	public TencentWeiboHelper(Activity activity, Handler handler, boolean isSetup) {
		this.activity = activity;
		this.handler = handler;
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean isAuthorized() {
		return prefs().getString("access_token", null) != null;
	}

	public void authorize() {
		handler.sendEmptyMessage(isAuthorized() ? 0 : 2);
	}

	public void publishText(String text) {
		handler.sendEmptyMessage(3);
	}

	public void clearToken() {
		prefs().edit().remove("access_token").commit();
	}
}
