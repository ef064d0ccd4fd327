package com.fenrora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.R;

/**
 * 下拉刷新、上拉加载更多的列表. Pulling the list down past the header height and releasing
 * calls onRefresh; reaching the end (or tapping the footer) calls onLoadMore.
 */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 刷新与加载更多回调
	 */
	public interface PullRefreshListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public interface PullRefreshListener extends PullRefreshListViewListener {
	}

	public interface OnRefreshListener extends PullRefreshListViewListener {
	}

	private static final float OFFSET_RADIO = 1.8f;

	private PullRefreshListViewHeader header;
	private TextView footer;
	private PullRefreshListViewListener listener;
	private float lastY = -1;
	private int pulledHeight;
	private int headerHeight;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = false;
	private boolean refreshing = false;
	private boolean loadingMore = false;

	public PullRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headerHeight = (int) (64 * getResources().getDisplayMetrics().density);
		header = new PullRefreshListViewHeader(context);
		setPulledHeight(0);
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		int pad = headerHeight / 4;
		footer.setPadding(pad, pad, pad, pad);
		footer.setText(R.string.pullrefresh_listview_footer_hint_normal);
		footer.setVisibility(View.GONE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!enable) {
			setPulledHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footer.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable) {
			footer.setText(R.string.pullrefresh_listview_footer_hint_normal);
		}
	}

	/** Puts the header back to its closed state. */
	public void initHeader() {
		header.setState(PullRefreshListViewHeader.STATE_NORMAL);
		setPulledHeight(0);
	}

	private void setPulledHeight(int height) {
		pulledHeight = height;
		header.setVisiableHeight(height);
	}

	/** Shows the footer as setPullLoadEnable left it. */
	public void initFooter() {
		setPullLoadEnable(pullLoadEnable);
	}

	public void hideFooter() {
		footer.setVisibility(View.GONE);
	}

	public void setPullRefreshListViewListener(PullRefreshListViewListener l) {
		listener = l;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
		}
		header.setState(PullRefreshListViewHeader.STATE_NORMAL);
		setPulledHeight(0);
	}

	public void stopLoadMore() {
		loadingMore = false;
		footer.setText(R.string.pullrefresh_listview_footer_hint_normal);
	}

	private void startLoadMore() {
		if (!pullLoadEnable || loadingMore || refreshing) {
			return;
		}
		loadingMore = true;
		footer.setText(R.string.pullrefresh_listview_footer_hint_loading);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void startRefresh() {
		refreshing = true;
		header.setState(PullRefreshListViewHeader.STATE_REFRESHING);
		setPulledHeight(headerHeight);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (pulledHeight > 0 || deltaY > 0)) {
				int height = Math.max(0, (int) (deltaY / OFFSET_RADIO) + pulledHeight);
				setPulledHeight(height);
				header.setState(height > headerHeight ? PullRefreshListViewHeader.STATE_READY
						: PullRefreshListViewHeader.STATE_NORMAL);
				setSelection(0);
				return true;
			}
			break;
		default:
			lastY = -1;
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0) {
				if (pulledHeight > headerHeight) {
					startRefresh();
				} else {
					setPulledHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private OnScrollListener scrollListener;

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& footer.getVisibility() == View.VISIBLE) {
			startLoadMore();
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
