/*
 * Reports whether the device runs API level HONEYCOMB or higher.
 */
package com.fenrora.api.network;

import android.os.Build;

public class SdkVersion {

	public static boolean isHoneycombOrLater(){
		return Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB;
	}
}
