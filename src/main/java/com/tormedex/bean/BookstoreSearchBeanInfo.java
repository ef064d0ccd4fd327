package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 搜索热词（call 165）
 */
public class BookstoreSearchBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public List<SearchBookBeanInfo> hotList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<SearchBookBeanInfo> getHotList() {
        return hotList;
    }

    public static class SearchBookBeanInfo implements Serializable {
        public String bookId;
        public String bookName;
        public String author;

        public String getBookId() {
            return bookId;
        }

        public String getBookName() {
            return bookName;
        }

        public String getAuthor() {
            return author;
        }
    }
}
