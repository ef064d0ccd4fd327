package com.fenrora.core.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerConfig {
	public static final String USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	
	/** Identifiers used as values of the host mappings */
	public static final String[] DEFAULT_APP_INFO = {"YOUR_APP_ID","Stanza","epubReader/2.1.0213/Android/2.1-update1/7/sdk/hdpi"};
	
	public static String getRequestParams(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		// Cell id stays 0 for CDMA phones, for other phone types and when no location is
		// available; only a GSM location supplies it.
		int cellid = 0;
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			cellid = 0;
		} else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
			if (cellLocation != null) {
				cellid = cellLocation.getCid();
			}
		}
		
		StringBuffer requestParams = new StringBuffer();
		
		// idtype 3 marks the telephony device id; it becomes 4 when the Wi-Fi MAC address is used
		// instead.
		String idType = "3";
		String aid = telephonyManager.getDeviceId();
		
		if (TextUtils.isEmpty(aid)) {
			aid = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			if (!TextUtils.isEmpty(aid)) {
				// For a MAC such as aa:bb:cc:dd:ee:ff, the first failing character is ':', and
				// replace removes every ':', giving aabbccddeeff; a second kind of separator would
				// be kept.
				int len = aid.length();
				String substring = null;
				// remove the first non-alphanumeric character found (all its occurrences)
				for (int i = 0; i < len; i++) {
					substring = String.valueOf(aid.charAt(i));
					if (!isAlphanumeric(substring)) {
						aid = aid.replace(substring, "");
						break;
					}
				}
			}
			idType = "4";
		}
		
		String model = new StringBuilder().append("[Android]")
				.append(android.os.Build.MODEL).append(",").append(Build.VERSION.SDK_INT)
				.append(",").append(Build.VERSION.RELEASE).toString();
		
		requestParams.append("idtype=").append(idType);
		requestParams.append("&aid=").append(aid);
		// Channel, encoded version and model share one try, so an encoding failure drops whichever
		// of those three are not yet appended, while the cell, location and screen fields are
		// still added.
		try {
			requestParams.append("&from=").append(
					AppInfo.getChannel(context));
			requestParams.append("&ver=").append(
					URLEncoder.encode(AppInfo.getVersionName(context), "UTF-8"));
			requestParams.append("&model=").append(URLEncoder.encode(model, "UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		requestParams.append("&cellid=").append(cellid);
		requestParams.append("&latlon=").append("0,0,0");
		// When the context is not an Activity, the metrics keep their zero defaults and screen
		// reports 0,0,0.0.
		DisplayMetrics dm = new DisplayMetrics();
		if (context instanceof Activity) {
			((Activity) context).getWindowManager().getDefaultDisplay()
			.getMetrics(dm);
		}
		
		requestParams.append("&screen=").append(dm.widthPixels 
				+ "," + dm.heightPixels + "," + dm.density);
		
		return requestParams.toString();
	}
	
	/**
	 * Returns true only when the whole string is a single character of the class; longer input
	 * fails to match.
	 */
	static boolean isAlphanumeric(String string) {
		boolean result = true;
		Pattern p = null;
		try {
			p = Pattern.compile("[a-z,A-Z,0-9]");
			Matcher m = p.matcher(string);
			result = m.matches();
		} catch (Exception ex) {
			result = true;
			ex.printStackTrace();
		}
		return result;
	}

	public static String findHostValue(String host) {
		try {
			String result = null;
			host = host.toLowerCase();
			Enumeration<String> keys = hostMappings.keys();
			String key = null;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				if (host.startsWith(key)) {
					result = hostMappings.get(key);
					break;
				}
			}
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static boolean isOwnServerUrl(String u) {
		boolean result = false;
		if (!TextUtils.isEmpty(u)) {
			String[] urls = {
					"http://reader.example",
					"http://s.reader.example",
					"http://api.reader.example",
					"http://mirror.example"
			};
			for (String url : urls) {
				if (u.startsWith(url)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public static final Hashtable<String, String> hostMappings = new Hashtable<String, String>();
	
	public static void registerDefaultHosts() {
		putHostMapping("api.shupeng.com", DEFAULT_APP_INFO[0]);
		putHostMapping("shupeng.com", DEFAULT_APP_INFO[0]);
		putHostMapping("www.shupeng.com", DEFAULT_APP_INFO[0]);
		putHostMapping("a.cdn123.net", DEFAULT_APP_INFO[0]);
		putHostMapping("www.shucang.com", DEFAULT_APP_INFO[1]);
		putHostMapping("shucang.com", DEFAULT_APP_INFO[1]);
	}
	
	public static void putHostMapping(String host, String id) {
		if (!TextUtils.isEmpty(host)) {
			host = host.toLowerCase();
			if (!host.startsWith("http://")) {
				host = "http://" + host;
			}
			if (TextUtils.isEmpty(id)) {
				hostMappings.remove(host);
			} else {
				hostMappings.put(host, id);
			}
		}
	}
}
