package com.fenrora.adisk;

//上传记录

public class UploadRecord {
	/**
	 * One upload result: the book id, a message and a state, 2 for a success and 4
	 * for a failure.
	 */
	public int id;
    public String message;	//上传结果提示
    public int state;	//上传结果状态
}
