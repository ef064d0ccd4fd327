package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 排行榜（call 160）
 */
public class RankTopResBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public List<RankBeanInfo> rankList;
    public List<RankHotBeanInfo> rankHotList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<RankBeanInfo> getRankList() {
        return rankList;
    }

    public List<RankHotBeanInfo> getRankHotList() {
        return rankHotList;
    }

    public static class RankBeanInfo implements Serializable {
        public String rankSupertName;
        public List<RankTopDetail> rankTopDetailList;

        public String getRankSupertName() {
            return rankSupertName;
        }

        public List<RankTopDetail> getRankTopDetailList() {
            return rankTopDetailList;
        }
    }

    public static class RankTopDetail implements Serializable {
        public String rankId;
        public String rankName;
        public String imgIcon;
        public List<RecommendBookBean> recommendList;

        public String getRankId() {
            return rankId;
        }

        public String getRankName() {
            return rankName;
        }

        public String getImgIcon() {
            return imgIcon;
        }

        public List<RecommendBookBean> getRecommendList() {
            return recommendList;
        }
    }

    public static class RecommendBookBean implements Serializable {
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

    public static class RankHotBeanInfo implements Serializable {
        public String rankHotId;
        public String rankHotName;

        public String getRankHotId() {
            return rankHotId;
        }

        public String getRankHotName() {
            return rankHotName;
        }
    }
}
