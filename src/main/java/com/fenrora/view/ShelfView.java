/*
 * Bookshelf grid that draws shelf lines over its children. After the children are drawn,
 * dispatchDraw derives a column edge, a row bottom and the item width and height from the first
 * children, or from the screen size when there are none. It then draws two vertical lines and
 * enough paired horizontal lines to cover 80% of the screen height. applyStyle takes colours and
 * the press selector from ThemeManager and runs once at construction.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.fenrora.res.CoverBuilder;
import com.fenrora.res.ThemeManager;

/**
 * 书架
 *
 */
public class ShelfView extends GridView
{

	final String TAG = "ShelfView";

	private final Paint lightPaint = new Paint(), darkPaint = new Paint();

	public ShelfView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyStyle();
	}

	private void drawVerticalLines(Canvas canvas, int horizontalStart, int top, int bottom, int stride)
	{
		// Always two lines, at horizontalStart and 1 + stride further; for example start 240 and
		// stride 238 give 240 and 479.
		for (int e = 0; e < 2; e++)
		{
			canvas.drawLine(horizontalStart, top,
					horizontalStart + 1, bottom, lightPaint);
			horizontalStart += 1 + stride;
		}
	}

	private void drawHorizontalLines(Canvas canvas, int left, int verticalStart, int right, int stride, int count)
	{
		// Each shelf is a light line with a dark line one pixel below it, and the next shelf
		// starts 1 + stride lower; for example start 300 and stride 298 give 300/301, then
		// 600/601.
		for (int e = 0; e < count; e++)
		{
			canvas.drawLine(left, verticalStart, right,
					verticalStart + 1, lightPaint);
			verticalStart++;
			canvas.drawLine(left, verticalStart, right, verticalStart + 1, darkPaint);
			verticalStart += 1 + stride;
		}
	}
	
	public void applyStyle()
	{
		lightPaint.setColor(ThemeManager.paperColor);
		darkPaint.setColor(ThemeManager.cardColor);
		setSelector(ThemeManager.createPressDrawable());
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The lines are drawn after super, so they appear on top of the children.
		super.dispatchDraw(canvas);
		canvas.save();
		int size = this.getChildCount();
		int fullHeight = (int) (CoverBuilder.screenHeight * 0.8f);
		final int screenHeight = CoverBuilder.screenHeight;
		final int screenWith = CoverBuilder.screenWidth;

		int horizontalStart;

		int top;//画横线的起始点

		int itemWidth;//单个item宽度
		int itemHeight;//单个item高度

		View first;
		switch (size)
		{
			// With no children, the layout assumes three columns: a screen width of 720 gives a
			// start of 240 and an item width of (720 - 8) / 3 = 237.
			case 0:
				horizontalStart = screenWith / 3;
				top = (this.getBottom() - this.getTop()) / 3;
				itemWidth = (screenWith - 4 * 2) / 3;
				itemHeight = top - 2;
				break;
			// With one child, the width is its right edge minus 5 and the height is its height
			// minus 5.
			case 1:
				first = getChildAt(0);
				horizontalStart = first.getRight();
				top = first.getBottom();
				itemWidth = first.getRight() - 5;
				itemHeight = first.getBottom() - first.getTop() - 5;
				break;
			case 2:
			case 3:
				first = getChildAt(0);
				horizontalStart = first.getRight();
				top = first.getBottom();
				first = getChildAt(1);
				itemWidth = first.getRight() - first.getLeft();
				itemHeight = first.getBottom() - first.getTop() - 5;
				break;
			// With four or more children, the row height is taken from the child at index 3.
			default:
				first = getChildAt(0);
				horizontalStart = first.getRight();
				top = first.getBottom();
				first = getChildAt(1);

				itemWidth = first.getRight() - first.getLeft();

				first = getChildAt(3);
				itemHeight = first.getBottom() - first.getTop();
		}
		// Example: screen height 1280 gives fullHeight 1024; an itemHeight of 300 then gives 3 + 1
		// = 4 shelves. An itemHeight of 0 throws ArithmeticException.
		int shelfCount = fullHeight / itemHeight + 1;

		// The vertical lines run from 5 pixels above the top down to the screen height.
		drawVerticalLines(canvas, horizontalStart, -5, screenHeight, itemWidth);

		drawHorizontalLines(canvas, 0, top, screenWith, itemHeight, shelfCount);

		canvas.restore();
	}

}
