package com.tormedex.bean;

import java.io.Serializable;

/**
 * 皮肤项：背景色或背景图（皮肤包中的文件名）
 */
public class SkinItemBean implements Serializable {
    public String bgColor;
    public String bgPic;

    public String getBgColor() {
        return bgColor;
    }

    public String getBgPic() {
        return bgPic;
    }
}
