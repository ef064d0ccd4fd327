/*
 * Shows an EPUB one entry at a time, keeping built Page objects for the previous, current and next
 * entries around currentIndex. The constructor opens the book and restores the entry index and
 * offset saved in reading history. On a first open it posts a task that saves the cover and the
 * chapter list. setBounds fixes the page size and rebuilds the pages through setPosition. turnPage
 * either moves inside the current page or slides the three-page window, releasing the page that
 * falls out. drawPage paints whichever page an oper value selects, and saveHistory writes the
 * index and offset back.
 */
package com.fenrora.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.data.HistoryManager;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.epub.ChapterEntry;
import com.fenrora.reader.epub.EpubBook;
import com.fenrora.reader.epub.ImagePage;
import com.fenrora.reader.epub.Page;
import com.fenrora.reader.epub.PageRenderer;
import com.fenrora.reader.epub.TextPage;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class PagedReaderView extends BaseReader {

	private EpubBook book;
	/**
	 * One flag per entry, so analyzeEntries runs at most once for each index.
	 */
	private boolean[] pageLoaded = null;
	private Handler handler = new Handler();
	private Page curPage, prevPage, nextPage;
	/**
	 * pendingOffset holds the offset that the next setPosition seeks its current page to.
	 */
	int currentIndex = 0, pageCount = 0, pendingOffset = 0;
	int pageWidth = 0, pageHeight = 0;
	private Rect visibleRect = new Rect();
	public PagedReaderView(Activity act, String path,
			String title, ReadConfigureBean config) {
		super(act, path, title, config);
        book = new EpubBook(path);
        if (book.isReady()) {
            pageCount = book.getEntryCount();
            pageLoaded = new boolean[pageCount];
        }
        boolean newBook = false;
        ReaderHistoryBean bean = HistoryManager.getRecordByPath(act, this.path);
        if(bean != null) {
        	// The history's bom field holds the entry index here and lastReaderPosition the offset
        	// within it. An index outside 0..pageCount-1, such as 7 for a 5-entry book, resets
        	// both to 0.
        	currentIndex = bean.getBom();
        	pendingOffset = bean.getLastReaderPosition();
        	if(currentIndex < 0 || currentIndex > pageCount-1) {
        		currentIndex = 0;
        		pendingOffset = 0;
        	}
        } else {
        	newBook = true;
        }
        if(newBook) {
        	// First open: save the cover and the chapter list in the background.
        	handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				if(!book.isReady()) {
    					return;
    				}
    				try {
    					boolean hasCover = false;
    					String coverHref = book.getCoverPath();
    					if(coverHref != null && FormatDetector.isImagePath(coverHref)) {
    						InputStream coverIn = book.openStream(coverHref);
    						Bitmap coverPic;
    						// The stream is closed even when decoding throws.
    						try {
    							coverPic = BitmapFactory.decodeStream(coverIn, null, null);
    						} finally {
    							if(coverIn != null) {
    								coverIn.close();
    							}
    						}
    						if(coverPic != null) {
    							CoverBuilder.saveCover(act, AppPaths.RES_DIR, PagedReaderView.this.path, coverPic);
    							coverPic.recycle();
    							hasCover = true;
    						}
    					}
    					ArrayList<MarkPointBean> cache = new ArrayList<MarkPointBean>();
    					ArrayList<ChapterEntry> entries = book.getEntries();
    					// One marker per entry, with offset 0 and the entry title, read from
    					// entries by index up to pageCount.
    					for(int i = 0; i < pageCount; i ++) {
    						ChapterEntry entry = entries.get(i);
    						MarkPointBean point = new MarkPointBean(1, i, 0, entry.getTitle());
    						cache.add(point);
    					}
    					if(cache.size() >= 0) {
    						MarkPointBean[] cacheArray = new MarkPointBean[cache.size()];
    						if(cacheArray != null) {
    							for(int i = 0; i < cacheArray.length; i ++) {
    								cacheArray[i] = cache.get(i);
    							}
    	                    	ChapterPointStore.saveChapters(PagedReaderView.this.path, cacheArray);
    	                    	handler.sendEmptyMessage(1);
    						}
    					}
    				} catch(Exception e) {
    					e.printStackTrace();
    				}
    			}
        	}, 100);
        }
	}

	/**
	 * Returns null outside 0..pageCount-1. Otherwise the entry is analyzed first, then built as an
	 * ImagePage, a TextPage, or a PageRenderer for any other type.
	 */
	private Page createPage(int positionIndex) {
        Page p = null;
        if((positionIndex > pageCount - 1 || positionIndex < 0)) {
        	return p;
        }
		loadPage(positionIndex);
		ChapterEntry ce = book.getEntry(positionIndex);
		switch (ce.getType()) {
		case ChapterEntry.TYPE_IMAGE_ONLY:
			p = new ImagePage(book, ce.getHref(), pageWidth, pageHeight, positionIndex, pageCount);
			break;
        case ChapterEntry.TYPE_TEXT:
			p = new TextPage(book, ce.getHref(), pageWidth, pageHeight, config, positionIndex, pageCount);
			break;
        default:
        	p = new PageRenderer(activity.getApplicationContext(), book, ce.getHref(), pageWidth, pageHeight, config, positionIndex, pageCount);
        	break;
		}
        return p;
	}
	
    public ArrayList<ChapterEntry> getChapters() {
		return book.getEntries();
	}
    
	private void loadPage(int index) {
		if (book != null && pageLoaded != null) {
			if (index < 0 || index > pageLoaded.length - 1)
				return;
			if (!pageLoaded[index]) {
				book.analyzeEntries(index);
				pageLoaded[index] = true;
			}
		}
	}

	@Override
	public void saveHistory() {
		// Does nothing unless the app's current book is marked to be saved to the database.
		if(((AnyviewApp) activity.getApplication()).getCurrentBook().isSaveToDatabase()) {
        	ReaderHistoryBean bean = HistoryManager.getRecordByPath(activity, this.path);
        	try {
            	if(bean==null) {
            		bean = new ReaderHistoryBean(this.path,book.getSize(),0);
            		if(!TextUtils.isEmpty(title)) {
            			bean.setBookName(title);
            		} else {
            			bean.setBookName(FileUtils.getFileName(bean.getFullpath(), false));
            		}
            		// A new record is synced here and again below once its position is set.
            		new BookSyncTask(bean).start();
            	}
            	bean.setBom(currentIndex);
            	// When curPage is null, isLastPage is true, so the offset comes from
            	// getCurrentPosition, which gives 0 instead of reading a null page.
            	if(isLastPage()) {
            		bean.setLastReaderPosition(getCurrentPosition());
            	} else {
            		bean.setLastReaderPosition(curPage.getOffset());
            	}
            	new BookSyncTask(bean).start();
            	HistoryManager.saveRecord(activity, bean);
            } catch(Exception e) {
            	e.printStackTrace();
            }			
        }
	}

	@Override
	public void setPosition(int position) {
		if (!book.isReady()) {
			Toast.makeText(activity, R.string.account_error_json_exception, Toast.LENGTH_SHORT).show();
			return;
		}
		// A pending offset applies only to the first page built, then it is cleared. The
		// page size comes from setBounds.
		currentIndex = position;
		// Old pages are released before the three are rebuilt at the new index.
		releasePages();
		curPage = createPage(currentIndex);
		curPage.seekTo(pendingOffset);
		pendingOffset = 0;
		prevPage = createPage(currentIndex - 1);
		nextPage = createPage(currentIndex + 1);
	}

	@Override
	public void setBounds(Rect bounds) {
		this.bounds = bounds;
		pageWidth = width = bounds.width();
		pageHeight = height = bounds.height();
		visibleRect.set(bounds);
		// Keeps the current offset so that the page rebuilt at the new size reopens at the same
		// place.
		if (curPage != null)
			pendingOffset = curPage.getOffset();
		setPosition(currentIndex);
	}

	@Override
	public void drawPage(View view, Canvas c, int oper) {
		c.save();
		c.translate(config.leftPadding, config.topPadding);
		Rect cr = c.getClipBounds();
		// After translating by the padding, drawing is clipped to the page area from the origin to
		// visibleRect's right and bottom; the old clip and translation are put back before
		// restore.
		c.clipRect(new Rect(0, 0, visibleRect.right, visibleRect.bottom), Region.Op.REPLACE);
		if (oper == 0) {
			if (curPage != null)
				curPage.draw(c, 0);
		} else if (oper == 1) {
			// A forward preview draws the next view of the current page if it has one, else the
			// first view of nextPage, else the current view again.
			if (curPage.canMove(1)) {
				curPage.draw(c, 1);
			} else if(nextPage != null){
				nextPage.draw(c, 0);
			} else {
				curPage.draw(c, 0);
			}
		} else if (oper == -1) {
			if (curPage.canMove(-1)) {
				curPage.draw(c, -1);
			} else if(prevPage != null) {
				// prevPage is drawn with 99, the same value turnPage moves it to when backing into
				// it.
				prevPage.draw(c, 99);
			} else {
				curPage.draw(c, 0);
			}
		} else if (oper == -99) {
			if (curPage != null)
				curPage.draw(c, -99);
		} else if (oper == 99) {
			if (curPage != null)
				curPage.draw(c, 99);
		}
		c.clipRect(cr, Region.Op.REPLACE);
		c.translate(-config.leftPadding, -config.topPadding);
		c.restore();
	}

	@Override
	public void setLandscape(boolean landscape) {
		
	}

	@Override
	public void applyTextSettings(boolean reLayout, boolean recalculate) {
		
	}

	@Override
	public String getPageText(int num) {
		return "";
	}

	@Override
	public void prefetch() {
		
	}

	@Override
	public int getProgress() {
		return curPage == null ? 0 : curPage.getProgress();
	}

	@Override
	public void turnPage(int step) {
		// When backing out of the first view of an entry, the old prevPage is placed with move(99)
		// and becomes current, the old current becomes next, and a new prev is built. From index
		// 3, the window goes from 2,3,4 to 1,2,3.
		if(step == -1) {
			if(curPage.canMove(-1)) {
				curPage.move(-1);
			} else if(prevPage != null) {
				prevPage.move(99);
				if(nextPage != null)
					nextPage.release();
				nextPage = curPage;
				curPage = prevPage;
				currentIndex --;
				prevPage = createPage(currentIndex - 1);
			}
		} else if(step == 1) {
			if(curPage.canMove(1)) {
				curPage.move(1);
				// Reaching the end of the current page rebuilds nextPage from scratch.
				if(curPage.isAtEnd()) {
					if(nextPage != null)
						nextPage.release();
					nextPage = createPage(currentIndex + 1);
				}
			} else if(nextPage != null) {
				// Stepping past the end slides the window forward in the same way; with no
				// nextPage, nothing changes. Steps other than 1 and -1 are ignored.
				if(prevPage != null)
					prevPage.release();
				prevPage = curPage;
				curPage = nextPage;
				currentIndex ++ ;
				nextPage = createPage(currentIndex + 1);
			}
		}
	}

	@Override
	public boolean addBookmark() {
		return false;
	}

	@Override
	public int getCurrentPosition() {
		return curPage == null ? 0 : curPage.getOffset();
	}

	@Override
	public boolean isFirstPage() {
		// An index out of range or a missing page counts as first; otherwise only entry 0 with no
		// earlier view does.
		return currentIndex > pageCount - 1
				|| currentIndex < 0
				|| curPage == null
				|| (currentIndex == 0 && !curPage.canMove(-1));
	}

	@Override
	public boolean isLastPage() {
		// Mirrors isFirstPage for the last entry with no later view.
		return currentIndex > pageCount - 1
				|| currentIndex < 0
				|| curPage == null
				|| (currentIndex == pageCount - 1 && !curPage.canMove(1));
	}

	/**
	 * Releases every held page and clears all three references, so later null checks see no page.
	 */
	public void releasePages() {
		if (curPage != null)
			curPage.release();
		if (prevPage != null)
			prevPage.release();
		if (nextPage != null)
			nextPage.release();
		curPage = null;
		prevPage = null;
		nextPage = null;
	}

}
