/*
 * FrameLayout that overlays a full-width view tinted with item_focused over a band set through
 * setOffsets, measured below the title bar. The mask is added after inflation, so it covers the
 * XML children, and it is placed on every layout pass.
 */
package com.fenrora.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrora.R;

public class SyncMask extends  FrameLayout
{

	  private View maskView;
	  
	  /**
	   * top and bottom start at 0, so the mask has no height until setOffsets is called.
	   */
	  private int top , titleBarHeight = 0;

	  private int bottom;
	  
	public SyncMask(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskView = new View(context);
		Resources r = context.getResources();
		maskView.setBackgroundColor(r.getColor(R.color.item_focused));
		titleBarHeight = r.getDimensionPixelSize(R.dimen.title_bar_height);
	}

	  public void setOffsets(int top, int bottom)
	  {
		// A negative top is clamped: with a title bar of 48, top -10 and bottom 20 give a band
		// from 48 to 68.
		top = top < 0 ? 0 : top;
	    this.top = titleBarHeight + top;
	    this.bottom = titleBarHeight + bottom;
	  }

	  @Override
	  protected void onFinishInflate()
	  {
	    super.onFinishInflate();
	    addView(this.maskView);
	  }

	  @Override
	  protected void onLayout(boolean changed, int l, int t, int r, int b)
	  {
	    super.onLayout(changed, l, t, r, b);
	    // r - l is the layout's own width, so the mask spans it fully.
	    this.maskView.layout(0, top, r - l, bottom);
	  }

}
