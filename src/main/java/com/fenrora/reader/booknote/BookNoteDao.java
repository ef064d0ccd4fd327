/*
 * Reads and writes note rows in the "booknote" table of the database opened through
 * HistoryDbHelper. Every method but readNote opens its own helper and database, runs one query or
 * change, and closes the database before returning, so callers get plain lists or booleans and
 * never an open cursor. The list queries turn each row into a BookNote through readNote, while
 * queryNoteCountsByBook builds one UserBookNote per book from grouped rows. The upload and delete
 * flag columns decide which rows the sync queries pick.
 */
package com.fenrora.reader.booknote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrora.data.HistoryDbHelper;
import com.fenrora.reader.booknote.bean.BookNote;
import com.fenrora.reader.booknote.bean.UserBookNote;

import java.util.ArrayList;

/**
 * 笔记的CRUD操作
 * 
 */
public class BookNoteDao {


	/**
	 * Modes for queryNotes; MODE_ALL and MODE_OTHER have no branch there, so they, like any
	 * unknown value, return every note.
	 */
	public static final int MODE_ALL = 1;
	public static final int MODE_NEED_UPLOAD = 2;
	public static final int MODE_NEED_DELETE = 3;
	public static final int MODE_SAME_BOOK=4;
	public static final int MODE_OTHER=5;

	/**
	 * 从游标对象读取笔记
	 * 
	 * @param cursor
	 * @return
	 */
	public static BookNote readNote(Cursor cursor) {
		// getColumnIndex gives -1 for a column the cursor lacks, so the cursor must project every
		// column read here, as both list queries in this class do.
		int index;
		BookNote bookNote = new BookNote();
		index = cursor.getColumnIndex(BookNote.ID);
		bookNote.id = cursor.getString(index);
		index = cursor.getColumnIndex(BookNote.BOOKNOTE_ID);
		bookNote.bookId = cursor.getString(index);
		// service_id is named by a literal rather than a BookNote constant in each place this
		// class reads or writes it.
		index = cursor.getColumnIndex("service_id");
		bookNote.serviceId = cursor.getString(index);
		index = cursor.getColumnIndex(BookNote.BOOKNAME);
		bookNote.bookName = cursor.getString(index);
		index = cursor.getColumnIndex(BookNote.POSTTIME);
		bookNote.postTime = cursor.getLong(index);
		index = cursor.getColumnIndex(BookNote.POSITIONBEGIN);
		bookNote.beginPosition = cursor.getString(index);
		index = cursor.getColumnIndex(BookNote.POSITIONEND);
		bookNote.endPosition = cursor.getString(index);
		index = cursor.getColumnIndex(BookNote.REFERENCE);
		bookNote.reference = cursor.getString(index);
		index = cursor.getColumnIndex(BookNote.CONTENT);
		bookNote.content = cursor.getString(index);
		// The flags come back as plain ints; the queries below treat an upload flag of 1 and a
		// delete flag of -1 as pending.
		index = cursor.getColumnIndex(BookNote.IS_NEED_UPLOAD);
		bookNote.isNeedUpload = cursor.getInt(index);
		index = cursor.getColumnIndex(BookNote.IS_NEED_DELETE);
		bookNote.isNeedDelete = cursor.getInt(index);

		index = cursor.getColumnIndex(BookNote.BOOK_PATH);
		bookNote.bookPath = cursor.getString(index);
		index = cursor.getColumnIndex(BookNote.BOOK_TYPE);
		bookNote.bookType = cursor.getString(index);

		return bookNote;
	}

	/**
	 * 根据模式返回笔记列表
	 * 
	 * @param context
	 * @param mode
	 * @return
	 */
	public static ArrayList<BookNote> queryNotes(Context context, int mode,Object  extra) {
		HistoryDbHelper historyDbHelper = new HistoryDbHelper(context);
		SQLiteDatabase dataBase = historyDbHelper.getReadableDatabase();
		// An empty selection adds no WHERE clause, so any mode without a branch below gets all
		// rows.
		String selection="";
		String[] selectionArgs = null;
		// NEED_DELETE matches a flag value of -1. NEED_UPLOAD matches 1, as
		// queryPendingNotesByBook and queryNoteCountsByBook do.
		if (mode == BookNoteDao.MODE_NEED_DELETE) {
			selection = BookNote.IS_NEED_DELETE + " = -1 ";
		} else if (mode == BookNoteDao.MODE_NEED_UPLOAD) {
			selection = BookNote.IS_NEED_UPLOAD + " = 1 ";
		} else if(mode==BookNoteDao.MODE_SAME_BOOK){
			// MODE_SAME_BOOK takes extra as a local note id and returns every aikan-type note
			// whose book_path equals that note's path, the reference note included when it is
			// aikan. If no note has that id, the subquery yields NULL, the comparison never holds
			// and the list is empty.
			selection = BookNote.BOOK_TYPE +" = "+"'aikan'"+" and "+BookNote.BOOK_PATH+" = "+"(select "+ BookNote.BOOK_PATH +" from "+"booknote"+" where "+BookNote.ID+"=?)";
			selectionArgs = new String[] { String.valueOf(extra) };
		}
		ArrayList<BookNote> bookNotes = new ArrayList<BookNote>();
		// Rows come newest first by post_time, the same order BookNote.compareTo gives when
		// sorting.
		Cursor cursor = dataBase.query("booknote", new String[] {
				BookNote.ID, BookNote.BOOKNOTE_ID,
				"service_id", BookNote.BOOKNAME,
				BookNote.POSTTIME, BookNote.POSITIONBEGIN,
				BookNote.POSITIONEND, BookNote.REFERENCE, BookNote.CONTENT,
				BookNote.IS_NEED_UPLOAD, BookNote.IS_NEED_DELETE,
				BookNote.BOOK_PATH,BookNote.BOOK_TYPE},
				selection, selectionArgs, null, null, BookNote.POSTTIME + " desc");
		while (cursor.moveToNext()) {
			BookNote bookNote = readNote(cursor);
			bookNotes.add(bookNote);
		}
		// The cursor is closed before the database, and only after every row has been copied into
		// the list.
		cursor.close();
		dataBase.close();
		return bookNotes;
	}
	/**
	 * 根据书本id返回要上传的笔记列表
	 * 
	 * @param context
	 * @param bookId
	 * @return
	 */
	public static ArrayList<BookNote> queryPendingNotesByBook(Context context,String bookId){
		HistoryDbHelper historyDbHelper = new HistoryDbHelper(context);
		SQLiteDatabase dataBase = historyDbHelper.getReadableDatabase();
		// Picks the notes of one book whose upload flag is 1, newest first; bookId is bound as an
		// argument, not pasted into the SQL.
		String selection = BookNote.BOOKNOTE_ID + " = ?"+" and "+BookNote.IS_NEED_UPLOAD+" = 1";
		ArrayList<BookNote> bookNotes = new ArrayList<BookNote>();
		Cursor cursor = dataBase.query("booknote", new String[] {
				BookNote.ID, BookNote.BOOKNOTE_ID,
				"service_id", BookNote.BOOKNAME,
				BookNote.POSTTIME, BookNote.POSITIONBEGIN,
				BookNote.POSITIONEND, BookNote.REFERENCE, BookNote.CONTENT,
				BookNote.IS_NEED_UPLOAD,BookNote.IS_NEED_DELETE,
				BookNote.BOOK_PATH,BookNote.BOOK_TYPE },
				selection, new String[] { String.valueOf(bookId) }, null, null, BookNote.POSTTIME + " desc");
		while (cursor.moveToNext()) {
			BookNote bookNote = readNote(cursor);
			bookNotes.add(bookNote);
		}
		cursor.close();
		dataBase.close();
		return bookNotes;
		
	}
	

	/**
	 * 根据上传标志返回每本书的笔记数
	 * 
	 * @param context
	 * @param isNeedUpdate
	 * @return
	 */
	public static ArrayList<UserBookNote> queryNoteCountsByBook(Context context,
			boolean isNeedUpdate) {
		HistoryDbHelper historyDbHelper = new HistoryDbHelper(context);
		SQLiteDatabase dataBase = historyDbHelper.getReadableDatabase();
		// true counts rows flagged 1 and false counts rows flagged 0; rows holding any other
		// upload value are never counted.
		String selection = BookNote.IS_NEED_UPLOAD + " = ? ";
		String goupBy = BookNote.BOOKNOTE_ID;
		String[] selectionArgs = new String[] { isNeedUpdate ? "1" : "0" };
		// Grouping by book_id gives one row per book, and the columns are read by position, so
		// count, name and id must stay in this order. For example, three flagged notes of book b1
		// yield one entry with count 3; book_name comes from one of the group's rows.
		Cursor cursor = dataBase.query("booknote", new String[] {
				" count(" + BookNote.BOOKNOTE_ID + ") ", BookNote.BOOKNAME,
				BookNote.BOOKNOTE_ID }, selection, selectionArgs, goupBy, null, null);
		ArrayList<UserBookNote> bookNotes = new ArrayList<UserBookNote>();
		while (cursor.moveToNext()) {
			UserBookNote bookNote = new UserBookNote();
			bookNote.count = cursor.getInt(0);
			bookNote.bookName = cursor.getString(1);
			bookNote.bookId = cursor.getString(2);
			// No time is queried, so lastUpdateTime is always 0 in this result.
			bookNote.lastUpdateTime = 0;
			bookNotes.add(bookNote);
		}
		cursor.close();
		dataBase.close();
		return bookNotes;
	}

	/**
	 * 插入一条笔记记录
	 * 
	 * @param bookNote
	 * @param context
	 * @return
	 */
	public static boolean insertNote(BookNote bookNote, Context context) {
		HistoryDbHelper helper = new HistoryDbHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// No id is put, so the local id is left to the table; readNote reads it back on later
		// queries.
		values.put(BookNote.BOOKNOTE_ID, bookNote.bookId);
		values.put(BookNote.BOOKNAME, bookNote.bookName);
		values.put("service_id", bookNote.serviceId);
		values.put(BookNote.POSTTIME, bookNote.postTime);
		values.put(BookNote.POSITIONBEGIN, bookNote.beginPosition);
		values.put(BookNote.POSITIONEND, bookNote.endPosition);
		values.put(BookNote.REFERENCE, bookNote.reference);
		values.put(BookNote.CONTENT, bookNote.content);
		values.put(BookNote.BOOK_PATH, bookNote.bookPath);
		values.put(BookNote.IS_NEED_UPLOAD, bookNote.isNeedUpload);
		values.put(BookNote.IS_NEED_DELETE, bookNote.isNeedDelete);
		values.put(BookNote.BOOK_TYPE, bookNote.bookType);

		// insert returns the new row ID or -1 on failure, so the result is true only for a
		// positive row ID.
		long reid = db.insert("booknote", null, values);
		db.close();
		return reid > 0;
	}

	/**
	 * 删除指定的笔记
	 * 
	 * @param id
	 * @param context
	 * @return
	 */
	public static boolean deleteNote(String id, Context context) {
		HistoryDbHelper helper = new HistoryDbHelper(context);
		SQLiteDatabase dataBase = helper.getWritableDatabase();
		// Matches the local id column, not the book id or the server id.
		int count = dataBase.delete("booknote", BookNote.ID
				+ " = ?", new String[] { id });
		dataBase.close();
		return count > 0;
	}

	/**
	 * 修改该书所有笔记的IS_NEED_UPLOAD字段
	 * 
	 * @param note
	 * @param context
	 * @return
	 */
	public static boolean updateNeedUpload(BookNote note, Context context) {
		HistoryDbHelper helper = new HistoryDbHelper(context);
		SQLiteDatabase dataBase = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Only the upload flag of note is used, and it is written to every note sharing
		// note.bookId, not just this one; the result is true if any row changed.
		values.put(BookNote.IS_NEED_UPLOAD, note.isNeedUpload);
		int count = dataBase.update("booknote", values, BookNote.BOOKNOTE_ID + " = ? " ,
				new String[] {note.bookId});
		dataBase.close();
		return count > 0;

	}
	
	
	/**
	 * 删除该书的笔记
	 * @param bookId
	 * @param context
	 * @return
	 */
	public static boolean deleteNotesByBook(String bookId,Context context){
		HistoryDbHelper helper = new HistoryDbHelper(context);
		SQLiteDatabase dataBase = helper.getWritableDatabase();
		
		// Removes every note of the book whatever its flags; the result is false when the book had
		// none.
		int count = dataBase.delete("booknote", BookNote.BOOKNOTE_ID
				+ " =?", new String[] { bookId });
		dataBase.close();
		return count > 0;

	}

}
