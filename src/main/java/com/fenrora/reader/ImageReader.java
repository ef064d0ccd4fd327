/*
 * Displays an image book through UmdDocument. The constructor restores the saved page from
 * history, parses the header, decodes and saves the cover, then sets blockCount and clamps the
 * page with setPosition. drawPage decodes one block per call and draws it stretched over the
 * bounds or centred at natural size. turnPage moves currentPage between the first and last page,
 * and saveHistory writes it back. setBounds must run before drawPage, which reads bounds, width
 * and height.
 */
package com.fenrora.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.fenrora.AnyviewApp;
import com.fenrora.api.BaseConstants;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.HistoryManager;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;

/**
 * Shows an image book one block per page. Page -1 is the cover when one was decoded and saved, and
 * pages 0 to blockCount-1 are data blocks.
 */
public class ImageReader extends BaseReader {
    /**
     * While this is not positive, getProgress returns 0 and saveHistory skips saving.
     */
    private int blockCount = -1;

    private int currentPage = -1;

    private UmdDocument document;

    /**
     * True only once the cover bytes decoded and were saved; it decides whether page -1 exists.
     */
    private boolean hasCover = false;

    public ImageReader(Activity activity, String path, String title,
                       ReadConfigureBean config) {
        super(activity, path, title, config);
        ReaderHistoryBean historyBean = HistoryManager.getRecordByPath(
                activity, path);
        if (historyBean!= null) {
            currentPage = historyBean.getLastReaderPosition();
        }

        this.document = new UmdDocument(path);
        try {
            document.parseHeader();
            if (document.cover != null) {

                try {
                    Bitmap bm = BitmapFactory.decodeByteArray(document.cover, 0,
                            document.cover.length);
                    CoverBuilder.saveCover(activity, AppPaths.RES_DIR, path,
                            bm);
                    hasCover = true;
                } catch (Exception e) {
                    // 空封面等异常情况
                }

            }
            // Set only after the header parsed, so any exception above leaves blockCount at -1.
            blockCount = document.getBlockCount();
            // A position outside the book (none saved yet) opens at the first page.
            setPosition(currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存阅读记录
     */
    @Override
    public void saveHistory() {
        AnyviewApp app = (AnyviewApp) activity.getApplication();
        // Saves only when the current book is marked for storing and the header gave a positive
        // block count.
        if (app.getCurrentBook().isSaveToDatabase() && blockCount > 0) {
            String bookPath = getPath();
            ReaderHistoryBean readerBean = HistoryManager.getRecordByPath(
                    activity, bookPath);
            // A first save creates the record with blockCount as its size and GBK as its encoding,
            // and starts a BookSyncTask; later saves only update encoding and position.
            if (readerBean == null) {
                readerBean = new ReaderHistoryBean(bookPath, blockCount, BaseConstants.ENCODE_GBK);
                readerBean.setDocmentsize(blockCount);
                readerBean.setAuthor(document.author);
                new BookSyncTask(readerBean).start();
            }

            try {
                readerBean.setEncoding(BaseConstants.ENCODE_GBK);
                readerBean.setLastReaderPosition(currentPage);
                HistoryManager.saveRecord(activity, readerBean);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    @Override
    public void setPosition(int position) {
        // With 5 blocks, 3 is kept, while 5 or -1 become -1 with a cover and 0 without one.
        if (position >=0 && position <blockCount) {
            this.currentPage = position;
        } else {
            currentPage = hasCover?-1:0;
        }
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
        this.width = bounds.width();
        this.height = bounds.height();
    }

    @Override
    public void drawPage(View view, Canvas canvas, int direction) {
        int page = currentPage;
        // Direction 1 draws the following page and -1 the previous one, without changing
        // currentPage; any other value draws the current page.
        if (direction == 1) {
            if (!isLastPage()) {
                page++;
            }
        } else if (direction == -1) {
            if (!isFirstPage()) {
                page--;
            }
        }
        if (document != null) {
            byte[] bmData = document.readDataBlock(page);
            if (page == -1) {
                bmData = document.cover;
            }
            Bitmap bm = BitmapFactory.decodeByteArray(bmData, 0,
                    bmData.length);
            canvas.drawColor(config.currentTheme.bgColor);

            Rect sRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            Rect dRect = new Rect(bounds);
            // Without fitScreen the image keeps its size and is centred, e.g. a 400-pixel-wide
            // image on a 480-wide page at left 0 starts at x 40; with fitScreen it is stretched to
            // fill the bounds.
            if (!config.fitScreen) {
                dRect.left = bounds.left + (width - sRect.width()) / 2;
                dRect.top = bounds.top + (height - sRect.height()) / 2;
                dRect.right = dRect.left + sRect.width();
                dRect.bottom = dRect.top + sRect.height();
            }
            canvas.drawBitmap(bm, sRect, dRect, null);

        }
    }

    @Override
    public void setLandscape(boolean landscape) {

    }

    public void applyTextSettings(boolean reLayout, boolean recalculate) {

    }

    /**
     * 获取当前页的文字
     */
    public String getPageText(int position) {
        return "";
    }


    public void prefetch() {

    }

    @Override
    public int getProgress() {
        if (blockCount > 0) {
            if (!hasCover) {
                // Progress is in hundredths of a percent (0 to 10000). Without a cover the last
                // page is blockCount-1, so page 4 of 5 blocks gives 4*10000/4 = 10000.
                return blockCount > 1 ? currentPage * 10000 / (blockCount - 1) : 10000;
            }else {
                // With a cover the pages run from -1 to blockCount-1, so with 4 blocks the cover
                // gives 0, page 1 gives 5000 and page 3 gives 10000.
                return (currentPage +1) * 10000 / blockCount;
            }
        }
        return 0;
    }

    @Override
    public void turnPage(int direction) {
        if (direction == 1) {
            // Moves at most one page and stops at either end, so a turn past the last page leaves
            // currentPage as it was.
            if (!isLastPage()) {
                currentPage++;
            }
        } else if (direction == -1) {
            if (!isFirstPage()) {
                currentPage--;
            }
        }
    }

    @Override
    public boolean addBookmark() {
        // Reports success without storing any bookmark.
        return true;
    }

    @Override
    public int getCurrentPosition() {
        return currentPage;
    }

    @Override
    public boolean isFirstPage() {
        // With a cover only page -1 is first; without one, page 0 is.
        return currentPage <= 0 && (!hasCover || currentPage <= -1);
    }

    public boolean isLastPage() {

        // The last page is block blockCount-1.
        return currentPage > blockCount - 2;
    }
}
