/*
 * Header view for a pull-to-refresh list. It wraps an inflated layout, initially 64dp tall,
 * holding an arrow, a progress bar, a tip and a last-refresh label, and updates them as the owning
 * list calls setState. The list can also resize the inner container through setVisiableHeight
 * while dragging and read it back through getVisiableHeight. The current state is kept in one
 * field: repeating the same state does nothing, and the arrow animation chosen depends on the
 * previous state.
 */
package com.fenrora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.util.TextUtils2;

/**
 * 下拉刷新列表的头部视图
 */
public class PullRefreshListViewHeader extends LinearLayout{

	private LinearLayout headerContainer;

	private ImageView arrowImage;

	private ProgressBar progressBar;

	/**
	 * tipText shows the prompt for the current state; lastRefreshText shows the last_update_time
	 * string followed by a timestamp.
	 */
	private TextView tipText,		//刷新提示
					lastRefreshText;	//最后刷新时间
	
	//动画
	private Animation rotateUpAnimation,
			rotateDownAnimation;			// animation for rotation

	/**
	 * Duration in milliseconds, shared by both arrow rotations.
	 */
	private final int rotateDuration = 180;

	/**
	 * The values only matter for equality checks: NORMAL 0, READY 1, REFRESHING 2, DONE 3.
	 */
	public final static int STATE_NORMAL = 0;	//普通状态
	public final static int STATE_REFRESHING = 2,	//刷新中
			STATE_READY = 1,		//准备刷新
			STATE_DONE = 3;		//刷新完毕

	private int state = STATE_NORMAL;	//当前刷新状态

	public PullRefreshListViewHeader(Context context) {
		super(context);
		initView(context);
	}


	public PullRefreshListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		//初始化布局
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
		// The height is 64dp converted to pixels, for example 128 pixels at density 2.
		LayoutParams headerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		headerContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pullrefresh_listview_header, null);
		addView(headerContainer,headerLayoutParams);

		setGravity(Gravity.BOTTOM);
		
		// findViewById searches the children, so these lookups must run after addView.
		arrowImage = (ImageView) findViewById(R.id.PullRefreshListView_header_arrow);
		tipText = (TextView) findViewById(R.id.PullRefreshListView_header_tip);
		lastRefreshText = (TextView) findViewById(R.id.PullRefreshListView_header_last_refresh_time);
		// The label starts with the current time, taken when the header is built.
		lastRefreshText.setText(getResources().getString(R.string.last_update_time) 
				+ TextUtils2.currentTimestamp());
		progressBar = (ProgressBar) findViewById(R.id.PullRefreshListView_header_progressbar);
		
		//初始化两个动画
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		// Fill-after keeps the arrow at -180 degrees when the up rotation ends, until
		// rotateDownAnimation turns it back to 0.
		rotateUpAnimation.setDuration(rotateDuration);
		rotateUpAnimation.setFillAfter(true);
		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateDownAnimation.setDuration(rotateDuration);
		rotateDownAnimation.setFillAfter(true);
	}
	
	/**
	 * Returns the laid-out height, so a value just set through setVisiableHeight shows only after
	 * the next layout pass.
	 */
	public int getVisiableHeight() {
		return headerContainer.getHeight();
	}

	/**
	 * 设置状态
	 * @param s 新的刷新状态
	 */
	public void setState(int s) {
		if(s != state) {
			// Visibility is set first for any new state: every state except REFRESHING shows the
			// arrow and hides the progress bar.
			if(s == STATE_REFRESHING) {		//刷新时,隐藏箭头
				arrowImage.clearAnimation();
				arrowImage.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}else {							//非刷新状态，隐藏进度条
				arrowImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}
			
			switch(s){
			case STATE_NORMAL:		//初始状态
				// The arrow animates back down only when leaving READY. Coming from REFRESHING, it
				// is cleared and the timestamp is renewed.
				if(state == STATE_READY){
					arrowImage.startAnimation(rotateDownAnimation);
				}
				if(state == STATE_REFRESHING){
					arrowImage.clearAnimation();
					lastRefreshText.setText(getResources().getString(R.string.last_update_time)  
							+ TextUtils2.currentTimestamp());
				}				
				tipText.setText(R.string.pullrefresh_listview_header_hint_normal);
				break;
			case STATE_READY:		//准备刷新
				if(state != STATE_READY){
					arrowImage.clearAnimation();
					arrowImage.startAnimation(rotateUpAnimation);
					tipText.setText(R.string.pullrefresh_listview_header_hint_ready);
				}
				break;
			case STATE_REFRESHING:	//刷新状态
				tipText.setText(R.string.pullrefresh_listview_header_hint_loading);
				break;
			case STATE_DONE:		//刷新完毕
				tipText.setText("刷新完成");
				break;
			}
			// Besides REFRESHING to NORMAL, entering DONE is the other case that renews the
			// timestamp.
			if(s == STATE_DONE) {
				lastRefreshText.setText(getResources().getString(R.string.last_update_time) 
						+ TextUtils2.currentTimestamp());
			}
			// The new state is stored last, so the switch above can compare against the old one.
			state = s;
		}
	}
	
	public void setVisiableHeight(int height) {
		// A negative height is clamped, so a drag delta of -10 collapses the container to 0.
		if (height < 0)
			height = 0;
		// The cast holds because initView added the container with LinearLayout.LayoutParams.
		LayoutParams lp = (LayoutParams) headerContainer.getLayoutParams();
		lp.height = height;
		headerContainer.setLayoutParams(lp);
	}
}
