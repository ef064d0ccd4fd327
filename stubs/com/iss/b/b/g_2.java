// Stand-in for the bookstore SDK's image loader: hands the work on to Universal-Image-Loader.
package com.iss.b.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

public class g_2 {
	private static final g_2 INSTANCE = new g_2();

	public static g_2 a() {
		return INSTANCE;
	}

	/** Sets the loader up with the given configuration (once; later calls are ignored by the loader). */
	public void a(h config) {
		ImageLoader.getInstance().init(config.config);
	}

	public void a(String url, ImageView view) {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().displayImage(url, view);
		}
	}

	public void a(String url, ImageView view, d_2 options) {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().displayImage(url, view, options.options);
		}
	}

	/** The disk cache. */
	public DiskCache b() {
		return ImageLoader.getInstance().getDiskCache();
	}
}
