/*
 * Shows one ranking group: a group name above a CustomerListView whose rows come from a
 * RankTopDetailAdapter. Only the Context constructor inflates item_bookstoretop_main_item and
 * binds the two child views. setData first clears the name and detaches the adapter through
 * initData, so a reused view never shows an earlier group's rows.
 */
package com.tormedex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.adapter.RankTopDetailAdapter;
import com.tormedex.bean.RankTopResBeanInfo.RankBeanInfo;
import com.melroro.R;

/**
 * 榜单自定义ViewGroup
 * 
 */
public class BookStoreRankTopMainItemView extends LinearLayout {

	public Context mContext;
	private TextView rankSuperName;
	private CustomerListView listView;

	public BookStoreRankTopMainItemView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(
				R.layout.item_bookstoretop_main_item, this);
		initViews();
	}

	public BookStoreRankTopMainItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initViews() {
		rankSuperName = (TextView) findViewById(R.id.textview_rank_super_name);
		listView = (CustomerListView) findViewById(R.id.listview_booktop_item);
	}

	/**
	 * Sets the item click listener on the list passed in. setData calls this after each new
	 * adapter, replacing any earlier listener.
	 */
	private void bindItemClickListener(final CustomerListView listView) {

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}

		});
	}

	public void initData() {
		rankSuperName.setText("");
		// A null adapter empties the list until setData attaches a new one.
		listView.setAdapter(null);
	}

	public void setData(RankBeanInfo rankingInfo) {
		initData();
		if (rankingInfo != null) {
			if (!TextUtils.isEmpty(rankingInfo.getRankSupertName())) {
				rankSuperName.setText("" + rankingInfo.getRankSupertName());
			}
			// With a null or empty detail list no adapter is set, so the list stays empty after
			// initData; otherwise a new adapter is built every time.
			if (rankingInfo.getRankTopDetailList() != null
					&& rankingInfo.getRankTopDetailList().size() > 0) {
				RankTopDetailAdapter adapter = new RankTopDetailAdapter(
						mContext);
				adapter.setData(rankingInfo.getRankTopDetailList(), true);
				listView.setAdapter(adapter);
				bindItemClickListener(listView);
			}
		}

	}

}
