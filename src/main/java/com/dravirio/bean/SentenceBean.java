/*
 * Holds one sentence's text with its start and end numbers.
 */
package com.dravirio.bean;

public class SentenceBean {
	/** 开始编号 */
	public int	startPosition	= 0;
	/** 结束编号 */
	public int	endPosition		= 0;
	/** 内容 */
	public StringBuffer	content		= new StringBuffer();
}
