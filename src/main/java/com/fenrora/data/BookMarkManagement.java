/*
 * Keeps a list of bookmarks for each book, stored as MarkPointBean arrays through DataBackupHelper
 * with the ".marks" suffix. Adding puts the new mark at the front and replaces any mark with the
 * same describe text. Deleting filters out matching marks and removes the file once none are left.
 */
package com.fenrora.data;

import com.fenrora.core.util.PathHolder;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.util.RandomFile;

import java.io.File;
import java.util.Vector;

/**
 * It extends ChapterManagement to reach the protected exist(path, suffix). Its static loadData and
 * exist hide the parent's methods of the same name, so the class named in a call decides which
 * file is used.
 */
public class BookMarkManagement extends ChapterManagement {
    private static final String SUFFIX = ".marks";

    /**
     * It returns false for null arguments and otherwise returns the result of writeBookMarks.
     * Stored marks need a non-null describe for the comparison.
     */
    public static final boolean addBookMark(String fullpath, MarkPointBean mark) {
        boolean r = false;

        if (fullpath != null && mark != null) {
            MarkPointBean[] marks = loadBookMarks(fullpath);
            if (marks != null) {
                int pos = -1;

                for (int i = 0; i < marks.length; i++) {
                    if (marks[i].describe.equals(mark.describe)) {
                        pos = i;
                        break;
                    }
                }
                // A match moves the new mark to the front and drops the old entry. For example,
                // [A,B,C] with C matched gives [new,A,B], and A matched gives [new,B,C].
                if (pos >= 0) {
                    for (int i = pos; i > 0; i--)
                        marks[i] = marks[i - 1];
                    marks[0] = mark;
                } else

                if (pos <= -1) {
                    // With no match the array grows by one, so [A,B] becomes [new,A,B].
                    MarkPointBean[] temps = new MarkPointBean[marks.length + 1];
                    System.arraycopy(marks, 0, temps, 1, marks.length);
                    temps[0] = mark;

                    marks = temps;
                }

            } else
                marks = new MarkPointBean[] { mark };

            r = writeBookMarks(fullpath, marks);
        }

        return r;
    }

    /**
     * Every stored mark for which equal returns true is dropped, not just the first one.
     */
    public static final boolean deleteMarks(String filePath, MarkPointBean mark) {
        boolean succ = false;

        if (filePath == null || mark == null)
            return succ;

        MarkPointBean[] marks = loadBookMarks(filePath);
        if (marks != null) {
            Vector<MarkPointBean> temps = new Vector<MarkPointBean>();

            for (int i = 0; i < marks.length; i++)
                if (!marks[i].equal(mark))
                    temps.add(marks[i]);

            marks = new MarkPointBean[temps.size()];
            for (int i = 0; i < marks.length; i++)
                marks[i] = temps.elementAt(i);
        }

        // When the last mark is deleted, or nothing loads, the file is removed instead of being
        // written empty. The name follows the same MARKPOINT/hash+suffix scheme as exist.
        if (marks == null || marks.length == 0) {
            File file = PathHolder.getDirByAbs(PathHolder.MARKPOINT);
            String path = file.getAbsolutePath() + "/" + filePath.hashCode() + SUFFIX;
            succ = RandomFile.delete(path);
        } else
            succ = writeBookMarks(filePath, marks);

        return succ;
    }

    public static final MarkPointBean[] loadBookMarks(String fullpath) {
        return DataBackupHelper.loadMarkPointBeans(fullpath, SUFFIX);
    }

    public static final boolean writeBookMarks(String fullpath, MarkPointBean[] marks) {
        return DataBackupHelper.writeMarkPointBeans(fullpath, marks, SUFFIX);
    }

    /**
     * It returns the raw bytes of the ".marks" file and does not parse them.
     */
    public static byte[] loadData(String fullpath) {
        return DataBackupHelper.loadMarkPointBeanBytes(fullpath, SUFFIX);
    }

    public static boolean exist(String fullpath) {
        return exist(fullpath, SUFFIX);
    }
}
