/*
 * Shows a themed list of strings under a title and passes item clicks to the caller's listener.
 * The constructors only store their arguments; onCreate builds the views, creates an adapter if
 * none was given, fills it from the array if there is one, and applies SkinBuilder colours.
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
import com.fenrora.res.SkinBuilder;

import java.util.Arrays;

public class ListItemDialog extends Dialog {

	private String[] data;
	/**
	 * Either supplied by the second constructor and used as is, or created in onCreate when still
	 * null.
	 */
	ListItemAdapter adapter;
	AdapterView.OnItemClickListener mListener;
	private HandlerActivity mContext;
	
	String title;

	public ListItemDialog(HandlerActivity context, String[] data, 
			AdapterView.OnItemClickListener mListener, String title) {
		super(context, R.style.myDialog);
		this.mListener = mListener;
		this.data = data;
		mContext = context;
		this.title = title;
	}
	
	public ListItemDialog(HandlerActivity context, ListItemAdapter adapter, 
			AdapterView.OnItemClickListener mListener, String title) {
		super(context, R.style.myDialog);
		this.mListener = mListener;
		this.adapter = adapter;
		mContext = context;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list);
		
		View top_layout = findViewById(R.id.top_layout);
		SkinBuilder.setThemeTitleBgColor(top_layout);

		TextView tv_title = (TextView) findViewById(R.id.diaolog_title_tv);
		tv_title.setText(title);
		SkinBuilder.setTextViewColor(tv_title);

		ListView listview = (ListView) findViewById(R.id.listview);

		if (adapter == null) {
			adapter = new ListItemAdapter(mContext, R.layout.dialog_list_item);
		}
		listview.setAdapter(adapter);

		// a dialog built from an adapter has no item array
		if (data != null) {
			// A Dialog runs onCreate only on its first show, so the array is added to the adapter
			// a single time.
			adapter.addHolders(Arrays.asList(data));
		}
		// Called on both paths, so a supplied adapter's items are shown as well.
		adapter.notifyDataSetChanged();

		listview.setDividerHeight(1);
		listview.setDivider(new ColorDrawable(SkinBuilder.mLineColor));
		
		listview.setOnItemClickListener(mListener);
	}
	
	static class ListItemAdapter extends AbsBaseAdapter<String> {
		public ListItemAdapter(HandlerActivity activity, int resid) {
			super(activity, resid);
		}

		static class ViewHolder {
			TextView textview1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(resid, null);
				holder = new ViewHolder();
				holder.textview1 = (TextView) convertView
						.findViewById(R.id.textview1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textview1.setText(getItem(position));
			// Colours are applied on every call, to recycled rows as well as new ones.
			SkinBuilder.setTextViewButtonColor(mActivity, convertView);

			return convertView;
		}

		/**
		 * Empty override, so a row starts no action of its own; clicks reach the caller only
		 * through the listener set in onCreate.
		 */
		@Override
		public void open(int position) {
		}

	}
}
