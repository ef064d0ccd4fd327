// Stand-in for the exchange-ads SDK's log switch (ad SDK, not rebuilt).
package com.umeng.common;

public class Log {
	public static boolean LOG = false;
}
