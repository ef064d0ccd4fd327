package com.tormedex.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 应用版本信息
 */
public class AppInfoUtils {

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 注册码：应用启动次数
     */
    public static int getRegisterCode(Context context) {
        return AppPrefs.getInstance(context).getAppCounter();
    }
}
