/*
 * Extends BaseFile with a readable and writable local file path.
 */
package com.fenrora.api;

public interface LocalFile extends BaseFile {
	String getFilepath();
	void setFilepath(String filepath);
}
