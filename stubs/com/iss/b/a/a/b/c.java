// Stand-in for the bookstore SDK's disk cache file names: MD5 names from Universal-Image-Loader.
package com.iss.b.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
}
