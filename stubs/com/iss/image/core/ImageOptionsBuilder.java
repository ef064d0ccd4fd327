// Stand-in for the bookstore SDK's ImageFetcher options builder (hands on to Universal-Image-Loader's).
package com.iss.image.core;

import android.graphics.BitmapFactory;

import com.iss.image.core.display.ScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageOptionsBuilder {
	private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

	public ImageOptionsBuilder defaultImage(int res) {
		builder.showImageOnLoading(res).showImageForEmptyUri(res).showImageOnFail(res);
		return this;
	}

	public ImageOptionsBuilder cacheInMemory() {
		builder.cacheInMemory(true);
		return this;
	}

	public ImageOptionsBuilder cacheOnDisk() {
		builder.cacheOnDisk(true);
		return this;
	}

	public ImageOptionsBuilder decodingOptions(BitmapFactory.Options options) {
		builder.decodingOptions(options);
		return this;
	}

	public ImageOptionsBuilder scaleType(ScaleType type) {
		builder.imageScaleType(ImageScaleType.valueOf(type.name()));
		return this;
	}

	public ImageOptions build() {
		return new ImageOptions(builder.build());
	}
}
