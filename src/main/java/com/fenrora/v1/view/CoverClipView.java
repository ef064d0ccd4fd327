/*
 * Paints a crop frame whose open window is a portrait rectangle 1.3 times as tall as it is wide,
 * inset MARGIN pixels at the sides and centred vertically, with a translucent black mask around it
 * and a 2-pixel white outline on its edge.
 */
package com.fenrora.v1.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CoverClipView extends View {
	public static final int MARGIN = 100;

	public CoverClipView(Context context) {
		this(context, null);
	}
	
	public CoverClipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CoverClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = this.getWidth();
		int h = this.getHeight();
		int clipWidth = w - 2 * MARGIN;
		// Float math keeps the 1.3 factor from being truncated; e.g. w=1080, h=1920 gives an 880
		// by 1144 window with top 388 and bottom 1532. A view shorter than clipHeight pushes the
		// top edge above zero.
		float clipHeight = clipWidth*1.3f;

		// 绘制阴影部分
		paint.setColor(0xaa000000);

		canvas.drawRect(0, 0, w, (h - clipHeight) / 2f, paint);

		canvas.drawRect(0, (h + clipHeight) / 2f, w, h, paint);

		canvas.drawRect(0, (h - clipHeight) / 2f, MARGIN, (h + clipHeight) / 2f, paint);

		canvas.drawRect(MARGIN + clipWidth, (h - clipHeight) / 2f, w, (h + clipHeight) / 2f, paint);

		// 绘制边框
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);

		canvas.drawLine(MARGIN, (h - clipHeight) / 2f, w - MARGIN, (h - clipHeight) / 2f, paint);
		canvas.drawLine(MARGIN, (h + clipHeight) / 2f, w - MARGIN, (h + clipHeight) / 2f, paint);

		canvas.drawLine(MARGIN, (h - clipHeight) / 2f, MARGIN, (h + clipHeight) / 2f, paint);
		canvas.drawLine(w - MARGIN, (h - clipHeight) / 2f, w - MARGIN, (h + clipHeight) / 2f, paint);
	}

	/**
	 * Shared by every frame; because the outline step leaves it white, the mask colour is set
	 * again at the start of each draw.
	 */
	private Paint paint = new Paint();

}
