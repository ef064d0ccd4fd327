package com.dravirio.text;

import android.content.Context;

import com.fenrora.api.BaseConstants;

/**
 *  txt,umd都要继承这个类
 *
 */
public abstract class TextHelper {
	/**
	 * checkFile sets these: resume offset, BOM bytes before the text, and encoding code.
	 */
	public int jumpToPosition = 0;	
	
	public int BOM_LENGTH = 0;
	public int ENCODING = BaseConstants.ENCODE_UNICODE;
	
	/**
	 * 检测文件，获取编码等
	 * @param mContext
	 * @param fullPath 文件全路径
	 * @return 是否成功打开
	 */
	public abstract boolean checkFile(Context mContext, String fullPath);
	public abstract int getFileLength();
	/**
	 * 根据内部偏移量获取字节数组
	 * @param offset 偏移量
	 * @param amount 本次获取的最大值
	 * @return 读取到的字节
	 */
	public abstract byte[] getByte(int offset, int amount);
	public abstract void destroy();
}
