package com.fenrora.api.util;

import android.content.Context;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

/**
 * Thin static wrappers over Baidu StatService, so callers do not import the SDK directly.
 */
public class BaiduStatistics {


	/**
	 * Pair with onPause for the same Context so that page time is recorded.
	 */
	public static void onResume(Context context) {
		StatService.onResume(context);
	}
	
	public static void onPause(Context context) {
		StatService.onPause(context);
	}
	
	/**
	 * Each id is switched on separately; an empty argument list does nothing.
	 */
	public static void setOn(Context context, int... openid) {
		for(int i=0;i<openid.length; ++i)
			StatService.setOn(context,openid[i]);
	}

	/**
	 * 自定义事件统计
	 * 
	 * @param context
	 * @param event_id
	 *            事件id
	 * @param label
	 *            事件标签
	 */
	public static void onEvent(Context context, String event_id, String label) {
		StatService.onEvent(context, event_id, label);
	}

	/**
	 * 自定义事件统计, 可指定累计值
	 */
	public static void onEvent(Context context, String event_id, String label,
			int acc) {
		StatService.onEvent(context, event_id, label, acc);
	}

	/**
	 * 设置上传策略
	 * 
	 * @param context
	 * @param sst
	 *            上传策略
	 * @param rtime_interval
	 *            上传间隔
	 * @param if_wifi_net
	 *            true 只在Wifi状态下上传
	 */
	public static void setSendLogStrategy(Context context,
			SendStrategyEnum sst, int rtime_interval, boolean if_wifi_net) {
		// When if_wifi_net is true, logs are sent only over Wi-Fi.
		StatService.setSendLogStrategy(context, sst, rtime_interval, if_wifi_net);
	}

	/**
	 * 设置上传策略
	 * 
	 * @param context
	 * @param sst
	 *            上传策略
	 * @param rtime_interval
	 *            上传间隔
	 */
	public static void setSendLogStrategy(Context context,
			SendStrategyEnum sst, int rtime_interval) {
		StatService.setSendLogStrategy(context, sst, rtime_interval);
	}
}
