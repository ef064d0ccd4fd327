/*
 * Stores upload records in the upload table through UploadDbHelper: rows are added with the
 * current time, marked uploaded by file path, deleted by path and listed by uploaded flag, newest
 * first. Each method opens its own database handle and closes it before returning.
 */
package com.fenrora.adisk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrora.adisk.bean.FileInfo;

import java.util.ArrayList;

public class UploadDao {
	
	private UploadDbHelper dbHelper;
	
	public UploadDao(Context context){
		dbHelper=new UploadDbHelper(context);
		
	}

	/**
	 * 按上传状态获取记录，按时间倒序
	 * @param isupload 是否已上传
	 */
	public ArrayList<FileInfo> listUploads(boolean isupload) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String columnList="id,filepath,uploadlen,md5";
		// The single element holds the whole comma list, which the query places verbatim after
		// SELECT, so all four columns come back.
		String[] columns = {columnList} ;
		ArrayList<FileInfo> records=new ArrayList<FileInfo>();
		// The flag is compared as the string 1 or 0, so rows whose isupload is null match neither
		// call.
		Cursor curosor=db.query("upload", columns,"isupload=?", new String[]{isupload?"" + 1:0+""}, null, null, "timestamp desc");
		while(curosor.moveToNext()){
			FileInfo info = new FileInfo();
			info.filePath = curosor.getString(curosor.getColumnIndex("filepath"));
			info.id = curosor.getInt(curosor.getColumnIndex("id"));
			info.updateLen = curosor.getInt(curosor.getColumnIndex("uploadlen"));
			info.md5 = curosor.getString(curosor.getColumnIndex("md5"));	
			records.add(info);
		}
		curosor.close();
		db.close();
		return records;
	}

	/**
	 * 保存新添加的上传filepath
	 */
	public void insertUpload(FileInfo uploads) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("filepath", uploads.filePath);
		values.put("uploadlen", uploads.updateLen);
		values.put("md5", uploads.md5);
		values.put("isupload", uploads.isUpload);
		// The insert time is what listUploads sorts on, newest first.
		values.put("timestamp", System.currentTimeMillis());
		db.insert("upload",null, values);	
		db.close();		
	}
	
	/**
	 * 删除记录
	 */
	public void deleteByPath(String filePath){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// filepath is not unique, so every row sharing the path is removed; markUploaded likewise
		// updates all of them.
		db.delete("upload", "filepath=?",new String[]{filePath});	
		db.close();
	}

	public void markUploaded(FileInfo uploads) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.put("isupload",1);
		db.update("upload", values, "filepath=?",
				new String[] { uploads.filePath });
		db.close();	
	}
}
