package cn.tormedex.sdk;

import java.io.Serializable;

/**
 * 书城图书信息，阅读器使用：图书和当前章节（含章节内容）
 */
public class AkBookInfo implements Serializable {
    public String bookId;
    public String bookName;
    public String author;
    public String bookCoverUrl;
    /** 当前章节id */
    public String cId;
    /** 当前章节名 */
    public String cName;
    /** 当前章节内容 */
    public String cContent;
    public int bookType;
    public String publish;
}
