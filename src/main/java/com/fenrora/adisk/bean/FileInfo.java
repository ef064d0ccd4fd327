package com.fenrora.adisk.bean;

/**
 * A row of the upload table: a file recorded for upload, its uploaded length, md5 and whether
 * it is uploaded (1) or not (0).
 */
public class FileInfo {

	public int id;
	public String filePath;
	public int updateLen;
	public String md5;
	public int isUpload;
}
