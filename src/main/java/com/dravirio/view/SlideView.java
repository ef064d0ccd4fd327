/*
 * Slides all three pages together as one strip, with prevPage one page width left of curPage and
 * nextPage one page width right of it. Only the neighbour on the side being revealed is drawn.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.dravirio.layout.PageController;

//滑动
public class SlideView extends PageTurnView {

	public SlideView(Context context, PageController reader, PointF startPoint, PointF currentPoint) {
		super(context, reader, startPoint, currentPoint);
	}

	/** 按照偏移量绘制页面 */
	@Override
	protected void drawPage(Canvas canvas, float offsetX) {
		if (offsetX > 0) { //显示前一页，所以要往当前页X轴左移(offsetX - pageWidth)
			drawPageContentAt(canvas, prevPage, offsetX - pageWidth, 0);
		}
		
		// For example, pageWidth 1000 and offset -300 put curPage at -300 and nextPage at 700.
		drawPageContentAt(canvas, curPage, offsetX, 0);//当前页
		
		if (offsetX < 0) {
			drawPageContentAt(canvas, nextPage, pageWidth + offsetX, 0); //显示下一页，往右移(pageWidth + offsetX)
		}
	}
}
