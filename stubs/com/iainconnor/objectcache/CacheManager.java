// Stand-in for the objectcache library (not served): the cache over one DiskCache.
package com.iainconnor.objectcache;

public class CacheManager {
	private static CacheManager instance;
	private final DiskCache diskCache;

	private CacheManager(DiskCache diskCache) {
		this.diskCache = diskCache;
	}

	public static synchronized CacheManager getInstance(DiskCache diskCache) {
		if (instance == null || instance.diskCache.directory != diskCache.directory) {
			instance = new CacheManager(diskCache);
		}
		return instance;
	}
}
