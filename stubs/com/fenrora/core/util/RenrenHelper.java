// Stand-in for the Renren sign-in/share SDK behind the project's helper: no session can be had here, so binding always fails.
package com.fenrora.core.util;

import android.app.Activity;
import android.os.Handler;

import com.renren.api.connect.android.Renren;

/**
 * Renren account of the share and settings screens. Reports to the handler: 0 bound, 2 binding
 * failed, 1 published, 3 publishing failed.
 */
public class RenrenHelper {

	public Renren renren;

	private final Activity activity;
	private final Handler handler;

	public RenrenHelper(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		renren = new Renren("YOUR_RENREN_API_KEY", "YOUR_RENREN_SECRET", "YOUR_RENREN_APP_ID", activity);
	}

	public void authorize() {
		handler.sendEmptyMessage(renren.isSessionKeyValid() ? 0 : 2);
	}

	public void publishStatus2(String text) {
		handler.sendEmptyMessage(renren.isSessionKeyValid() ? 1 : 3);
	}

	public void logout() {
		renren.logout(activity);
	}
}
