package com.tormedex.bean;


import java.io.Serializable;

/**
 * 注册结果
 */
public class RegisterBean implements Serializable {
    public PublicResBean publicBean;
    public String userId;
    public String channelFee;
    public String basicUrl;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannelFee() {
        return channelFee;
    }

    public String getBasicUrl() {
        return basicUrl;
    }
}
