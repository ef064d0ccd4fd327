package com.tormedex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * 渠道号与运营商
 */
public class ChannelUtils {

    /**
     * 渠道号：清单中的 CHANNEL 元数据，没有时为空
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object channel = info.metaData == null ? null : info.metaData.get("CHANNEL");
            return channel == null ? "" : String.valueOf(channel);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return 屏幕宽度（像素）
     */
    public static String getScreenWidth(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * 静态字段的值，例如 android.R$attr 的 windowTranslucentStatus；取不到时为 null
     */
    public static Object getFieldValue(Context context, String className, String fieldName) {
        try {
            return Class.forName(className, true, context.getClassLoader()).getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 运营商：1 移动，2 联通，3 电信，0 未知
     */
    public static int getCarrierType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        if (op == null) {
            return 0;
        }
        if (op.startsWith("46000") || op.startsWith("46002") || op.startsWith("46007")) {
            return 1;
        } else if (op.startsWith("46001")) {
            return 2;
        } else if (op.startsWith("46003")) {
            return 3;
        }
        return 0;
    }
}
