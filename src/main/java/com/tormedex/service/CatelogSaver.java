package com.tormedex.service;

import android.content.Context;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.BookInfoResBeanInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存服务器返回的图书和目录
 */
public class CatelogSaver {

    /**
     * @param chapters 服务器目录（ChapterInfo）
     * @param detail   图书详情
     * @param addBook  图书不在数据库时加入
     * @param done     保存后执行，可为null
     */
    public static void save(Context context, List chapters, BookInfoResBeanInfo.BookDetailInfoResBean detail, boolean addBook, Runnable done) {
        String bookId = detail.getBookId();
        BookInfo book = DbUtils.findBook(context, bookId);
        if (book == null && addBook) {
            book = new BookInfo();
            book.bookid = bookId;
            book.bookname = detail.getBookName();
            book.author = detail.getAuthor();
            book.coverurl = detail.getCoverWap();
            book.marketId = detail.getMarketId();
            book.isdefautbook = 1;
            book.time = System.currentTimeMillis();
            book.setRechargeParams(detail.getPayWay(), detail.getSourceFrom());
            DbUtils.insertBook(context, book);
        }
        ArrayList<CatelogInfo> added = new ArrayList<>();
        for (Object o : chapters) {
            BookInfoResBeanInfo.ChapterInfo chapter = (BookInfoResBeanInfo.ChapterInfo) o;
            if (DbUtils.findCatelog(context, bookId, chapter.getChapterId()) == null) {
                CatelogInfo catelog = new CatelogInfo(bookId, chapter.getChapterId());
                catelog.catelogname = chapter.getChapterName();
                catelog.isdownload = "1";
                catelog.isread = "1";
                catelog.ispay = "0".equals(chapter.getIsCharge()) ? "1" : "0";
                catelog.isalreadypay = "1";
                catelog.catelogfrom = "0";
                added.add(catelog);
            }
        }
        if (!added.isEmpty()) {
            DbUtils.insertCatelogList(context, added);
        }
        if (done != null) {
            done.run();
        }
    }
}
