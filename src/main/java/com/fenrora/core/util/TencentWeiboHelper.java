package com.fenrora.core.util;

import android.app.Activity;
import android.os.Handler;

/**
 * Tencent Weibo account of the share and settings screens: SNSUtilQQ's sign-in, token (kept by
 * SNSAccountHelper) and posting under the names these screens call. Reports to the handler: 0
 * bound, 2 binding failed, 1 published, 3 publishing failed, 5 the sign-in page's address in obj.
 */
public class TencentWeiboHelper {

	/** SNSUtilQQ's sign-in web dialog; its text is the address of the page it shows. */
	public class ShareDialog {

		public boolean isShowing() {
			return qq.qqDialog != null && qq.qqDialog.isShowing();
		}

		public void setText(String url) {
			qq.qqDialog.setUrl(url);
		}

		public void setMessage(String url) {
			qq.qqDialog.setUrl(url);
		}

		public void show() {
			qq.qqDialog.show();
			qq.qqDialog.loadUrl();
		}

		public void refresh() {
			qq.qqDialog.loadUrl();
		}
	}

	public ShareDialog shareDialog = new ShareDialog();

	private final SNSUtilQQ qq;

	public TencentWeiboHelper(Activity activity, Handler handler, boolean isSetup) {
		qq = new SNSUtilQQ(activity, handler, isSetup);
	}

	public boolean isAuthorized() {
		return qq.isLogin();
	}

	public void authorize() {
		qq.loginQQ();
	}

	public void publishText(String text) {
		qq.shareText(text);
	}

	public void clearToken() {
		qq.logoutQQ();
	}
}
