package com.fenrora.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceDrawable extends DrawableProvider {
	private int color;

	/**
	 * color is a color value, not a resource id.
	 */
	public ResourceDrawable(int color) {
		this.color = color;
	}

	@Override
	public Drawable createDrawable(Context context) {
		return ResManager.createColorDrawable(color);
	}
}
