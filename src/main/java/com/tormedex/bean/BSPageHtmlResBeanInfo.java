package com.tormedex.bean;

import com.iss.bean.BaseBean;

import java.io.Serializable;

/**
 * 书城页面
 */
public class BSPageHtmlResBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public String html;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public String getHtml() {
        return html;
    }

    public class ImgInfo extends BaseBean {
        public String url;
        public String path;

        public String getUrl() {
            return url;
        }

        public String getPath() {
            return path;
        }
    }
}
