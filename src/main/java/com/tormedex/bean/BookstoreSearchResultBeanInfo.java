package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 搜索结果（call 169）
 */
public class BookstoreSearchResultBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public String totalNum;
    public List<SearchBookBean> searchList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public String getTotalNum() {
        return totalNum;
    }

    public List<SearchBookBean> getSearchList() {
        return searchList;
    }

    public static class SearchBookBean implements Serializable {
        public String bookId;
        public String bookName;
        public String author;
        public String coverWap;
        public String introduction;
        public String status;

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

        public String getStatus() {
            return status;
        }
    }
}
