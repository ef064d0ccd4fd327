/*
 * Stores reading notes in the local "booknote" SQLite table reached through HistoryHelper, and
 * reads them back as BookNote objects or as per-book counts. Each public method builds its own
 * helper and database handle, runs one insert, delete, update or query, and closes the database
 * before returning, so no connection is held between calls. The list queries turn every cursor row
 * into an object through queryBookNote. The is_need_upload and is_need_delete columns act as sync
 * flags that the filtered queries select on.
 */
package com.fenrora.reader.booknote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrora.data.HistoryHelper;
import com.fenrora.reader.booknote.bean.BookNote;
import com.fenrora.reader.booknote.bean.UserBookNote;

import java.util.ArrayList;

/**
 * 笔记相关业务逻辑
 * @ClassName BookNoteService
 */
public class BookNoteService {
	
	/**
	 * 查询全部笔记
	 */
	public static final int QUERY_ALL = 1;
	
	/**
	 * 查询需要上传的笔记
	 */
	public static final int QUERY_NEED_UPLOAD = 2;
	
	/**
	 * 查询需要删除的笔记
	 */
	public static final int QUERY_NEED_DELETE = 3;
	
	
	/**
	 * 查询相同path下所有的笔记
	 */
	public static final int QUERY_AIKAN = 4;
	/**
	 * 根据bookid查询笔记
	 */
	public static final int QUERY_ONE_BOOK_NOTE = 5;
	/**
	 * 增加笔记
	 * @param bookNote 
	 * @param mContext
	 * @return
	 */
	public static boolean addBookNote(BookNote bookNote, Context mContext) {
		// A fresh helper and connection are made per call; closing db at the end keeps no handle
		// open afterwards.
		HistoryHelper operHelp = new HistoryHelper(mContext);
		SQLiteDatabase db = operHelp.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("book_id", bookNote.bookId);
		cv.put("book_name", bookNote.bookName);
		cv.put("service_id", bookNote.serviceId);
		cv.put("post_time", bookNote.postTime);
		cv.put("position_begin", bookNote.beginPosition);
		cv.put("position_end", bookNote.endPosition);
		cv.put("reference", bookNote.reference);
		cv.put("content", bookNote.content);
		cv.put("book_path", bookNote.bookPath);
		cv.put("is_need_upload", bookNote.isNeedUpload);
		cv.put("is_need_delete", bookNote.isNeedDelete);
		cv.put("book_type", bookNote.bookType);
		
		// insert returns the new row id, or -1 on failure, so res > 0 means a row was written.
		long res = db.insert("booknote", null, cv);
		db.close();
		return res > 0;
	}
	
	
	/**
	 * 根据笔记id删除笔记
	 * @param seviceId
	 * @param mContext
	 * @return
	 */
	public static boolean deleteBookNote(String seviceId, Context mContext) {
		HistoryHelper operHelp = new HistoryHelper(mContext);
		SQLiteDatabase db = operHelp.getWritableDatabase();
		// Matches the row's local id column, not service_id, so the argument must be the value
		// queryBookNote puts in BookNote.id; true only when at least one row was removed.
		int res = db.delete("booknote", "id = ?", new String[] { seviceId });
		db.close();
		return (res > 0);
	}

	/**
	 * 删除一本书的全部笔记
	 * @param id
	 * @return
	 */
	public static boolean deleteOneBookAllNote(String id, Context mContext) {
		HistoryHelper operHelp = new HistoryHelper(mContext);
		SQLiteDatabase db = operHelp.getWritableDatabase();
		// Removes every note whose book_id matches; the result is false when the book had no
		// notes.
		String whereClause = "book_id =?";
		String[] whereArgs = { id };
		int res = db.delete("booknote", whereClause,
				whereArgs);
		db.close();
		return (res > 0);
	}
	
	/**
	 * Picks a WHERE clause from searchType and returns the matching notes newest first.
	 * QUERY_NEED_DELETE selects is_need_delete = -1 and QUERY_NEED_UPLOAD selects is_need_upload =
	 * 1. QUERY_AIKAN selects 'aikan' notes that share the book_path of the note whose id is seach.
	 * Any other type leaves the selection empty and returns every row.
	 */
	public static ArrayList<BookNote> loadAllBookNotes(Context mContext, int searchType, Object seach) {
		HistoryHelper operHelp = new HistoryHelper(mContext);
		SQLiteDatabase db = operHelp.getReadableDatabase();
		// An empty selection with null args reaches query as no filter at all.
		String selection = "";
		String[] selectionArgs = null;
		if (searchType == QUERY_NEED_DELETE) {
				selection = "is_need_delete = -1 ";
		} else if(searchType == QUERY_NEED_UPLOAD) {
				selection = "is_need_upload = 1 ";
		} else if (searchType == QUERY_AIKAN) {
				selection = "book_type = \'aikan\' and book_path = ";
				// Only seach is bound, inside the subquery that looks up the reference note's
				// path; if no note has that id the subquery yields NULL and no row matches.
				selection += "(select book_path from booknote where id=?)";
				selectionArgs = new String[] { String.valueOf(seach) };
		}
		
		ArrayList<BookNote> bookNotes = new ArrayList<BookNote>();
		String[] columns = { "id", "book_id", "service_id", "book_name",
				"post_time", "position_begin", "position_end", "reference",
				"content","is_need_upload","is_need_delete","book_path", "book_type" };
		// Ordering by post_time desc puts the most recent note first in the returned list.
		Cursor c = db.query("booknote", columns, selection,
				selectionArgs, null, null, "post_time desc");
		while (c.moveToNext()) {
			BookNote bookNote = queryBookNote(c);
			bookNotes.add(bookNote);
		}
		c.close();
		db.close();
		return bookNotes;
	}
	
	/**
	 * Returns only the notes of one book that still have is_need_upload = 1, newest first; a null
	 * bookid is bound as the string "null".
	 */
	public static ArrayList<BookNote> queryOneBookNote(Context mContext, String bookid){
		HistoryHelper operHelp = new HistoryHelper(mContext);
		SQLiteDatabase db = operHelp.getReadableDatabase();
		String selectionForBookId = "book_id = ? and is_need_upload = 1";
		String[] columns = { "id", "book_id", "service_id", "book_name",
				"post_time", "position_begin", "position_end", "reference",
				"content","is_need_upload","is_need_delete","book_path", "book_type" };
		ArrayList<BookNote> bookNotes = new ArrayList<BookNote>();
		Cursor c = db.query("booknote", columns, selectionForBookId,
				new String[] { String.valueOf(bookid) }, null, null, "post_time desc");
		while (c.moveToNext()) {
			BookNote bookNote = queryBookNote(c);
			bookNotes.add(bookNote);
		}
		c.close();
		db.close();
		return bookNotes;
	}
	
	/**
	 * 按书统计笔记数量
	 */
	public static ArrayList<UserBookNote> queryOneBookCount(Context mContext, boolean isNeedUpload){
		HistoryHelper operHelp = new HistoryHelper(mContext);
		SQLiteDatabase db = operHelp.getReadableDatabase();
		// Groups rows by book_id and counts each group; the boolean is bound as "1" or "0".
		// book_name is taken from one row of each group, so notes of one book are expected to
		// share the same name.
		Cursor c = db.query("booknote", new String[]{" count(book_id) ","book_name","book_id"}, 
				"is_need_upload = ? ", new String[]{String.valueOf(isNeedUpload? 1:0)}, "book_id", null, null);
		ArrayList<UserBookNote> returnData = new ArrayList<UserBookNote>();
		while(c.moveToNext()){
			UserBookNote result = new UserBookNote();
			
			// Columns are read by position, matching the projection order: count, then name, then
			// id.
			int count = c.getInt(0);
			result.count = count;
			String bookName = c.getString(1);
			result.bookName = bookName;
			String bookId = c.getString(2);
			result.bookId = bookId;
			// No time is queried, so lastUpdateTime is always 0 in these results.
			result.lastUpdateTime = 0;
			returnData.add(result);
		}
		c.close();
		db.close();
		
		return returnData;
	}
	
	/**
	 * Reads each field by column name, so the cursor must carry all thirteen columns named in the
	 * callers' projections. It does not move the cursor; the caller positions it on a row first.
	 */
	public static BookNote queryBookNote(Cursor cursor){
		BookNote returnData = new BookNote();
		returnData.id = cursor.getString(cursor.getColumnIndex("id"));
		returnData.bookId = cursor.getString(cursor.getColumnIndex("book_id"));
		returnData.serviceId = cursor.getString(cursor.getColumnIndex("service_id"));
		returnData.bookName = cursor.getString(cursor.getColumnIndex("book_name"));
		returnData.postTime = cursor.getLong(cursor.getColumnIndex("post_time"));
		returnData.beginPosition = cursor.getString(cursor.getColumnIndex("position_begin"));
		returnData.endPosition = cursor.getString(cursor.getColumnIndex("position_end"));
		returnData.reference = cursor.getString(cursor.getColumnIndex("reference"));
		returnData.content = cursor.getString(cursor.getColumnIndex("content"));
		// The flags are read as ints, matching the 1 and -1 values the queries filter on.
		returnData.isNeedUpload = cursor.getInt(cursor.getColumnIndex("is_need_upload"));
		returnData.isNeedDelete = cursor.getInt(cursor.getColumnIndex("is_need_delete"));
		returnData.bookPath = cursor.getString(cursor.getColumnIndex("book_path"));
		returnData.bookType = cursor.getString(cursor.getColumnIndex("book_type"));
		
		return returnData;
	}
	
	/**
	 * 更新笔记表中的is_need_upload字段
	 * @param bookNote
	 * @param mContext
	 * @return
	 */
	public static boolean updateBookNoteIsNeedUpload(BookNote bookNote, Context mContext) {
		HistoryHelper operHelp = new HistoryHelper(mContext);
		SQLiteDatabase db = operHelp.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_need_upload", bookNote.isNeedUpload);
		// Sets the upload flag on every note of the same book, not only on this note's row; true
		// when at least one row changed.
		int res = db.update("booknote", values, "book_id = ? ", new String[]{bookNote.bookId});
		db.close();
		return (res > 0);
	}
	
	
}
