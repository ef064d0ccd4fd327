/*
 * Slides pages horizontally: one page stays still underneath, the moving page is drawn on top of
 * it, and then a shadow is drawn at the moving page's right edge. For a positive offset prevPage
 * slides in from the left over curPage; otherwise curPage slides out to the left, revealing
 * nextPage.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;

import com.dravirio.layout.PageController;

/**
 * 带有阴影的横向滑动
 */
public class ShadowSlideView extends PageTurnView {

	public ShadowSlideView(Context context, PageController reader, PointF startPoint, PointF currentPoint) {
		super(context, reader, startPoint, currentPoint);
	}

	/**
	 * 绘制边缘阴影
	 */
	private void drawShadow(Canvas canvas, int shadowX) {
		int shadowHalfWidth = pageWidth / 2;
		int shadowMaxWidth = pageWidth / 20;
		int shadowMinWidth = pageWidth / 50;
		int shadowWidth = pageWidth / 100;

		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x99000000, 0x66000000 });

		GradientDrawable edgeDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x66000000, 0x09333333 });

		/*
		 * 以下产生了两个阴影：分隔线和滚动的边缘
		 */

		// 分隔线
		shadowX = pageWidth + shadowX;
		// shadowX is now the moving page's right edge; when it lies within one strip width of 0,
		// no shadow is drawn.
		if (Math.abs(shadowX) > shadowWidth) {
			drawable.setBounds(shadowX, 0, shadowX + shadowWidth, pageHeight);
			drawable.draw(canvas);

			// 移动边缘
			int edgeWidth = shadowMaxWidth - ((shadowMaxWidth - shadowMinWidth) * Math.abs(shadowX - shadowHalfWidth) / shadowHalfWidth);
			int edgeX = shadowX + shadowWidth;
			edgeDrawable.setBounds(edgeX, 0, edgeWidth + edgeX, pageHeight);
			edgeDrawable.draw(canvas);
		}

	}

	@Override
	public void drawPage(Canvas canvas, float offsetX) {
		if (offsetX > 0) {
			drawPageContent(canvas, curPage);
			drawPageContentAt(canvas, prevPage, offsetX - pageWidth, 0);
			// Passing offsetX - pageWidth places the shadow at offsetX, the right edge of the
			// previous page as it slides in.
			drawShadow(canvas, (int)(offsetX - pageWidth));
		} else {
			drawPageContent(canvas, nextPage);
			drawPageContentAt(canvas, curPage, offsetX, 0);
			drawShadow(canvas, (int)offsetX);
		}
	}

}
