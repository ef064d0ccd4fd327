// Stand-in for the Baidu mobile statistics SDK (host analytics service): send strategies.
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START, ONCE_A_DAY, SET_TIME_INTERVAL
}
