// Stand-in for the bookstore SDK's image loader configuration builder (hands on to Universal-Image-Loader's).
package com.iss.b.b;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class j {
	private final ImageLoaderConfiguration.Builder builder;

	public j(Context context) {
		builder = new ImageLoaderConfiguration.Builder(context);
	}

	/** Thread priority. */
	public j b(int priority) {
		builder.threadPriority(priority);
		return this;
	}

	/** One cached size per image in memory. */
	public j a() {
		builder.denyCacheImageMultipleSizesInMemory();
		return this;
	}

	/** Names of the files in the disk cache. */
	public j a(FileNameGenerator generator) {
		builder.diskCacheFileNameGenerator(generator);
		return this;
	}

	/** Order of the queued tasks. */
	public j a(com.iss.b.b.a.h order) {
		builder.tasksProcessingOrder(order == com.iss.b.b.a.h.LIFO ? QueueProcessingType.LIFO : QueueProcessingType.FIFO);
		return this;
	}

	/** Debug logging. */
	public j b() {
		builder.writeDebugLogs();
		return this;
	}

	/** Builds the configuration. */
	public h c() {
		return new h(builder.build());
	}
}
