/*
 * Fixed build settings: package name, version name, image quality, debug switch, channel suffix
 * and build type.
 */
package com.fenrora;

public final class AppConfig {
	public static final String PACKAGE_NAME = "com.fenrora";
	public static final String VERSION_NAME = "4.0.7";
	public static final int IMAGE_QUALITY = 75;
	
	public static final boolean DEBUG = false;
	public static final String CHANNEL_SUFFIX = "_360";
	public static final String BUILD_TYPE = "release";
}
