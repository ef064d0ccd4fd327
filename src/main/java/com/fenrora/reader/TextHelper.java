package com.fenrora.reader;

import android.content.Context;

import com.fenrora.api.BaseConstants;

public abstract class TextHelper {
	
	/**
	 * 文件阅读模式
	 */
	public boolean isTxt;
	
	/**
	 * 文件长度
	 * @return
	 */
	public abstract int getFileLength();
	
	/**
	 * 
	 * @param pos 偏移的量
	 * @param length 读取的大小
	 * @return
	 */
	public abstract byte[] getByte(int pos, int length);
	
	/**
	 * 跳转位置
	 */
	public int jumpToPosition;
	
	/**
	 * checkFile fills BOM_LENGTH, ENCODING and jumpToPosition. Until then they keep the defaults
	 * 0, 2 and 0.
	 */
	public int BOM_LENGTH = 0;

	public int ENCODING = BaseConstants.ENCODE_UNICODE;
	
	/**
	 * 检查文件并确定编码
	 * @param mContext
	 * @param mfileName
	 * @return 是否打开成功
	 */
	public abstract boolean checkFile(Context mContext,String mfileName);
	
	/**
	 * 释放资源
	 */
	public abstract void destroy();

}
