package com.fenrora.core.util;

import android.os.Build;

/**
 * The User-Agent header the app's requests send: the system's http.agent, else a plain Android one.
 */
public final class UserAgent {

	private static String userAgent;

	public static void initialize() {
		String agent = System.getProperty("http.agent");
		if (agent == null || agent.length() == 0) {
			agent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
		}
		userAgent = agent;
	}

	public static String getUserAgent(String url) {
		if (userAgent == null) {
			initialize();
		}
		return userAgent;
	}
}
