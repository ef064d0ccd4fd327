package com.tormedex.bean;

import com.iss.bean.BaseBean;

import java.io.Serializable;

/**
 * 网络缓存
 */
public class HttpCacheInfo extends BaseBean {
    public String url;
    public String response;
    public String gmt_create;

    public String getUrl() {
        return url;
    }

    public String getResponse() {
        return response;
    }

    public String getGmt_create() {
        return gmt_create;
    }
}
