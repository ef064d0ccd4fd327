/*
 * Serializable holder for a book's format type, file path, name, optional extra text and md5, plus
 * a flag saying whether it should be saved to the database. Every constructor except the no-arg
 * one chains into the four-argument one.
 */
package com.fenrora.api.core;

import com.fenrora.api.FormatType;

import java.io.Serializable;

public final  class Book implements Serializable {
	/**
	 * A fixed id keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1663908988512691168L;
	private  FormatType type;
	private  String filePath;
	private String extra;
	private  String bookName;
	private String md5;
	private boolean saveToDatabase ;
	/**
	 * Being transient, loaded always reads back as false after deserialization.
	 */
	public transient boolean loaded;
	
	public Book() {
		saveToDatabase = true;
	}
	public Book(FormatType type, String filePath, String bookName) {
		// Books built without the flag default to being saved to the database.
		this(type,  filePath,  bookName, true);
	}
	public Book(FormatType type, String filePath, String bookName,boolean saveToDatabase) {
		this.type = type;
		this.filePath = filePath;
		this.bookName = bookName;
		this.saveToDatabase = saveToDatabase;
	}
	public Book(FormatType type, String filePath, String bookName,boolean saveToDatabase, String extra) {
		this(type,  filePath,  bookName,saveToDatabase);
		this.extra = extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	public boolean isSaveToDatabase() {
		return saveToDatabase;
	}
	public String getFilePath() {
		return filePath;
	}
	
	public FormatType getType() {
		return type;
	}
	public String getExtra() {
		return extra;
	}
	
	public String getBookName() {
		return bookName;
	}
	public String getMd5() {
		return md5;
	}
	@Override
	public String toString() {
		return "Book [type=" + type + ", mFilePath=" + filePath
				+ ", mBookName=" + bookName + ", md5=" + md5
				+ ", isSave2Database=" + saveToDatabase + "]";
	}
	
	
}
