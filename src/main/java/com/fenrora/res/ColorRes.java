/*
 * Supplies a solid colour background by passing the stored colour int unchanged to Res.getDrawable
 * on each request.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 *  该类表示Color,或者该背景将返回一个ColorDrawable
 */
public class ColorRes extends ResBG {
	
	private int color;

	public ColorRes(int color)
	{
		super();
		this.color = color;
	}
	
	@Override
	public Drawable getDrawable(Context context) {
		return Res.getDrawable(color);
	}
}
