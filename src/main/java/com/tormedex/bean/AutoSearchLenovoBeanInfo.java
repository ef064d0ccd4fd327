package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 搜索联想（call 166）
 */
public class AutoSearchLenovoBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public List<String> words;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<String> getWords() {
        return words;
    }
}
