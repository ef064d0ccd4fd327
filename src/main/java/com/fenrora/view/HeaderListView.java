/*
 * A ListView whose first row is a non-selectable refresh header holding a progress bar, a tip and
 * a last-update time. The header is measured in the constructor so its height is known before
 * layout. It is then hidden by a negative top padding of that height. showProgress and
 * hideProgress switch the padding between 0 and that negative value, show or hide the progress
 * bar, and optionally refresh the time text.
 */
package com.fenrora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.TextUtils2;

public class HeaderListView extends ListView {
	final String tag = "HeaderListView";

	private int headerHeight;
	private View headerView;
	private TextView lastRefreshView, refreshTipView;
	private ProgressBar progressBar;// 圆圈进度条

	/**
	 * 构造函数
	 * 
	 * @param c
	 * @param attrs
	 */
	public HeaderListView(Context c, AttributeSet attrs) {
		super(c, attrs);

		initHeader(c);
		setSelector(ThemeManager.createPressDrawable());
	}

	/**
	 * 刷新列表head初始化
	 */
	private void initHeader(Context c) {
		// 刷新列表 head
		headerView = LayoutInflater.from(c).inflate(R.layout.more_refresh_item, null);
		// Passing false keeps the header from being selected or clicked as a list item.
		addHeaderView(headerView, null, false);// 第一项为 刷新view

		progressBar = (ProgressBar) headerView.findViewById(R.id.progressbar);
		refreshTipView = (TextView) headerView.findViewById(R.id.refresh_tip);
		lastRefreshView = (TextView) headerView.findViewById(R.id.last_refresh_time);

		measureView(headerView);

		// 隐藏
		headerHeight = headerView.getMeasuredHeight();
		// A top padding of minus the measured height, for example -60 for a 60px header, moves the
		// whole header content above its own top.
		headerView.setPadding(0, -headerHeight, 0, 0);

		updateTime();
		headerView.invalidate();
	}

	/**
	 * 测量 headerView | footerView
	 * 
	 * @param child
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 means an unspecified parent of size 0 with no padding, so the width
		// follows only the header's own layout params.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);// 父容器没有padding
		int lpHeight = p.height;
		int childHeightSpec;
		// A zero or negative (wrap_content) height is measured unspecified, so the header takes
		// its content height.
		if (lpHeight > 0) {// 精确指定高
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {// wrap_content
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * 更新刷新时间
	 */
	private void updateTime() {
		String lastStr = getContext().getString(R.string.last_update_time);
		// The label is followed by the current timestamp, so the text shows the time of this call.
		lastRefreshView.setText(lastStr + TextUtils2.currentTimestamp());
	}

	public void showProgress() {
		showProgress(true);
	}

	public void showProgress(boolean showTime) {
		// 显示
		headerView.setPadding(0, 0, 0, 0);
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (showTime) {
			updateTime();
		}
	}

	public void hideProgress() {
		hideProgress(true);
	}

	public void hideProgress(boolean showTime) {
		// 隐藏
		headerView.setPadding(0, -headerHeight, 0, 0);
		if (progressBar.getVisibility() != View.GONE) {
			progressBar.setVisibility(View.GONE);
		}
		if (showTime) {
			updateTime();
		}
	}

	public void setUpdateTip(String tip) {
		refreshTipView.setText(tip);
	}
}
