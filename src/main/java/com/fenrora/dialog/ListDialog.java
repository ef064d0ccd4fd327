/*
 * Shows a titled dialog listing text rows, taken either from a caller's ListItemAdapter or from a
 * String array wrapped in a new adapter. Row clicks go to the given OnItemClickListener. onCreate
 * applies theme colours to the title bar, title text, dividers and each row.
 */
package com.fenrora.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.res.ThemeManager;

import java.util.Arrays;

public class ListDialog extends Dialog {
	private String[] items;
	AdapterView.OnItemClickListener itemClickListener;
	ListItemAdapter adapter;
	String title;
	private HandlerActivity activity;

	public ListDialog(HandlerActivity activity, ListItemAdapter adapter,
			AdapterView.OnItemClickListener listener, String title) {
		super(activity, R.style.myDialog);
		this.itemClickListener = listener;
		this.adapter = adapter;
		this.activity = activity;
		this.title = title;
	}

	public ListDialog(HandlerActivity activity, String[] items,
			AdapterView.OnItemClickListener listener, String title) {
		super(activity, R.style.myDialog);
		this.itemClickListener = listener;
		this.items = items;
		this.activity = activity;
		this.title = title;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list);
		ThemeManager.setBackgroundPrimary(findViewById(R.id.top_layout));
		TextView titleView = (TextView) findViewById(R.id.diaolog_title_tv);
		titleView.setText(title);
		ThemeManager.setPrimaryText(titleView);
		ListView listView = (ListView) findViewById(R.id.listview);
		// When no adapter was passed (the array constructor leaves it null), a default one using
		// dialog_list_item rows is built.
		if (adapter == null)
			adapter = new ListItemAdapter(this.activity,
					R.layout.dialog_list_item);
		listView.setAdapter(adapter);
		// Items are added after setAdapter, so the notifyDataSetChanged call below is what makes
		// the list show them.
		if (items != null)
			adapter.addItems(Arrays.asList(items));
		adapter.notifyDataSetChanged();
		listView.setDividerHeight(1);
		// A 1-pixel divider in the theme's line colour between rows.
		listView.setDivider(new ColorDrawable(ThemeManager.lineColor));
		listView.setOnItemClickListener(itemClickListener);
	}

	static class ListItemAdapter extends AbsBaseAdapter<String> {
		public ListItemAdapter(HandlerActivity context, int layoutId) {
			super(context, layoutId);
		}

		/**
		 * Left empty: clicks are delivered through the listener set on the ListView, not through
		 * the adapter.
		 */
		@Override
		public void handleItemClick(int position) {

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their TextView in the tag, so findViewById runs once per new row
			// view rather than on every bind.
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				holder = new ViewHolder();
				holder.tvFileName = (TextView) convertView
						.findViewById(R.id.textview1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvFileName.setText(getItem(position));
			// Applied on every bind, since a recycled view is reused for a different position.
			ThemeManager.applyItemBackground(activity, convertView);
			return convertView;
		}

		static class ViewHolder {
			TextView tvFileName;
		}
	}
}
