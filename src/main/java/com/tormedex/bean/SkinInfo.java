package com.tormedex.bean;

import com.iss.bean.BaseBean;

import java.io.Serializable;

/**
 * 皮肤
 */
public class SkinInfo extends BaseBean {
    public String skinId;
    public String skinName;
    public String path;

    public String getSkinId() {
        return skinId;
    }

    public String getSkinName() {
        return skinName;
    }

    public String getPath() {
        return path;
    }
}
