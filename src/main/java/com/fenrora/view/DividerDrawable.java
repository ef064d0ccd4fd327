/*
 * Splits its bounds into two halves, side by side when vertical and stacked otherwise, and paints
 * the first half in ThemeManager.paperColor and the second in cardColor. Both setBounds overloads
 * recompute the halves, and draw reuses them. The colours are read on every draw, so a theme
 * change shows at the next redraw.
 */
package com.fenrora.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrora.res.ThemeManager;

public class DividerDrawable extends Drawable
{

	private final Paint paint = new Paint();

	/**
	 * r holds the first half and r1 the second; they are cached between setBounds and draw.
	 */
	private final Rect r = new Rect(), r1 = new Rect();

	private boolean vertical = true;

	public DividerDrawable(boolean vertical)
	{
		this.vertical = vertical;
	}
	
	private void updateRects(int left, int top, int right, int bottom)
	{
		Rect r = this.r;
		Rect r1 = this.r1;
		if (vertical)
		{

			// This is the midpoint. Example: left 0, right 3 gives 1, so the second
			// half gets the odd pixel.
			int middle = (right - left >> 1) + left;

			r.set(left, top, middle, bottom);

			r1.set(middle, top, right, bottom);
		}
		else
		{

			// Same midpoint rule on the vertical axis: top 0 and bottom 5 give 2, so the lower
			// half gets 3 pixels.
			int middle = (bottom - top >> 1) + top;

			r.set(left, top, right, middle);

			r1.set(left, middle, right, bottom);
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		canvas.save();
		paint.setColor(ThemeManager.paperColor);
		canvas.drawRect(r, paint);
		paint.setColor(ThemeManager.cardColor);
		canvas.drawRect(r1, paint);
		canvas.restore();
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{
		super.setBounds(left, top, right, bottom);
		updateRects(left, top, right, bottom);
	}
		
	@Override
	public void setBounds(Rect bounds)
	{
		super.setBounds(bounds);
		updateRects(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	
	/**
	 * Alpha and colour filters are ignored; the colours always come from the theme.
	 */
	@Override
	public void setAlpha(int alpha)
	{

	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{

	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

}
