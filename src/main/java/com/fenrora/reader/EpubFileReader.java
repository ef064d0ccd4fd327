/*
 * Reader for EPUB files that keeps three chapter readers, for the previous, current and next
 * chapters, and shifts them as pages turn. The constructor opens the EFile and allocates one
 * analysis flag per chapter. It restores the chapter index and offset from history, and on a first
 * open it posts a delayed job that saves the cover and writes the chapter list. onSizeChanged
 * records the content size and calls jumpTo, which opens curr, pre and next. curr stays null until
 * the first jump. savestatus stores the chapter index and position back into history.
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
import com.fenrora.api.util.FormatFactory;
import com.fenrora.core.util.PathHolder;
import com.fenrora.data.ChapterManagement;
import com.fenrora.data.HistoryManagement;
import com.fenrora.mine.CheckExperience;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.epub.EChapter;
import com.fenrora.reader.epub.EFile;
import com.fenrora.reader.epub.IEpubReader;
import com.fenrora.reader.epub.MixReader;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.Utility;

import java.io.InputStream;
import java.util.ArrayList;

public class EpubFileReader extends Reader {
	private EFile epub;
	private IEpubReader curr;
	private IEpubReader next;
	private IEpubReader pre;
	/**
	 * One flag per chapter, set once epub.analysisChapter has run for it, so each chapter is
	 * analysed at most once.
	 */
	private boolean[] flags = null;
	private Handler handler = new Handler();

	int chapterindex = 0;
	/**
	 * Chapter count, which stays 0 when the EPUB is not valid.
	 */
	int max = 0;
	/**
	 * Pending position applied by the next jumpTo and then cleared.
	 */
	int offset = 0;
	int screenwidth = 0;

	int screenheight = 0;

	private Rect content = new Rect();

	public EpubFileReader(Activity context, String path, String bookName, ReadConfigureBean readConfigureBean) {
		super(context, path, bookName, readConfigureBean);
		epub = new EFile(path);
		if (epub.valid()) {
		    max = epub.chapterSize();
		    flags = new boolean[max];
		}
		ReaderHistoryBean rh = HistoryManagement.findReaderHistory(context, fullPath);
		if (rh != null) {
			// The chapter index is kept in the history's BOM field, matching what savestatus
			// writes.
			chapterindex = rh.getBom();
			offset = rh.getLastReaderPosition();
			// An out-of-range saved index resets both values, for example a saved index of 7 with
			// 5 chapters reopens chapter 0 at offset 0.
			if (chapterindex < 0 || chapterindex > max - 1) {
				chapterindex = 0;
				offset = 0;
			}
		} else {
			// First open: extract the cover and write the chapter list
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (epub.valid()) {
						try {
							boolean create = false;
							String href = epub.getCoverPath();
							if (href != null && FormatFactory.isPictureFile(href)) {
								InputStream in = epub.getInputStream(href);
								Bitmap bitmap;
								try {
									bitmap = BitmapFactory.decodeStream(in, null, null);
								} finally {
									if (in != null) {
										in.close();
									}
								}
								if (bitmap != null) {
									CoverBuilder.saveCover(context, PathHolder.RES, fullPath, bitmap);
									bitmap.recycle();
									create = true;
								}
							}
							ArrayList<MarkPointBean> marks = new ArrayList<MarkPointBean>();
							ArrayList<EChapter> cps = epub.getChapters();
							int i = 0;
							// Reads cps by index up to max, so the list must hold at least
							// chapterSize() entries.
							for (; i < max; i++) {
								EChapter ch = cps.get(i);
								// Each chapter becomes a mark at index i, position 0, titled with
								// the chapter text.
								MarkPointBean mp = new MarkPointBean(1, i, 0, ch.getText());
								marks.add(mp);
							}
							if (marks.size() >= 0) {
								MarkPointBean[] mps = new MarkPointBean[marks.size()];
								for (i = 0; mps != null && i < mps.length; i++) {
									mps[i] = marks.get(i);
								}
								ChapterManagement.writeChapters(fullPath, mps);
								handler.sendEmptyMessage(1);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

			}, 100);
		}
	}

	public void onSizeChanged(Rect contentRect) {
		this.contentRect = contentRect;
		screenwidth = mWidth = contentRect.width();
		screenheight = mHeight = contentRect.height();
		content.set(contentRect);
		if (curr != null) {
			// Keeps the reading position across a resize, because jumpTo reopens the chapter and
			// consumes offset.
			offset = curr.getPosition();
		}
		jumpTo(chapterindex);
	}

	public void savestatus() {
		AnyviewApp app = (AnyviewApp) context.getApplication();
		if (app.getBook().isSave2Database()) {
			ReaderHistoryBean rh = HistoryManagement.findReaderHistory(context, fullPath);
			try {
				if (rh == null) {
					rh = new ReaderHistoryBean(fullPath, epub.getLength(), 0);
					if (!TextUtils.isEmpty(bookName)) {
						rh.setBookName(bookName);
					} else {
						rh.setBookName(Utility.getFileName(rh.getFullpath(), false));
					}
					new CheckExperience(rh).start();
				}
				// Chapter index goes into the BOM field, and the constructor reads it back with
				// getBom.
				rh.setBom(chapterindex);
				// isLastPage is true whenever curr is null, so the else branch only runs with a
				// current reader.
				if (isLastPage()) {
					rh.setLastReaderPosition(fileSize);
				} else {
					rh.setLastReaderPosition(curr.getPosition());
				}
				new CheckExperience(rh).start();
				HistoryManagement.addHistory(context, rh);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void jumpTo(int index) {
		if (!epub.valid()) {
			Toast.makeText(context, R.string.account_error_json_exception, Toast.LENGTH_SHORT).show();
		} else {
			chapterindex = index;
			// The old readers are released before new ones are opened.
			releaseMemory();
			// The index must lie between 0 and max-1, because openChapter returns null outside
			// that range.
			curr = openChapter(chapterindex);
			// A pending offset (restored from history, or kept by onSizeChanged) applies to one
			// jump only; other jumps start at the chapter's beginning.
			curr.setPosition(offset);
			offset = 0;
			// At the first or last chapter the neighbour outside the range is null.
			pre = openChapter(chapterindex - 1);
			next = openChapter(chapterindex + 1);
		}
	}

	private IEpubReader openChapter(int index) {
		IEpubReader reader = null;
		if (index <= max - 1 && index >= 0) {
			// Runs the one-time analysis before the chapter's type and source are read.
			analysisChapter(index);
			EChapter ec = epub.getChapterPath(index);
			// Type 1 opens an ImageReader, type 3 a MixReader, and any other type a TextReader.
			switch (ec.getType()) {
			case 1:
				reader = new com.fenrora.reader.epub.ImageReader(epub, ec.getSrc(), screenwidth, screenheight, index, max);
				break;
			case 3:
				reader = new MixReader(epub, ec.getSrc(), screenwidth, screenheight, readConfigureBean, index, max);
				break;
			default:
				reader = new com.fenrora.reader.epub.TextReader(context.getApplicationContext(), epub, ec.getSrc(), screenwidth, screenheight, readConfigureBean, index, max);
				break;
			}
		}
		return reader;
	}

	private void analysisChapter(int index) {
		if (epub != null && flags != null && index >= 0 && index <= flags.length - 1) {
			if (!flags[index]) {
				epub.analysisChapter(index);
				flags[index] = true;
			}
		}
	}

	public void jumpToCurrentPage(boolean now) {
	}

	public void finishJump() {
	}

	public int getPercent() {
		return curr == null ? 0 : curr.getPercent();
	}

	public boolean addBookmark() {
		return false;
	}

	public int getPosition() {
		return curr == null ? 0 : curr.getPosition();
	}

	public String getText(int maxchar) {
		return "";
	}

	public void onDraw(View view, Canvas canvas, int page) {
		canvas.save();
		canvas.translate(readConfigureBean.leftPadding, readConfigureBean.topPadding);
		Rect clip = canvas.getClipBounds();
        // Clipping is replaced by the content area at the padded origin, and the saved clip is put
        // back afterwards.
        canvas.clipRect(new Rect(0, 0, content.right, content.bottom), Region.Op.REPLACE);
		// Codes 0, 99 and -99 tolerate a null curr, while 1 and -1 expect a current reader.
		if (page == 0) {
			if (curr != null) {
				curr.onDraw(canvas, 0);
			}
		} else if (page == 1) {
			// Draws the next page in the chapter, or otherwise the first page of the next chapter,
			// or otherwise repeats the current page.
			if (curr.hasContent(1)) {
				curr.onDraw(canvas, 1);
			} else if (next != null) {
				next.onDraw(canvas, 0);
			} else {
				curr.onDraw(canvas, 0);
			}
		} else if (page == -1) {
			if (curr.hasContent(-1)) {
				curr.onDraw(canvas, -1);
			} else if (pre != null) {
				// Uses code 99, the same code resetTurnPageData turns pre to when it steps back
				// into that chapter.
				pre.onDraw(canvas, 99);
			} else {
				curr.onDraw(canvas, 0);
			}
		} else if (page == -99) {
			if (curr != null) {
				curr.onDraw(canvas, -99);
			}
		} else if (page == 99) {
			if (curr != null) {
				curr.onDraw(canvas, 99);
			}
		}
		canvas.clipRect(clip, Region.Op.REPLACE);
		canvas.translate(-readConfigureBean.leftPadding, -readConfigureBean.topPadding);
		canvas.restore();
	}

	public void requestRender(boolean reLayout, boolean reSplite) {
	}

	public boolean isFirstPage() {
		// Also true when there is no current reader or the index is out of range, for example
		// chapter 0 with no earlier page gives true.
		return chapterindex > max - 1 || chapterindex < 0 || curr == null || (chapterindex == 0 && !curr.hasContent(-1));
	}

	public boolean isLastPage() {
		return chapterindex > max - 1 || chapterindex < 0 || curr == null || (chapterindex == max - 1 && !curr.hasContent(1));
	}

	public void resetTurnPageData(int pageOrientation) {
		// When no earlier page or chapter exists, nothing changes.
		if (pageOrientation == -1) {
			if (curr.hasContent(-1)) {
				curr.trunpage(-1);
			} else if (pre != null) {
				// Stepping back rotates the readers: next is released, curr becomes next, pre
				// becomes curr, and a new pre is opened.
				pre.trunpage(99);
				if (next != null) {
					next.releaseMemory();
				}
				next = curr;
				curr = pre;
				chapterindex--;
				pre = openChapter(chapterindex - 1);
			}
		} else if (pageOrientation == 1) {
			if (curr.hasContent(1)) {
				curr.trunpage(1);
				// Once the current chapter reaches its end, next is released and reopened.
				if (curr.eof()) {
					if (next != null) {
						next.releaseMemory();
					}
					next = openChapter(chapterindex + 1);
				}
			} else if (next != null) {
				// Stepping forward from chapter 3 releases pre, making 3 pre and 4 curr, and opens
				// 5 as next.
				if (pre != null) {
					pre.releaseMemory();
				}
				pre = curr;
				curr = next;
				chapterindex++;
				next = openChapter(chapterindex + 1);
			}
		}
	}

	public void releaseMemory()
	{		if(curr!=null)
		{
			curr.releaseMemory();
		}
		if(pre!=null)
		{
			pre.releaseMemory();
		}
		if(next!=null)
		{
			next.releaseMemory();
		}
		// All three are cleared, so jumpTo must run before drawing or turning again.
		curr=null;
			pre=null;
			next=null;
	}

	public ArrayList<EChapter> getChapters() {
		return epub.getChapters();
	}
}
