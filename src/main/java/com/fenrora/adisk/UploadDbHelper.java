/*
 * Opens upload.db at version 1 and creates the single upload table that UploadDao reads and
 * writes.
 */
package com.fenrora.adisk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadDbHelper extends SQLiteOpenHelper {
	
	public static final String DB_NAME="upload.db";
	public static final int DB_VERSION = 1;

	public UploadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public UploadDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only filepath and timestamp are required; id is assigned automatically and the other
		// columns may be null.
		String sql="create table upload(id integer primary key autoincrement,"+
				"filepath varchar(100) not null," +
				"uploadlen integer null," +
				"md5 varchar(100)  null,"+
				"timestamp integer not null,"+
				"isupload integer  null)";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change discards every stored upload record and recreates an empty table.
		db.execSQL("drop table if exists upload");
		onCreate(db);
	}

}
