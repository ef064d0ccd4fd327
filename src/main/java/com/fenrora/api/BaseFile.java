/*
 * Minimal file contract: a filename that can be read and replaced.
 */
package com.fenrora.api;

public interface BaseFile {
	String getFilename();
	void setFilename(String filename);
}
