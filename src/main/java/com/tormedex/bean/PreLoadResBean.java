package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 章节付费状态与内容（call 113, 171）
 */
public class PreLoadResBean implements Serializable {
    public PublicResBean publicBean;
    public List<PreLoadChapter> chapterList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<PreLoadChapter> getChapterList() {
        return chapterList;
    }

    public static class PreLoadChapter implements Serializable {
        public String chapterId;
        public String chapterName;
        public String ispay;
        public String content;

        public String getChapterId() {
            return chapterId;
        }

        public String getChapterName() {
            return chapterName;
        }

        public String getIspay() {
            return ispay;
        }

        public String getContent() {
            return content;
        }
    }
}
