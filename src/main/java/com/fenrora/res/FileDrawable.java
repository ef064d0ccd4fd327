/*
 * Supplies a drawable by decoding a bitmap from an entry of the current skin zip and wrapping it
 * with ResManager.createBitmapDrawable, passing the scaled flag through.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.tormedex.util.AssetUtils;

import java.io.InputStream;

public class FileDrawable extends DrawableProvider{
	private String path;
	private boolean scaled;
	/**
	 * path names an entry inside the zip at ThemeManager.getSkinConfig().path, not a file on disk.
	 */
	public FileDrawable(String path,boolean scaled){
		this.path = path;
		this.scaled = scaled;
	}
	@Override
	public Drawable createDrawable(Context context) {
		InputStream in = ResManager.openZipEntry(ThemeManager.getSkinConfig().path, path);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			// The stream is closed in finally, so it is released even when decoding throws.
			AssetUtils.closeQuietly(in);
		}
		return ResManager.createBitmapDrawable(context, bitmap,scaled);
	}
	
}
