package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 书架图书更新（call 114）
 */
public class ShelfBookUpdateBean implements Serializable {
    public PublicResBean publicBean;
    public List<ShelfBookStatus> shelfBookStatusList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<ShelfBookStatus> getShelfBookStatusList() {
        return shelfBookStatusList;
    }

    public static class ShelfBookStatus implements Serializable {
        public String bookid;
        public int newChapter;
        public int marketStatus;
        public String marketId;

        public String getBookid() {
            return bookid;
        }

        public int getNewChapter() {
            return newChapter;
        }

        public int getMarketStatus() {
            return marketStatus;
        }

        public String getMarketId() {
            return marketId;
        }
    }
}
