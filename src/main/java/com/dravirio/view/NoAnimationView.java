/*
 * Changes pages with no animation: only curPage is drawn at the origin, whatever the drag offset,
 * and startScroll returns false without touching the scroller or animating.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.dravirio.layout.PageController;

/** 翻页类型[无]*/
public class NoAnimationView extends PageTurnView {
	public NoAnimationView(Context context, PageController reader, PointF startPoint, PointF currentPoint) {
		super(context, reader, startPoint, currentPoint);
	}

	@Override
	public void drawPage(Canvas canvas, float dragX) {
		drawPageContent(canvas, curPage);
	}

	@Override
	public boolean startScroll(boolean nextPage) {
		return false;
	}
}
