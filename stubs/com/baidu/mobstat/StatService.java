// Stand-in for the Baidu mobile statistics SDK (host analytics service): counts events locally, sends nothing.
package com.baidu.mobstat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StatService {
	static final Map<String, Integer> events = new HashMap<String, Integer>();

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setOn(Context context, int module) {
	}

	public static void setSessionTimeOut(int seconds) {
	}

	public static void setLogSenderDelayed(int seconds) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean wifiOnly) {
	}

	public static void onEvent(Context context, String eventId, String label) {
		onEvent(context, eventId, label, 1);
	}

	public static synchronized void onEvent(Context context, String eventId, String label, int acc) {
		String key = eventId + ":" + label;
		Integer n = events.get(key);
		events.put(key, (n == null ? 0 : n) + acc);
	}
}
