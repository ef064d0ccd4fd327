/*
 * Wraps ContentResolver queries, inserts, updates and deletes on content URIs that
 * IssContentProvider.buildUri builds once per bean class: books, chapter catalog rows, channels,
 * classification lists, bookmarks, fonts, skins and an HTTP response cache. Readers open a cursor
 * with a selection string and turn each row into a bean with cursorToBean; writers convert beans
 * with beanToValues. Many catalog finders take a CatelogInfo as an anchor and compare its id with
 * the _ID column, so previous, next and range lookups follow _ID order within one bookid.
 * insertCatelogsSync, insertChannels and the synchronized saveHttpCache all lock the DbUtils
 * class, so those writes never overlap one another.
 */
package com.tormedex.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.tormedex.activity.reader.BookMark;
import com.tormedex.bean.BSPageHtmlResBeanInfo.ImgInfo;
import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.bean.ChannelTypeResBeanInfo;
import com.tormedex.bean.ChannelTypeResBeanInfo.Channel;
import com.tormedex.bean.ChapterErrorBeanInfo;
import com.tormedex.bean.ClassificationTypeResBeanInfoNew;
import com.tormedex.bean.ClassificationTypeResBeanInfoNew.ChangeListBean;
import com.tormedex.bean.ClassificationTypeResBeanInfoNew.ClassificationSuperBean;
import com.tormedex.bean.ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew;
import com.tormedex.bean.HttpCacheInfo;
import com.tormedex.bean.ReaderFontResBeanInfo.ReaderFontResBean;
import com.tormedex.bean.SkinInfo;
import com.iss.db.IssContentProvider;
import com.iss.db.IssDBFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据库读写工具类
 */
public class DbUtils {
    /**
     * bookuri
     */
    public static Uri bookUri = IssContentProvider.buildUri(BookInfo.class);
    /**
     * skinuri
     */
    public static Uri skinUri = IssContentProvider.buildUri(SkinInfo.class);
    /**
     * catelogUri
     */
    public static Uri catelogUri = IssContentProvider.buildUri(CatelogInfo.class);
    /**
     * imguri
     */
    public static Uri imgUri = IssContentProvider.buildUri(ImgInfo.class);
    /**
     * channeluri
     */
    public static Uri channelUri = IssContentProvider.buildUri(Channel.class);

    /**
     * 分类 大类
     */
    public static Uri classSuperUri = IssContentProvider.buildUri(ClassificationSuperBean.class);
    /**
     * 分类 小类
     */
    public static Uri classTypeUri = IssContentProvider.buildUri(ClassificationTypeResBeanNew.class);
    /**
     * 分类 更新列表
     */
    public static Uri changeListUri = IssContentProvider.buildUri(ChangeListBean.class);
    /**
     * bookmarkuri
     */
    public static Uri bookMarkUri = IssContentProvider.buildUri(BookMark.class);
    /**
     * fonturi
     */
    public static Uri fontUri = IssContentProvider.buildUri(ReaderFontResBean.class);
    /**
     * httpcacheuri
     */
    public static Uri httpCacheUri = IssContentProvider.buildUri(HttpCacheInfo.class);
    /**
     * chaptererroruri
     */
    public static Uri chapterErrorUri = IssContentProvider.buildUri(ChapterErrorBeanInfo.class);

    /**
     * lasttime
     */
    public static long lastTime = 0;


    /**
     * Resolves one chapter row from its bookid and catelogid, mainly so callers get the row's id
     * for the _ID-based finders below. Only the first matching row is read. Returns null when
     * nothing matches or when the query throws; the cursor is closed in every case.
     */
    public static CatelogInfo findCatelog(Context context, String bookId, String catelogId) {
        CatelogInfo catelogInfo = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Appending "" turns a null bookId or catelogId into the four-letter string "null", so
            // the bind argument is never a Java null.
            cursor = cr.query(catelogUri, null, "bookid=? and catelogid=?", new String[]{bookId + "", catelogId + ""}, null);
            if (cursor != null && cursor.moveToNext()) {
                // The bean starts empty and cursorToBean fills its fields from the cursor's
                // current row.
                catelogInfo = new CatelogInfo(null, null);
                catelogInfo.cursorToBean(cursor);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfo;
    }


    /**
     * Returns books whose isAddBook column is 2 and bookfrom column is 1, newest time first. The
     * list is created before the query, so the caller gets an empty list rather than null when
     * nothing matches or the query fails.
     */
    public static ArrayList findAddedBooks(Context context) {
        ArrayList bookInfos = new ArrayList();
        BookInfo bookInfo;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // The filter values are written into the selection text, so no bind arguments are
            // passed; " time DESC" is the sort order argument.
            cursor = cr.query(bookUri, null, "isAddBook=2 and bookfrom=1 ", null, " time DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bookInfo = new BookInfo();
                    bookInfo.cursorToBean(cursor);
                    bookInfos.add(bookInfo);
                }
            }
        } catch (Exception e) {
            // Rows read before the exception stay in the returned list, so a failure partway
            // through yields a partial result.
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return bookInfos;
    }


    /**
     * 从指定章节开始，在最多fileSize个章节中获取尚不可用的章节。
     *
     * @param context  context
     * @param catelog  catelog
     * @param fileSize 最多查询的章节数
     * @return 不可用章节列表
     */
    public static ArrayList findAvailableCatelogs(Context context, CatelogInfo catelog, int fileSize) {
        // The result list is only created after the query returns, so if the query throws, the
        // method returns null, not an empty list.
        Cursor cursor = null;
        ArrayList<CatelogInfo> catelogList = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // ORDER BY and LIMIT are appended to the selection, so they go into the WHERE clause
            // text and the sort argument stays null. With fileSize 5 the clause ends "order by _ID
            // asc limit 5". Because of _ID>=, the window starts at the anchor chapter itself.
            cursor = cr.query(catelogUri, null, "bookid=? and _ID>=?"
                            + " order by _ID asc limit " + fileSize,
                    new String[]{catelog.bookid + "", catelog.id + ""}, null);
            catelogList = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    // A row is kept only when isAvailable() is false and preIsdownload is empty or
                    // "1". Example: unavailable with preIsdownload "0" is skipped; unavailable
                    // with preIsdownload "" or "1" is kept. The limit counts every row read, so
                    // fewer than fileSize rows can come back.
                    if (!(cLog.isAvailable() || (!TextUtils.isEmpty(cLog.preIsdownload) && !"1".equals(cLog.preIsdownload)))) {
                        catelogList.add(cLog);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogList;
    }


    /**
     * this book's downloaded catelog list.
     *
     * @param context   context
     * @param catelog   catelog
     * @param fileSize  fileSize
     * @param isSingleEpubc isSingleEpubc = true,从第一章开始查询目录，否则从当前章开始查询免费未付费的已下载目录
     * @return ArrayList<CatelogInfo>
     */
    public static ArrayList findDownloadCatelogs(Context context, CatelogInfo catelog, int fileSize, boolean isSingleEpubc) {
        Cursor cursor = null;
        ArrayList<CatelogInfo> catelogInfoslist = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // When isSingleEpubc is true, the window runs from the book's first _ID with no flag
            // filter. Otherwise it starts at the anchor and needs ispay 0, isalreadypay 0 and
            // isdownload 1. In both branches the row count is capped by fileSize before the Java
            // filter below is applied.
            if (isSingleEpubc) {
                cursor = cr.query(catelogUri, null, "bookid=?"
                                + " order by _ID asc limit " + fileSize,
                        new String[]{catelog.bookid + ""}, null);
            } else {
                cursor = cr.query(catelogUri, null, "bookid=? and _ID>=? and ispay=? and isalreadypay=? and isdownload=?"
                                + " order by _ID asc limit " + fileSize,
                        new String[]{catelog.bookid + "", catelog.id + "", "0", "0", "1"}, null);
            }
            // Stays null if either query throws, so callers must handle a null return as well as
            // an empty list.
            catelogInfoslist = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    // This is the only isdownload test in the isSingleEpubc branch. If isdownload
                    // were null, equals would throw; the catch logs the exception and the rows
                    // collected so far are returned.
                    if (cLog.isdownload.equals("1")) {
                        catelogInfoslist.add(cLog);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfoslist;
    }


    /**
     * Returns the subcategory rows whose bookSuperName equals the given bean's getBookSuperName(),
     * converted with + "" so that a null name becomes "null". The cursor is used and closed
     * directly, without the try/finally pattern the other finders use.
     */
    public static List findClassTypes(Context context, ClassificationSuperBean superBean) {
        Cursor cursor = context.getContentResolver().query(classTypeUri, null, "bookSuperName=?", new String[]{superBean.getBookSuperName() + ""}, null);
        List typeList = null;
        if (typeList == null) {
            typeList = new ArrayList();
        }
        while (cursor.moveToNext()) {
            // ClassificationTypeResBeanNew is an inner class, so each row needs a fresh outer
            // ClassificationTypeResBeanInfoNew instance in order to construct it.
            ClassificationTypeResBeanNew info = new ClassificationTypeResBeanInfoNew().new ClassificationTypeResBeanNew();
            info.cursorToBean(cursor);
            typeList.add(info);
        }
        cursor.close();
        return typeList;
    }


    /**
     * insert into db[bookInfo].
     *
     * @param context  context
     * @param bookInfo bookInfo
     */
    public static void insertBook(Context context, BookInfo bookInfo) {
        // Inserts a single row with no check for an existing bookid. If a duplicate results,
        // findBook returns the last matching row its cursor yields.
        context.getContentResolver().insert(bookUri, bookInfo.beanToValues());
    }

    /**
     * update the catelog to db.
     *
     * @param context cont
     * @param catelog catelog
     */
    public static void updateCatelog(Context context, CatelogInfo catelog) {
        try {
            // Every row that matches both bookid and catelogid receives the full set of values
            // from beanToValues. Failures are logged and not rethrown, so callers cannot tell
            // whether the update succeeded.
            context.getContentResolver().update(catelogUri, catelog.beanToValues(), "bookid=? and catelogid=?", new String[]{catelog.bookid, catelog.catelogid});
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * save object into the db.
     * HttpCacheInfo.
     *
     * @param context       context
     * @param httpCacheInfo HttpCacheInfo
     */
    public static synchronized void saveHttpCache(Context context, HttpCacheInfo httpCacheInfo) {
        // Delete-then-insert keyed by url, so each save replaces earlier rows for that url. A null
        // or empty response skips both steps and leaves any older cached row in place. The method
        // is synchronized, so concurrent saves cannot interleave their delete and insert. Any
        // exception ends the call without a report; if it happens after the delete, the url is
        // left without a cached row.
        try {
            if (!TextUtils.isEmpty(httpCacheInfo.response)) {
                ContentResolver cr = context.getContentResolver();
                cr.delete(httpCacheUri, "url=?", new String[]{httpCacheInfo.url});
                cr.insert(httpCacheUri, httpCacheInfo.beanToValues());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Removes every book row with this bookid. Catalog rows for the book remain until
     * deleteCatelogs is called.
     */
    public static void deleteBook(Context context, String bookId) {
        context.getContentResolver().delete(bookUri, "bookid=?", new String[]{bookId});
    }


    /**
     * insert bookinfo.
     *
     * @param context  cpntext
     * @param bookInfo bookInfo
     */
    public static void insertBooks(Context context, List bookInfo) {
        ContentResolver cr = context.getContentResolver();
        // The transaction is opened on the handle from IssDBFactory, while bulkInsert goes through
        // the ContentResolver. If bulkInsert throws, the exception is printed and rethrown,
        // setTransactionSuccessful is skipped, and endTransaction ends the transaction unmarked.
        SQLiteDatabase db = IssDBFactory.getInstance().open();
        db.beginTransaction();
        try {
            // toBookValues casts each element to BookInfo, so a list holding any other type throws
            // ClassCastException here, which goes through the catch below.
            cr.bulkInsert(bookUri, toBookValues(bookInfo));
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            // The try body throws only unchecked exceptions, so Java's precise rethrow lets
            // catch(Exception) rethrow without a throws clause on the method.
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * insert list .
     *
     * @param context context
     * @param catList catList
     */
    public static void insertCatelogs(Context context, ContentValues[] catList) {
        // Passes the prepared values straight to bulkInsert with no lock and no transaction;
        // insertCatelogsSync adds the class lock around this call.
        ContentResolver cr = context.getContentResolver();
        cr.bulkInsert(catelogUri, catList);
    }

    /**
     * Null-tolerant close that logs any failure instead of throwing, so finally blocks can call it
     * on a cursor that was never opened, as findAroundDownloaded does for both of its cursors.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * bookInfos covert to ContentValues[] array.
     *
     * @param bookInfos bookInfos
     * @return ContentValues[] array
     */
    public static ContentValues[] toBookValues(List bookInfos) {
        // The array index matches the list index. An empty list gives a zero-length array.
        ContentValues[] list = new ContentValues[bookInfos.size()];
        for (int i = 0; i < bookInfos.size(); i++) {
            BookInfo bookInfo = (BookInfo) bookInfos.get(i);
            list[i] = bookInfo.beanToValues();
        }
        return list;
    }


    /**
     * Reads every row that matches the bookid and keeps the last one. Example: two rows with the
     * same bookid return the second. Returns null when there is no match or the query throws.
     */
    public static BookInfo findBook(Context context, String bookId) {
        Cursor cursor = null;
        BookInfo bookInfo = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(bookUri, null, "bookid=?", new String[]{bookId + ""}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bookInfo = new BookInfo();
                    bookInfo.cursorToBean(cursor);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return bookInfo;
    }


    /**
     * 查找指定bookId和catelogId章节的上一章
     *
     * @param context   context
     * @param bookId    bookId
     * @param catelogId catelogId
     * @return 上一章，找不到时为null
     */
    public static CatelogInfo findCatelogAndPrevious(Context context, String bookId, String catelogId) {
        // Takes two queries: the first resolves catelogid to a row that carries its id, then
        // findPreviousCatelog uses that id. Returns null when the starting chapter is missing or
        // has no earlier row.
        CatelogInfo catelog = findCatelog(context, bookId, catelogId);
        if (catelog != null) {
            return findPreviousCatelog(context, catelog);
        }
        return null;
    }


    /**
     * Same as findAddedBooks without the bookfrom=1 condition, so it returns every book with
     * isAddBook 2, newest time first.
     */
    public static ArrayList findAllAddedBooks(Context context) {
        ArrayList pendingList = new ArrayList();
        BookInfo bookInfo;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(bookUri, null, "isAddBook=2", null, " time DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bookInfo = new BookInfo();
                    bookInfo.cursorToBean(cursor);
                    pendingList.add(bookInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return pendingList;
    }


    /**
     * 从指定章节开始获取指定数目的未付费章节。
     *
     * @param context  cont
     * @param catelog  catelog
     * @param fileSize 返回的未付费章节数
     * @return 返回的未付费章节列表
     */
    public static ArrayList findUnpaidCatelogs(Context context, CatelogInfo catelog, int fileSize) {
        Cursor cursor = null;
        ArrayList<CatelogInfo> catelogInfoslist = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Matches ispay 0 and isalreadypay 1 from the anchor's _ID onward. With no ORDER BY,
            // which fileSize rows come back is left to the query's own row order. Returns null if
            // the query throws.
            cursor = cr.query(catelogUri, null, "bookid=? and ispay=? and isalreadypay=? and _ID>=? limit " + fileSize,
                    new String[]{catelog.bookid + "", "0", "1", catelog.id + ""}, null);
            catelogInfoslist = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    catelogInfoslist.add(cLog);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfoslist;
    }


    public static void deleteBookInfo(Context context, BookInfo bookInfo) {
        // Only bookInfo.bookid is used; the other fields of the bean play no part in the delete.
        deleteBook(context, bookInfo.bookid);
    }


    public static void updateCatelogByBook(Context context, CatelogInfo catelog) {
        // The selection has only bookid, so every chapter row of the book is overwritten with this
        // one bean's values, catelogid included if beanToValues writes it.
        context.getContentResolver().update(catelogUri, catelog.beanToValues(), "bookid=?", new String[]{catelog.bookid});

    }


    /**
     * Converts every element to ContentValues before opening the transaction, so a
     * ClassCastException from a non-CatelogInfo element is thrown before any write. There is no
     * catch, so a failing bulkInsert propagates after endTransaction runs. Unlike
     * insertCatelogsSync, this method takes no lock.
     */
    public static void insertCatelogList(Context context, List catList) {
        ContentValues[] list = new ContentValues[catList.size()];
        for (int i = 0; i < catList.size(); i++) {
            CatelogInfo catelog = (CatelogInfo) catList.get(i);
            list[i] = catelog.beanToValues();
        }
        ContentResolver cr = context.getContentResolver();
        SQLiteDatabase db = IssDBFactory.getInstance().open();
        db.beginTransaction();
        try {
            cr.bulkInsert(catelogUri, list);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * 查找指定bookId的最后一章数据记录
     *
     * @param context context
     * @param bookId  bookId
     * @return CatelogInfo
     */
    public static CatelogInfo findLastCatelog(Context context, String bookId) {
        CatelogInfo catelogInfo = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Sorting by _ID descending with limit 1 picks the row with the highest _ID.
            // findLastCatelogOrdered sorts by the catelogid column instead, so the two can return
            // different rows.
            cursor = cr.query(catelogUri, null, "bookid=? order by _ID desc limit 1", new String[]{bookId + ""}, null);
            if (cursor != null && cursor.moveToNext()) {
                catelogInfo = new CatelogInfo(null, null);
                catelogInfo.cursorToBean(cursor);
            }
        } catch (Exception e) {
            catelogInfo = null;
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfo;
    }


    /**
     * 查找指定bookId和catelogId章节的下一章
     *
     * @param context   context
     * @param bookId    bookId
     * @param catelogId catelogId
     * @return 下一章，找不到时为null
     */
    public static CatelogInfo findCatelogAndNext(Context context, String bookId, String catelogId) {
        // Mirrors findCatelogAndPrevious: resolve the row by catelogid, then ask findNextCatelog.
        // Returns null at either step when nothing is found.
        CatelogInfo catelog = findCatelog(context, bookId, catelogId);
        if (catelog != null) {
            return findNextCatelog(context, catelog);
        }
        return null;
    }

    /**
     * 查找catelogfrom=1、isdownload=0、isupload=1的目录记录。
     *
     * @param context context
     * @return 目录列表
     */
    public static ArrayList findUploadCatelogs(Context context) {
        Cursor cursor = null;
        ArrayList catelogInfoslist = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Has no bookid condition, so rows from all books that match the three flags are
            // returned. The list stays null if the query throws.
            cursor = cr.query(catelogUri, null, "catelogfrom=? and isdownload=? and isupload=?",
                    new String[]{"1", "0", "1"}, null);
            catelogInfoslist = new ArrayList();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    catelogInfoslist.add(cLog);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfoslist;
    }


    /**
     * update the object[bookInfo] to db.
     *
     * @param cont     cont
     * @param bookInfo bookInfo
     */
    public static void updateBook(Context cont, BookInfo bookInfo) {
        try {
            // Matches on bookid only, so every duplicate row for that book receives the same
            // values. Failures are logged and swallowed.
            cont.getContentResolver().update(bookUri, bookInfo.beanToValues(), "bookid=?", new String[]{bookInfo.bookid});
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }


    public static ArrayList findPayDownloadCatelogs(Context context, CatelogInfo catelog) {
        Cursor cursor = null;
        ArrayList catelogInfoslist = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // The six arguments bind in order: bookid, anchor _ID, ispay 0 with isalreadypay 0, or
            // ispay 1, then isdownload 1. The OR group is parenthesised so that the bookid, _ID
            // and isdownload conditions apply to both branches. There is no limit, so everything
            // from the anchor to the end of the book is returned.
            cursor = cr.query(catelogUri, null, "bookid=? and _ID>=?"
                            + " and ((ispay=? and isalreadypay=?) or ispay=?) " + " and isdownload=? order by _ID asc ",
                    new String[]{catelog.bookid + "", catelog.id + "", "0", "0", "1", "1"}, null);
            catelogInfoslist = new ArrayList();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    // Repeats the isdownload=1 test the query already applies, as a row-level
                    // check on the bean.
                    if (cLog.isdownload.equals("1")) {
                        catelogInfoslist.add(cLog);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfoslist;
    }


    /**
     * 获取指定书籍已下载的未付费章节。
     *
     * @param context cont
     * @param catelog catelog
     * @param limit   目录个数
     * @return 已下载未付费章节列表
     */
    public static ArrayList findDownloadedUnpaid(Context context, CatelogInfo catelog, int limit) {
        Cursor cursor = null;
        ArrayList<CatelogInfo> catelogInfoslist = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Same query as findUnpaidCatelogs; the isdownload filter runs in Java after the
            // limit. Example: limit 3 and rows whose isdownload values are "1", "0", "1" return
            // two chapters, even if more downloaded rows lie beyond the window.
            cursor = cr.query(catelogUri, null, "bookid=? and ispay=? and isalreadypay=? and _ID>=? limit " + limit,
                    new String[]{catelog.bookid + "", "0", "1", catelog.id + ""}, null);
            catelogInfoslist = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    if (cLog.isdownload.equals("1")) {
                        catelogInfoslist.add(cLog);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfoslist;
    }


    public static void insertCatelogsSync(Context context, List catList) {
        // Both the conversion and the bulkInsert run under the DbUtils class lock, which
        // insertChannels and the synchronized saveHttpCache share, so these writes run one at a
        // time.
        synchronized (DbUtils.class) {
            ContentValues[] list = new ContentValues[catList.size()];
            for (int i = 0; i < catList.size(); i++) {
                CatelogInfo catelog = (CatelogInfo) catList.get(i);
                list[i] = catelog.beanToValues();
            }
            insertCatelogs(context, list);
        }
    }


    /**
     * 获取指定bookId和errType的未读章节数目。
     *
     * @param context cont
     * @param bookId  bookid
     * @param type    errType
     * @return count
     */
    public static int countUnread(Context context, String bookId, String type) {
        // Returns 0 without querying when context is null or bookId is empty, and also when the
        // query fails. The seven arguments bind in order: bookid, catelogfrom 0, isdownload 0,
        // isread 0, ispay 0, isalreadypay 1, errType = type. Only cursor.getCount() is used, so no
        // row is turned into a bean.
        int unreadCount = 0;
        Cursor cursor = null;
        if (context != null && !TextUtils.isEmpty(bookId)) {
            ContentResolver cr = context.getContentResolver();
            try {
                cursor = cr.query(catelogUri, null, "bookid=? and catelogfrom=? and isdownload=? and isread=? and ispay=? and isalreadypay=? and errType=?",
                        new String[]{bookId + "", "0", "0", "0", "0", "1", type}, null);
                if (cursor != null) {
                    unreadCount = cursor.getCount();
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            } finally {
                closeCursor(cursor);
            }
        }
        return unreadCount;
    }


    public static CatelogInfo findPreviousCatelog(Context context, CatelogInfo catelog) {
        Cursor cursor = null;
        CatelogInfo catelogInfo = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Sorting descending with limit 1 on _ID<anchor gives the nearest earlier row.
            // Example: rows 3, 5 and 8 with anchor 8 return 5. Returns null for the book's first
            // row.
            cursor = cr.query(catelogUri, null, "bookid=? and _ID<? order by _ID desc limit 1",
                    new String[]{catelog.bookid + "", catelog.id + ""}, null);
            if (cursor != null && cursor.moveToNext()) {
                catelogInfo = new CatelogInfo(null, null);
                catelogInfo.cursorToBean(cursor);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfo;
    }


    public static CatelogInfo findFirstCatelog(Context context, String bookId) {
        Cursor cursor = null;
        CatelogInfo catelogInfo = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // With no ORDER BY, this is the first row the query returns for the book.
            // findFirstCatelogOrdered sorts by catelogid.
            cursor = cr.query(catelogUri, null, "bookid=? limit 1", new String[]{bookId + ""}, null);
            if (cursor != null && cursor.moveToNext()) {
                catelogInfo = new CatelogInfo(null, null);
                catelogInfo.cursorToBean(cursor);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfo;
    }


    /**
     * 返回未读章节
     *
     * @param context  context
     * @param bookInfo bookInfo
     * @return 未读章节列表
     */
    public static ArrayList findUnreadCatelogs(Context context, BookInfo bookInfo) {
        // Returns null without querying when bookInfo is null, its bookid is empty or context is
        // null, and also when the query throws. Otherwise it returns a list, which may be empty.
        // The filter is countDownloadable's selection, so the list size matches that count when no
        // rows change between the two calls.
        Cursor cursor = null;
        ArrayList<CatelogInfo> catelogInfoslist = null;
        if (bookInfo != null) {
            String bookId = bookInfo.bookid;
            if (!TextUtils.isEmpty(bookId)) {
                if (context != null) {
                    ContentResolver cr = context.getContentResolver();
                    try {
                        cursor = cr.query(catelogUri, null, "bookid=? and catelogfrom=? and isdownload=? and isread=? and ispay=? and isalreadypay=?",
                                new String[]{bookId + "", "0", "0", "0", "0", "1"}, null);
                        catelogInfoslist = new ArrayList<>();
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                CatelogInfo cLog = new CatelogInfo(null, null);
                                cLog.cursorToBean(cursor);
                                catelogInfoslist.add(cLog);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    } finally {
                        closeCursor(cursor);
                    }
                }
            }
        }
        return catelogInfoslist;
    }

    /**
     * find channels ordered by channelTypeNo.
     *
     * @param context context
     */
    public static List findChannels(Context context) {
        Cursor cursor = null;
        List channelList = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // A null selection reads every channel row, sorted by channelTypeNo ascending. Returns
            // null only if the query throws before the list is created.
            cursor = cr.query(channelUri, null, null, null, "channelTypeNo asc");
            channelList = new ArrayList();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Channel info = new ChannelTypeResBeanInfo().new Channel();
                    info.cursorToBean(cursor);
                    channelList.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return channelList;
    }


    /**
     * db添加频道
     * insert channels.
     *
     * @param context  context
     * @param channels channels
     */
    public static void insertChannels(Context context, List channels) {
        // Holds the class lock for conversion and insert. Rows are only added, so existing channel
        // rows remain unless deleted elsewhere.
        synchronized (DbUtils.class) {
            long currentTimeMillis = System.currentTimeMillis();
            // channels.toString() puts the whole list into the debug log, and the second log line
            // reports elapsed milliseconds measured from currentTimeMillis.
            LogUtil.logDebug("DbUtils执行频道数据批量插入开始,数据:" + channels.toString());

            ContentResolver cr = context.getContentResolver();
            ContentValues[] list = new ContentValues[channels.size()];
            for (int i = 0; i < channels.size(); i++) {
                Channel catelog = (Channel) channels.get(i);
                list[i] = catelog.beanToValues();
            }
            cr.bulkInsert(channelUri, list);

            LogUtil.logDebug("DbUtils执行频道数据批量插入结束,耗费时间:" + (System.currentTimeMillis() - currentTimeMillis) + "ml");
        }
    }

    public static CatelogInfo findNextCatelog(Context context, CatelogInfo catelog) {
        Cursor cursor = null;
        CatelogInfo catelogInfo = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Takes the first row the query returns among those with a larger _ID. There is no
            // ORDER BY here, unlike the descending sort in findPreviousCatelog.
            cursor = cr.query(catelogUri, null, "bookid=? and _ID>? limit 1", new String[]{catelog.bookid + "", catelog.id + ""}, null);
            if (cursor != null && cursor.moveToNext()) {
                catelogInfo = new CatelogInfo(null, null);
                catelogInfo.cursorToBean(cursor);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfo;
    }


    public static ArrayList findCatelogsByBook(Context context, String bookId) {
        Cursor cursor = null;
        // The list is created before the query, so the method returns an empty list rather than
        // null when the query fails or finds nothing.
        ArrayList<CatelogInfo> catelogInfoslist = new ArrayList<>();
        CatelogInfo cLog = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(catelogUri, null, "bookid=?", new String[]{bookId + ""}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    catelogInfoslist.add(cLog);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfoslist;
    }


    public static void deleteClassTypes(Context context) {
        // A null where clause deletes every subcategory row. insertClassTypes is then called to
        // refill the table.
        context.getContentResolver().delete(classTypeUri, null, null);
    }


    public static void insertClassTypes(Context context, List classList) {
        ContentResolver cr = context.getContentResolver();
        // Inserts one row per call with no transaction, so a failure partway leaves the rows
        // inserted before it in the table.
        for (int i = 0; i < classList.size(); i++) {
            ClassificationTypeResBeanNew info = (ClassificationTypeResBeanNew) classList.get(i);
            cr.insert(classTypeUri, info.beanToValues());
        }
    }


    public static ArrayList findChangeList(Context context) {
        // Reads all change-list rows in query order. The cursor is used without a null check and
        // closed without a finally block.
        Cursor cursor = context.getContentResolver().query(changeListUri, null, null, null, null);
        ArrayList typeList = new ArrayList();
        while (cursor.moveToNext()) {
            ChangeListBean info = new ClassificationTypeResBeanInfoNew().new ChangeListBean();
            info.cursorToBean(cursor);
            typeList.add(info);
        }
        cursor.close();
        return typeList;
    }

    /**
     * 当前章及之后、再加上当前章之前的已下载章节
     */
    public static ArrayList findAroundDownloaded(Context context, CatelogInfo catelog) {
        Cursor cursorAfter = null;
        Cursor cursorBefore = null;
        ArrayList<CatelogInfo> catelogInfoslist = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // The first query takes downloaded rows from the anchor onward, the second those
            // before it, each in ascending _ID order. The after-rows are added first, so the
            // result is not in overall _ID order. Example: anchor 5 with downloaded rows 2, 4, 5
            // and 7 gives 5, 7, 2, 4.
            cursorAfter = cr.query(catelogUri, null, "bookid=? and _ID>=?"
                            + "  and isdownload=? order by _ID asc ",
                    new String[]{catelog.bookid + "", catelog.id + "", "1"}, null);


            cursorBefore = cr.query(catelogUri, null, "bookid=? and _ID<?"
                            + "  and isdownload=? order by _ID asc ",
                    new String[]{catelog.bookid + "", catelog.id + "", "1"}, null);

            catelogInfoslist = new ArrayList<>();
            if (cursorAfter != null) {
                while (cursorAfter.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursorAfter);
                    catelogInfoslist.add(cLog);
                }
            }
            if (cursorBefore != null) {
                while (cursorBefore.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursorBefore);
                    catelogInfoslist.add(cLog);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursorAfter);
            closeCursor(cursorBefore);
        }
        return catelogInfoslist;
    }


    /**
     * Keys each chapter by catelogid; when two rows share a catelogid, the later row replaces the
     * earlier one in the map. Returns null when the cursor is null (the finally block still runs)
     * or when the query throws before the map exists.
     */
    public static HashMap findCatelogMap(Context context, String bookId) {
        HashMap hashMap = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(catelogUri, null, "bookid=?", new String[]{bookId + ""}, null);
            if (cursor == null) {
                return null;
            }
            hashMap = new HashMap();
            while (cursor.moveToNext()) {
                CatelogInfo cLog = new CatelogInfo(null, null);
                cLog.cursorToBean(cursor);
                hashMap.put(cLog.catelogid, cLog);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return hashMap;
    }


    public static void insertClassSupers(Context context, List classList) {
        ContentResolver cr = context.getContentResolver();
        // Inserts one row per call with no transaction, the same pattern as insertClassTypes and
        // insertChangeList.
        for (int i = 0; i < classList.size(); i++) {
            ClassificationSuperBean info = (ClassificationSuperBean) classList.get(i);
            cr.insert(classSuperUri, info.beanToValues());
        }
    }


    /**
     * 已下载付费章节
     */
    public static ArrayList findPaidDownloaded(Context context, String bookId) {
        Cursor cursor = null;
        ArrayList<CatelogInfo> catelogInfoslist = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Matches ispay 1 and isdownload 1 over the whole book with no _ID window and no
            // ordering. Returns null if the query throws.
            cursor = cr.query(catelogUri, null, "bookid=? and ispay=? and isdownload=?", new String[]{bookId + "", "1", "1"}, null);
            catelogInfoslist = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    catelogInfoslist.add(cLog);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfoslist;
    }


    public static void deleteChangeList(Context context) {
        // Empties the change-list table; insertChangeList refills it row by row.
        context.getContentResolver().delete(changeListUri, null, null);
    }


    public static void insertChangeList(Context context, List changeList) {
        ContentResolver cr = context.getContentResolver();
        for (int i = 0; i < changeList.size(); i++) {
            ChangeListBean info = (ChangeListBean) changeList.get(i);
            cr.insert(changeListUri, info.beanToValues());
        }
    }


    public static void deleteClassSupers(Context context) {
        context.getContentResolver().delete(classSuperUri, null, null);
    }


    /**
     * 指定书籍在目录表中是否没有记录
     *
     * @param context context
     * @param bookId  bookId
     * @return 没有目录记录或参数无效时为true
     */
    public static boolean hasNoCatelog(Context context, String bookId) {
        // Invalid arguments count as having no catalog. There is no catch, so a query exception
        // propagates to the caller after the finally block closes the cursor. With limit 1 the
        // count is only 0 or 1.
        if (context == null || TextUtils.isEmpty(bookId)) {
            return true;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = cr.query(catelogUri, null, "bookid=? limit 1", new String[]{bookId}, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } finally {
            closeCursor(cursor);
        }
        return count <= 0;
    }


    /**
     * 查找指定bookId按catelogid升序的第一章目录。
     *
     * @param context context
     * @param bookId  bookId
     * @return CatelogInfo
     */
    public static CatelogInfo findFirstCatelogOrdered(Context context, String bookId) {
        Cursor cursor = null;
        CatelogInfo catelog = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // bookId is passed without + "", unlike most finders here, so a null bookId reaches
            // the query as a null bind argument. The row is ordered by the catelogid column, not
            // by _ID.
            cursor = cr.query(catelogUri, null, "bookid=? order by catelogid asc limit 1", new String[]{bookId}, null);
            if (cursor != null && cursor.moveToNext()) {
                catelog = new CatelogInfo(null, null);
                catelog.cursorToBean(cursor);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelog;

    }


    public static List findClassSupers(Context context) {
        // Reads every top-level category row in query order, creating a fresh outer
        // ClassificationTypeResBeanInfoNew for each inner bean. There is no try/finally, so an
        // exception thrown while reading skips cursor.close().
        Cursor cursor = context.getContentResolver().query(classSuperUri, null, null, null, null);

        List typeList = null;
        if (typeList == null) {
            typeList = new ArrayList();
        }
        while (cursor.moveToNext()) {
            ClassificationSuperBean info = new ClassificationTypeResBeanInfoNew().new ClassificationSuperBean();
            info.cursorToBean(cursor);
            typeList.add(info);
        }
        cursor.close();
        return typeList;

    }


    /**
     * 查找指定bookId按catelogid降序的第一章目录，即最后一章。
     *
     * @param context context
     * @param bookId  bookId
     * @return CatelogInfo
     */
    public static CatelogInfo findLastCatelogOrdered(Context context, String bookId) {
        Cursor cursor = null;
        CatelogInfo catelog = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // The descending catelogid sort with limit 1 returns the row with the greatest
            // catelogid column value, which can differ from findLastCatelog's highest _ID.
            cursor = cr.query(catelogUri, null, "bookid=? order by catelogid desc limit 1", new String[]{bookId}, null);
            if (cursor != null && cursor.moveToNext()) {
                catelog = new CatelogInfo(null, null);
                catelog.cursorToBean(cursor);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelog;

    }

    /**
     * 获取指定bookId的可下载章节数目。
     *
     * @param context cont
     * @param bookId  bookid
     * @return count count
     */
    public static int countDownloadable(Context context, String bookId) {
        int downloadableCount = 0;
        Cursor cursor = null;
        if (context != null && !TextUtils.isEmpty(bookId)) {
            ContentResolver cr = context.getContentResolver();
            try {
                // Same selection as countUnread without the errType condition, so for the same
                // book this count is at least as large as any countUnread result. Returns 0 for a
                // null context, an empty bookId or a failed query.
                cursor = cr.query(catelogUri, null, "bookid=? and catelogfrom=? and isdownload=? and isread=? and ispay=? and isalreadypay=?",
                        new String[]{bookId + "", "0", "0", "0", "0", "1"}, null);
                if (cursor != null) {
                    downloadableCount = cursor.getCount();
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            } finally {
                closeCursor(cursor);
            }
        }
        return downloadableCount;
    }


    /**
     * 查找指定bookId第一个ispay=0、isalreadypay=1、isread=0、isdownload=0的章节。
     *
     * @param context context
     * @param bookId  bookId
     * @return CatelogInfo
     */
    public static CatelogInfo findUnreadDownloaded(Context context, String bookId) {
        Cursor cursor = null;
        CatelogInfo catelog = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Matches ispay 0, isalreadypay 1, isread 0 and isdownload 0, and takes the first row
            // returned. There is no ORDER BY, so the choice follows the query's row order.
            cursor = cr.query(catelogUri, null, "bookid=? and ispay=? and isalreadypay=? and isread=? and isdownload=? limit 1",
                    new String[]{bookId + "", "0", "1", "0", "0"}, null);
            if (cursor != null && cursor.moveToNext()) {
                catelog = new CatelogInfo(null, null);
                catelog.cursorToBean(cursor);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelog;
    }


    /**
     * 查找指定bookid的ispay=0、isalreadypay=0、ispayupload=1的章节目录
     *
     * @param context context
     * @param bookId  bookId
     * @return 章节列表
     */
    public static ArrayList findUnpaidUploadCatelogs(Context context, String bookId) {
        Cursor cursor = null;
        ArrayList<CatelogInfo> catelogInfoslist = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Matches ispay 0, isalreadypay 0 and ispayupload 1 across the whole book. The list
            // stays null if the query throws.
            cursor = cr.query(catelogUri, null, "bookid=? and ispay=? and isalreadypay=? and ispayupload=?",
                    new String[]{bookId + "", "0", "0", "1"}, null);
            catelogInfoslist = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CatelogInfo cLog = new CatelogInfo(null, null);
                    cLog.cursorToBean(cursor);
                    catelogInfoslist.add(cLog);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return catelogInfoslist;
    }


    /**
     * delete catelogs from catelog db.
     *
     * @param context context
     * @param bookid  bookid
     */
    public static void deleteCatelogs(Context context, String bookid) {
        // Removes every catalog row for the book; a null bookid becomes the string "null" through
        // + "".
        context.getContentResolver().delete(catelogUri, "bookid=?", new String[]{bookid + ""});
    }


    /**
     * get the HttpCacheInfo obj from cache db use the key url.
     *
     * @param context context
     * @param url     url
     * @return HttpCacheInfo
     */
    public static HttpCacheInfo findHttpCache(Context context, String url) {

        Cursor cursor = null;
        HttpCacheInfo cacheInfo = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // Reads every row for the url and keeps the last one. Because saveHttpCache deletes
            // before inserting, at most one row is expected when all saves go through it. Returns
            // null when nothing is cached or the query fails.
            cursor = cr.query(httpCacheUri, null, "url=? ", new String[]{url + ""}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    cacheInfo = new HttpCacheInfo();
                    cacheInfo.cursorToBean(cursor);
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            closeCursor(cursor);
        }
        return cacheInfo;
    }


}
