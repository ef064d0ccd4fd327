package com.tormedex.util;

import android.content.Context;

/**
 * 版本库信息：assets中的 svn.properties（没有时为空）
 */
public class SvnInfo {
    private static SvnInfo instance;
    private String svn = "";

    public static synchronized SvnInfo getInstance(Context context) {
        if (instance == null) {
            instance = new SvnInfo();
            String text = AssetUtils.readAsset(context, "svn.properties");
            if (text != null) {
                instance.svn = text.trim();
            }
        }
        return instance;
    }

    public String getSvn() {
        return svn;
    }

    public String getSvnVersion() {
        return svn;
    }
}
