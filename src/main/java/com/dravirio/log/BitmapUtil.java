package com.dravirio.log;

import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravirio.bean.ImageBean;

/**
 * Decodes the book's pictures from their entry streams; each method closes the stream it is given.
 */
public class BitmapUtil {

	/** Reads only the picture's size into outWidth/outHeight. */
	public static BitmapFactory.Options decodeBounds(InputStream is) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		close(is);
		return options;
	}

	/** Decodes the picture with the image's inSampleSize; null when it can't be decoded. */
	public static Bitmap decodeBitmap(InputStream is, ImageBean image) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = image.inSampleSize;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (OutOfMemoryError e) {
			AppLog.logError("BitmapUtil", "out of memory: " + image.path);
		}
		close(is);
		return bitmap;
	}

	private static void close(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
		}
	}
}
