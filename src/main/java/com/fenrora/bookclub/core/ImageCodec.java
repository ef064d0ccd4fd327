/*
 * Decodes an image file into a Bitmap, shrinking large images before returning them. A bounds-only
 * pass reads the width without allocating pixels, then either a plain decode or a sampled decode
 * plus a Matrix scale runs, and any image that was over the size or width limit is JPEG-compressed
 * and decoded again. The static lists at the top are shared with other classes.
 */
package com.fenrora.bookclub.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageCodec {
	public static List<Bitmap> decodedBitmaps = new ArrayList<Bitmap>();
	/**
	 * Paths already chosen elsewhere; ImageGridAdapter adds this list's size to its own count to
	 * cap the total selection at five.
	 */
	public static List<String> selectedPaths = new ArrayList<String>();
	public static boolean recycleEnabled = true;
	public static int decodeCount = 0;

	/**
	 * Decodes the image at path. Files larger than 256 KB or wider than 720
	 * pixels are 1. scaled down to at most 720 pixels wide and 2. recompressed
	 * as JPEG at quality 55.
	 */
	public static Bitmap decodeScaled(final String path) {
		Bitmap bitmap = null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		// read the image bounds only
		BitmapFactory.decodeFile(path, opt);
		long fileSize = new File(path).length();
		// An image at most 720 wide but over 256 KB skips scaling and takes the inner else branch,
		// yet is still recompressed below.
		if (fileSize > 256 * 1024 || opt.outWidth > 720) {
			if (opt.outWidth > 720) {
				// The sample size is the rounded width ratio, so an image 1000 wide gives 1000/720
				// = 1.39, rounded to 1; the full 1000-pixel decode is then scaled by 0.72 to 720.
				opt.inSampleSize = Math.round((float) opt.outWidth / 720);
				opt.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, opt);
				if (bitmap.getWidth() > 720) {
					float ratio = (float) 720 / bitmap.getWidth();
					Matrix m = new Matrix();
					m.postScale(ratio, ratio);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
				}
			} else {
				opt.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, opt);
			}

			if (bitmap == null) {
				return null;
			}

			// The final JPEG quality is 55.
			int quality = 60;
			quality -= 5;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			try {
				ByteArrayInputStream isBitmap = new ByteArrayInputStream(baos.toByteArray());
				// The old bitmap can be recycled because its compressed bytes are already copied
				// into the array stream.
				bitmap.recycle();
				bitmap = BitmapFactory.decodeStream(isBitmap, null, null);
				bitmap.getWidth();
				bitmap.getHeight();
				isBitmap.close();
				baos.flush();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			opt.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, opt);
		}
		return bitmap;
	}
}
