package com.tormedex.bean;


import java.io.Serializable;

/**
 * 支付上传结果
 */
public class PayUploadResBean implements Serializable {
    public PublicResBean publicBean;

    public PublicResBean getPublicBean() {
        return publicBean;
    }
}
