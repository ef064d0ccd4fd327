package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 图书详情（call 157）
 */
public class BookInfoResBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public BookInfoResBean bookInfoBean;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public BookInfoResBean getBookInfoBean() {
        return bookInfoBean;
    }

    public static class BookInfoResBean implements Serializable {
        public BookDetailInfoResBean bookDetailInfoResBean;
        public List<ChapterInfo> chapterList;
        public List<CommentInfoBean> commentList;

        public BookDetailInfoResBean getBookDetailInfoResBean() {
            return bookDetailInfoResBean;
        }

        public List<ChapterInfo> getChapterList() {
            return chapterList;
        }

        public List<CommentInfoBean> getCommentList() {
            return commentList;
        }
    }

    public static class BookDetailInfoResBean implements Serializable {
        public String bookId;
        public String bookName;
        public String author;
        public String coverWap;
        public String introduction;
        public String payWay;
        public String sourceFrom;
        public String marketId;
        public String marketStatus;
        public String totalChapterNum;
        public String price;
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

        public String getPayWay() {
            return payWay;
        }

        public String getSourceFrom() {
            return sourceFrom;
        }

        public String getMarketId() {
            return marketId;
        }

        public String getMarketStatus() {
            return marketStatus;
        }

        public String getTotalChapterNum() {
            return totalChapterNum;
        }

        public String getPrice() {
            return price;
        }

        public String getStatus() {
            return status;
        }
    }

    public static class ChapterInfo implements Serializable {
        public String chapterId;
        public String chapterName;
        public String isCharge;
        public boolean loadMore;

        public String getChapterId() {
            return chapterId;
        }

        public String getChapterName() {
            return chapterName;
        }

        public String getIsCharge() {
            return isCharge;
        }

        public boolean isLoadMore() {
            return loadMore;
        }
    }

    public static class CommentInfoBean implements Serializable {
        public String person;
        public String bookComment;
        public boolean loadMore;

        public String getPerson() {
            return person;
        }

        public String getBookComment() {
            return bookComment;
        }

        public boolean isLoadMore() {
            return loadMore;
        }
    }

    public static class CommentResBeanInfo implements Serializable {
        public PublicResBean publicBean;
        public List<CommentInfoBean> commentList;

        public PublicResBean getPublicBean() {
            return publicBean;
        }

        public List<CommentInfoBean> getCommentList() {
            return commentList;
        }
    }

    public static class ChapterInfoResBeanInfo implements Serializable {
        public PublicResBean publicBean;
        public List<ChapterInfo> chapterInfoList;

        public PublicResBean getPublicBean() {
            return publicBean;
        }

        public List<ChapterInfo> getChapterInfoList() {
            return chapterInfoList;
        }
    }
}
