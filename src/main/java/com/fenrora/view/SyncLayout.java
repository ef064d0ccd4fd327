/*
 * FrameLayout that overlays a thin orange vertical bar. setOffsets sets the bar's vertical span
 * measured below the title bar, and every onLayout places it between x 2 and tabActionLine. The
 * bar is added after inflation, so it draws above the XML children. setOffsets does not request
 * layout, so new offsets show at the next layout pass.
 */
package com.fenrora.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrora.R;

/**
 * 带同步指示条的布局
 *
 */
public class SyncLayout extends FrameLayout
{

	private View indicatorView;

	private int top = 0;
	
	private int tabActionLine = 3;

	private int bottom = 30;

	private int titleBarHeight = 0;
	
	public SyncLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		indicatorView = new View(context);
		indicatorView.setBackgroundColor(Color.rgb(0xff, 0x66, 0x00));

		Resources r = getResources();
		titleBarHeight = r.getDimensionPixelSize(R.dimen.title_bar_height);
		// tabActionLine is used as the bar's right edge, so the bar is tabActionLine - 2 pixels
		// wide.
		tabActionLine = r.getDimensionPixelSize(R.dimen.tab_action_line);
	}
	
	  public void setOffsets(int top, int bottom)
	  {
		// Only top is clamped: with a title bar of 48, top -5 and bottom 30 give a span from 48 to
		// 78.
		top = top < 0 ? 0 : top;
	    this.top = titleBarHeight + top;
	    this.bottom = titleBarHeight + bottom;
	  }
	  
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		addView(indicatorView);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		indicatorView.layout(2, top, tabActionLine, bottom);
	}
}
