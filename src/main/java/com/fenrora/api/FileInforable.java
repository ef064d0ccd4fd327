/*
 * Accessors for one file record: id, name, type, local path, state and download task id, plus
 * read-only href and file size.
 */
package com.fenrora.api;

public interface FileInforable {
	public long getId();
	public void setId(long id);
	public String getFilename();
	public void setFilename(String filename);
	public int getType();
	public void setType(int type);
	public String getFilepath();
	public void setFilepath(String path);
	public int getState();
	public void setState(int state);
	public String getHref();
	public long getTaskId();
	public void setTaskId(long taskId);
	public long getFileSize();	
}
