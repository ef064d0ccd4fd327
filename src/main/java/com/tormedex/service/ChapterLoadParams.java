package com.tormedex.service;

import com.tormedex.bean.BookInfo;

/**
 * 章节加载参数
 */
public class ChapterLoadParams {
    /** 1 下一章，2 上一章，3 指定章节 */
    public final String source;
    public final BookInfo bookInfo;

    public ChapterLoadParams(String source, BookInfo bookInfo) {
        this.source = source;
        this.bookInfo = bookInfo;
    }
}
