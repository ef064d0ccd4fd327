package com.tormedex.channel;

import android.content.Context;

import com.tormedex.service.ChapterDataHelper;
import com.tormedex.util.DbUtils;
import com.tormedex.util.LogUtil;

import java.io.File;

/**
 * 缓存清理：删除已不在书架数据库中的图书的章节文件
 */
public class StorageCleaner {

    public static void clean(Context context) {
        File[] books = ChapterDataHelper.booksDir(context).listFiles();
        if (books == null) {
            return;
        }
        for (File dir : books) {
            if (dir.isDirectory() && DbUtils.findBook(context, dir.getName()) == null) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                LogUtil.debug("clean " + dir + ": " + dir.delete());
            }
        }
    }
}
