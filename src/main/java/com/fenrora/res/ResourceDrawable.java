package com.fenrora.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceDrawable extends DrawableProvider {
	private int resId;

	/**
	 * resId is used as a color resource, not an image.
	 */
	public ResourceDrawable(int resId) {
		this.resId = resId;
	}

	@Override
	public Drawable createDrawable(Context context) {
		return ResManager.createColorDrawable(resId);
	}
}
