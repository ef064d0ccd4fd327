/*
 * Wraps a built-in drawable resource id, which getDrawable passes to Res with tiling always
 * requested.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 内置的BitmapDrawable
 */
public class InnerRes extends ResBG {
	
	private int resId;

	public InnerRes(int resId)
	{
		super();
		this.resId = resId;
	}

	@Override
	Drawable getDrawable(Context context) {
		return Res.getDrawable(context, resId, true);
	}

}
