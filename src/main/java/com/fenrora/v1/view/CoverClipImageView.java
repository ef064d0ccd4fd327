package com.fenrora.v1.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The cover picture under a CoverClipView frame, whose height is 1.3 times its width.
 */
public class CoverClipImageView extends ClipImageView {

	public CoverClipImageView(Context context) {
		super(context);
	}

	public CoverClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected float frameRatio() {
		return 1.3f;
	}

	@Override
	protected int frameWidth() {
		return getWidth() - 2 * CoverClipView.MARGIN;
	}

	public Bitmap getClippedBitmap() {
		return getClipBitmap();
	}
}
