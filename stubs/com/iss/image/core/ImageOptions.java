// Stand-in for the bookstore SDK's ImageFetcher options (wraps Universal-Image-Loader's).
package com.iss.image.core;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageOptions {
	final DisplayImageOptions options;

	ImageOptions(DisplayImageOptions options) {
		this.options = options;
	}
}
