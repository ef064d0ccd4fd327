/*
 * Slide page turn: the current page moves by distanceX, and the neighbouring page is drawn against
 * its left or right edge so both move together.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.dravirio.read.Read;

public class TurnMove extends TurnPaper 
{

	public TurnMove(Context context, Read read, PointF downPoint, PointF movePoint)
	{
		super(context, read, downPoint, movePoint);
	}

	@Override
	protected void drawViewShowPapers(Canvas canvas, float distanceX)
	{	
		if(distanceX > 0f)
			drawBitmap(canvas, preBitmap, distanceX - width, 0f);

		drawBitmap(canvas, curBitmap, distanceX, 0f);

		if(distanceX < 0f)
			drawBitmap(canvas, nexBitmap, width + distanceX, 0f);
	}
}
