/*
 * Two string cleaners for file names. stripChars deletes brackets, punctuation and spaces, and is
 * used to build sort keys and initials. replaceIllegalChars swaps path-illegal characters for
 * full-width lookalikes or spaces.
 */
package com.fenrora.core.util;

public final class FileNameUtil {

	/**
	 * Each entry is removed as a whole string, so "——" only disappears as a pair.
	 */
	private final static String[] STRIP_CHARS = { "(",")","[","]","《","》",
				"【","】","#","_","?"," ","？","——","$","@","&","*","!","<",">","（","）","\"","“"};
	
	/**
	 * Paired by index with FILE_ILLEGAL_RESP, so both arrays must keep the same length and order.
	 */
	private final static String[] FILE_ILLEGAL_CHARS = { "/","\\",":","?","*","|","<",">"};
	private final static String[] FILE_ILLEGAL_RESP = { " "," ","：","：","："," ","《","》"};
	
	public static String stripChars(String v){
		for(int i = 0; i < STRIP_CHARS.length; i++){
			v = v.replace(STRIP_CHARS[i], "");
		}
		return v;
	}
	
	/**
	 * 把文件名里的非法字符替换为全角字符或空格
	 */
	public static String replaceIllegalChars(String v){
		for(int i = 0; i < FILE_ILLEGAL_CHARS.length; i++){
			v = v.replace(FILE_ILLEGAL_CHARS[i], FILE_ILLEGAL_RESP[i]);
		}
		return v;
	}
	
}
