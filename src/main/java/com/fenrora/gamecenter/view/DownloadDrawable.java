/*
 * Draws a rectangular outline in the current skin theme colour with a 2 dp stroke, sized to the
 * drawable's bounds. Alpha and colour filter changes go straight to the single Paint that draw
 * uses.
 */
package com.fenrora.gamecenter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrora.res.SkinBuilder;
import com.fenrora.util.DensityUtil;

public class DownloadDrawable extends Drawable {
	Paint mPaint;
	Context context;
	
	public DownloadDrawable(Context context) {
		super();
		this.context = context;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(SkinBuilder.getThemeColor());
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(DensityUtil.dip2px(context, 2));
	}

	@Override
	public void draw(Canvas canvas) {
		// Starts at 0,0 rather than the bounds' left and top, so only the bounds' size matters,
		// not their offset. Half of the centred stroke falls outside this rectangle.
		Rect rect = new Rect(0, 0, getBounds().width(), getBounds().height());
		canvas.drawRect(rect, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Only the outline is painted and alpha can vary, so the drawable reports itself as
		// translucent.
		return PixelFormat.TRANSLUCENT;
	}
}
