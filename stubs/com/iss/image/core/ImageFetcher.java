// Stand-in for the bookstore SDK's ImageFetcher: hands the work on to Universal-Image-Loader.
package com.iss.image.core;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageFetcher {
	private static final ImageFetcher INSTANCE = new ImageFetcher();

	public static ImageFetcher getInstance() {
		return INSTANCE;
	}

	public void displayImage(String url, ImageView view, ImageOptions options) {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().displayImage(url, view, options.options);
		}
	}
}
