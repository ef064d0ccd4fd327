/*
 * Keeps a reading-history record per book in the History table of the SQLite database opened
 * through HistoryHelper, plus a per-path snapshot in the OriginalHistory table. Most methods open
 * their own database handle, run one query or one transaction, and close it, so callers share no
 * connection or cursor state. Writers first delete any row with the same path and then insert a
 * fresh one. Readers turn cursor rows into ReaderHistoryBean objects through getHistory,
 * getHistories or getOrigialBook. Loading the full list also prunes records whose book files are
 * gone, and the is_upload column holds -1 from insert until updateUploadStatus or
 * updateUploadStatusByMd5 changes it.
 */
package com.fenrora.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fenrora.core.util.Md5Util;
import com.fenrora.core.util.PathHolder;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.RandomFile;
import com.fenrora.util.Utility;

import java.io.File;
import java.util.ArrayList;

/**
 * 历史记录管理类
 * 
 */
public class HistoryManagement {
    final static String TAG = "HistoryManagement";

    /**
     * 获取所有阅读历史记录。
     * 
     * @param context
     * @param historys
     */
    public static void getAllReadHistory(Context context, ArrayList<ReaderHistoryBean> historys) {
            // Rows are appended to the caller's list, not replacing its contents, so any entries
            // already in historys are kept and included in the logged count.
            loadAllHistory(context, historys);
        Log.v(TAG, "Read history record count: " + historys.size());
        // 检查所有阅读过的书籍的路径是否存在，不存在就不显示，且删除历史记录
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Pruning checks files on external storage, so it runs only when that storage is
            // mounted; otherwise every loaded record is returned, including ones whose file is
            // missing.
            checkBooks(context, historys);
        }
    }

    /**
     * Sets is_upload on the row with this id; if no row matches, nothing changes. The insert
     * methods addHistory and update write -1, and getUploadHistories selects only -1, so any other
     * status takes the row out of that list.
     */
    public static void updateUploadStatus(Context context, int historyId, int status) {
        HistoryHelper helper = new HistoryHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_upload", status);
        String whereClause = " id = ? ";
        String[] whereArgs = new String[] {
            String.valueOf(historyId)
        };
        db.update("History", values, whereClause, whereArgs);
        db.close();
    }
    
    /**
     * Like updateUploadStatus but keyed by the content hash, so every row whose md5 equals this
     * value gets the new status, even when the rows have different paths.
     */
    public static void updateUploadStatusByMd5(Context context, String md5, int status){
        HistoryHelper helper = new HistoryHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_upload", status);
        String whereClause = " md5 = ? ";
        String[] whereArgs = new String[] {
                md5
        };
        db.update("History", values, whereClause, whereArgs);
        db.close();
    }

    /**
     * 检查所有书籍的是否存在
     * 
     * 
     * @param context
     * @param historys
     */
    private static void checkBooks(Context context, ArrayList<ReaderHistoryBean> historys) {
        // A record is dropped when its file no longer exists, unless its path ends in .aikan,
        // .store or .origi; those are kept even with no file on disk. Each dropped record is also
        // removed from the database through deleteHistory, which opens a connection for every
        // record.
        if (historys.size() != 0) {
            // Dropped records are collected here and removed after the loop, because removing from
            // historys inside the for-each would throw ConcurrentModificationException.
            ArrayList<ReaderHistoryBean> temp = null;
            for (ReaderHistoryBean rh : historys) {
                File file = new File(rh.getFullpath());
                if (!file.exists()) {
                    if (!rh.getFullpath().endsWith(".aikan") &&
                            !rh.getFullpath().endsWith(".store") &&
                            !rh.getFullpath().endsWith(".origi")) {
                        if (temp == null) {
                            temp = new ArrayList<ReaderHistoryBean>();
                        }
                        temp.add(rh);
                        deleteHistory(context, rh);
                    }
                }
            }
            if (temp != null) {
                historys.removeAll(temp);
            }
        }
    }

    /**
     * 加载所有书籍记录
     * 
     * @param context
     * @param historys
     */
    private static void loadAllHistory(Context context, ArrayList<ReaderHistoryBean> historys) {
        HistoryHelper helper = new HistoryHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getWritableDatabase();
            cursor = db.rawQuery("select * from History", null);
            // An empty table leaves moveToFirst false, so nothing is added and historys stays as
            // the caller passed it.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    historys.add(getHistory(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            // On an SQLite failure, the handles are closed and the History table is passed to
            // helper.onDeleteTable, the same call deleteAllHistory makes. historys keeps any rows
            // that were added before the failure.
            if (db != null) {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            helper.onDeleteTable("History");
        }
    }

    /**
     * 通过游标得到历史记录实体。
     * 
     * @param cursor
     * @return
     */
    private static ReaderHistoryBean getHistory(Cursor cursor) {
        // Maps the row the cursor is on without moving the cursor. Column names such as auhtor and
        // encodeing must match the ones the insert methods write. For locked, 0 maps to false and
        // any other value to true. updatetime is read as text and parsed, so a null in that column
        // makes Long.parseLong throw NumberFormatException.
        ReaderHistoryBean rh = new ReaderHistoryBean();
        rh.setId(cursor.getInt(cursor.getColumnIndex("id")));
        rh.setFullpath(cursor.getString(cursor.getColumnIndex("path")));
        rh.setLocked(cursor.getInt(cursor.getColumnIndex("locked")) == 0 ? false : true);
        rh.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        rh.setBookName(cursor.getString(cursor.getColumnIndex("book_name")));
        rh.setBookCover(cursor.getString(cursor.getColumnIndex("book_cover")));
        rh.setLastReadFile(cursor.getString(cursor.getColumnIndex("last_read_file")));
        rh.setLastReaderPosition(cursor.getInt(cursor.getColumnIndex("offset")));
        rh.setFilesize(cursor.getInt(cursor.getColumnIndex("filesize")));
        rh.setDocmentsize(cursor.getInt(cursor.getColumnIndex("documentsize")));
        rh.setAuthor(cursor.getString(cursor.getColumnIndex("auhtor")));
        rh.setPublish(cursor.getString(cursor.getColumnIndex("publish")));
        rh.setDescribe(cursor.getString(cursor.getColumnIndex("describe")));
        rh.setEncoding(cursor.getInt(cursor.getColumnIndex("encodeing")));
        rh.setBom(cursor.getInt(cursor.getColumnIndex("bom")));
        rh.setUpdatetime(Long.parseLong(cursor.getString(cursor.getColumnIndex("updatetime"))));
        rh.isUpload = cursor.getInt(cursor.getColumnIndex("is_upload"));
        rh.md5 = cursor.getString(cursor.getColumnIndex("md5"));
        // A null or empty book_name is replaced in the bean by the name Utility.getFileName
        // derives from the path; the stored row keeps its empty value.
        if (TextUtils.isEmpty(rh.getBookName())) {
            rh.setBookName(Utility.getFileName(rh.getFullpath(), false));
        }
        return rh;
    }

    /**
     * 通过游标集合得到历史记录，游标须已位于第一条记录。
     * 
     * @param cursor
     * @return
     */
    private static ArrayList<ReaderHistoryBean> getHistories(Cursor cursor) {
        // Repeats getHistory's column mapping for each row, so a change to the columns must be
        // made in both places. The do-while reads the current row before advancing, which is why
        // getUploadHistories calls this only after moveToFirst has succeeded.
        ArrayList<ReaderHistoryBean> returnArray = new ArrayList<ReaderHistoryBean>();
        do {
            ReaderHistoryBean rh = new ReaderHistoryBean();
            rh.setId(cursor.getInt(cursor.getColumnIndex("id")));
            rh.setFullpath(cursor.getString(cursor.getColumnIndex("path")));
            rh.setLocked(cursor.getInt(cursor.getColumnIndex("locked")) == 0 ? false : true);
            rh.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            rh.setBookName(cursor.getString(cursor.getColumnIndex("book_name")));
            rh.setBookCover(cursor.getString(cursor.getColumnIndex("book_cover")));
            rh.setLastReadFile(cursor.getString(cursor.getColumnIndex("last_read_file")));
            rh.setLastReaderPosition(cursor.getInt(cursor.getColumnIndex("offset")));
            rh.setFilesize(cursor.getInt(cursor.getColumnIndex("filesize")));
            rh.setDocmentsize(cursor.getInt(cursor.getColumnIndex("documentsize")));
            rh.setAuthor(cursor.getString(cursor.getColumnIndex("auhtor")));
            rh.setPublish(cursor.getString(cursor.getColumnIndex("publish")));
            rh.setDescribe(cursor.getString(cursor.getColumnIndex("describe")));
            rh.setEncoding(cursor.getInt(cursor.getColumnIndex("encodeing")));
            rh.setBom(cursor.getInt(cursor.getColumnIndex("bom")));
            rh.setUpdatetime(Long.parseLong(cursor.getString(cursor.getColumnIndex("updatetime"))));
            rh.isUpload = cursor.getInt(cursor.getColumnIndex("is_upload"));
            rh.md5 = cursor.getString(cursor.getColumnIndex("md5"));
            if (TextUtils.isEmpty(rh.getBookName())) {
                rh.setBookName(Utility.getFileName(rh.getFullpath(), false));
            }
            returnArray.add(rh);
        } while (cursor.moveToNext());
        return returnArray;
    }

    /**
     * 得到系统时间最后一次打开的历史记录
     * 
     * 
     * @return
     */
    public static ReaderHistoryBean getLastHistory(Context context) {
        // Takes the last row of an unordered select, so which record counts as last follows the
        // order SQLite returns rows in; updatetime is not used for sorting.
        HistoryHelper helper = new HistoryHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from History", null);
            if (cursor != null && cursor.moveToLast()) {
                ReaderHistoryBean history = getHistory(cursor);
                // Cursor and database are closed as soon as the bean is built, so the early null
                // returns below leave nothing open.
                cursor.close();
                db.close();
                String path = history.getFullpath();
                // An empty path, or a path ending in .html, yields null instead of the record.
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                if (path.endsWith(".html")) {
                    return null;
                }
                return history;
            }
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        } catch (SQLiteException e) {
            // A database failure is logged and reported as no history, the same result an empty
            // table gives.
            e.printStackTrace();
            return null;
        }
        // Also reached when the table is empty. The cursor is closed before this path.
        return null;
    }

    /**
     * 删除指定路径历史记录
     * 
     * @param context
     */
    public final static void deleteFile(Context context) {
        // Deletes the history row, if there is one, for a single fixed book file; the method takes
        // no path argument.
        HistoryHelper helper = new HistoryHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            System.gc();
        }
        // The path is PathHolder's root, then /Anyview/Books/, then a fixed file name; the stored
        // path must match it exactly for a row to be found.
        String path = PathHolder.getRoot() + "/Anyview/Books/" + "杜十娘怒沉百宝箱.txt";
        Cursor cursor = db.rawQuery(" select id from History"
                + " where path = ? ", new String[] {
                    path
                });
        // Only the first matching id is deleted; any other row with the same path stays.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            db.delete("History", "id=?", new String[] {
                    "" + id
            });
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }

    /**
     * 防止记录的内容丢失，如果历史记录内容丢失，则从备份中恢复。
     * 
     * 
     * @param context
     * @return boolean true 存在记录，false不存在记录
     */
    public static boolean hasHistory(Context context) {
        // A count of zero, which getHistoryCount also returns when the query fails, triggers a
        // restore from backup through DataBackupHelper and a second count. The result is true only
        // if that second count finds rows.
        if (getHistoryCount(context) <= 0) {
            Log.v(TAG, "Read history record maybe is loss and it need load from backup");
            // 防止记录的内容丢失，如果历史记录内容丢失，则从备份中恢复。
            DataBackupHelper.restoreHistory(context);
            int count = getHistoryCount(context);
            Log.v(TAG, "It load history from backup after and read history record count: " + count);
            return count > 0;
        } else {
            return true;
        }
    }

    /**
     * Counts rows by selecting all of them and reading getCount. It returns 0 for an empty table
     * or when the query throws, and the finally block closes the database either way. A failure in
     * getReadableDatabase itself happens outside the try and propagates to the caller.
     */
    private static int getHistoryCount(Context context) {
        HistoryHelper helper = new HistoryHelper(context);
        int count = 0;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery("select * from History", null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return count;
        } finally {
            db.close();
        }
        return count;
    }

    /**
     * Replaces the record for rh's path in one transaction. The delete and the insert commit
     * together, or, if something throws before setTransactionSuccessful, neither is kept and the
     * exception propagates. The new row gets a new id, is_upload -1 and updatetime set to now. A
     * null rh does nothing.
     */
    public final static void addHistory(Context context, ReaderHistoryBean rh) {
            if (rh != null) {
                HistoryHelper helper = new HistoryHelper(context);
                SQLiteDatabase db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    db.delete("History", "path = ?", new String[] {
                        rh.getFullpath()
                    });
                    ContentValues cv = new ContentValues();
                    cv.put("path", rh.getFullpath());
                    cv.put("password", rh.getPassword());
                    cv.put("locked", rh.isLocked() ? 1 : 0);
                    cv.put("book_name", rh.getBookName());
                    cv.put("book_cover", rh.getBookCover());
                    cv.put("last_read_file", rh.getLastReadFile());
                    cv.put("offset", rh.getLastReaderPosition());
                    cv.put("filesize", rh.getFilesize());
                    cv.put("documentsize", rh.getDocmentsize());
                    cv.put("auhtor", rh.getAuthor());
                    cv.put("publish", rh.getPublish());
                    cv.put("describe", rh.getDescribe());
                    cv.put("encodeing", rh.getEncoding());
                    cv.put("bom", rh.getBom());
                    // The file's md5 is computed only for a non-empty path that does not end in
                    // aikan; the check here has no leading dot, unlike update. When it is skipped,
                    // this insert leaves md5 unset and getReaderHistoryByMd5 cannot find the row
                    // by hash.
                    if (!"".equals(rh.getFullpath())
                            && !rh.getFullpath().endsWith("aikan")) {
                        cv.put("md5", Md5Util.md5OfFile(new File(rh.getFullpath())));
                    }

                    cv.put("is_upload", -1);// 默认是未上传：-1
                    cv.put("updatetime", System.currentTimeMillis());
                    db.insert("History", "", cv);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                db.close();
            }
    }

    /**
     * old is read through findReaderHistory's own connection before this transaction opens, so it
     * reflects the row as it was before the delete below.
     */
    public final static void update(Context context, ReaderHistoryBean rh) {
        if (rh != null) {
            ReaderHistoryBean old = findReaderHistory(context, rh.getFullpath());
            HistoryHelper helper = new HistoryHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("History", "path = ?", new String[] {
                    rh.getFullpath()
                });
                // Unlike addHistory, this method writes neither book_cover nor last_read_file.
                // Because the old row is deleted first, the row inserted for this path has no
                // values from this method in those columns.
                ContentValues cv = new ContentValues();
                cv.put("book_name", rh.getBookName());
                cv.put("path", rh.getFullpath());
                cv.put("locked", rh.isLocked() ? 1 : 0);
                cv.put("password", rh.getPassword());
                cv.put("offset", rh.getLastReaderPosition());
                cv.put("filesize", rh.getFilesize());
                cv.put("documentsize", rh.getDocmentsize());
                cv.put("auhtor", rh.getAuthor());
                cv.put("publish", rh.getPublish());
                cv.put("describe", rh.getDescribe());
                cv.put("encodeing", rh.getEncoding());
                cv.put("bom", rh.getBom());
								// Empty paths and paths ending in .aikan or .origi get no md5 from
								// this method.
								if (!"".equals(rh.getFullpath())
										&& !rh.getFullpath().endsWith(".aikan")
										&& !rh.getFullpath().endsWith(".origi")) {
                    cv.put("md5", Md5Util.md5OfFile(new File(rh.getFullpath())));
                }
                cv.put("updatetime", System.currentTimeMillis());
                cv.put("is_upload", -1);// 默认为：-1
                // 插入到历史数据库
                db.insert("History", "", cv);
                if (old != null) {
                    db.update("History", cv, "id = ?", new String[] {
                        old.getId() + ""
                    });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Deletes every row with rh's path, then passes null as the chapters for that path to
     * ChapterManagement.writeChapters. It returns true for any non-null rh, even when the delete
     * threw, because that exception is only logged.
     */
    public final static boolean deleteHistory(Context context, ReaderHistoryBean rh) {
        boolean result = false;
        if (rh != null) {
            HistoryHelper helper = new HistoryHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                db.delete("History", "path = ?", new String[] {
                    rh.getFullpath()
                });
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ChapterManagement.writeChapters(rh.getFullpath(), null);
            result = true;
        }
        return result;
    }

    /**
     * 通过删除数据库文件删除所有历史记录。
     * 
     * @param context
     */
    public final static void deleteAllHistory(Context context) {
        // Clears three stores: the History table through onDeleteTable, the MARKPOINT directory
        // through RandomFile.delete, and a history.db file under PathHolder.SYS.
        // RecordHelper.checkReadRecordUpload zips that same history.db file, so after this call
        // that check finds no file and uploads nothing.
        HistoryHelper helper = new HistoryHelper(context);
        helper.onDeleteTable("History");

        RandomFile.delete(PathHolder.getDirByAbs(PathHolder.MARKPOINT));

        // 删除手机端老的历史记录
        File file = new File(PathHolder.SYS + "history.db");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 查找指定路径的历史记录。
     * 
     * @param context
     * @param path
     * @return
     */
    public final static ReaderHistoryBean findReaderHistory(Context context, String path) {
        // Returns null for a null path or when no row has exactly this path; with several matches,
        // the first row the query returns is used. If opening a readable database throws
        // SQLiteException, it runs System.gc() and retries with a writable handle, and a failure
        // there propagates.
        ReaderHistoryBean bean = null;
        if (path != null) {
            HistoryHelper helper = new HistoryHelper(context);
            SQLiteDatabase db = null;
            try {
                db = helper.getReadableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
                System.gc();
                db = helper.getWritableDatabase();
            }
            if (db != null) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("select * from History"
                            + " where path = ?", new String[] {
                        path
                    });
                    if (cursor != null && cursor.moveToFirst()) {
                        bean = getHistory(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Cursor and database are closed even when mapping the row throws, for example
                    // on a null updatetime.
                    db.close();
                }
            }
        }
        return bean;
    }

    /**
     * 得到所有未上传的历史记录。
     * 
     * @param context
     * @return ArrayList<ReaderHistoryBean>    
     */
    public final static ArrayList<ReaderHistoryBean> getUploadHistories(Context context) {
        // Returns null, not an empty list, when no row has is_upload -1, so callers must check for
        // null before iterating. addHistory and update write -1; updateUploadStatus and
        // updateUploadStatusByMd5 change it.
        ArrayList<ReaderHistoryBean> histories = null;
        HistoryHelper helper = new HistoryHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            System.gc();
            db = helper.getWritableDatabase();
        }
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select * from History"
                        + " where is_upload = ?", new String[] {
                    "-1"
                });
                if (cursor != null && cursor.moveToFirst()) {
                    histories = getHistories(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
        return histories;
    }

    /**
     * Like addHistory, it replaces the row for rh's path in one transaction. It writes neither md5
     * nor is_upload, so those columns take whatever the table defines for them. Any exception is
     * logged and swallowed. Because setTransactionSuccessful is then never reached, endTransaction
     * rolls back both the delete and the insert, and a failed call leaves the old row in place.
     */
    public final static void add(Context context, ReaderHistoryBean rh) {
        if (rh != null) {
            HistoryHelper helper = new HistoryHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete("History", "path = ?", new String[] {
                    rh.getFullpath()
                });
                ContentValues cv = new ContentValues();
                cv.put("path", rh.getFullpath());
                cv.put("locked", rh.isLocked() ? 1 : 0);
                cv.put("password", rh.getPassword());
                cv.put("book_name", rh.getBookName());
                cv.put("book_cover", rh.getBookCover());
                cv.put("last_read_file", rh.getLastReadFile());
                cv.put("offset", rh.getLastReaderPosition());
                cv.put("filesize", rh.getFilesize());
                cv.put("documentsize", rh.getDocmentsize());
                cv.put("auhtor", rh.getAuthor());
                cv.put("publish", rh.getPublish());
                cv.put("describe", rh.getDescribe());
                cv.put("encodeing", rh.getEncoding());
                cv.put("bom", rh.getBom());
                /**
                 * 同步时间字段
                 */
                cv.put("updatetime", System.currentTimeMillis());
                db.insert("History", "", cv);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * 通过md5码，返回本地保存的历史记录
     * 
     * @param context
     * @param md5
     * @return
     */
    public final static ReaderHistoryBean getReaderHistoryByMd5(Context context, String md5) {
        // The single column "*" selects all columns, like the raw selects elsewhere. On a fresh
        // cursor, moveToNext goes from before the first row onto the first, so it acts as
        // moveToFirst. The result is the first row carrying this md5, or null when none does.
        ReaderHistoryBean returnData = null;
        HistoryHelper helper = new HistoryHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        String table = "History";
        String selection = " md5=? ";
        String[] selectionArgs = new String[] {
            md5
        };
        Cursor cursor = db.query(table, new String[] {
            "*"
        }, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            returnData = getHistory(cursor);
        }
        cursor.close();
        db.close();
        return returnData;
    }

    /**
     * 保存最原始的文件信息
     * 
     * @param context
     * @param rh
     */
    public final static void addOrigialHistory(Context context, ReaderHistoryBean rh) {
            // Keeps one snapshot row per path in OriginalHistory, replaced by delete-then-insert
            // in a single transaction as addHistory does. rh's updatetime is stored as servertime,
            // which getOrigialBook reads back into updatetime. No locked, password, cover, md5 or
            // is_upload values are stored.
            if (rh != null) {
                HistoryHelper helper = new HistoryHelper(context);
                SQLiteDatabase db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    db.delete("OriginalHistory", "path = ?", new String[] {
                        rh.getFullpath()
                    });
                    ContentValues cv = new ContentValues();
                    cv.put("path", rh.getFullpath());
                    cv.put("book_name", rh.getBookName());
                    cv.put("last_read_file", rh.getLastReadFile());
                    cv.put("offset", rh.getLastReaderPosition());
                    cv.put("filesize", rh.getFilesize());
                    cv.put("documentsize", rh.getDocmentsize());
                    cv.put("auhtor", rh.getAuthor());
                    cv.put("publish", rh.getPublish());
                    cv.put("describe", rh.getDescribe());
                    cv.put("encodeing", rh.getEncoding());
                    cv.put("bom", rh.getBom());
                    cv.put("servertime", rh.getUpdatetime());
                    db.insert("OriginalHistory", "", cv);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                db.close();
            }
    }

    /**
     * 查找指定路径的最原始的记录。
     * 
     * @param context
     * @param path
     * @return
     */
		public final static ReaderHistoryBean findOrigialHistory(Context context,
				String path) {
        // Follows findReaderHistory but reads OriginalHistory, with the same System.gc() and
        // writable-handle retry, and maps the row with getOrigialBook. It returns null for a null
        // path or when no row matches.
        ReaderHistoryBean bean = null;
        if (path != null) {
            HistoryHelper helper = new HistoryHelper(context);
            SQLiteDatabase db = null;
            try {
                db = helper.getReadableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
                System.gc();
                db = helper.getWritableDatabase();
            }
            if (db != null) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("select * from OriginalHistory"
                            + " where path = ?", new String[] {
                        path
                    });
                    if (cursor != null && cursor.moveToFirst()) {
                        bean = getOrigialBook(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.close();
                }
            }
        }
        return bean;
    }

    /**
     * 加载原始的书籍记录
     * 
     * @param cursor
     * @return
     */
    private static ReaderHistoryBean getOrigialBook(Cursor cursor) {
        // Reads id and the columns addOrigialHistory writes; fields it does not set, such as
        // locked and password, stay as a new ReaderHistoryBean has them. servertime is read with
        // getLong, whereas getHistory parses updatetime from text.
        ReaderHistoryBean rh = new ReaderHistoryBean();
        rh.setId(cursor.getInt(cursor.getColumnIndex("id")));
        rh.setFullpath(cursor.getString(cursor.getColumnIndex("path")));
        rh.setBookName(cursor.getString(cursor.getColumnIndex("book_name")));
        rh.setLastReaderPosition(cursor.getInt(cursor.getColumnIndex("offset")));
        rh.setFilesize(cursor.getInt(cursor.getColumnIndex("filesize")));
        rh.setDocmentsize(cursor.getInt(cursor.getColumnIndex("documentsize")));
        rh.setAuthor(cursor.getString(cursor.getColumnIndex("auhtor")));
        rh.setPublish(cursor.getString(cursor.getColumnIndex("publish")));
        rh.setDescribe(cursor.getString(cursor.getColumnIndex("describe")));
        rh.setEncoding(cursor.getInt(cursor.getColumnIndex("encodeing")));
        rh.setBom(cursor.getInt(cursor.getColumnIndex("bom")));
        rh.setLastReadFile(cursor.getString(cursor.getColumnIndex("last_read_file")));
        rh.setUpdatetime(cursor.getLong(cursor.getColumnIndex("servertime")));

        if (TextUtils.isEmpty(rh.getBookName())) {
            rh.setBookName(Utility.getFileName(rh.getFullpath(), false));
        }
        return rh;
    }

}
