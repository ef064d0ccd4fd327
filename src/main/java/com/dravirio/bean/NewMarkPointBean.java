/*
 * A bookmark record kept entirely as strings. Every field starts as an empty string, so equal can
 * call equals without null checks unless a caller assigns null.
 */
package com.dravirio.bean;

public class NewMarkPointBean {

	public String bookId="";
	public String md5 = "";
	public String title = "";	
	public String bookType = "";
	public String size = "";
	
	public String chapterId = "";//章节号（HTML等）
	public String chapterName = "";
	public String offset = "";   //章节内偏移（HTML等）
	public String snapTxt = "";
	
	public String dateTime = "";
	public String version = "";	
	public String percent = "";

	public NewMarkPointBean(){
		// New records are stamped with format version "1".
		version = "1";
	}
	
	/**
	 * 比较书籍类型、章节号和偏移，不比较百分比和版本
	 */
	public boolean equal(NewMarkPointBean olddata){
		// Only type, chapter and offset are compared, so two marks at the same place but with
		// different time or percent count as equal; olddata must not be null.
		return bookType.equals(olddata.bookType)
							&& chapterId.equals(olddata.chapterId)
							&& offset.equals(olddata.offset);
	}
	
	@Override
	public String toString() {
		return "NewMarkPointBean [bookId=" + bookId + ", md5=" + md5
		+ ", title=" + title + ", bookType=" + bookType + ", size="
		+ size + ", chapterId=" + chapterId + ", chapterName="
		+ chapterName + ", offset=" + offset + ", snapTxt=" + snapTxt
		+ ", dateTime=" + dateTime + ", version=" + version
		+ ", percent=" + percent + "]";
	}
}
