/*
 * Reads the app's version and distribution channel from the package manager, and uses
 * AppPreferences to detect version changes. Both version getters share getPackageInfo and keep
 * built-in defaults when it returns null. getChannel turns the channel meta-data name into a
 * numeric id through getChannelId, or else reads an asset file. The two channel checks compare
 * against ids that getChannelId produces, so they expect getChannel's output rather than raw
 * names.
 */
package com.fenrora.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenrora.data.AppPreferences;

import java.io.InputStream;

public final class AppInfo {
	public static final int CODE_SEVEN = 7;
	public static final int CODE_EIGHT = 8;
	
	public static String getVersionName(Context context) {
		String versionName = "2.15";
		PackageInfo packageInfo = getPackageInfo(context);
		if (packageInfo != null) {
			versionName = packageInfo.versionName;
		}
		return versionName;
	}
	public static int getVersionCode(Context context) {
		int versionCode = 30;
		PackageInfo packageInfo = getPackageInfo(context);
		if (packageInfo != null) {
			versionCode = packageInfo.versionCode;
		}
		return versionCode;
	}
	
	/**
	 * Queries the app's own package with flags 0, which is enough for the version fields, and
	 * returns null when the name is not found so that callers keep their defaults.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo packageInfo = null;
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			packageInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * 版本有更新
	 */
	public static boolean checkVersionChanged(Context context) {
		boolean result = false;
		int versionCode = getVersionCode(context);
		int appVersionCode = AppPreferences.getVersionCode(context);
		// Storing the new code makes this return true only on the first call after a change; for
		// example, stored 29 and installed 30 gives true, then later calls give false.
		if (versionCode != appVersionCode) {
			result = true;
			AppPreferences.setVersionCode(context, versionCode);
		}
		return result;
	}
	
	/**
	 * Maps a channel name to its numeric id by exact, case-sensitive match; unknown names and null
	 * give 0, which getChannel treats as no match.
	 */
	static int getChannelId(String channel) {
		int channelId = 0;
		if ("portal".equals(channel)) {
			channelId = 1;
		} else if ("goapk".equals(channel)) {
			channelId = 10540;
		} else if ("gfan".equals(channel)) {
			channelId = 10440;
		} else if ("appchina".equals(channel)) {
			channelId = 10550;
		} else if ("hiapk".equals(channel)) {
			channelId = 10450;
		} else if ("m91".equals(channel)) {
			channelId = 10120;
		} else if ("nduo".equals(channel)) {
			channelId = 10580;
		} else if ("googleplay".equals(channel)) {
			channelId = 3;
		} else if ("qq".equals(channel)) {
			channelId = 10070;
		} else if ("mumayi".equals(channel)) {
			channelId = 10980;
		} else if ("huawei".equals(channel)) {
			channelId = 10560;
		} else if ("m360".equals(channel)) {
			channelId = 10020;
		} else if ("m3g".equals(channel)) {
			channelId = 10460;
		} else if ("xiaomi".equals(channel)) {
			channelId = 20220;
		} else if ("eoe".equals(channel)) {
			channelId = 10570;
		} else if ("meizu".equals(channel)) {
			channelId = 10510;
		} else if ("lenovo".equals(channel)) {
			channelId = 10640;
		} else if ("samsung".equals(channel)) {
			channelId = 10660;
		} else if ("m163".equals(channel)) {
			channelId = 20020;
		} else if ("oppo".equals(channel)) {
			channelId = 10520;
		} else if ("baidu".equals(channel)) {
			channelId = 20270;
		} else if ("wandoujia".equals(channel)) {
			channelId = 20300;
		} else if ("dangle".equals(channel)) {
			channelId = 10050;
		} else if ("sohu".equals(channel)) {
			channelId = 10400;
		} else if ("htc".equals(channel)) {
			channelId = 10500;
		} else if ("uniwo".equals(channel)) {
			channelId = 10610;
		}
		return channelId;
	}
	
	public static boolean isQqApp(Context context) {
		return isQqChannel(getChannel(context));
	}
	
	public static boolean isQqChannel(String channel) {
		boolean result = false;
		// The compared value is the string form of an id from getChannelId, so a value returned by
		// getChannel works here but the raw channel name does not.
		if ("10070".equals(channel)) {
			result = true;
		}
		return result;
	}
	
	public static boolean isNotSamsungChannel(String channel) {
		boolean result = true;
		// Any other value, including null, yields true.
		if ("10660".equals(channel)) {
			result = false;
		}
		return result;
	}
	
	public static boolean isNotSamsungApp(Context context) {
		return AppInfo.isNotSamsungChannel(AppInfo.getChannel(context));
	}
	
	public static String getChannel(Context context) {
		// Kept when both sources fail, for example when the asset cannot be opened.
		String channel = "1";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null) {
				String from = info.metaData.getString("UMENG_CHANNEL");
				// Only a name that getChannelId knows (id above 0) returns early; an absent, empty
				// or unknown name falls through to the asset file.
				if (from != null && from.length() > 0) {
					int channelId = getChannelId(from);
					if (channelId > 0) {
						return String.valueOf(channelId);
					}
				}
			}
			// The asset is read into one buffer sized by available() and decoded with the platform
			// default charset; any exception thrown during the lookup or the read ends at the
			// catch and leaves the default.
			InputStream is = context.getAssets().open("from.txt");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			channel = new String(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channel;
	}
}
