package com.tormedex.activity.reader;

import com.iss.bean.BaseBean;

/**
 * 书签（数据库一行）
 */
public class BookMark extends BaseBean {
    public String bookid;
    public String catelogid;
    public String content;
    public long time;
}
