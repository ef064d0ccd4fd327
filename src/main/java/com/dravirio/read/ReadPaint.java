/*
 * Multiplies stroke width and text size by a display scale, and also carries a link target and a
 * link offset of 2 * scale. Example: with the two-argument constructor, scale 1.5 and size 16 give
 * text size 24, stroke 3 and offset 3.
 */
package com.dravirio.read;

import android.graphics.Paint;
import android.graphics.Typeface;

public class ReadPaint extends Paint {

	// 超链接
	public String linkHref = null;
	public float linkOffset = 0;

	public ReadPaint(int strokeWidth,float scale, float normalTextSize) {
		setAntiAlias(true);
		linkOffset = 2 * scale;
		this.setAntiAlias(true);
		this.setStrokeWidth(strokeWidth * scale);
		this.setTextSize(scale * normalTextSize);
	}

	public ReadPaint(float scale, float normalTextSize) {
		this(2, scale, normalTextSize);
	}

	/**
	 * Replaces the typeface with the default family, so a font loaded from a file is lost.
	 */
	public void setBolb() {
		Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		setTypeface(typeface);
	}
	
	public void setItalic() {
		Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
		setTypeface(typeface);
	}
}
