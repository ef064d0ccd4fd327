/*
 * Keeps a per-book list of NewMarkPointBean marks, keyed by a signature string and loaded and
 * saved through BackupStore with the ".newmark" suffix. addMark and removeMark each load the whole
 * list, change it in memory and write it back, treating a null load as no marks. The most recently
 * added mark sits at index 0.
 */
package com.dravirio.layout;

import com.fenrora.core.util.AppPaths;
import com.fenrora.data.BackupStore;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.util.ArchiveEntryReader;
import com.dravirio.bean.NewMarkPointBean;

import java.util.Vector;

public class NewMarkStore extends ChapterPointStore {
    /**
     * Passed to BackupStore on load and save, and also appended to the file name that removeMark
     * deletes once no marks remain.
     */
    private static final String MARK_SUFFIX = ".newmark";

    /**
     * Puts the mark at the front of the stored list. Example: offsets [5,8,9] plus a new mark at 9
     * gives [9,5,8], with the new bean replacing the old one, also when the old one is already
     * first.
     */
    public static final boolean addMark(String epubSignature, NewMarkPointBean mark) {
        if (epubSignature == null || mark == null) {
            return false;
        }        
        
        boolean sucess = false;
        NewMarkPointBean[] atMarks = loadMarks(epubSignature);
        NewMarkPointBean[] value = null;
        if (atMarks != null) {
            int i = 0;
            for (; i < atMarks.length; i++) {
                if (atMarks[i].offset == mark.offset) {
                    break;
                }
            }
            // A missing offset becomes -1, which selects the insert branch below.
            if (i >= atMarks.length) {
                i = -1;
            }
            
            if (i >= 0) {                
                // Shifting entries 0..i-1 down one slot overwrites slot i, so the old bean with
                // the same offset is dropped and the array keeps its length.
                for (; i > 0; i--) {
                    atMarks[i] = atMarks[i-1];
                }
                atMarks[0] = mark;
                value = atMarks;
            }
            else if (i <= -1) {
                value = new NewMarkPointBean[atMarks.length+1];
                // Existing marks move up one index, leaving slot 0 free for the new mark.
                System.arraycopy(atMarks, 0, value, 1, atMarks.length);
                value[0] = mark;
            }
        }             
        else {          
            value = new NewMarkPointBean[] { mark };
        }
                
        sucess = saveMarks(epubSignature, value);
        return sucess;
    }
    
    public static final boolean removeMark(String epubSignature, NewMarkPointBean mark) {
        if (epubSignature == null || mark == null) {
            return false;
        }
        
        boolean deleted = false;
        NewMarkPointBean[] marks = loadMarks(epubSignature);
               
        if (marks != null) {
            // removes corresponding bookmark
            Vector<NewMarkPointBean> bks = new Vector<NewMarkPointBean>();
            for (int i = 0; i < marks.length; i++) {
                // Matching uses the bean's own equal() rather than equals(), and every matching
                // entry is dropped, not just the first.
                if (!marks[i].equal(mark)) {
                    bks.add(marks[i]);
                }
            }
            marks = new NewMarkPointBean[bks.size()];
            for (int i = 0; i < marks.length; i++) {
                marks[i] = bks.elementAt(i);
            }
        }
        
        // Also reached with null, when nothing was loaded. The file is then deleted instead of
        // saving an empty array, and the result is whatever the delete returns.
        if (marks == null || marks.length == 0) {
            String filepath = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR).getAbsolutePath()
                + "/" + epubSignature.hashCode() + MARK_SUFFIX;
            deleted = ArchiveEntryReader.deleteFile(filepath);
        }
        else {
            deleted = saveMarks(epubSignature, marks);
        }
        return deleted;
    }
    
    public static final boolean saveMarks(String epubSignature, NewMarkPointBean[] marks) {
        return BackupStore.saveNewMarkPoints(epubSignature, marks, MARK_SUFFIX);
    }
    
    public static final NewMarkPointBean[] loadMarks(String epubSignature) {
        return BackupStore.loadNewMarkPoints(epubSignature, MARK_SUFFIX);
    }    
}
