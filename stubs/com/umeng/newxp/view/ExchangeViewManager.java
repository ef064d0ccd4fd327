// Stand-in for the exchange-ads SDK (ad SDK, not rebuilt): lists the slot's promoters, each row a title and an
// action button (the app's umeng_xp_ad_action_btn id, looked up by name as the SDK does), and hands each row to
// the adapter listener with the promoter's fit type.
package com.umeng.newxp.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;

public class ExchangeViewManager {
	private final Context context;
	private final ExchangeDataService service;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		this.context = context;
		this.service = service;
	}

	public void addView(ViewGroup container, ListView list, final XpListenersCenter.AdapterListener listener) {
		list.setAdapter(new ArrayAdapter<Promoter>(context, 0, service.promoters) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row = new LinearLayout(context);
				TextView title = new TextView(context);
				title.setText(getItem(position).title);
				row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				Button action = new Button(context);
				action.setId(context.getResources().getIdentifier("umeng_xp_ad_action_btn", "id", context.getPackageName()));
				action.setText("详情");
				row.addView(action);
				listener.onFitType(row, getItem(position), getItem(position).fitType);
				return row;
			}
		});
	}
}
