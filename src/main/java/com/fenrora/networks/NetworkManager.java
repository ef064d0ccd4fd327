package com.fenrora.networks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenrora.api.network.NetworkUtil;

/**
 * Network state checks made before a request is sent.
 */
public final class NetworkManager {

	public static boolean isAvailable(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}

	/** Name of the connected network's type ("WIFI", "MOBILE", ...), or "" with no connection. */
	public static String getNetTypeName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		return info.getTypeName() != null ? info.getTypeName() : String.valueOf(info.getType());
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return true;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
