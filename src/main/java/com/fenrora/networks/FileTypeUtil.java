package com.fenrora.networks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileTypeUtil {
	public final static String TYPE_UNKNOW = "*/*";

	public final static String TYPE_DIR = "httpd/unix-directory";

	public static final String TAG = "FileTypeUtil";

	/**
	 * 根据文件名获取其mime类型
	 *
	 * @param fileName 文件名
	 * @return mime类型
	 */
	public static String getMIMEType(String fileName) {
		String type = TYPE_UNKNOW;
		String fName = fileName;
		// 获取后缀名前的分隔符"."在fName中的位置。
		int dotIndex = fName.lastIndexOf(".");
		if (dotIndex < 0) {
			return type;
		}
		/* 获取文件的后缀名 */
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase();
		String strTy = mime.getMimeTypeFromExtension(end);
		type = strTy == null ? TYPE_UNKNOW : strTy;
		return type;
	}

	/**
	 * 根据文件获取其mime类型
	 *
	 * @param file 文件
	 * @return mime类型
	 */
	public static String getMIMEType(File file) {
		String type = TYPE_UNKNOW;
		// Directories are checked first, so a folder whose name has a dot still gets TYPE_DIR.
		if (file.isDirectory()) {
			type = TYPE_DIR;
		} else {
			String fName = file.getName();
            /* 获取文件的后缀名 */
			// 获取后缀名前的分隔符"."在fName中的位置。
			int dotIndex = fName.lastIndexOf(".");
			if (dotIndex < 0) {
				return type;
			}
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String end = fName.substring(dotIndex + 1, fName.length())
					.toLowerCase();
			String strTy = mime.getMimeTypeFromExtension(end);
			type = strTy == null ? TYPE_UNKNOW : strTy;
		}
		return type;
	}

	/**
	 * True only for the exact directory type that getMIMEType(File) returns.
	 */
	public static boolean isDirectory(String contentType){
		return TYPE_DIR.equals(contentType);
	}
	/**
	 * 用系统自带的程序打开指定文件
	 *
	 * @param file
	 * @return 文件打开失败时返回false, 成功时返回true
	 * @throws ActivityNotFoundException
	 */
	public static boolean openFile(File file, Context mContext)
			throws ActivityNotFoundException {
		// A NullPointerException, for instance from a null context, gives false.
		// ActivityNotFoundException, thrown when no app handles the type, goes on to the caller.
		boolean ret = false;
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			String type = getMIMEType(file);
			intent.setDataAndType(Uri.fromFile(file), type);
			mContext.startActivity(intent);
			ret = true;
		} catch (NullPointerException e) {
		}
		return ret;
	}

}
