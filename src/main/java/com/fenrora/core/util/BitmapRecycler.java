package com.fenrora.core.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Frees the bitmaps that the image views of a view tree show, once the screen is gone.
 */
public class BitmapRecycler {

	private final boolean recursive;

	/** recursive: also go into child groups. */
	public BitmapRecycler(boolean recursive) {
		this.recursive = recursive;
	}

	public void recycle(View view) {
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable d = imageView.getDrawable();
			imageView.setImageDrawable(null);
			if (d instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (recursive || !(child instanceof ViewGroup)) {
					recycle(child);
				}
			}
		}
	}
}
