/*
 * Adapts a single plain-text or UMD file to BookSource2. open wraps an ArchiveEntryReader in a
 * UmdBookSource or TextBookSource and builds a TextWindow. All paragraph lookup, percent math and
 * search-task creation then go through that window, so open must run first. The whole file is
 * treated as chapter 0, so the chapter-specific lookups return fixed values. Reading history and
 * bookmarks are keyed by the path kept from open.
 */
package com.dravirio.text;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenrora.api.core.Book;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.data.HistoryManager;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.util.FileUtils;
import com.dravirio.ReaderCoverPanel;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.NewMarkPointBean;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.layout.BookSource2;
import com.dravirio.layout.NewMarkStore;
import com.dravirio.layout.Paragraph;
import com.dravirio.log.AppLog;

public class TextContentManager extends BookSource2 {
	private static final String TAG = "TextContentManager";
	public String currentPath = null;
	private TextWindow window = null;
    
	public TextContentManager(Context context) {
		super(context);
	}
	
    @Override
	public int computeOffset(int index, float percent) {
		// Requires open to have created the window.
		return window.percentToOffset(percent);
	}

	/**
	 * Returns progress in hundredths of a percent, clamped to 0..10000. It uses long math so
	 * offset * 10000 cannot overflow; offset 5000 in a 20000-byte file gives 2500.
	 */
	@Override
	public int getPercent(int chapter, int offset) {
		int index;
		
		index = (int)(offset * 10000L / window.fileLength);
		if (10000 <= index) {
			index = 10000;
		}
		
		if (index <= 0) {
			index = 0;
		}
		
		return index;
	}
	
	@Override
	public int lookupIndex(int chapterId, String pos) {
		return 0;
	}

	@Override
	public int findFilePosition(int chapterId, int[] indices) {
		// The first index is taken directly as the file position; an empty array gives 0.
		if (indices.length > 0) {
			return indices[0];
		} else {
			return 0;
		}
	}

	@Override
	public int getHistoryChapter(ReaderHistoryBean record) {
		return 0;
	}
	
	@Override
	public AsyncTask<String, Void, Void> createSearchTask(ReaderCoverPanel coverPanel) {
		return new SearchTask(window.getSource(), coverPanel);
	}

	@Override
	public Paragraph findNextParagraph(Paragraph p) {
        TextResult result = (TextResult) p;
        ContentItemBean item = result.getLastItem();
        
        return window.findNextContent(item);
	}
	
	@Override
	public String getChapterPath(int chapterId) {
		return null;
	}

	@Override
	public void saveHistory(Context context, Book book, PaperContentBean content) {
        ContentLineBean line;
        
		line = content.getFirstLine();
		if (line == null) {
            return;
		}
		
		String path = getPath();
		ReaderHistoryBean historyBean = HistoryManager.getRecordByPath(context, path);
		try {
			if (historyBean == null) {
				historyBean = new ReaderHistoryBean(path, window.fileLength, window.encoding);
				historyBean.setBom(window.startPos);
				if (TextUtils.isEmpty(book.getBookName())) {
					String bookName = FileUtils.getFileName(book.getFilePath(), false);
					historyBean.setBookName(bookName);
				} else {
					historyBean.setBookName(book.getBookName());// 名称
				}
			}
			AppLog.logVerbose(TAG, "调用了saveStatus");
			historyBean.setLastReaderPosition(line.getStartFilePosition());
			historyBean.setPercent(content.percent);
			BookSyncTask task = new BookSyncTask(historyBean);
			task.start();
			
			HistoryManager.saveRecord(context, historyBean);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
	public boolean addBookmark(PaperContentBean content) {
        NewMarkPointBean mark;
        boolean result;
        ContentLineBean line;
		
		// Stays false when the page has no first line or when NewMarkStore.addMark fails or
		// throws.
		result = false;
		
		// The bookmark points at the first box of the page's first line. Its snippet is built by
		// getSnippet from at most 20 boxes.
		mark = new NewMarkPointBean();
		mark.bookType = "2";
		
		line = content.getFirstLine();
		if (line != null) {
			mark.chapterId = "0";
			mark.chapterName = "";
			mark.dateTime = String.valueOf(System.currentTimeMillis());
			mark.percent = content.percentString;
			mark.offset = String.valueOf(line.getSpecifiedBox(0).getFilePosition());
			mark.snapTxt = line.parentParagraph.getSnippet(line.idInParent);
			
			AppLog.logVerbose(mark.toString());
			try {
				result = NewMarkStore.addMark(getPath(), mark);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
        return result;
	}
	
	@Override
	public boolean open(String path) {
        TextSource source;
		ArchiveEntryReader reader;
		boolean result;
		
		reader = null;
		currentPath = path;
		
		boolean isUmd = false;
		if (path.endsWith("umd")) {
			isUmd = true;
		}
		
		reader = ArchiveEntryReader.open(path);
		if (reader == null) {
			return false;
		} else {
			if (isUmd) {
				source = new UmdBookSource(reader);
			} else {
				source = new TextBookSource(reader);
			}
			
			result = source.open(context, path);
		}
		
		window = new TextWindow(source);
        
		return result;
	}

	@Override
	public int getHistoryPosition(ReaderHistoryBean history) {
		return history == null ? 0 : history.getLastReaderPosition();
	}

	@Override
	public Paragraph findPreviousParagraph(Paragraph p) {
        TextResult result;
        TextResult previous;
        ContentItemBean item;
        
        result = (TextResult) p;
        // getFirstItem() returns the paragraph's first item, and the backward search starts from it.
        item = result.getFirstItem();
        
        previous = (TextResult) window.findPreviousContent(item);
		if (previous != null) {
			// A result whose last item is not before the current first item is no previous line.
			// This happens when the item is the window's first char, because findPreviousLine then
			// parses the same line again.
			if (previous.getLastItem().indexInArray >= item.indexInArray) {
				previous = null;
			}
		}
        
        return previous;
	}
	
	@Override
	public String getPath() {
		return currentPath;
	}
	
	@Override
	public String getChapterTitle(int chapterId) {
		return "";
	}

	@Override
	public Paragraph getFirstParagraph(int chapterId) {
		return null;
	}

	@Override
	public Paragraph getParagraphAt(int chapterId, int pos) {
		// Only chapter 0 exists; pos is a byte position in the file.
		return chapterId == 0 ? window.findContent(pos) : null;
	}

	@Override
	public MarkPointBean[] getMarks() {
		return ChapterPointStore.loadChapters(currentPath);
	}

	@Override
	public Paragraph getLastParagraph(int chapterId) {
		return null;
	}

	@Override
	public void close() {
        // Does nothing when open never built a window; otherwise the window closes its source.
        if (window != null) {
            window.release();
        }
	}
}
