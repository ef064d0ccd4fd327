package com.tormedex.service;

import android.content.Context;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.util.DbUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 章节文件的存放
 */
public class ChapterDataHelper {

    public static File booksDir(Context context) {
        return new File(context.getFilesDir(), "tormedex/books");
    }

    /**
     * 把章节内容写入文件并标记为已下载、无需付费
     */
    public static void saveContent(Context context, CatelogInfo catelog, String content) throws Exception {
        File dir = new File(booksDir(context), catelog.bookid);
        dir.mkdirs();
        File file = new File(dir, catelog.catelogid + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        CatelogInfo update = new CatelogInfo(catelog.bookid, catelog.catelogid);
        update.path = file.getAbsolutePath();
        update.isdownload = "0";
        update.ispay = "0";
        DbUtils.updateCatelog(context, update);
        catelog.path = update.path;
        catelog.isdownload = "0";
        catelog.ispay = "0";
    }

    /**
     * 更新图书的最近阅读时间
     */
    public static void updateBook(Context context, String bookId) {
        BookInfo book = new BookInfo();
        book.bookid = bookId;
        book.time = System.currentTimeMillis();
        DbUtils.updateBook(context, book);
    }
}
