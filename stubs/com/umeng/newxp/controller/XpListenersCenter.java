// Stand-in for the exchange-ads SDK (ad SDK, not rebuilt): its listener types.
package com.umeng.newxp.controller;

import android.view.View;
import com.umeng.newxp.Promoter;

public class XpListenersCenter {
	public enum FitType {
		BROWSE, OPEN, PHONE, DOWNLOAD, NEW, UPDATE
	}

	public interface AdapterListener {
		void onFitType(View itemview, Promoter promoter, FitType tp);
	}
}
