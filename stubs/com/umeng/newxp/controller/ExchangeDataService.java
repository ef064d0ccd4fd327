// Stand-in for the exchange-ads SDK (ad SDK, not rebuilt): the promoter list of one slot. It reaches no ad
// server: it reads the ad list file that the system property umeng.newxp.adlist names, one promoter a line
// as "<fit type> <title>" (fit types BROWSE, OPEN, PHONE, DOWNLOAD, NEW, UPDATE); without it the list is empty.
package com.umeng.newxp.controller;

import com.umeng.newxp.Promoter;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ExchangeDataService {
	private final String slotId;
	public final List<Promoter> promoters = new ArrayList<Promoter>();

	public ExchangeDataService(String slotId) {
		this.slotId = slotId;
		String path = System.getProperty("umeng.newxp.adlist");
		if (path == null) {
			return;
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] parts = line.trim().split("\\s+", 2);
				if (parts.length == 2) {
					Promoter promoter = new Promoter();
					promoter.fitType = XpListenersCenter.FitType.valueOf(parts[0]);
					promoter.title = parts[1];
					promoters.add(promoter);
				}
			}
		} catch (IOException e) {
			promoters.clear();
		}
	}

	public String getSlotId() {
		return slotId;
	}
}
