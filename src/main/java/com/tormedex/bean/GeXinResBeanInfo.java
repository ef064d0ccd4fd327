package com.tormedex.bean;


import java.io.Serializable;

/**
 * 推送信息
 */
public class GeXinResBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public String title;
    public String content;
    public String url;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
