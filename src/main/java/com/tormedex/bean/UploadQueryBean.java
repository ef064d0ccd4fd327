package com.tormedex.bean;


import java.io.Serializable;

/**
 * 上传查询结果
 */
public class UploadQueryBean implements Serializable {
    public PublicResBean publicBean;

    public PublicResBean getPublicBean() {
        return publicBean;
    }
}
