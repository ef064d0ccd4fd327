/*
 * SQLiteOpenHelper creates both tables in a single onCreate call the first time the database is
 * opened on a device. Later opens at the same version run neither callback. Both tables use an
 * auto-incrementing _id key and tie each row to a book through an INTEGER book_id.
 */
package com.fenrora.creation.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Opens creation.db, which holds unpublished chapters kept on the device and chapter read records.
 */
public class CreationDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "creation.db";// 数据库名称
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade below
	 * leaves the tables unchanged.
	 */
	private static final int DATABASE_VERSION = 1;// 数据库版本号
	
	// 章节阅读记录表
	public static final String TABLE_READ_RECORD = "ReadRecord";// 表名
	/**
	 * Each record pairs a book id with a chapter id. Nothing here keeps those pairs unique, so the
	 * same chapter can be recorded more than once.
	 */
	public static final String RECORD_ID_COLUMN = BaseColumns._ID;
	public static final String RECORD_BOOK_ID_COLUMN = "book_id";
	public static final String RECORD_CHAPTER_ID_COLUMN = "chapter_id";
	
	// 章节表
	public static final String TABLE_CHAPTER = "Chapter";// 表名
	/**
	 * AUTOINCREMENT means SQLite never reuses the id of a deleted row.
	 */
	public static final String CHAPTER_ID_COLUMN = BaseColumns._ID;
	public static final String CHAPTER_BOOK_ID_COLUMN = "book_id";
	public static final String CHAPTER_TITLE_COLUMN = "title";
	public static final String CHAPTER_CONTENT_COLUMN = "content";
	

	public CreationDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 创建章节阅读记录表
	 */
	private void createReadRecordTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ").append(TABLE_READ_RECORD).append("(")
				.append(RECORD_ID_COLUMN)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(RECORD_BOOK_ID_COLUMN).append(" INTEGER,")
				.append(RECORD_CHAPTER_ID_COLUMN).append(" INTEGER);");
		db.execSQL(sql.toString());
	}

	/**
	 * 创建章节表
	 */
	private void createChapterTable(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE ").append(TABLE_CHAPTER).append("(")
				.append(CHAPTER_ID_COLUMN)
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append(CHAPTER_BOOK_ID_COLUMN).append(" INTEGER,")
				.append(CHAPTER_TITLE_COLUMN).append(" TEXT,")
				.append(CHAPTER_CONTENT_COLUMN).append(" TEXT);");
		db.execSQL(sql.toString());
	}

	/**
	 * SQLiteOpenHelper runs onCreate inside a transaction, so if either CREATE TABLE fails,
	 * neither table is kept.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建章节表
		createChapterTable(db);
		// 创建章节阅读记录表
		createReadRecordTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
