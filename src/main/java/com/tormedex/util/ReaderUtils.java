package com.tormedex.util;

import android.content.Context;
import android.content.Intent;

import com.tormedex.activity.MonthlyPayCategoryActivity;

/**
 * 书城页面跳转
 */
public class ReaderUtils {

    /**
     * 打开包月详情页
     */
    public static void toMonthDetailPage(Context context, String id, String name, boolean isLocalCache) {
        Intent intent = new Intent(context, MonthlyPayCategoryActivity.class);
        intent.putExtra("nid", id);
        intent.putExtra("title", name);
        context.startActivity(intent);
    }
}
