package com.tormedex.bean;

import com.iss.bean.BaseBean;

import java.io.Serializable;

/**
 * 章节错误
 */
public class ChapterErrorBeanInfo extends BaseBean {
    public String bookid;
    public String catelogid;
    public String errType;

    public String getBookid() {
        return bookid;
    }

    public String getCatelogid() {
        return catelogid;
    }

    public String getErrType() {
        return errType;
    }
}
