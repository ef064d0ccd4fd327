/*
 * Manages a book's marks as one array saved in a .marks file beside the chapter files, with
 * BackupStore doing the reading and writing. addMark and removeMark each load the whole array,
 * change it and save it again, and addMark places the mark it adds at index 0.
 */
package com.fenrora.data;

import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.core.util.AppPaths;
import com.fenrora.reader.bean.MarkPointBean;

import java.util.Vector;

/**
 * 管理标注相关的数据, 包括文件存取
 */
public class MarkPointStore extends ChapterPointStore {
    private static final String EXT_MARKS = ".marks";

    /**
     * 将书签存储到永久目录下去
     *
     * @param uri  图书路径
     * @param mark 书签
     */
    public static final boolean addMark(String uri, MarkPointBean mark) {
        // A null uri or mark returns false without touching the file. Marks are matched by equal
        // describe text, so adding a mark whose description already exists moves it to the front
        // in place of the old entry. Stored marks must have a non-null describe.
        boolean ret = false;
        if (uri == null || mark == null) return ret;

        MarkPointBean[] marks;
        marks = loadMarks(uri);
        if (marks != null) {
            int index = -1;
            for (int i = 0; i < marks.length; ++i) {
                if (marks[i].describe.equals(mark.describe)) {
                    index = i;
                    break;
                }
            }
            // Example: given marks [A, B, C] and a mark matching C, the result is [mark, A, B].
            // With no match it is [mark, A, B, C]. A match at index 0 is replaced in place.
            if (index >= 0) {
                for (int i = index; i > 0; --i) {
                    marks[i] = marks[i - 1];
                }
                marks[0] = mark;
            } else if (index <= -1) {
                MarkPointBean[] tmp = new MarkPointBean[marks.length + 1];
                System.arraycopy(marks, 0, tmp, 1, marks.length);
                tmp[0] = mark;
                marks = tmp;
            }
        } else {
            marks = new MarkPointBean[]{mark};
        }
        ret = saveMarks(uri, marks);
        return ret;
    }


    /**
     * 保存书内所有标注
     *
     * @param uri          书路径
     * @param pointsToSave 要保存的书签
     */
    public static final boolean saveMarks(String uri, MarkPointBean[] pointsToSave) {
        return BackupStore.saveMarkPoints(uri, pointsToSave, EXT_MARKS);
    }

    public static final MarkPointBean[] loadMarks(String uri) {
        return BackupStore.loadMarkPoints(uri, EXT_MARKS);
    }

    /**
     * Entries are removed by MarkPointBean.equal rather than by describe as in addMark, and every
     * matching entry goes. When no marks remain, or no marks could be loaded, the file is deleted
     * instead of saving an empty array, and the result is the outcome of that delete.
     */
    public static final boolean removeMark(String uri, MarkPointBean mark) {
        boolean ret = false;
        if (uri == null || mark == null) return ret;
        MarkPointBean[] marks = loadMarks(uri);
        if (marks != null) {
            Vector<MarkPointBean> tmp = new Vector<MarkPointBean>();
            for (int i = 0; i < marks.length; i++) {
                if (!marks[i].equal(mark)) {
                    tmp.add(marks[i]);
                }
            }

            marks = new MarkPointBean[tmp.size()];
            for (int i = 0; i < marks.length; i++) {
                marks[i] = tmp.elementAt(i);
            }
        }
        if (marks == null || marks.length == 0) {
            //没有标注了，不再需要该文件了，直接删除
            String path = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR).getAbsolutePath() + "/" + uri.hashCode() + EXT_MARKS;
            ret = ArchiveEntryReader.deleteFile(path);
        } else {
            ret = saveMarks(uri, marks);
        }
        return ret;
    }

    /**
     * 获取书内所有标注的buf
     *
     * @param uri 书路径
     */
    public static byte[] loadMarkBytes(String uri) {
        return BackupStore.loadFileBytes(uri, EXT_MARKS);
    }

    /**
     * 是否存在马克点
     */
    public static boolean hasMarks(String uri) {
        return fileExists(uri, EXT_MARKS);
    }
}
