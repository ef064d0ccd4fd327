// Stand-in for the objectcache library (not served): a folder that holds the cached objects.
package com.iainconnor.objectcache;

import java.io.File;
import java.io.IOException;

public class DiskCache {
	final File directory;
	final int appVersion;
	final long maxSize;

	public DiskCache(File directory, int appVersion, long maxSize) throws IOException {
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot open cache folder " + directory);
		}
		this.directory = directory;
		this.appVersion = appVersion;
		this.maxSize = maxSize;
	}
}
