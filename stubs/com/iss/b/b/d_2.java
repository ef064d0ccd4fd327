// Stand-in for the bookstore SDK's image display options (wraps Universal-Image-Loader's).
package com.iss.b.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class d_2 {
	final DisplayImageOptions options;

	d_2(DisplayImageOptions options) {
		this.options = options;
	}
}
