/*
 * Maps a file name or File to a FormatType by its suffix, and answers whether a file counts as an
 * openable book or archive, or as a picture. A static table is built once when the class loads,
 * and every lookup goes type() to format() to that table. accept() and isPictureFile() then switch
 * on the FormatType that comes back. The two set getters return suffix strings for filters.
 */
package com.fenrora.api.util;

import android.util.SparseArray;

import com.fenrora.api.FormatType;
import com.fenrora.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 一个提供格式的类，包括文件格式和图片扩展格式
 * 
 */
public class FormatFactory {

	/**
	 * Keys are the String.hashCode of each dotted suffix, such as ".txt", rather than the string
	 * itself, because SparseArray only takes int keys.
	 */
	final static SparseArray<FormatType> TYPES;

	static {

		TYPES = new SparseArray<FormatType>();

		// 文本和电子书类
		TYPES.put(".txt".hashCode(), FormatType.TXT);
		TYPES.put(".epub".hashCode(), FormatType.EPUB);
		TYPES.put(".umd".hashCode(), FormatType.UMD);
		TYPES.put(".pdf".hashCode(), FormatType.PDF);
		TYPES.put(".mobi".hashCode(), FormatType.MOBI);
		TYPES.put(".doc".hashCode(), FormatType.DOC);
		TYPES.put(".docx".hashCode(), FormatType.DOCX);
		TYPES.put(".djvu".hashCode(), FormatType.DJVU);
		TYPES.put(".chm".hashCode(), FormatType.CHM);
		// 压缩包类

		TYPES.put(".zip".hashCode(), FormatType.ZIP);
		TYPES.put(".rar".hashCode(), FormatType.RAR);

		// 图片类

		TYPES.put(".jpeg".hashCode(), FormatType.JPEG);
		TYPES.put(".png".hashCode(), FormatType.PNG);
		TYPES.put(".jpg".hashCode(), FormatType.JPG);
		TYPES.put(".gif".hashCode(), FormatType.GIF);

		// 表格类

		TYPES.put(".xls".hashCode(), FormatType.XLS);
		TYPES.put(".xlsx".hashCode(), FormatType.XLSX);

		// web类

		TYPES.put(".htm".hashCode(), FormatType.HTM);
		TYPES.put(".html".hashCode(), FormatType.HTML);
		TYPES.put(".xhtml".hashCode(), FormatType.XHTML);

		TYPES.put(".ttf".hashCode(), FormatType.TTF);
		TYPES.put(".store".hashCode(), FormatType.AIKAN_STORE);

		// 系统扩展
		TYPES.put(".aikan".hashCode(), FormatType.KUAIKAN);
		TYPES.put(".origi".hashCode(), FormatType.ORIGINAL);
	}

	/**
	 * A name matches only if StringUtil.getSuffix returns exactly the same string as a registered
	 * key, such as ".epub"; anything else falls through to UNKNOW.
	 */
	static public FormatType type(String filename) {
		String suffix = StringUtil.getSuffix(filename);
		return format(suffix);
	}

	static public FormatType type(File file) {
		return type(file.getAbsolutePath());
	}

	/**
	 * Never returns null: a hash with no table entry gives FormatType.UNKNOW. The suffix must be
	 * non-null, because hashCode is called on it.
	 */
	static FormatType format(String suffix) {
		switch (suffix.hashCode()) {

		default:
			FormatType t = TYPES.get(suffix.hashCode());
			if (t == null) {
				t = FormatType.UNKNOW;
			}

			return t;
		}
	}

	/**
	 * 本方法处理以扩展为电子书格式的文件是否能接受 这里主要是“txt,epub,umd,rar,zip”格式
	 * 
	 * @param filename
	 *            文件名，可以是绝对路径
	 * @return true 接受, false不被接受
	 */
	static public boolean accept(String filename) {
		// Only five formats pass, although the table knows many more. For example, "book.pdf"
		// resolves to PDF and is still rejected.
		switch (type(filename)) {
		case TXT:
		case EPUB:
		case UMD:
		case RAR:
		case ZIP:
			return true;
		default:
			return false;
		}
	}

	static public boolean accept(File file) {
		// Directories pass regardless of their name; only plain files go through the suffix check.
		if (file.isDirectory()) {
			return true;
		}

		return accept(file.getAbsolutePath());
	}

	/**
	 * 是否为图片文件
	 * 
	 * @param file
	 */
	static public boolean isPictureFile(File file) {

		return isPictureFile(file.getAbsolutePath());
	}

	/**
	 * 给定的路径文件是否为图片
	 * 
	 * @param filename
	 */
	static public boolean isPictureFile(String filename) {
		// Only JPEG, JPG, PNG and GIF count as pictures.
		switch (type(filename)) {
		case JPEG:
		case JPG:
		case PNG:
		case GIF:
			return true;
		default:
			return false;
		}
	}

	// 文本格式集合

	public static Set<String> getTextFormatSet() {
		// A new set is built on each call, so a caller can add to it without changing what later
		// calls return.
		Set<String> filter = new HashSet<String>();

		filter.add(".txt");
		filter.add(".epub");
		filter.add(".umd");
		filter.add(".zip");
		filter.add(".rar");

		return filter;
	}

	// 所有格式集合 ，先用文本的集合
	public static Set<String> getAllFormatSet() {

		// 文本的后缀

		Set<String> filter = getTextFormatSet();

		// 扩展的文本后缀
		filter.add(".htm");
		filter.add(".html");
		filter.add(".xhtml");

		// 图片的后缀

		filter.add(".png");
		filter.add(".jpg");
		filter.add(".jpeg");
		filter.add(".gif");

		// The result holds twelve suffixes: the five text and archive ones, three web ones and
		// four image ones.
		return filter;
	}

}
