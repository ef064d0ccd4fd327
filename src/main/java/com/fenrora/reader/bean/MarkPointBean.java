/*
 * Holds one marked position in a book and stamps it with its creation time when constructed.
 */
package com.fenrora.reader.bean;

/** 标记点 */
public class MarkPointBean {
	public int type = 0; // 类型
	public int chapter = 0; // 章节
	public int offset = 0; // 偏移量
	public String describe = ""; // 描述
	public long createTime = -1;
	public long updateTime = 0;

	public MarkPointBean(int type, int chapter, int offset, String describe) {
		super();
		this.type = type;
		this.chapter = chapter;
		this.offset = offset;
		this.describe = describe;
		// equal() compares this time, so two marks with the same content made in different
		// milliseconds are not equal.
		this.createTime = System.currentTimeMillis();
	}
	
	/** 判断两个MarkPoint对象是否相等 */
	public boolean equal(MarkPointBean obj) {
		// offset and updateTime are not compared.
		return this.type==obj.type
				&& this.chapter==obj.chapter
				&& this.describe.equals(obj.describe)
				&& this.createTime==obj.createTime;
	}

	@Override
	public String toString() {
		return "MarkPointBean [type=" + type + ", chapter=" + chapter
				+ ", offset=" + offset + ", describe=" + describe
				+ ", createTime=" + createTime + "]";
	}
	
}
