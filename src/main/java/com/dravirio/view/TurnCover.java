/*
 * Cover-style page turn: one page stays fixed while another slides over it, with a shadow along
 * the sliding edge. A positive distance slides the previous page in from the left over the current
 * page. A negative distance slides the current page off to the left to reveal the next page.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;

import com.dravirio.read.Read;

public class TurnCover extends TurnPaper 
{

	public TurnCover(Context context, Read read, PointF movePoint, PointF upPoint) 
	{
		super(context, read, movePoint, upPoint);
	}

	@Override
	public void drawViewShowPapers(Canvas canvas, float distanceX) 
	{
		
		if(distanceX > 0f)
		{
			drawBitmap(canvas, curBitmap);
			drawBitmap(canvas, preBitmap, distanceX - width, 0f);
			drawShade(canvas, (int)(distanceX - width));
		}
		else
		{
			drawBitmap(canvas, nexBitmap);
			drawBitmap(canvas, curBitmap, distanceX, 0f);
			drawShade(canvas, (int)distanceX);
		}
	}
	
	private void drawShade(Canvas canvas, int distanceX)
	{
		int halfw = width / 2;
		int maxw = width / 20;
		int minw = width / 50;
		int fixw = width / 100;
		GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, 
				new int[]{0x99000000, 0x66000000});
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, 
				new int[]{0x66000000, 0x09333333});

		// offx is the right edge of the sliding page. No shadow is drawn while that edge is within
		// fixw of x = 0.
		int offx = width + distanceX;
		if(Math.abs(offx) > fixw)
		{
			border.setBounds(offx, 0, offx + fixw, height);
			border.draw(canvas);
			
			// The shadow is widest at mid-screen and narrows toward the edges. With width 1000,
			// offx 500 gives 50 px and offx 1000 gives 20 px.
			int incw = maxw - Math.abs(offx - halfw) * (maxw - minw) / halfw;
			offx += fixw;
			gd.setBounds(offx, 0, offx + incw, height);
			gd.draw(canvas);
		}	
	}
}
