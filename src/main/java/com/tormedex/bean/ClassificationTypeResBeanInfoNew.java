package com.tormedex.bean;

import com.iss.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 分类（call 159）
 */
public class ClassificationTypeResBeanInfoNew implements Serializable {
    public PublicResBean publicBean;
    public List<ClassificationSuperBean> superList;
    public List<ClassificationTypeResBeanNew> typeList;
    public List<ChangeListBean> changeList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<ClassificationSuperBean> getSuperList() {
        return superList;
    }

    public List<ClassificationTypeResBeanNew> getTypeList() {
        return typeList;
    }

    public List<ChangeListBean> getChangeList() {
        return changeList;
    }

    public class ClassificationSuperBean extends BaseBean {
        public String bookSuperId;
        public String bookSuperName;
        public String superType;

        public String getBookSuperId() {
            return bookSuperId;
        }

        public String getBookSuperName() {
            return bookSuperName;
        }

        public String getSuperType() {
            return superType;
        }
    }

    public class ClassificationTypeResBeanNew extends BaseBean {
        public String bookSuperId;
        public String bookSuperName;
        public String superType;
        public String type;
        public String typeId;
        public String typeName;
        public String isHot;

        public String getBookSuperId() {
            return bookSuperId;
        }

        public String getBookSuperName() {
            return bookSuperName;
        }

        public String getSuperType() {
            return superType;
        }

        public String getType() {
            return type;
        }

        public String getTypeId() {
            return typeId;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getIsHot() {
            return isHot;
        }
    }

    public class ChangeListBean extends BaseBean {
        public String bookId;
        public String bookName;
        public String coverWap;

        public String getBookId() {
            return bookId;
        }

        public String getBookName() {
            return bookName;
        }

        public String getCoverWap() {
            return coverWap;
        }
    }
}
