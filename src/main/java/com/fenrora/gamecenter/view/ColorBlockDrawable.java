/*
 * Fills an area the size of its bounds with the theme's primary color, read once when it is built.
 * GiftListAdapter2 shares one instance across all its grab buttons, so an alpha or filter change
 * shows on every one of them.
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

public class ColorBlockDrawable extends Drawable {
	Context context;
	Paint paint;

	public ColorBlockDrawable(Context context) {
		super();
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(ThemeManager.getPrimaryColor());
	}

	@Override
	public void draw(Canvas canvas) {
		// The fill is drawn from the canvas origin with the width and height of the bounds, not
		// from the bounds' left and top.
		Rect rect = new Rect(0, 0, getBounds().width(), getBounds().height());
		canvas.drawRect(rect, paint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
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
