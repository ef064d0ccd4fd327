/*
 * Abstract base for a book's content source, through which the layout code reaches chapters,
 * paragraphs, titles, marks and reading history. Subclasses supply every abstract method, while
 * the damaged-image, chapter-count and stream methods have defaults they can override.
 * Paragraph.drawLines receives an instance and hands it to each line it draws.
 */
package com.dravirio.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fenrora.api.core.Book;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.dravirio.ReaderCoverPanel;
import com.dravirio.bean.PaperContentBean;

import java.io.InputStream;

public abstract class BookSource2 {
    /**
     * Set only by the single constructor, so every subclass must pass its Context through super().
     * saveHistory takes its own Context argument instead of using this field.
     */
    protected Context context = null;
    
    public BookSource2(Context context) {
        this.context = context;
    }
    
    /**
     * The defaults below mean no damaged-image bitmap, one chapter and no stream. Callers must
     * handle the null returns.
     */
    public Bitmap getDamagedImage() {
        return null;
    }
    
    public int getChapterCount() {
        return 1;
    }

    public InputStream openStream(String resPath) {
        return null;
    }
    
    public abstract int findFilePosition(int chapterId, int[] indices);

    public abstract int getHistoryChapter(ReaderHistoryBean history);

    public abstract void close();

    public abstract int computeOffset(int index, float rate);

    public abstract boolean open(String path);

    public abstract MarkPointBean[] getMarks();

    public abstract int getHistoryPosition(ReaderHistoryBean history);

    public abstract String getChapterTitle(int chapterId);

    public abstract Paragraph findPreviousParagraph(Paragraph p);

    public abstract int lookupIndex(int chapterId, String itemName);

    public abstract String getPath();

    public abstract Paragraph findNextParagraph(Paragraph p);

    public abstract boolean addBookmark(PaperContentBean content);

    /**
     * Given its type arguments, the returned task takes its search input as String arguments to
     * execute() and returns no progress or result value through the task.
     */
    public abstract AsyncTask<String, Void, Void> createSearchTask(ReaderCoverPanel panel);

    public abstract Paragraph getLastParagraph(int chapterId);

    public abstract Paragraph getParagraphAt(int chapterId, int position);

    public abstract String getChapterPath(int chapterId);

    public abstract void saveHistory(Context context, Book book, PaperContentBean p);

    public abstract Paragraph getFirstParagraph(int chapterId);

    public abstract int getPercent(int chapterId, int position);
}
