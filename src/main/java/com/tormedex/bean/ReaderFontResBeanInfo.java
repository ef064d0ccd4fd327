package com.tormedex.bean;

import com.iss.bean.BaseBean;

import java.io.Serializable;

/**
 * 阅读字体
 */
public class ReaderFontResBeanInfo implements Serializable {
    public class ReaderFontResBean extends BaseBean {
        public String fontId;
        public String fontName;
        public String path;

        public String getFontId() {
            return fontId;
        }

        public String getFontName() {
            return fontName;
        }

        public String getPath() {
            return path;
        }
    }
}
