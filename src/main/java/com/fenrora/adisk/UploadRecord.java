package com.fenrora.adisk;

//上传记录

public class UploadRecord {
	/**
	 * Fields match the id, filepath and uploadlen columns of the upload table.
	 */
	public int id;
    public String filePath;	//文件路径
    public int updateLen;	//已上传的文件长度
}
