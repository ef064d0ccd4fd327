/*
 * Base screen for a pull-to-refresh list. onCreate runs loadView, which inflates a fixed layout,
 * caches the list, empty-panel and button views, calls the subclass's setItemLayout, then binds
 * the adapter to the list. Subclasses supply setItemLayout and the adapter field. The empty-panel
 * helpers fill an icon, two texts and up to two buttons, then attach the panel to the list as its
 * empty view. The progress helpers toggle a view found by the progressbar id.
 */
package com.fenrora.api.core;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.res.ThemeManager;
import com.fenrora.view.PullRefreshListView;

public abstract class BasePullRefreshListActivity<T> extends AbsActivity{

	protected PullRefreshListView pullRefreshListView;
	protected AbsBaseAdapter<T> adapter;
	RelativeLayout emptyView;
	ImageView emptyIconView;
	TextView emptyTextView;
	TextView emptyTextView1;
	/**
	 * 设置每个条目的布局
	 * @param layoutId
	 */
	protected abstract void setItemLayout(int layoutId);
	
	TextView button1;
	TextView button2;
	TextView endTextView;
	@Override
	public final void showProgressBar(){
		showProgressView();
	}
	@Override
	public final void hideProgressBar()
	{
		hideProgressView();
	}
	/**
	 * Shows only the second button; button1 gets a null text, so it is left as it was.
	 */
	public void showEmptyView(int iconId, String text, String text1, String buttonText, View.OnClickListener listener){
		showEmptyViewWithButtons(iconId, text, text1, null, buttonText , null, listener);
	}
	/**
	 * Each non-empty button text sets that button's text and listener and makes it visible. A null
	 * or empty text leaves that button exactly as before, so a button shown by an earlier call
	 * stays shown. An iconId of 0 or below keeps the previous icon, but the theme filter is still
	 * applied.
	 */
	protected  void showEmptyViewWithButtons(int iconId, String text, String text1, String button1Text, String button2Text, View.OnClickListener listener1, View.OnClickListener listener2){
		if (emptyView.getVisibility() != View.VISIBLE) {
			emptyView.setVisibility(View.VISIBLE);
		}
		if(iconId > 0)
			emptyIconView.setImageResource(iconId);
		ThemeManager.applyImageFilter(emptyIconView);
		emptyTextView.setText(text);
		emptyTextView1.setText(text1);
		if (!TextUtils.isEmpty(button1Text) ) {
			button1.setText(button1Text);
			button1.setBackgroundColor(ThemeManager.primaryColor);
			button1.setOnClickListener(listener1);
			if (button1.getVisibility() != View.VISIBLE) {
				button1.setVisibility(View.VISIBLE);
			}
		} 

		if (!TextUtils.isEmpty(button2Text) ) {
			button2.setText(button2Text);
			if (button2.getVisibility() != View.VISIBLE) {
				button2.setVisibility(View.VISIBLE);
			}
			button2.setOnClickListener(listener2);
		} 

		pullRefreshListView.setEmptyView(emptyView);
	}
	/**
	 * 显示没有内容时的提示信息和一个按钮
	 * @param iconId
	 * @param text
	 * @param text1
	 * @param buttonText
	 * @param listener
	 */
	public void showEmptyViewWithButton(int iconId, String text, String text1,
			String buttonText, View.OnClickListener listener){
		showEmptyViewWithButtons(iconId, text, text1, buttonText, null, listener, null);
	}
	
	protected void hideEmptyView(){
		if (emptyView.getVisibility() != View.GONE) {
			emptyView.setVisibility(View.GONE);
		}
	}
	/**
	 * 其它操作，如初始化视图
	 */
	protected void onViewReady(){
		
	}
	/**
	 * 显示进度条
	 */
	public final void showProgressView(){
		// The view is looked up by id on every call, so the inflated layout must contain
		// R.id.progressbar.
		View progressBarView = findViewById(R.id.progressbar);
		if (progressBarView.getVisibility() != View.VISIBLE) {
			progressBarView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 隐藏进度条
	 */
	public final void hideProgressView(){
		View progressBarView = findViewById(R.id.progressbar);
		if (progressBarView.getVisibility() != View.GONE) {
			progressBarView.setVisibility(View.GONE);
		}
	}
	@Override
	protected void loadView() {
			setContentView(R.layout.pullrefresh_listview_single);
		ThemeManager.setBackgroundAppBg(findViewById(R.id.container));
		pullRefreshListView = (PullRefreshListView) findViewById(R.id.pullrefresh_listview);
		emptyView = (RelativeLayout) findViewById(R.id.emptyView);
		emptyIconView = (ImageView) emptyView.findViewById(R.id.iv_empty_icon);
		emptyTextView = (TextView) emptyView.findViewById(R.id.tv_empty_text);
		emptyTextView1 = (TextView) emptyView.findViewById(R.id.tv_empty_text1);

		button1 = (TextView) emptyView.findViewById(R.id.tv_button1);
		button2 = (TextView) emptyView.findViewById(R.id.tv_button2);

		endTextView = (TextView) findViewById(R.id.tv_end_text1);
		// setItemLayout is the only subclass hook called before bindList, so adapter must be
		// non-null by this point.
		setItemLayout(R.layout.text_single_item);
		adapter.bindList(pullRefreshListView);
	}
	
	@Override
	public void onClick(View v) {
		// A tap on the more_item view runs execute(); every other id is handled by the parent
		// class.
		if(v.getId() == R.id.more_item){
			execute();
		}else
			super.onClick(v);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so all cached views exist once onCreate returns.
		loadView();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
