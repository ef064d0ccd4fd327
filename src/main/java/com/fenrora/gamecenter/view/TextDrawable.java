/*
 * Draws a text label centered on a block of the primary color. Its default size is 49 by 20 dp,
 * with 11sp text in the theme's text color.
 */
package com.fenrora.gamecenter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrora.res.ThemeManager;
import com.fenrora.util.DensityUtil;

public class TextDrawable extends Drawable {
	private Paint paint;
	private String text;

	public TextDrawable(Context context, String text) {
		super();
		this.text = text;
		// These bounds also serve as the intrinsic size, so a later setBounds call changes what
		// getIntrinsicWidth and getIntrinsicHeight return.
		setBounds(0, 0, DensityUtil.dip2px(context, 49.0F), DensityUtil.dip2px(context, 20.0F));
		paint = new Paint();
		paint.setColor(ThemeManager.getTextColor());
		paint.setAntiAlias(true);
		paint.setTextSize(DensityUtil.sp2px(context, 11.0F));
	}

	@Override
	public int getIntrinsicHeight() {
		return getBounds().height();
	}

	@Override
	public int getIntrinsicWidth() {
		return getBounds().width();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void draw(Canvas canvas) {
		// drawColor fills the whole canvas clip, not just the bounds, so clip to the bounds first.
		canvas.save();
		canvas.clipRect(getBounds());
		canvas.drawColor(ThemeManager.getPrimaryColor());
		canvas.restore();
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
		// dx centers the measured width of the text, e.g. bounds 147 px wide and text 60 px wide
		// give (147 - 60) / 2 = 43.
		int dx = (getBounds().width() - rect.width()) / 2;
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		// Centers the font's top-to-bottom span: with height 60, top -30 and bottom 8, (60 - 8 -
		// 30) / 2 = 11, and 11 + 30 gives a baseline of 41.
		int baseline = (getBounds().height() - fontMetrics.bottom + fontMetrics.top)
				/ 2 - fontMetrics.top;
		canvas.drawText(text, getBounds().left + dx, getBounds().top + baseline, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

}
