/*
 * Forwards each call unchanged to the static StatService methods for page resume and pause, send
 * strategy and events, adding no state or checks of its own.
 */
package com.fenrora.api.network;

import android.content.Context;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

public class StatHelper {
	
	/**
	 * 统计onResume
	 * @param context
	 */
	public static void recordResume(Context context){
		StatService.onResume(context);
	}
	
	/**
	 * 设置发送策略
	 * @param context
	 */
	public static void setSendStrategy(Context context,SendStrategyEnum strategy,int interval){
		StatService.setSendLogStrategy(context, strategy, interval);
	}
	/**
	 * 设置发送策略
	 * @param context
	 */
	public static void setSendStrategy(Context context,SendStrategyEnum strategy,int interval,boolean wifiOnly){
		// Same as the overload above, with wifiOnly also passed through to StatService.
		StatService.setSendLogStrategy(context, strategy, interval,wifiOnly);
	}
	
	public static void recordEvent(Context context,String eventId,String eventlabel){
		StatService.onEvent(context, eventId, eventlabel);
	}
	public static void recordEvent(Context context,String eventId,String eventlabel,int acc){
		StatService.onEvent(context, eventId, eventlabel, acc);
	}
	
	/**
	 * Switches on each listed module in argument order; with no arguments nothing is called.
	 */
	public static void enableModules(Context context,int ...modules){
		for(int i=0;i<modules.length;i++){
			StatService.setOn(context, modules[i]);
		}
	}
	
	/**
	 * 统计onPause
	 * @param context
	 */
	public static void recordPause(Context context){
		StatService.onPause(context);
	}
}
