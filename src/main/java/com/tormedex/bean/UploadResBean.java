package com.tormedex.bean;


import java.io.Serializable;

/**
 * 上传结果
 */
public class UploadResBean implements Serializable {
    public PublicResBean publicBean;

    public PublicResBean getPublicBean() {
        return publicBean;
    }
}
