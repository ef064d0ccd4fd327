/*
 * Reports that a named step was reached: it starts a StepSyncTask thread when the network is up
 * and answers -1 at once otherwise. The done flag lives in AppPrefs under "sys.upstep" + channel
 * code + "." + step name, e.g. "sys.upstepc1.login". syncStep passes once=false, so that flag
 * never skips the report.
 */
package com.tormedex.util;

import android.content.Context;

public class StepSync {

	public static void syncStep(Context context, String stepName, String urlMethod, StepCallback callback) {
		doSync(context, stepName, false, urlMethod, callback);
	}

	private static void doSync(Context context, String stepName, boolean once, String urlMethod, StepCallback callback) {
		String key;
		String channelCode;

		channelCode = DeviceUtils.getChannelCode(context);
		key = "sys.upstep" + channelCode + "." + stepName;
		if (once && AppPrefs.getInstance(context).getBoolean(key, false)) {
			notifyCallback(callback, 1);
			return;
		}

		if (NetworkUtils.isNetworkAvailable(context)) {
			new Thread(new StepSyncTask(context, stepName, urlMethod, channelCode, callback)).start();
		}
		else
			notifyCallback(callback, -1);
	}

	static void notifyCallback(StepCallback callback, int result) {
		if (callback != null) callback.onResult(result);
	}
}
