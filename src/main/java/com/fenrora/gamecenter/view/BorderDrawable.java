/*
 * Draws a rectangular outline in the theme's primary color, anti-aliased and stroked 2dp wide.
 * setAlpha and setColorFilter both act on the same paint.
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

public class BorderDrawable extends Drawable {
	Context context;
	Paint paint;

	public BorderDrawable(Context context) {
		super();
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(ThemeManager.getPrimaryColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DensityUtil.dip2px(context, 2.0F));
	}

	@Override
	public void draw(Canvas canvas) {
		// The rect starts at 0,0 and takes only the size of the bounds, so any offset of the
		// bounds is ignored. The stroke is centered on the edge, so half of it falls outside.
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
