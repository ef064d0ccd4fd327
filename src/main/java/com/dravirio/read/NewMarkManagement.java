/*
 * Keeps a list of mark points for each book, saved through DataBackupHelper under the ".newmark"
 * suffix and keyed by the book's path. addBookMark loads the list, puts the new mark at the front
 * and writes the list back. deleteMarks loads it, drops the marks that match, and then either
 * rewrites the list or deletes the file when none remain. Both return false for a null path or
 * mark.
 */
package com.dravirio.read;

import com.fenrora.core.util.PathHolder;
import com.fenrora.data.ChapterManagement;
import com.fenrora.data.DataBackupHelper;
import com.fenrora.util.RandomFile;
import com.dravirio.bean.NewMarkPointBean;

import java.io.File;
import java.util.Vector;

public class NewMarkManagement extends ChapterManagement{

	private static final String SUFFIX = ".newmark";
	public final static boolean addBookMark(String fullpath,
			NewMarkPointBean mark) {
		boolean result = false;
		if (fullpath != null && mark != null) {
			NewMarkPointBean[] marks = loadBookMarks(fullpath);
			if(marks != null){
				int pos = -1;
				for(int i=0;i<marks.length;i++){
					// Two marks with the same offset count as the same mark, and only the first
					// match is replaced.
					if(marks[i].offset == mark.offset){
						pos = i;
						break;
					}					
				}
				// When the match is already first (pos 0), nothing moves and the stored entry is
				// replaced in place.
				if(pos >= 0){
					// Entries before the match shift down one slot and overwrite it, so the mark
					// moves to the front. Example: offsets [10, 20, 30] plus a new 20 give [20,
					// 10, 30].
					for(int i=pos;i>0;i--)
						marks[i] = marks[i-1];
					marks[0] = mark;
				}else if(pos <= -1){
					NewMarkPointBean[] temps = new NewMarkPointBean[marks.length +1];
			        System.arraycopy(marks, 0, temps, 1, marks.length);
			        temps[0] = mark;
			        marks = temps;
				}
			}else{
				marks = new NewMarkPointBean[1];
				marks[0] = mark;
			}
			result = writeBookMarks(fullpath, marks);
		}
		return result;
	}
	
	public final static boolean deleteMarks(String fullpath,NewMarkPointBean mark) {
		boolean result = false;
		if (fullpath != null && mark != null) {
			NewMarkPointBean[] marks = loadBookMarks(fullpath);
			if(marks != null){				
				Vector<NewMarkPointBean> temps = new Vector<NewMarkPointBean>();
				for(int i=0;i<marks.length;i++){
					if(!marks[i].equal(mark))
						temps.add(marks[i]);
				}
				marks = new NewMarkPointBean[temps.size()];
				for(int i=0;i<marks.length;i++)
					marks[i] = temps.elementAt(i);
			}
			// A missing list, or one emptied by the filter, deletes the stored file instead of
			// writing an empty array. The file's path is the markpoint directory plus the path's
			// hashCode and the suffix.
			if(marks == null || marks.length == 0){
				File file = PathHolder.getDirByAbs(PathHolder.MARKPOINT);
				String path = file.getAbsolutePath() + "/"
				+ fullpath.hashCode() + SUFFIX;
				result = RandomFile.delete(path);
			}else
				result = writeBookMarks(fullpath,marks);
		}
		return result;
	}

	public final static NewMarkPointBean[] loadBookMarks(String fullpath) {
		return DataBackupHelper.loadNewMarkPoints(fullpath,SUFFIX);
	}

	public final static boolean writeBookMarks(String fullpath,
			NewMarkPointBean[] content) {
		return DataBackupHelper.writeNewMarkPoints(fullpath, content,SUFFIX);
	}	
}
