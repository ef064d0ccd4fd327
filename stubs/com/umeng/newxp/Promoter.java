// Stand-in for the exchange-ads SDK (ad SDK, not rebuilt): one promoted app, with the action its button offers.
package com.umeng.newxp;

import com.umeng.newxp.controller.XpListenersCenter;

public class Promoter {
	public String title;
	public XpListenersCenter.FitType fitType;
}
