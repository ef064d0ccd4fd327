// Stand-in for the bookstore SDK's display options builder (hands on to Universal-Image-Loader's).
package com.iss.b.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class f_2 {
	private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

	/** Image for an empty address (with b, c and d the fourth image setter). */
	public f_2 a(int res) {
		builder.showImageForEmptyUri(res);
		return this;
	}

	/** Image for an empty address. */
	public f_2 b(int res) {
		builder.showImageForEmptyUri(res);
		return this;
	}

	/** Image shown while loading. */
	public f_2 c(int res) {
		builder.showImageOnLoading(res);
		return this;
	}

	/** Image shown when loading fails. */
	public f_2 d(int res) {
		builder.showImageOnFail(res);
		return this;
	}

	public f_2 a(boolean memory) {
		builder.cacheInMemory(memory);
		return this;
	}

	public f_2 b(boolean reset) {
		builder.resetViewBeforeLoading(reset);
		return this;
	}

	public f_2 c(boolean disk) {
		builder.cacheOnDisk(disk);
		return this;
	}

	public f_2 d(boolean exif) {
		builder.considerExifParams(exif);
		return this;
	}

	public f_2 a(Bitmap.Config config) {
		builder.bitmapConfig(config);
		return this;
	}

	public f_2 a(BitmapFactory.Options options) {
		builder.decodingOptions(options);
		return this;
	}

	public f_2 a(com.iss.b.b.a.e type) {
		builder.imageScaleType(ImageScaleType.valueOf(type.name()));
		return this;
	}

	public d_2 a() {
		return new d_2(builder.build());
	}
}
