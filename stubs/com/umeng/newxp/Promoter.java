// Stand-in for the exchange-ads SDK (ad SDK, not rebuilt): one promoted app.
package com.umeng.newxp;

public class Promoter {
	public String title;
}
