package com.fenrora.core.util;

import android.app.Activity;
import android.os.Handler;

import com.renren.api.connect.android.Renren;

/**
 * Renren account of the share and settings screens: SNSUtilRenRen's sign-in and posting under the
 * names these screens call. Reports to the handler: 0 bound, 2 binding failed, 4 sign-in cancelled,
 * 1 published, 3 publishing failed.
 */
public class RenrenHelper {

	public Renren renren;

	private final SNSUtilRenRen sns;

	public RenrenHelper(Activity activity, Handler handler) {
		sns = new SNSUtilRenRen(activity, handler);
		renren = sns.renren;
	}

	public void authorize() {
		sns.loginRenren();
	}

	public void publishStatus(String text) {
		sns.shareText(text);
	}

	public void logout() {
		sns.logoutRenren();
	}
}
