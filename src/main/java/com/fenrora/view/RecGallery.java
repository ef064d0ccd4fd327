/*
 * A Gallery nested in a ViewPager. On every dispatched and intercepted touch it asks the pager not
 * to intercept, so horizontal swipes reach the gallery. onFling moves one item per fling through
 * DPAD key handling. It also starts a fake drag on the pager on move and ends it on up or cancel.
 * setHomePager must be called before any touch arrives, since every handler dereferences
 * homePager.
 */
package com.fenrora.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.dravirio.log.AppLog;

/**
 * 
 * 嵌套在ViewPager中的Gallery
 * 支持手势滑动
 * 
 */
public class RecGallery extends Gallery implements View.OnTouchListener{
	
	private ViewPager homePager;
	
	public RecGallery(Context context,AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		homePager.requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// A positive velocityX selects the previous item and anything else the next, one item per
		// fling regardless of speed.
		if (velocityX > 0) {
			super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		} else {
			super.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		homePager.requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The action is not masked, so pointer down and up events with index bits match none of
		// the branches.
		int act = event.getAction();
		if(act == MotionEvent.ACTION_MOVE) {
			// The check avoids starting a second fake drag while one is active.
			if(!homePager.isFakeDragging()) {
				homePager.beginFakeDrag();
				AppLog.logVerbose("开始滑动......................");
			}
		}else if(act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
			if(homePager.isFakeDragging()) {
				homePager.endFakeDrag();
			}
		}
		// Returning false leaves the event for the Gallery's own onTouchEvent.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The Gallery processes the event first; the fake drag is ended only afterwards.
		boolean ret = super.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			//如果正在滑动，结束滑动
			if(homePager.isFakeDragging()) {
				homePager.endFakeDrag();
			}			
			break;
		}
		
		//通知ViewPager不要拦截事件
		homePager.requestDisallowInterceptTouchEvent(true);
		return ret;
	}


	public void setHomePager(ViewPager pager) {
		this.homePager = pager;
	}
	
}
