/*
 * Tracks files and their MD5 values in a SQLite table named filemd5, with one row per file path
 * holding size, md5value, readtime and a saved flag. setFiles registers files of at least MIN_SIZE
 * bytes with an empty MD5, and marks a row unsaved again when its size changes. Callers page
 * through rows by passing the last id they saw to getNextFile, fill in digests with update, and
 * mark rows with batchupdate. Each method opens and closes its own database handle.
 */
package com.fenrora.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONObject;

public class Md5DBHelper extends SQLiteOpenHelper {

	public final static String TB_FILEMD5 = "filemd5"; // 表名
	/**
	 * 40 KB, i.e. 40960 bytes; smaller files are never recorded.
	 */
	public final static int MIN_SIZE = 1024 * 40; // 文件的最小大小
	public static final String DB_MD5 = "filemd5"; // 数据库名
	private static final int VER = 1; // 版本

	private static Hashtable<String, Integer> pathid = new Hashtable();

	public Md5DBHelper(Context context) {
		super(context, DB_MD5, null, VER);
	}
	
	@Override
	public void onCreate(final SQLiteDatabase database) {
		// id is AUTOINCREMENT and starts at 1, so an id of 0 in the lookup code means no row was
		// found.
		database.execSQL("CREATE TABLE IF NOT EXISTS" + " " + TB_FILEMD5
				+ " (id INTEGER primary key AUTOINCREMENT, name TEXT, size INTEGER, md5value TEXT, readtime INTEGER, saved INTEGER)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase origDatabase, int origVersion, int currentVersion) {
		//NOOP
	}

	public void setFiles(File par, File[] fs) {
		if(fs != null){
			for (File f : fs) {
				insertFile(f);
			}
		}
	}

	private void insertFile(File file) {
		if (file.length() < MIN_SIZE)
			return;

		int id = 0;
		long size = 0;
		String table = TB_FILEMD5;
        // A single string naming two columns, placed into the SELECT list as is, which yields id
        // and size.
        String[] columns = {"id, size"};
        String selection = "`name`=?";
        String[] selectionArgs = {file.getAbsolutePath()};
        String groupBy = null;
        String having = null;
        String orderBy = "id asc";
		SQLiteDatabase rd = getReadableDatabase();
		Cursor cursorPath = rd.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (cursorPath.moveToNext()) {
			id = cursorPath.getInt(0);
			size = cursorPath.getLong(1);
		}
		cursorPath.close();
		rd.close();

		if(id == 0){
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("name", file.getAbsolutePath());
			cv.put("size", file.length());
			cv.put("md5value", "");
			cv.put("readtime", 0);
			cv.put("saved", 0);
			db.insert(TB_FILEMD5, "", cv);
			db.close();
		}else{
			// An unchanged size leaves the row alone; a new size resets saved but keeps the old
			// md5value.
			if(size != file.length()){
				SQLiteDatabase db = getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("size", file.length());
				cv.put("saved", 0);
				db.update(TB_FILEMD5, cv, "id = ?", new String[] {String.valueOf(id)});
				db.close();
			}
		}
	}
	
	/**
	 * Returns id, name and md5value of the first unsaved row after md5rowid, or three empty
	 * strings when none is left; passing each returned id back in walks the table, e.g. "0" first.
	 */
	public String[] getNextFile(String md5rowid) {
		String[] file = {"", "", ""};
		
		SQLiteDatabase db = getReadableDatabase();
		String table = TB_FILEMD5;
        String[] columns = {"id, name, md5value"};
        String selection = "saved = 0 and id > ?";
        String[] selectionArgs = {md5rowid};
        String groupBy = null;
        String having = null;
        String orderBy = "id asc";
        // Offset 0, count 1: at most one row per call.
        String limit = "0, 1";
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToNext()) {
	        file[0] = cursor.getString(0);
	        file[1] = cursor.getString(1);
	        file[2] = cursor.getString(2);
        }
        cursor.close();
		db.close();
		
		return file;
	}
	
	/**
	 * Sets the digest on every row with this exact path, leaving saved as it is.
	 */
	public void update(String path, String md5) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("md5value", md5);

		db.update(Md5DBHelper.TB_FILEMD5, cv, "name = ?", new String[] { path });
		db.close();
	}

	public JSONObject getNextFile(int md5rowid) {
		JSONObject mdfile = new JSONObject();

		SQLiteDatabase db = getReadableDatabase();
		String table = TB_FILEMD5;
        String[] columns = {"id, name, size, md5value, readtime"};
        // Only rows that already have a digest are returned; an empty JSONObject comes back when
        // none match.
        String selection = "md5value <> '' and id > ? and saved = 0";
        String[] selectionArgs = {String.valueOf(md5rowid)};
        String groupBy = null;
        String having = null;
        String orderBy = "id asc";
        String limit = "0, 1";
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToNext()) {
			try {
				mdfile.put("id", cursor.getInt(0));
				mdfile.put("name", new File(cursor.getString(1)).getName());
				mdfile.put("size", cursor.getInt(2));
				mdfile.put("md5value", cursor.getString(3));
				mdfile.put("readtime", cursor.getLong(4));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        cursor.close();
		db.close();

		return mdfile;
	}

	/**
	 * Sets saved to value for each id in one transaction; if a statement throws, endTransaction
	 * runs without success and every change is rolled back.
	 */
	public void batchupdate(String[] ids, int value) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < ids.length; i++) {
				String sql = "UPDATE " + Md5DBHelper.TB_FILEMD5 + " SET saved = ? WHERE id = ?";
				db.execSQL(sql, new Object[] { value, ids[i] });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public void update(String filename, String md5, long readtime) {
		SQLiteDatabase rd = getReadableDatabase();
		String table = TB_FILEMD5;
		String[] columns = { "id" };
		// Matches on both digest and path, so a row for this path that has another digest is not
		// found and a new row is added beside it.
		String selection = "md5value = ? and `name` = ?";
		String[] selectionArgs = { md5, filename };
		String groupBy = null;
		String having = null;
		String orderBy = "id asc";
        Cursor cursorPath =  rd.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		int id = 0;
		if (cursorPath.moveToNext()) {
			id = cursorPath.getInt(0);
		}
		cursorPath.close();
		rd.close();

		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		if(id == 0){
			File file = new File(filename);
			cv.put("name", file.getAbsolutePath());
			cv.put("size", file.length());
			cv.put("md5value", md5);
			cv.put("readtime", readtime);
			cv.put("saved", 0);
			db.insert(TB_FILEMD5, "", cv);
		}else{
			cv.put("readtime", readtime);
			cv.put("saved", 0);
			db.update(TB_FILEMD5, cv, "id = ?", new String[] {String.valueOf(id)});
		}
		db.close();

	}
}
