/*
 * Builds a background from an image stored in the current skin zip: getDrawable decodes the entry
 * at path and passes the bitmap to Res with the tiling flag.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.tormedex.util.AssetUtils;

import java.io.InputStream;

/**
 * 可以从外部装载，且该图片是tilable的
 */
public class BitmapRes extends ResBG {
	
	private String path;
	private boolean isTiled;
	
	public BitmapRes(String path, boolean isTiled)
	{
		super();
		this.path = path;
		this.isTiled = isTiled;
	}

	@Override
	public Drawable getDrawable(Context context) {
		InputStream is = Res.getInputStream(SkinBuilder.getValuePair().zipPath, path);
		Bitmap bm;
		try {
			bm = BitmapFactory.decodeStream(is);
		} finally {
			// The finally block closes the stream even when decoding throws.
			AssetUtils.closeQuietly(is);
		}
		return Res.getDrawable(context, bm, isTiled);
	}

}
