// Stand-in for the exchange-ads SDK (ad SDK, not rebuilt): the promoter list of one slot; it fetches nothing, so it holds none.
package com.umeng.newxp.controller;

import com.umeng.newxp.Promoter;
import java.util.ArrayList;
import java.util.List;

public class ExchangeDataService {
	private final String slotId;
	final List<Promoter> promoters = new ArrayList<Promoter>();

	public ExchangeDataService(String slotId) {
		this.slotId = slotId;
	}

	public String getSlotId() {
		return slotId;
	}
}
