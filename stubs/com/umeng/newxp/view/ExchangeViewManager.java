// Stand-in for the exchange-ads SDK (ad SDK, not rebuilt): lists the slot's promoters (none, as no ad server is reached).
package com.umeng.newxp.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;
import java.util.ArrayList;

public class ExchangeViewManager {
	private final Context context;
	private final ExchangeDataService service;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		this.context = context;
		this.service = service;
	}

	public void addView(ViewGroup container, ListView list, XpListenersCenter.AdapterListener listener) {
		list.setAdapter(new ArrayAdapter<Promoter>(context, android.R.layout.simple_list_item_1,
				new ArrayList<Promoter>()));
	}
}
