/*
 * Network file contract: id and type with setters, and a read-only href.
 */
package com.fenrora.api;

public interface NetFile {
	long getId();
	void setId(long id);
	int getType();
	void setType(int type);
	String getHref();
	
}
