// Stand-in for the usage-monitoring analytics SDK (host service): starting it does nothing.
package com.usage.mmsdk;

import android.content.Context;

public class SDKMonitoringApi {
	public static void Start(Context context) {
	}
}
