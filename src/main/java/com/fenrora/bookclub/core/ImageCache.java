package com.fenrora.bookclub.core;

import android.graphics.Bitmap;

import com.fenrora.core.util.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The scaled JPEG copies of the pictures picked for a topic or reply; the upload reads them from
 * here.
 */
public class ImageCache {

	public static String cacheDir = AppPaths.UPLOAD_IMG_DIR;

	public static void saveBitmap(Bitmap bitmap, String name) throws IOException {
		File dir = new File(cacheDir);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + cacheDir);
		}
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".JPEG"));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
	}

	public static void clearCache() {
		File[] files = new File(cacheDir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".JPEG")) {
					f.delete();
				}
			}
		}
	}
}
