/*
 * List screen base on top of AbsActivity: onCreate inflates a single-list layout, lets the
 * subclass set up its adapter, binds it to the list and shows a loading indicator. When the footer
 * is enabled before loadView runs, a load-more footer is added; clicking it shows its spinner and
 * calls execute. The progress methods use the footer's spinner whenever a footer exists and the
 * page-level bar otherwise.
 */
package com.fenrora.api.core;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.TextUtils2;

public abstract class BaseListActivity<T> extends AbsActivity {

	protected ListView listView;

	protected AbsBaseAdapter<T> adapter;

	private View footerView;

	/**
	 * Must be set through setFooterEnabled before loadView runs inside onCreate; changes after
	 * that have no effect.
	 */
	private boolean footerEnabled = false;

	private void addFooter() {
		footerView = getLayoutInflater().inflate(R.layout.more_refresh_item, null);
		footerView.findViewById(R.id.more_item).setOnClickListener(this);
		// Added as non-selectable, so the list does not treat the footer as a data item.
		listView.addFooterView(footerView, null, false);

		setFooterTip(getString(R.string.loading));

		updateRefreshTime();
	}

	protected void onListInit() {
	}

	protected abstract void setItemLayout(int layoutId);

	/**
	 * Sets the footer tip.
	 * 
	 * @param tipText
	 *            the new footer tip
	 */
	public final void setFooterTip(String tipText) {
		if (footerView != null) {
			((TextView) footerView.findViewById(R.id.refresh_tip)).setText(tipText);
		}
	}

	/**
	 * 请在onCreate方法中最优先调用
	 * 
	 * @param enabled
	 */
	protected void setFooterEnabled(boolean enabled) {
		footerEnabled = enabled;
	}

	/**
	 * Update refresh time.
	 */
	public final void updateRefreshTime() {
		if (footerView != null) {
			((TextView) footerView.findViewById(R.id.last_refresh_time)).setText(getString(R.string.last_update_time)
					+ TextUtils2.currentTimestamp());
		}
	}

	public final void showLoading() {
		View loadingBar = findViewById(R.id.progressbar);

		if (loadingBar.getVisibility() != View.VISIBLE) {
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	public final void hideLoading() {
		View loadingBar = findViewById(R.id.progressbar);

		if (loadingBar.getVisibility() != View.GONE) {
			loadingBar.setVisibility(View.GONE);
		}
	}

	public final void showFooter() {
		if (footerView != null && footerView.getVisibility() != View.VISIBLE) {
			footerView.setVisibility(View.VISIBLE);
		}
	}

	public final void hideFooter() {
		if (footerView != null && footerView.getVisibility() != View.GONE) {
			footerView.setVisibility(View.GONE);
		}
	}

	@Override
	public final void hideProgressBar() {
		// 如果footerView有效，隐藏其中的进度条，否则隐藏页面进度条。
		if (footerView != null) {
			View loadingBar = footerView.findViewById(R.id.progressbar);

			if (loadingBar.getVisibility() != View.GONE) {
				loadingBar.setVisibility(View.GONE);
			}

			showFooter();
			// After loading, the footer tip switches from the loading text to the load-more
			// prompt.
			setFooterTip(getString(R.string.more_refresh));
		} else {
			hideLoading();
		}

	};

	@Override
	protected void loadView() {
		// Goes through the final setContentView, placing the list inside the title bar's
		// container.
		setContentView(R.layout.listview_single);

		listView = (ListView) findViewById(R.id.listview);
		listView.setSelector(ThemeManager.getListSelector());

		// adapter must be non-null by the time bindList runs below, whether onListInit or
		// setItemLayout creates it.
		onListInit();

		// 如果底部带有刷新
		if (footerEnabled) {
			addFooter();
		}

		// 列表视图布局
		setItemLayout(R.layout.text_single_item);
		// 列表视图绑定
		adapter.bindList(listView);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.more_item:
			// Shows the footer spinner first, then calls execute to load the next batch.
			showProgressBar();
			execute();
			break;

		default:
			super.onClick(v);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadView();
		// Starts in the loading state until hideProgressBar is called.
		showProgressBar();
	}

	@Override
	public final void showProgressBar() {
		// 如果footerView有效，显示其中的进度条，否则显示页面进度条。
		if (footerView != null) {
			View loadingBar = footerView.findViewById(R.id.progressbar);

			if (loadingBar.getVisibility() != View.VISIBLE) {
				loadingBar.setVisibility(View.VISIBLE);
			}
		} else {
			showLoading();
		}

	};

}
