/*
 * Draws a row of ten small squares followed by a percentage label. The first filledCount squares
 * use the orange fill paint, and the rest use the grey text paint. Square size and spacing come
 * from display density and the full screen width, while centring uses the view's own width.
 * setProgress only stores the values, so the caller must trigger a redraw to see them.
 */
package com.fenrora.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dravirio.log.AppLog;

public class ReadProgressView extends View
{

	final String TAG = "ReadProgressView";

	/**
	 * Paint.setTextSize takes pixels, so the label is 12 pixels tall at any density.
	 */
	private final int textSize = 12;

	private Paint fillPaint = new Paint(), textPaint = new Paint();

	private int filledCount;

	private int percent;

	private Rect cellRect = new Rect();

	public ReadProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints(context);
	}

	public ReadProgressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints(context);
	}

	/**
	 * Example: default 50 gives 50 when UNSPECIFIED, 30 when AT_MOST 30, and 30 when EXACTLY 30.
	 */
	private static int measureSize(int defaultSize, int measureSpec)
	{
		int result = 0;
		// Decode the measurement specifications.
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (specMode)
		{
			case MeasureSpec.UNSPECIFIED:
				// No bounds are specified: use the default size.
				result = defaultSize;
				break;
			case MeasureSpec.AT_MOST:
				// Calculate the ideal size of your control within this maximum
				// size.
				// If your control fills the available space return the outer
				// bound.
				result = Math.min(defaultSize, specSize);
				break;
			case MeasureSpec.EXACTLY:
				// If your control can fit within these bounds return that
				// value.
				result = specSize;
				break;
		}
		return result;
	}

	public void setProgress(int filledCount, int percent)
	{
		this.filledCount = filledCount;
		this.percent = percent;
	}

	public void initPaints(Context context)
	{
		// textPaint serves both the label and the unfilled squares.
		fillPaint.setColor(Color.argb(0xff, 0xff, 0x99, 0x00));
		textPaint.setColor(Color.argb(0xff, 0x99, 0x99, 0x99));
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

		int width = dm.widthPixels;


		int percent = this.percent;

		// Square side is 2dp in pixels, for example 4 at density 2.
		int squareSize = (int) (dm.density * 2);

		int cellCount = 10;

		int total = 12;

		int percentWidth = (int) textPaint.measureText(percent + "%");

		// Step between squares. Example: width 720, density 2, label 20px, squareSize 4 gives (240 −
		// 2·(20+40))/12 = 10, so step is 14.
		int step = squareSize + (int) ((width * 1.0f / 3 - dm.density
				* (percentWidth + squareSize * cellCount)) / total);

		int index = filledCount;

		int left = 0;

		int top = 0;

		int right = getWidth();

		int bottom = getHeight();

		// Centres a span of twelve steps plus the label width. Example: view width 400, step 14
		// and label 20 give 200 - (188 >> 1) = 106.
		int horizontalStart = left + (right - left >> 1) - (step * total + percentWidth >> 1);

		int horizontal = horizontalStart;

		int vertical = top + (bottom - top >> 1);

		Rect r = cellRect;

		canvas.save();
		canvas.translate(0, vertical);
		canvas.restore();

		for (int i = 0; i < cellCount; i++)
		{
			// The step is added before drawing, so the first square sits one step right of
			// horizontalStart.
			horizontal += step;
			r.set(horizontal, vertical, horizontal + squareSize, vertical + squareSize);
			// With filledCount 0 no square is filled; with 10 or more, all are.
			if (i < index)
			{
				canvas.drawRect(r, fillPaint);
			}
			else
			{
				canvas.drawRect(r, textPaint);
			}
		}
		// The label starts one step after the last square, with its baseline 6 pixels below the
		// squares' top edge.
		canvas.drawText(percent + "%", horizontal + step,
				vertical + 6, textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Suggested minimum sizes serve as defaults, so wrap_content yields those minimums.
		int width = measureSize(this.getSuggestedMinimumWidth(),
				widthMeasureSpec);
		int height = measureSize(this.getSuggestedMinimumHeight(),
				heightMeasureSpec);
		AppLog.logVerbose("width:" + width + ",height:" + height);
		setMeasuredDimension(width, height);
	}

}
