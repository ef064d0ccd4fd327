/*
 * Creates and opens the local creation.db SQLite database, which holds a chapter table and a
 * reading-record table, and exposes their table and column names as constants that other code
 * builds queries with. SQLiteOpenHelper calls onCreate only when the database file does not yet
 * exist, and both CREATE TABLE statements run there.
 */
package com.fenrora.creation.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创作相关的数据库相关操作
 */
public class CreationDataHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "creation.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database instead of
	 * onCreate.
	 */
	private static final int version = 1;

	/* 阅读记录表 */
	public static final String CREATION_READ_RECORD = "ReadRecord";
	public static final String CREATION_READ_RECORD_ID = "_id";
	public static final String CREATION_READ_RECORD_BOOKID = "book_id";
	public static final String CREATION_READ_RECORD_CHAPTERID = "chapter_id";
	/* 章节 */
	public static final String CREATION_CHAPTER = "Chapter";
	public static final String CREATION_CHAPTER_ID = "_id";
	public static final String CREATION_CHAPTER_BOOKID = "book_id";
	public static final String CREATION_CHAPTER_TITLE = "title";
	public static final String CREATION_CHAPTER_CONTENT = "content";

	public CreationDataHelper(Context context) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createChapterTable(db);
		createReadRecord(db);
	}

	/**
	 * 创建阅读记录列表
	 * @param db
	 */
	private void createReadRecord(SQLiteDatabase db) {
		// No unique constraint covers book_id or chapter_id, so the same pair can be stored more
		// than once; AUTOINCREMENT keeps _id values from being reused after deletes.
		String sql = "CREATE TABLE " + CREATION_READ_RECORD + "(" + CREATION_READ_RECORD_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + CREATION_READ_RECORD_BOOKID + " INTEGER,"
				+ CREATION_READ_RECORD_CHAPTERID + " INTEGER);";
		db.execSQL(sql);
	}

	/**
	 * 创建章节表
	 * 
	 * @param db
	 */
	private void createChapterTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + CREATION_CHAPTER + "(" + CREATION_CHAPTER_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + CREATION_CHAPTER_BOOKID + " INTEGER,"
				+ CREATION_CHAPTER_TITLE + " TEXT," + CREATION_CHAPTER_CONTENT + " TEXT);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
