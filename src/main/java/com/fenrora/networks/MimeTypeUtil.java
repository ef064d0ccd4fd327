package com.fenrora.networks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * File类型工具类。
 */
public class MimeTypeUtil {
	/** 调试标记 */
	public static final String logTag = "FileTypeUtil";
	/** 未知文件类型 */
	public static final String anyMimeType = "*/*";
	/** 文件夹类型 */
	public static final String directoryMimeType = "httpd/unix-directory";

	/**
	 * 获取文件的类型标记。
	 * 
	 * @param file
	 *            要确定类型的文件。
	 * @return 类型字串。
	 */
	public static String getMimeType(File file) {
		String result;
		if (file.isDirectory()) {
			result = directoryMimeType;
		} else {
			String name = file.getName();
			// The extension is the lowercased text after the last dot, so "Book.Part.EPUB" looks
			// up "epub". A name starting with a dot, such as ".nomedia", is looked up as "nomedia"
			// because a position of 0 passes the check.
			int dotPos = name.lastIndexOf(".");
			if (0 <= dotPos) {
				MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
				String fileExtension = name.substring(dotPos + 1, name.length())
						.toLowerCase();
				result = mMimeTypeMap.getMimeTypeFromExtension(fileExtension);

				if (result == null) {
					result = anyMimeType;
				}
			} else {
				result = anyMimeType;
			}
		}

		return result;
	}

	/**
	 * 获取文件的类型标记。
	 * 
	 * @param fileName
	 *            要确定类型的文件名。
	 * @return 类型字串。
	 */
	public static String getMimeTypeFromName(String fileName) {
		String result;

		// Same lookup as getMimeType but without the directory check, so the name need not refer
		// to anything on disk.
		int dotPos = fileName.lastIndexOf(".");
		if (0 <= dotPos) {
			MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
			String fileExtension = fileName.substring(dotPos + 1,
					fileName.length()).toLowerCase();
			result = mMimeTypeMap.getMimeTypeFromExtension(fileExtension);

			if (result == null) {
				result = anyMimeType;
			}
		} else {
			result = anyMimeType;
		}

		return result;
	}

	/**
	 * 试图使用合适的程序打开文件。
	 * 
	 * @param file
	 *            要打开的文件。
	 * @param context
	 *            Activity的context。
	 * @return 是否执行成功。
	 */
	public static boolean openFile(File file, Context context) {
		// Only a NullPointerException yields false. Other runtime exceptions from startActivity,
		// such as having no matching activity, reach the caller.
		boolean result = false;

		try {
			Intent newIntent = new Intent();
			newIntent.setAction(android.content.Intent.ACTION_VIEW);
			String type = getMimeType(file);
			newIntent.setDataAndType(Uri.fromFile(file), type);
			context.startActivity(newIntent);
			result = true;
		} catch (NullPointerException e) {

		}
		return result;
	}

	/**
	 * 文件是否是文件夹。
	 * 
	 * @param typeName
	 *            文件的类型标记。
	 * @return true:是，false:否。
	 */
	public static boolean isDirectory(String typeName) {
		return directoryMimeType.equals(typeName);
	}
}
