package com.fenrora.api.core;

/**
 * A local file queued for upload: its path and the name it is shown under.
 */
public class LocalFileInfo {

	String path;
	String name;

	public LocalFileInfo(String path, String name) {
		this.path = path;
		this.name = name;
	}
}
