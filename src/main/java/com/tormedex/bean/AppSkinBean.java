package com.tormedex.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 书城皮肤：部位名到皮肤项
 */
public class AppSkinBean implements Serializable {
    private String id;
    private final Map<String, SkinItemBean> skins = new HashMap<>();

    /**
     * @return 皮肤id（皮肤包目录名）
     */
    public String getId() {
        return id;
    }

    public Map<String, SkinItemBean> getSkins() {
        return skins;
    }
}
