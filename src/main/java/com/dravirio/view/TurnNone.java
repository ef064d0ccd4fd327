/*
 * Page-turn mode with no motion: startAnimation returns false without starting the scroller, and
 * drawing ignores the offset, showing only the current page or its loading text.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.dravirio.read.Read;

public class TurnNone extends TurnPaper {

	@Override
	public boolean startAnimation(boolean isNext) {
		return false;
	}

	public TurnNone(Context context, Read read,PointF downPoint,PointF movePoint) {
		super(context,read,downPoint,movePoint);
	}

	@Override
	public void drawViewShowPapers(Canvas canvas, float x) {
		drawBitmap(canvas, curBitmap);
	}

}
