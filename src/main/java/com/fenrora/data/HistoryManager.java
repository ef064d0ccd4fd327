package com.fenrora.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.Md5Util;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class HistoryManager {
	static final String TAG = "HistoryManagement";

	public static ReaderHistoryBean getLastRecord(Context context) {
		ReaderHistoryBean lastBook = null;
		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery("select * from History", null);
			if (cursor != null && cursor.moveToLast()) {
				ReaderHistoryBean record = readRecord(cursor);
				String fullpath = record.getFullpath();
				if (!TextUtils.isEmpty(fullpath) && !fullpath.endsWith(".html")) {
					lastBook = record;
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return lastBook;
	}

	public static final ReaderHistoryBean getRecordByPath(Context context,
			String path) {
		ReaderHistoryBean record = null;

		if (path != null) {
			String selectCondition = "path = ?";
			String[] selectParams = { path };
			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getReadableDatabase();
			} catch (SQLiteException e) { 
				e.printStackTrace();
				System.gc();
				db = dbHelper.getWritableDatabase();
			}

			if (db != null) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("select * from History where "
							+ selectCondition, selectParams);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							record = readRecord(cursor);
							return record;
						}
					}
				} finally {  
					if (cursor != null) {
						cursor.close();
					}
					db.close();
				}
			}

		}
		return record;
	}

	private static ReaderHistoryBean readRecord(Cursor cursor) {
		ReaderHistoryBean record = new ReaderHistoryBean();
		record.setId(cursor.getInt(cursor.getColumnIndex("id")));
		record.setFullpath(cursor.getString(cursor.getColumnIndex("path")));
		record.setLocked(cursor.getInt(cursor.getColumnIndex("locked")) != 0);
		record.setPassword(cursor.getString(cursor.getColumnIndex("password")));
		record.setBookName(cursor.getString(cursor.getColumnIndex("book_name")));
		record.setBookCover(cursor.getString(cursor.getColumnIndex("book_cover")));
		record.setLastReadFile(cursor.getString(cursor
				.getColumnIndex("last_read_file")));
		record.setLastReaderPosition(cursor.getInt(cursor.getColumnIndex("offset")));
		record.setFilesize(cursor.getInt(cursor.getColumnIndex("filesize")));
		record.setDocmentsize(cursor.getInt(cursor.getColumnIndex("documentsize")));
		record.setAuthor(cursor.getString(cursor.getColumnIndex("auhtor")));
		record.setPublish(cursor.getString(cursor.getColumnIndex("publish")));
		record.setDescribe(cursor.getString(cursor.getColumnIndex("describe")));
		record.setEncoding(cursor.getInt(cursor.getColumnIndex("encodeing")));
		record.setBom(cursor.getInt(cursor.getColumnIndex("bom")));

		record.setUpdatetime(Long.parseLong(cursor.getString(cursor
				.getColumnIndex("updatetime"))));
		record.isUpload = cursor.getInt(cursor.getColumnIndex("is_upload"));
		record.md5 = cursor.getString(cursor.getColumnIndex("md5"));

		if (TextUtils.isEmpty(record.getBookName())) {
			String bname = FileUtils.getFileName(record.getFullpath(), false);
			record.setBookName(bname);
		}
		return record;
	}

	public static void updateUploadStatusById(Context context, int id,
			int status) {
		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues updateValue = new ContentValues();
		updateValue.put("is_upload", status);

		db.update("History", updateValue, " id = ? ", new String[] { ""
				+ id });

		db.close();

	}

	public static final void saveRecord(Context context, ReaderHistoryBean book) {

		if (book != null) { 
			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("History", "path = ?", new String[] { book.getFullpath() });

				ContentValues values = new ContentValues();
				values.put("path", book.getFullpath());
				values.put("password", book.getPassword());
				values.put("locked", book.isLocked() ? 1 : 0);
				values.put("book_name", book.getBookName());
				values.put("book_cover", book.getBookCover());
				values.put("last_read_file", book.getLastReadFile());
				values.put("offset", book.getLastReaderPosition());
				values.put("filesize", book.getFilesize());
				values.put("documentsize", book.getDocmentsize());
				values.put("auhtor", book.getAuthor());
				values.put("publish", book.getPublish());
				values.put("describe", book.getDescribe());
				values.put("encodeing", book.getEncoding());
				values.put("bom", book.getBom());
				if (!"".equals(book.getFullpath()) && !book.getFullpath().endsWith("aikan")) {
					String md5 = Md5Util.md5OfFile(new File(book.getFullpath()));
					values.put("md5", md5);
				}
				values.put("is_upload", -1);

				values.put("updatetime", System.currentTimeMillis());
				db.insert("History", "", values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	public static void updateUploadStatusByMd5(Context context, String md5,
			int status) {
		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues updateValue = new ContentValues();
		updateValue.put("is_upload", status);

		db.update("History", updateValue, " md5 = ? ", new String[] { md5 });

		db.close();

	}

	/**
	 * 读取全部历史阅读记录，外部存储已挂载时移除文件已不存在的记录
	 */
	public static void loadRecords(Context context,
			ArrayList<ReaderHistoryBean> bookList) {

		loadRecordList(context, bookList);

		Log.v(TAG, "Read history record count: " + bookList.size());

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			removeMissingFiles(context, bookList);
		}
	}

	public static final ReaderHistoryBean getRecordByMd5(Context context,String md5){
		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		SQLiteDatabase bookDatabase = dbHelper.getReadableDatabase();

		String[] params = { md5 };
		Cursor cursor = bookDatabase.query("History", new String[] { "*", },
				" md5=? ", params, null, null, null);
		ReaderHistoryBean record = null;
		while (cursor != null && cursor.moveToNext()) {
			record = readRecord(cursor);
			break;
		}
		cursor.close();
		bookDatabase.close();
		return record;
	}

	private static ArrayList<ReaderHistoryBean> readRecords(Cursor cursor) {
		ArrayList<ReaderHistoryBean> bookList = new ArrayList<ReaderHistoryBean>();
		while (cursor.moveToNext()) {
			ReaderHistoryBean record = new ReaderHistoryBean();
			record.setId(cursor.getInt(cursor.getColumnIndex("id")));
			record.setFullpath(cursor.getString(cursor.getColumnIndex("path")));
			record.setLocked(cursor.getInt(cursor.getColumnIndex("locked")) != 0);
			record.setPassword(cursor
					.getString(cursor.getColumnIndex("password")));
			record.setBookName(cursor.getString(cursor
					.getColumnIndex("book_name")));
			record.setBookCover(cursor.getString(cursor
					.getColumnIndex("book_cover")));
			record.setLastReadFile(cursor.getString(cursor
					.getColumnIndex("last_read_file")));
			record.setLastReaderPosition(cursor.getInt(cursor
					.getColumnIndex("offset")));
			record.setFilesize(cursor.getInt(cursor.getColumnIndex("filesize")));
			record.setDocmentsize(cursor.getInt(cursor
					.getColumnIndex("documentsize")));
			record.setAuthor(cursor.getString(cursor.getColumnIndex("auhtor")));
			record.setPublish(cursor.getString(cursor
					.getColumnIndex("publish")));
			record.setDescribe(cursor.getString(cursor
					.getColumnIndex("describe")));
			record.setEncoding(cursor.getInt(cursor.getColumnIndex("encodeing")));
			record.setBom(cursor.getInt(cursor.getColumnIndex("bom")));

			record.setUpdatetime(Long.parseLong(cursor.getString(cursor
					.getColumnIndex("updatetime"))));
			record.isUpload = cursor.getInt(cursor.getColumnIndex("is_upload"));
			record.md5 = cursor.getString(cursor.getColumnIndex("md5"));

			if (TextUtils.isEmpty(record.getBookName())) {
				String bname = FileUtils.getFileName(record.getFullpath(),false);
				record.setBookName(bname);
			}
			bookList.add(record);
		}

		return bookList;
	}

	public static final void removeDefaultRecord(Context context) {
		String defaultPath = AppPaths.getStorageRoot() + "/Anyview/Books/杜十娘怒沉百宝箱.txt";
		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) { 
			e.printStackTrace();
			System.gc();
		}
		Cursor cursor = db.rawQuery(" select id from History where path = ? ",
				new String[] { defaultPath });
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex("id"));
					db.delete("History", "id=?", new String[] { id + "" });
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}

	public static final void upsertRecord(Context context,
			ReaderHistoryBean book) {
		if (book != null) {
			ReaderHistoryBean oldRecord = getRecordByPath(context, book.getFullpath());

			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("History", "path = ?", new String[] { book.getFullpath() });

				ContentValues values = new ContentValues();
				values.put("book_name", book.getBookName());
				values.put("path", book.getFullpath());
				values.put("locked", book.isLocked() ? 1 : 0);
				values.put("password", book.getPassword());
				values.put("offset", book.getLastReaderPosition());
				values.put("filesize", book.getFilesize());
				values.put("documentsize", book.getDocmentsize());
				values.put("auhtor", book.getAuthor());
				values.put("publish", book.getPublish());
				values.put("describe", book.getDescribe());
				values.put("encodeing", book.getEncoding());
				values.put("bom", book.getBom());
				if (!"".equals(book.getFullpath()) && !(book.getFullpath().endsWith(".aikan") || book.getFullpath().endsWith(".origi"))) {
					String md5 = Md5Util.md5OfFile(new File(book.getFullpath()));
					values.put("md5", md5);
				}
				values.put("updatetime", System.currentTimeMillis());
				values.put("is_upload", -1);

				db.insert("History", "", values);

				if (oldRecord != null) {
					db.update("History", values, "id = ?",
							new String[] { "" + oldRecord.getId() });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	private static void removeMissingFiles(Context context, ArrayList<ReaderHistoryBean> bookList) {
		if (bookList.size() != 0) {
			ArrayList<ReaderHistoryBean> books = null;
			for (ReaderHistoryBean book : bookList) {
				File file = new File(book.getFullpath());
				if (!file.exists()) {
					boolean flag = true;
					if (book.getFullpath().endsWith(".aikan")) {
						flag = false;
					} else if (book.getFullpath().endsWith(".store")) {
						flag = false;
					} else if(book.getFullpath().endsWith(".origi")){
						flag = false;
					}
					if (flag) {
						if (books == null) {
							books = new ArrayList<ReaderHistoryBean>();
						}
						books.add(book);
						deleteRecord(context, book);
					}
				}
			}
			if (books != null) {
				bookList.removeAll(books);
			}
		}
	}
	
	public static final ReaderHistoryBean getOriginalRecordByPath(
			Context context, String path) {
		ReaderHistoryBean record = null;

		if (path != null) {
			String selectCondition = "path = ?";
			String[] selectParams = { path };
			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = null;
			try {
				db = dbHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				e.printStackTrace();
				System.gc();
				db = dbHelper.getWritableDatabase();
			}
			if (db != null) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("select * from OriginalHistory where "
							+ selectCondition, selectParams);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							record = readOriginalRecord(cursor);
							return record;
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					db.close();
				}
			}

		}
		return record;
	}
	
	private static ReaderHistoryBean readOriginalRecord(Cursor cursor) {
		ReaderHistoryBean record = new ReaderHistoryBean();
		record.setId(cursor.getInt(cursor.getColumnIndex("id")));
		record.setFullpath(cursor.getString(cursor.getColumnIndex("path")));
		record.setBookName(cursor.getString(cursor.getColumnIndex("book_name")));
		record.setLastReaderPosition(cursor.getInt(cursor.getColumnIndex("offset")));
		record.setFilesize(cursor.getInt(cursor.getColumnIndex("filesize")));
		record.setDocmentsize(cursor.getInt(cursor.getColumnIndex("documentsize")));
		record.setAuthor(cursor.getString(cursor.getColumnIndex("auhtor")));
		record.setPublish(cursor.getString(cursor.getColumnIndex("publish")));
		record.setDescribe(cursor.getString(cursor.getColumnIndex("describe")));
		record.setEncoding(cursor.getInt(cursor.getColumnIndex("encodeing")));
		record.setBom(cursor.getInt(cursor.getColumnIndex("bom")));
		record.setLastReadFile(cursor.getString(cursor.getColumnIndex("last_read_file")));
		record.setUpdatetime(cursor.getLong(cursor.getColumnIndex("servertime")));

		if (TextUtils.isEmpty(record.getBookName())) {
			String bname = FileUtils.getFileName(record.getFullpath(), false);
			record.setBookName(bname);
		}
		return record;
	}

	private static void loadRecordList(Context context,ArrayList<ReaderHistoryBean> bookList) { 

		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery("select * from History", null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					ReaderHistoryBean record = readRecord(cursor);
					bookList.add(record);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch (SQLiteException e) {
			if (db != null) {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
			dbHelper.dropTable("History");
		}
	}

	public static boolean restoreFromBackupIfEmpty(Context context) {
		boolean flag = true;
		int count = countRecords(context);
		if (count <= 0) {
			Log.v(TAG,"Read history record maybe is loss and it need load from backup");
			BackupStore.restoreHistory(context);
			count = countRecords(context);
			Log.v(TAG,"It load history from backup after and read history record count: "+ count);
			if (count <= 0) {
				flag = false;
			}
		}
		return flag;
	}

	public static final boolean deleteRecord(Context context,
			ReaderHistoryBean book) {

		boolean flag = false;

		if (book != null) {
			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.delete("History", "path = ?", new String[] { book.getFullpath() });
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			ChapterPointStore.saveChapters(book.getFullpath(), null);
			flag = true;
		}

		return flag;
	}

	public static final void clearAll(Context context) {
		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		dbHelper.dropTable("History");
		File file = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR);
		ArchiveEntryReader.deleteRecursively(file);

		file = new File(AppPaths.SYS_DIR + "history.db");
		if (file.exists()) {
			file.delete();
		}
	}

	public static final void saveRecordQuietly(Context context,ReaderHistoryBean record) {
		if (record != null) { 
			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("History", "path = ?", new String[] { record.getFullpath() });

				ContentValues values = new ContentValues();
				values.put("path", record.getFullpath());
				values.put("locked", record.isLocked() ? 1 : 0);
				values.put("password", record.getPassword());
				values.put("book_name", record.getBookName());
				values.put("book_cover", record.getBookCover());
				values.put("last_read_file", record.getLastReadFile());
				values.put("offset", record.getLastReaderPosition());
				values.put("filesize", record.getFilesize());
				values.put("documentsize", record.getDocmentsize());
				values.put("auhtor", record.getAuthor());
				values.put("publish", record.getPublish());
				values.put("describe", record.getDescribe());
				values.put("encodeing", record.getEncoding());
				values.put("bom", record.getBom());

				values.put("updatetime", System.currentTimeMillis());
				db.insert("History", "", values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	public static final ArrayList<ReaderHistoryBean> getPendingUploadRecords(Context context){
		ArrayList<ReaderHistoryBean> records = null;
		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
		} catch (SQLiteException e) { 
			e.printStackTrace();
			System.gc();
			db = dbHelper.getWritableDatabase();
		}

		if (db != null) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from History where is_upload = ?",
						new String[]{String.valueOf(-1)});
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// readRecords 以 moveToNext 遍历，先回到第一行之前
						cursor.moveToPosition(-1);
						records = readRecords(cursor);
						return records;
					}
				}
			} finally {  
				if (cursor != null) {
					cursor.close();
				}
				db.close();
			}
		}
		return records;
	}
	
	public static final void saveOriginalRecord(Context context,ReaderHistoryBean book) {
		if (book != null) { 
			HistoryDbHelper dbHelper = new HistoryDbHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("OriginalHistory", "path = ?", new String[] { book.getFullpath() });

				ContentValues values = new ContentValues();
				values.put("path", book.getFullpath());
				values.put("book_name", book.getBookName());
				values.put("last_read_file", book.getLastReadFile());
				values.put("offset", book.getLastReaderPosition());
				values.put("filesize", book.getFilesize());
				values.put("documentsize", book.getDocmentsize());
				values.put("auhtor", book.getAuthor());
				values.put("publish", book.getPublish());
				values.put("describe", book.getDescribe());
				values.put("encodeing", book.getEncoding());
				values.put("bom", book.getBom());
				values.put("servertime", book.getUpdatetime());

				db.insert("OriginalHistory", "", values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	private static int countRecords(Context context) {
		int count = 0;

		HistoryDbHelper dbHelper = new HistoryDbHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor cursor = null;
			cursor = db.rawQuery("select * from History", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getCount();
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		return count;
	}

}
