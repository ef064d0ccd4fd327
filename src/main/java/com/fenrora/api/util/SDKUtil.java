/*
 * Tells whether the device runs API level HONEYCOMB (3.0) or higher.
 */
package com.fenrora.api.util;

import android.os.Build;

public class SDKUtil {

	/**
	 * 设备是否为3.0及以上
	 */
	public static boolean isTop13() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}

		return false;
	}
}
