/*
 * Holds one sentence's text and id, with its bounding rectangle.
 */
package com.fenrora.reader.bean;

/** 句子 */
public class SentenceBean {
	/** 句子 **/
	public StringBuffer content = new StringBuffer();
	/** Id**/
	public int id;
	// 句子的外接矩形
	public int startX;
	public int startY;
	public int endX;
	public int endY;
}
