// Stand-in for the bookstore SDK's image loader configuration (wraps Universal-Image-Loader's).
package com.iss.b.b;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class h {
	final ImageLoaderConfiguration config;

	h(ImageLoaderConfiguration config) {
		this.config = config;
	}
}
