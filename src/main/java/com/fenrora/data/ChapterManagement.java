/*
 * Stores chapter lists as MarkPointBean arrays through DataBackupHelper under the ".chapters"
 * suffix, and offers an existence check with a suffix parameter that subclasses reuse.
 */
package com.fenrora.data;

import com.fenrora.core.util.PathHolder;
import com.fenrora.reader.bean.MarkPointBean;

import java.io.File;

public class ChapterManagement {
    private static final String SUFFIX = ".chapters";

    /**
     * It checks MARKPOINT/<hashCode><suffix>, so hash -123 with ".chapters" gives
     * ".../-123.chapters". It returns false when the directory or the path is null.
     */
    protected static final boolean exist(String fullpath, String suffix) {
        File path = PathHolder.getDirByAbs(PathHolder.MARKPOINT);

        boolean succ = false;
        if (path != null && fullpath != null) {
            String savePath = path.getAbsolutePath() + "/" + fullpath.hashCode() + suffix;

            succ = PathHolder.fileExist(savePath);
        }

        return succ;
    }

    public static final MarkPointBean[] loadChapters(String fullpath) {
        return DataBackupHelper.loadMarkPointBeans(fullpath, SUFFIX);
    }

    public static final boolean writeChapters(String fullpath, MarkPointBean[] marks) {
        return DataBackupHelper.writeMarkPointBeans(fullpath, marks, SUFFIX);
    }

    public static byte[] loadData(String fullpath) {
        return DataBackupHelper.loadMarkPointBeanBytes(fullpath, SUFFIX);
    }

    public static boolean exist(String fullpath) {
        return exist(fullpath, SUFFIX);
    }

}
