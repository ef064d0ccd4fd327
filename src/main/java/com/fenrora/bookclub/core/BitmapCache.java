package com.fenrora.bookclub.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of album pictures, decoded off the main thread and kept in memory by key.
 */
public class BitmapCache {

	public interface BitmapCallback {
		void onLoaded(ImageView imageView, Bitmap bitmap, Object... params);
	}

	static final int THUMB_SIZE = 160;

	/** Shared by every cache; a grid that starts scrolling shuts it down to drop pending loads. */
	public static ExecutorService executor;

	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(40);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void load(ImageView imageView, String path, String key) {
		load(imageView, path, key, null);
	}

	/**
	 * Shows the thumbnail of path in imageView; callback, when given, gets it instead (with key as
	 * its parameter).
	 */
	public void load(final ImageView imageView, final String path, final String key, final BitmapCallback callback) {
		Bitmap cached = memory.get(key);
		if (cached != null) {
			deliver(imageView, cached, key, callback);
			return;
		}
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(2);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(path);
				if (bitmap == null) {
					return;
				}
				memory.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(imageView, bitmap, key, callback);
					}
				});
			}
		});
	}

	private void deliver(ImageView imageView, Bitmap bitmap, String key, BitmapCallback callback) {
		if (callback != null) {
			callback.onLoaded(imageView, bitmap, key);
		} else if (imageView != null && key.equals(imageView.getTag())) {
			imageView.setImageBitmap(bitmap);
		}
	}

	static Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
