package cn.tormedex.sdk;

import java.io.Serializable;

/**
 * 章节信息
 */
public class AkChapterInfo implements Serializable {
    public String chapterId;
    public String chapterName;
    /** 0 需付费，1 已付费，2 免费 */
    public int payStatus;
}
