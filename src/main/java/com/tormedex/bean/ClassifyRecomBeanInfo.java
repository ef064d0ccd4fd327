package com.tormedex.bean;


import java.io.Serializable;
import java.util.List;

/**
 * 分类推荐
 */
public class ClassifyRecomBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public List<ClassifyRecomItemBean> itemList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<ClassifyRecomItemBean> getItemList() {
        return itemList;
    }

    public static class ClassifyRecomItemBean implements Serializable {
        public String typeId;
        public String typeName;
        public String showImg;
        public String bookNames;

        public String getTypeId() {
            return typeId;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getShowImg() {
            return showImg;
        }

        public String getBookNames() {
            return bookNames;
        }
    }
}
