package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 看了又看
 */
public class BookListGoLookResBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public List<BookListByTypeResBeanInfo.BookListByTypeResBean> bookList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<BookListByTypeResBeanInfo.BookListByTypeResBean> getBookList() {
        return bookList;
    }
}
