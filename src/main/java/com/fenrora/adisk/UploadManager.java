/*
 * Stores upload records in the "upload" table of the app's SQLite database through AnyvDBHelper.
 * Each method opens the database, does one insert, update, delete or query, and closes it before
 * returning, so no connection is held between calls. Update and delete find records by file path.
 * queryAll returns either pending or finished uploads, newest first by the time they were added.
 */
package com.fenrora.adisk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrora.adisk.bean.FileInfo;

import java.util.ArrayList;

/**
 * 上传文件的记录管理，记录文件路径、上传长度、md5和是否已上传。
 */
public class UploadManager {
	private AnyvDBHelper dbHelper;

	public UploadManager(Context context) {
		dbHelper = new AnyvDBHelper(context);
	}

	/**
	 * Removes every row whose filepath matches, so duplicates left by repeated add calls are all
	 * deleted.
	 */
	public void delete(String filePath) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] whereArgs = { filePath };
		db.delete("upload", "filepath=?", whereArgs);
		db.close();
	}

	public void add(FileInfo file) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("filepath", file.filePath);
		values.put("uploadlen", file.updateLen);
		values.put("md5", file.md5);
		values.put("isupload", file.isUpload);
		// Insertion time in milliseconds; queryAll sorts on it to list the newest records first.
		values.put("timestamp", System.currentTimeMillis());
		db.insert("upload", null, values);
		db.close();
	}

	public void update(FileInfo f) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Only the isupload flag changes, to 1; uploadlen and md5 keep the values written by add.
		values.put("isupload", 1);
		String whereClause = "filepath=?";
		String[] whereArgs = { f.filePath };
		db.update("upload", values, whereClause, whereArgs);
		db.close();
	}

	public ArrayList<FileInfo> queryAll(boolean isUpload) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = { "id,filepath,uploadlen,md5" };
		ArrayList<FileInfo> returnArray = new ArrayList<FileInfo>();
		String selection = "isupload=?";
		String isUploadStr = "";
		// The flag is matched as a string argument: "1" selects finished uploads and "0" selects
		// pending ones.
		if (isUpload) {
			isUploadStr += "1";
		} else {
			isUploadStr = "0";
		}
		String[] selectionArgs = { isUploadStr };
		Cursor cursor = db.query("upload", columns, selection, selectionArgs, null, null, "timestamp desc");
		while (cursor.moveToNext()) {
			FileInfo f = new FileInfo();
			f.filePath = cursor.getString(cursor.getColumnIndex("filepath"));
			f.id = cursor.getInt(cursor.getColumnIndex("id"));
			f.updateLen = cursor.getInt(cursor.getColumnIndex("uploadlen"));
			f.md5 = cursor.getString(cursor.getColumnIndex("md5"));
			returnArray.add(f);
		}
		cursor.close();
		db.close();
		return returnArray;
	}
}
