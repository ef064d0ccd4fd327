/*
 * Keeps each book's chapter list as a file in the chapters directory, named by the hash code of
 * the book URI plus a suffix, with reading and writing delegated to BackupStore. MarkPointStore
 * reuses fileExists for its own suffix.
 */
package com.fenrora.data;

import com.fenrora.core.util.AppPaths;
import com.fenrora.reader.bean.MarkPointBean;

import java.io.File;

public class ChapterPointStore {
    private static final String EXT_CHAPTERS = ".chapters";

    /**
     * Builds dir/<uri.hashCode()><suffix>, so a hash of 12345 with .chapters gives 12345.chapters,
     * and reports whether that file is readable. It returns false when the directory or the uri is
     * null.
     */
    protected static final boolean fileExists(String uri, String suffix) {
        File dir = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR);
        if (dir != null && uri != null) {
            String path = dir.getAbsolutePath() + "/" + uri.hashCode() + suffix;
            return AppPaths.isReadable(path);
        }
        return false;
    }

    /**
     * 保存章节信息
     */
    public static final boolean saveChapters(String uri, MarkPointBean[] chapters) {
        return BackupStore.saveMarkPoints(uri, chapters, EXT_CHAPTERS);
    }

    /**
     * 获取章节信息
     */
    public static final MarkPointBean[] loadChapters(String uri) {
        return BackupStore.loadMarkPoints(uri, EXT_CHAPTERS);
    }

    /**
     * 获取章节的buf
     */
    public static byte[] loadChapterBytes(String uri) {
        return BackupStore.loadFileBytes(uri, EXT_CHAPTERS);

    }

    /**
     * 章节文件是否存在
     */
    public static boolean hasChapters(String uri) {
        return fileExists(uri, EXT_CHAPTERS);
    }
}
