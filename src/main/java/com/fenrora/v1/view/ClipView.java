/*
 * Paints a crop frame: a translucent black mask over the whole view except a centred square inset
 * MARGIN pixels from the left and right edges, then a 2-pixel white outline around that square.
 */
package com.fenrora.v1.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {
	public static final int MARGIN = 100;

	public ClipView(Context context) {
		this(context, null);
	}

	public ClipView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = this.getWidth();
		int h = this.getHeight();
		// The square takes the full width less both margins and is centred vertically; e.g.
		// w=1080, h=1920 gives clipWidth 880, top 520 and bottom 1400.
		int clipWidth = w - 2 * MARGIN;
		int clipHeight = clipWidth;

		// 绘制阴影部分


		paint.setColor(0xaa000000);

		canvas.drawRect(0, 0, w, (h - clipHeight) / 2, paint);

		canvas.drawRect(0, (h + clipHeight) / 2, w, h, paint);

		// The side strips cover only the square's rows, so the four rectangles never overlap and
		// the mask keeps one even shade.
		canvas.drawRect(0, (h - clipHeight) / 2, MARGIN, (h + clipHeight) / 2, paint);

		canvas.drawRect(MARGIN + clipWidth, (h - clipHeight) / 2, w, (h + clipHeight) / 2, paint);

		// 绘制边框
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);

		canvas.drawLine(MARGIN, (h - clipHeight) / 2, w - MARGIN, (h - clipHeight) / 2, paint);
		canvas.drawLine(MARGIN, (h + clipHeight) / 2, w - MARGIN, (h + clipHeight) / 2, paint);

		canvas.drawLine(MARGIN, (h - clipHeight) / 2, MARGIN, (h + clipHeight) / 2, paint);
		canvas.drawLine(w - MARGIN, (h - clipHeight) / 2, w - MARGIN, (h + clipHeight) / 2, paint);
	}

	/**
	 * One paint serves every frame; the border step leaves it white, so onDraw sets the mask
	 * colour again before painting.
	 */
	private Paint paint = new Paint();

}
