package com.fenrora.api.core;

import android.graphics.Canvas;

import com.fenrora.res.CoverStyle;

/**
 * Base for cover painters. drawBackground draws nothing unless a subclass overrides it.
 */
public abstract class CanvasPainter {
	/**
	 * 按给定的样式绑定一项，由子类实现
	 *
	 * @param mStyle the style
	 * @param path the path
	 */
	abstract void bindItem(final CoverStyle mStyle, final String path);
	
	public void drawBackground(Canvas canvas, CoverStyle style,
			String first, String second) {
		
	}
	
	
}
