package com.tormedex.bean;

import android.database.Cursor;

import com.iss.bean.BaseBean;

import java.io.File;

/**
 * 章节目录（数据库一行）
 */
public class CatelogInfo extends BaseBean {
    /** 数据库行号 */
    public int id;
    public String bookid;
    public String catelogid;
    public String catelogname;
    /** 0 已下载，1 未下载，-1 下载中 */
    public String isdownload;
    public String preIsdownload;
    /** 章节文件 */
    public String path;
    public String isread;
    /** 0 无需付费，1 需付费 */
    public String ispay;
    /** 0 已付费 */
    public String isalreadypay;
    public String ispayupload;
    public String isupload;
    public String catelogfrom;
    public String errType;

    public CatelogInfo(String bookid, String catelogid) {
        this.bookid = bookid;
        this.catelogid = catelogid;
    }

    @Override
    public Object cursorToBean(Cursor cursor) {
        super.cursorToBean(cursor);
        int col = cursor.getColumnIndex("_id");
        if (col >= 0) {
            id = cursor.getInt(col);
        }
        return this;
    }

    /**
     * 章节内容已下载到本地
     */
    public boolean isAvailable() {
        return "0".equals(isdownload) && path != null && new File(path).exists();
    }
}
