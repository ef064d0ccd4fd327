/*
 * Converts between the database BookInfo and CatelogInfo and the AkBookInfo and AkChapterInfo
 * objects, giving null for null input.
 */
package cn.tormedex.sdk;

import android.content.Context;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.util.DbUtils;

/**
 * sdk 和阅读的转换类， 主要是单体
 */
public class UtilAk {

    /**
     * sdk AkBookInfo转换为数据库，BookInfo 供阅读获取所有的内容信息
     *
     * @return 书籍info
     */
    protected static BookInfo akToBookinfo(Context context, AkBookInfo akBookInfo) {
        BookInfo bookinfo = null;
        if (akBookInfo != null) {
            // Starts from the stored row, so fields that AkBookInfo lacks keep their database
            // values; only author, cover URL, current chapter and name are overwritten.
            bookinfo = DbUtils.findBook(context, akBookInfo.bookId);
            bookinfo.author = akBookInfo.author;
            bookinfo.coverurl = akBookInfo.bookCoverUrl;
            bookinfo.currentCatelogId = akBookInfo.cId;
            bookinfo.bookname = akBookInfo.bookName;
        }

        return bookinfo;
    }

    /**
     * 数据库，BookInfo到 AkBookInfo的转换
     *
     * @param bookinfo 需要转换的info
     * @return AkBookInfo
     */
    public static AkBookInfo bookinfoToAk(BookInfo bookinfo) {
        AkBookInfo akBookInfo = null;
        if (bookinfo != null) {
            akBookInfo = new AkBookInfo();
            akBookInfo.author = bookinfo.author;
            akBookInfo.bookCoverUrl = bookinfo.coverurl;
            akBookInfo.bookId = bookinfo.bookid;
            akBookInfo.cId = bookinfo.currentCatelogId;
            akBookInfo.bookName = bookinfo.bookname;
            // bookType and publish are the same fixed values for every converted book.
            akBookInfo.bookType = 1;
            akBookInfo.publish = "未知";
        }
        return akBookInfo;
    }

    /**
     * 数据库，CatelogInfo到AkChapterInfo的转换
     *
     * @return AkChapterInfo
     */
    protected static AkChapterInfo toAkChepterInfo(CatelogInfo catelog) {
        AkChapterInfo akChapterInfo = null;
        if (catelog != null) {
            akChapterInfo = new AkChapterInfo();
            akChapterInfo.chapterId = catelog.catelogid;
            akChapterInfo.chapterName = catelog.catelogname;

            // If ispay is set and not "0", payStatus is 0; otherwise an isalreadypay of "0" gives
            // 1, and anything else, including null, gives 2. For example, ispay "1" gives 0, and
            // ispay "0" with isalreadypay "0" gives 1.
            if (catelog.ispay != null && !"0".equals(catelog.ispay)) {
                akChapterInfo.payStatus = 0;
            } else if (catelog.isalreadypay != null && "0".equals(catelog.isalreadypay)) {
                akChapterInfo.payStatus = 1;
            } else {
                akChapterInfo.payStatus = 2;
            }

        }

        return akChapterInfo;
    }
}
