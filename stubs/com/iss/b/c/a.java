// Stand-in for the bookstore SDK's disk cache lookup (Universal-Image-Loader's DiskCacheUtils).
package com.iss.b.c;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

public class a {
	public static File a(String url, DiskCache cache) {
		return cache == null ? null : DiskCacheUtils.findInCache(url, cache);
	}
}
