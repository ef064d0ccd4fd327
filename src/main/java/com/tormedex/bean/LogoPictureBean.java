package com.tormedex.bean;


import java.io.Serializable;

/**
 * 支付配置（call 103）
 */
public class LogoPictureBean implements Serializable {
    public PublicResBean publicBean;
    public String imgUrl;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
