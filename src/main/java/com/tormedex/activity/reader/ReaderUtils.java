package com.tormedex.activity.reader;

import android.content.Context;

import com.tormedex.util.AppPrefs;

/**
 * 阅读限制
 */
public class ReaderUtils {

    /**
     * @return 图书被遮罩（本地章节暂不可读，需经服务确认）
     */
    public static boolean readMask(Context context, String bookId) {
        return AppPrefs.getInstance(context).getBoolean("read.mask." + bookId, false);
    }
}
