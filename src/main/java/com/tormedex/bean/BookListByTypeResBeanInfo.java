package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 分类图书列表（call 161, 167）
 */
public class BookListByTypeResBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public List<BookListByTypeResBean> bookList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<BookListByTypeResBean> getBookList() {
        return bookList;
    }

    public static class BookListByTypeResBean implements Serializable {
        public String bookId;
        public String bookName;
        public String author;
        public String coverWap;
        public String introduction;

        public String getBookId() {
            return bookId;
        }

        public String getBookName() {
            return bookName;
        }

        public String getAuthor() {
            return author;
        }

        public String getCoverWap() {
            return coverWap;
        }

        public String getIntroduction() {
            return introduction;
        }
    }
}
