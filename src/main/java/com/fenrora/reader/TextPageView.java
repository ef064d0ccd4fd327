/*
 * Lays out a book's composed text as fixed-height lines on a vertically scrolling page, draws it
 * with optional selection and underlines, and saves reading progress and bookmarks. Positioning
 * runs through the pixel scrollOffset: dividing it by lineHeight gives the top line index, which
 * loader turns into a TextLineBean carrying that line's text offset. reopen opens the book.
 * setBounds then fixes the line grid, composes lines for the width and jumps to the source's
 * readPosition, and applyTextSettings and setLandscape repeat that path after metrics change.
 * History, progress and bookmarks map the top line back to a text offset.
 */
package com.fenrora.reader;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.view.View;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.core.AikanReaderActivity;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.core.ReaderActivity;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.data.HistoryManager;
import com.fenrora.data.MarkPointStore;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.reader.bean.WordBean;
import com.fenrora.util.TextMeter;
import com.dravirio.log.AppLog;

public class TextPageView extends BaseReader {

	/**
	 * lineHeight is the paint's line height scaled by config.lineSpace as a percentage, floored at
	 * 1; linesPerPage counts the whole lines that fit the clip height.
	 */
	public int lineHeight = 0, linesPerPage = 0;
	public int scrollOffset = 0;

	public TextLineManager loader;
	// 保留最后一行
	public int keepLastLine = 0;
	private final static String TAG = "TextReader";
	public Activity hostActivity;

	/**
	 * Lines are composed only once a width is known, in reopen or setBounds.
	 */
	public TextPageView(Activity activity, String filePath, String name,
			ReadConfigureBean config) {
		super(activity, filePath, name, config);
		hostActivity = activity;
		if (config.keepLastLine) {
			keepLastLine = 1;
		} else {
			keepLastLine = 0;
		}
		this.reopen(filePath);

	}

	/**
	 * bounds shares the rect object, so moving rect.bottom below also trims bounds, which drawPage
	 * clips to.
	 */
	private void layoutPage(Rect rect) {
		bounds = rect;
		width = this.clipRect.width();
		height = this.clipRect.height();

		// Example: a paint line height of 30 and lineSpace 20 give 30 * 120 / 100 = 36; the floor
		// keeps later divisions by lineHeight defined.
		lineHeight = (textPaint.getLineHeight() * (config.lineSpace + 100)) / 100;
		if (lineHeight <= 0) {
			lineHeight = 1;
		}
		// A 1000-pixel clip with lineHeight 36 fits 27 lines, so height becomes 972 and the bottom
		// moves up 28.
		linesPerPage = height / lineHeight;// n行
		height = lineHeight * linesPerPage;// 矫正实际高度,mHeight = 行高 * 行数
		rect.bottom = this.clipRect.bottom
				- (this.clipRect.height() - height);// 调整rect的bottom值

		createUnderline();

		AppLog.logVerbose(TAG, "mWidth:" + width + ",mHeight:" + height
				+ ",lineHeight:" + lineHeight + ",lineOfPage:" + linesPerPage);
	}

	/**
	 * Returns -1 before layout, while lineHeight is still below 1.
	 */
	public int getCurrentLine() {
		return (lineHeight < 1) ? -1 : scrollOffset / lineHeight;
	}

	/**
	 * Snaps down to the top line's start, for example 100 becomes 72 with lineHeight 36; negative
	 * offsets move toward zero.
	 */
	public void alignToLine() {
		scrollOffset -= scrollOffset % lineHeight;
	}

	/**
	 * selection marks the selected words and returns their background rectangle, which is filled
	 * before any text so the words draw over it; selected words use the alternate paint.
	 */
	public void drawSelectedLine(Canvas canvas, TextMeter textMeter,
			TextLineBean line, float startX, float baseline, float contentWidth) {
		if (line == null) {
			return;
		}
		WordBean[] words = line.calculateWordLocation(textMeter.paint,
				startX, contentWidth);
		if (words != null) {
			RectF selectBgRect = selection.markSelectedWords(baseline, words);
			if (selectBgRect != null) {
				Paint bgPaint = new Paint();
				bgPaint.setColor(config.currentTheme.selectBgColor);
				bgPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(selectBgRect, bgPaint);
			}
			Paint myPaint = textMeter.getPaint();
			for (int i = 0; i < words.length; ++i) {
				myPaint = words[i].isSelect ? textMeter.getAltPaint() : textMeter
						.getPaint();
				canvas.drawText(words[i].word, words[i].xOffset, baseline,
						myPaint);
			}
		}
	}

	public void drawLine(Canvas canvas, Paint textPaint, TextLineBean line,
			float startX, float baseline, float contentWidth) {
		if (line == null) {
			return;
		}

		WordBean[] words = line
				.calculateWordLocation(textPaint, startX, contentWidth);
		AppLog.logVerbose(" ", "不断for循环" + line.str);
		if (words != null) {
			for (int i = 0, size = words.length; i < size; ++i) {
				canvas.drawText(words[i].word, words[i].xOffset, baseline,
						textPaint);
			}
		}
	}

	/**
	 * Runs only for books flagged for database saving. It reuses or creates the record for path,
	 * starting a BookSyncTask for a new one, then saves the top line's text offset.
	 */
	@Override
	public void saveHistory() {

		// 保存阅读进度
		ReaderHistoryBean rh = null;
		AnyviewApp globalApp = (AnyviewApp) activity.getApplication();
		if (globalApp.getCurrentBook().isSaveToDatabase()) {
			int line = getCurrentLine();
			TextLineBean lineObj = loader.getLine(line);
			if (lineObj != null) {
				rh = HistoryManager.getRecordByPath(activity, path);
				AppLog.logVerbose(TAG, "rh:" + rh);
				if (rh == null) {
					AppLog.logVerbose("--------------------------------创建了新的读书记录");
					rh = new ReaderHistoryBean(path, this.loader.textLength,
							this.loader.encoding);
					AppLog.logVerbose("info", " null == rh   savestatus line:"
							+ this.loader.encoding);
					rh.setBom(this.loader.source.bom);
					if (!TextUtils.isEmpty(title)) {
						rh.setBookName(title);
					}
					BookSyncTask bs = new BookSyncTask(rh);
					bs.start();
				}
				// 章节信息存储
				if (globalApp.getCurrentBook().getFilePath().endsWith(".aikan")) {
					// Percent comes from the current chapter's index among the stored chapter
					// marks, matched on createTime text: index 3 of 12 gives 3 * 100 / 12 = 25.
					// Index 0, no match or any exception keeps the stored percent divided by 100.
					try {
						int i = 0, markPosition = -1;
						String currentFolder = "", dstFolder = "";
						String filename = rh.getFullpath();
						// Drops the six-character extension to name the book folder.
						dstFolder = filename.substring(0,
								filename.length() - 6);
						AkBookInfo bookInfo = AkBookService.bookInfoGet(
								activity, dstFolder);
						MarkPointBean[] marks = ChapterPointStore
								.loadChapters(rh.getFullpath());
						while (marks != null && i < marks.length) {
							currentFolder = "" + marks[i].createTime;
							if (currentFolder.equals(bookInfo.cId)) {
								markPosition = i;
								break;
							}
							i++;
						}
						int percentValue=0;
						if (null == marks || marks.length <= 0
								|| markPosition <= 0) {
							percentValue=(int) (rh.getPercent() / 100.0);
						} else {
							percentValue=markPosition * 100 / marks.length;
						}
						rh.setPercent(percentValue);
						rh.setLastReaderPosition(lineObj.offset);
					} catch (Exception e) {
						int percentValue = (int) (rh.getPercent() / 100.0);
						rh.setPercent(percentValue);
						rh.setLastReaderPosition(lineObj.offset);
					}
				} else if (globalApp.getCurrentBook().getFilePath()
						.endsWith(".origi")) {// 章节信息存储
					int i = 0, markPosition = -1;
					String currentFolder = "", dstFolder = "";
					// The host must be a ReaderActivity here; its session's currentChapterId also
					// becomes the last read file.
					OriReaderActivity.ChapterLoader sess = ((ReaderActivity) hostActivity).originalSession;
					try {
						String filename = rh.getFullpath();
						dstFolder = filename.substring(0,
								filename.length() - 6);
						MarkPointBean[] marks = ChapterPointStore
								.loadChapters(rh.getFullpath());
						while (marks != null && i < marks.length) {
							currentFolder = "" + marks[i].createTime;
							if (currentFolder.equals(sess.currentChapterId)) {
								markPosition = i;
								break;
							}
							i++;
						}
						int percentValue=0;
						if (null == marks || marks.length <= 0
								|| markPosition <= 0) {
							percentValue=(int) (rh.getPercent() / 100.0);
						} else {
							percentValue=markPosition * 100 / marks.length;
						}
						rh.setPercent(percentValue);
						rh.setLastReaderPosition(lineObj.offset);
					} catch (Exception e) {
						int percentValue = (int) (rh.getPercent() / 100.0);
						rh.setPercent(percentValue);
						rh.setLastReaderPosition(lineObj.offset);
					}
					rh.setLastReadFile(sess.currentChapterId);
				} else {
					try {
						// The last page saves textLength, so reopening lands at the end and not at
						// the final page's top line.
						if (isLastPage()) {
							rh.setLastReaderPosition(textLength);
						} else {
							rh.setLastReaderPosition(lineObj.offset);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				HistoryManager.saveRecord(activity, rh);
			} else {// 没有读取到内容
				// With no top line, the record is still created if needed and reset to position 0.
				rh = HistoryManager.getRecordByPath(activity, path);
				if (rh == null) {
					rh = new ReaderHistoryBean(path, this.loader.textLength,
							this.loader.encoding);
					rh.setBom(this.loader.source.bom);

					if (!TextUtils.isEmpty(title)) {
						rh.setBookName(title);
					}
					AppLog.logVerbose("info", " null == rh   savestatus line:"
							+ this.loader.encoding);
					BookSyncTask bs = new BookSyncTask(rh);
					bs.start();
				}
				try {
					rh.setLastReaderPosition(0);
					HistoryManager.saveRecord(activity, rh);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public Rect getVisibleRect() {
		return this.bounds;
	}

	@Override
	public void onScroll(float x, float y) {
		super.onScroll(x, y);
		AppLog.logVerbose("info", "currentVerticalOffsetPX:" + scrollOffset);
		// The drag point also reaches the selection after the base scroll handling.
		selection.adjustDrag(x, y);
	}

	/**
	 * pos is a text offset, such as a line's offset or readPosition, not a line index.
	 */
	@Override
	public void setPosition(int pos) {
		loader.jumpTo(pos);
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	@Override
	public void scrollByPixels(int yPos, float distance) {
		int minScroll = lineHeight * loader.minLineNum;
		int maxScroll = lineHeight * (loader.maxLineNum - this.linesPerPage);
		scrollOffset -= distance;
		if (scrollOffset < minScroll) {
			scrollOffset = minScroll;
		} else {
			if (scrollOffset > maxScroll) {
				scrollOffset = maxScroll;
			}
		}
	}

	@Override
	public void setBounds(Rect rect) {
		// Copied first, because layoutPage reads clipRect's height and then moves rect.bottom.
		clipRect = new Rect(rect);
		layoutPage(rect);
		// 重新读取blocks
		if (openError == null || openError.length() <= 0) {
			// Only a successful, non-empty open is composed, placed at readPosition and
			// prefetched.
			this.loader.createComposer(width, this.textPaint,
					this.config.smartComposingBean);

			setPosition(loader.source.readPosition);
			this.prefetch();
			AppLog.logVerbose("test" + scrollOffset);
			// An OriReaderActivity's chapter session re-lays itself out for the new geometry.
			if (this.activity instanceof OriReaderActivity) {
				if (((OriReaderActivity) activity).originalSession != null) {
					((OriReaderActivity) activity).originalSession.refreshLayout();// 重新布局
				}
			}

		}
	}

	@Override
	public void drawPage(View v, Canvas canvas, int off) {
		AppLog.logVerbose("test" + scrollOffset);
		canvas.save();
		// off counts pages from the current one, each advancing linesPerPage - keepLastLine lines,
		// so a kept line repeats.
		int y_offset = getScrollOffset() + off * (linesPerPage - keepLastLine)
				* lineHeight;
		canvas.clipRect(bounds, Region.Op.REPLACE);
		int pixelOffset = y_offset;// 文字实际Y轴值,跟随行高和页数
		int lineOffset = (linesPerPage) * lineHeight;// 一页的文字高度
		int lineNumber = pixelOffset / lineHeight;

		if (pixelOffset < 0) {
			lineNumber--;
		}
		int yPos = bounds.top + lineNumber * lineHeight + lineHeight
				- pixelOffset - descent;
		if (selection != null && selection.hasSelection) {
			// Lines before minLineNum stay blank but still advance lineNumber, keeping later lines
			// on their rows.
			for (; yPos < lineOffset + lineHeight; yPos += lineHeight) {
				if (lineNumber >= loader.minLineNum) {
					TextLineBean line = loader.getLine(lineNumber);
					drawSelectedLine(canvas, textPaint, line,
							bounds.left, yPos, width);
					if (config.showUnderline) {
						if (underlineBitmap == null
								|| underlineBitmap.isRecycled()) {
							this.createUnderline();
						}
						canvas.drawBitmap(underlineBitmap, bounds.left,
								yPos + descent - scale, null);
					}
				}
				lineNumber++;
			}
			// Restored before the handles are drawn, so the page clip does not cut them.
			canvas.restore();
			selection.drawHandles(canvas);
		} else {
			for (; yPos < lineOffset + lineHeight; yPos += lineHeight) {
				if (lineNumber >= loader.minLineNum) {
					TextLineBean line = loader.getLine(lineNumber);
					drawLine(canvas, this.textPaint.getPaint(), line,
							bounds.left, yPos, width);
					if (config.showUnderline) {
						if (underlineBitmap == null
								|| underlineBitmap.isRecycled()) {
							this.createUnderline();
						}
						canvas.drawBitmap(underlineBitmap, bounds.left, yPos
								+ descent - scale, null);
					}
				}
				lineNumber++;
			}
			canvas.restore();
		}
	}

	@Override
	public void reopen(String path) {
		// Reuses one loader across reopens and opens this.path, not the argument. textLength
		// becomes the text length only on a successful, non-empty open, which also clears an
		// earlier open's failure and, once laid out, composes the lines in the book's encoding.
		if (this.loader == null) {
			this.loader = new TextLineManager(this);
		} else {
			this.loader.clear();
		}
		// openError is what setBounds and applyTextSettings check before composing.
		if (!loader.openBook(activity, this.path)) {
			this.openError = activity.getString(R.string.reader_open_file_error);
		} else if (loader.textLength < 1) {
			this.openError = activity.getString(R.string.reader_empty_file);
		} else {
			this.textLength = loader.textLength;
			this.openError = null;
			if (width > 0) {
				this.loader.createComposer(width, this.textPaint, this.config.smartComposingBean);
			}
		}
	}

	@Override
	public void setLandscape(boolean landToPort) {
		// Keeps the reading place across rotation by the top line's text offset: landToPort jumps
		// there now; otherwise the offset waits in readPosition for setBounds.
		if (lineHeight > 0) {
			int line = scrollOffset / lineHeight;
			TextLineBean bean = loader.getLine(line);
			if (bean != null) {

				if (landToPort) {
					setPosition(bean.offset);
				} else {
					loader.source.readPosition = bean.offset;
				}
			}
		}

	}

	@Override
	public void applyTextSettings(boolean reLayout, boolean recalculate) {
		// A book that failed to open or is empty has no lines to recompose, as in setBounds.
		recalculate = recalculate && (openError == null || openError.length() <= 0);
		// The top line's offset is read before initPaint and layoutPage change the metrics, since
		// recomposing renumbers the lines, and it is jumped back to afterwards.
		if (recalculate) {
			int line = scrollOffset / lineHeight;
			TextLineBean bean = loader.getLine(line);
			loader.source.readPosition = bean.offset;
		}
		initPaint();
		if (reLayout) {
			layoutPage(bounds);
			AppLog.logVerbose("info", "contentRect:" + bounds.toString());
		}

		if (recalculate) {
			this.loader.createComposer(width, this.textPaint,
					this.config.smartComposingBean);

			setPosition(loader.source.readPosition);

		}
	}

	/**
	 * Gets an array of {@link TextLineBean} corresponding to an array of
	 * lines with specific a start position and a count.
	 * 
	 * @param start
	 *            index of the first line
	 * @param count
	 *            number of lines
	 * @return the lines
	 */
	public TextLineBean[] getLines(int start, int count) {
		// Slots hold whatever getLine returns, null included.
		TextLineBean[] segs = new TextLineBean[count];
		for (int i = 0; i < count; i++) {
			segs[i] = loader.getLine(i + start);
		}
		return segs;
	}

	/**
	 * Gets an array of {@link TextLineBean} that displays on the current
	 * page.
	 */
	@Override
	public TextLineBean[] getLines() {

		int start = getCurrentLine();
		// The kept last line is left out, because it repeats on the next page.
		int count = linesPerPage - this.keepLastLine;
		return getLines(start, count);
	}

	@Override
	public String getPageText(int reservedHeight) {
		// Joins up to linesPerPage composed lines from the top, stopping at the first missing one.
		int page = getCurrentLine();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < linesPerPage; i++) {
			TextLineBean line = this.loader.getLine(page + i);
			if (line == null) {
				break;
			}
			sb.append(line.getComposingString());
		}
		return sb.toString();
	}

	@Override
	public int getLineHeight() {
		return lineHeight;
	}

	@Override
	public int getLinesPerPage() {
		return linesPerPage;
	}

	@Override
	public void prefetch() {
		loader.prefetchBlocks();

	}

	@Override
	public int getProgress() {

		// Progress is in hundredths of a percent of textLength, taken from the line keepLastLine
		// above the top. The long literal keeps the product from overflowing, so offset 5000 of
		// 20000 gives 2500.
		int startLine = this.getCurrentLine();
		startLine -= this.keepLastLine;
		TextLineBean line = this.loader.getLine(startLine);
		return line != null ? (int) (line.offset * 10000l / this.loader.textLength)
				: 0;

	}

	@Override
	public void turnPage(int step) {
		// Unclamped. With 27 lines per page, keepLastLine 1 and lineHeight 36, one step moves 936
		// pixels.
		scrollOffset += (linesPerPage - this.keepLastLine) * lineHeight * step;
	}

	@Override
	public boolean addBookmark() {
		// Skipped when the loader puts the line at the text start or end; the mark holds the
		// line's offset and the composing text of up to three lines.
		boolean bNextZhang = false;
		int startLine = getCurrentLine();
		startLine -= this.keepLastLine;
		if (!loader.isAtTextEnd(startLine) && !loader.isAtTextStart(startLine)) {
			StringBuffer sb = new StringBuffer();
			TextLineBean line = this.loader.getLine(startLine);
			int offset = line.offset;
			int startPages = 0;

			try {
				while (!loader.isAtTextEnd(startLine) && startPages < 3) {
					startPages++;
					String value = this.loader.getLine(startLine).getComposingString();
					if (value != null) {
						sb.append(value);
					}
					startLine++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			try {
				MarkPointBean mack = new MarkPointBean(0, 0, offset,
						sb.toString());
				ReaderActivity act = (ReaderActivity) this.hostActivity;
				AkBookInfo bookInfo = act.bookInfo;
				OriReaderActivity.ChapterLoader sess = act.originalSession;
				// A chapter id from the book info, then from the session, replaces createTime when
				// set and different, so the session's id wins; a non-numeric id makes the method
				// return false.
				if (bookInfo != null && !"".equals(bookInfo.cId)
						&& !bookInfo.cId.equals("" + mack.createTime)) {
					mack.createTime = Long.parseLong(bookInfo.cId);
				}
				if (sess != null && !"".equals(sess.currentChapterId)
						&& !sess.currentChapterId.equals("" + mack.createTime)) {
					mack.createTime = Long.parseLong(sess.currentChapterId);
				}
				bNextZhang = MarkPointStore.addMark(this.path, mack);
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.logVerbose("=====================>addMark:"
						+ e.getMessage());
				bNextZhang = false;
			}
		}
		return bNextZhang;
	}

	/**
	 * The host must be an AikanReaderActivity for .aikan paths and an OriReaderActivity for .origi
	 * ones. True means a chapter switch was requested; the last chapter or another file type gives
	 * false.
	 */
	public boolean goNextChapter() {
		boolean bNextZhang = false;
		if (path.endsWith(".aikan")) {
			String fFile = path;
			String dstFolder = fFile.substring(0, fFile.length() - 6);
			int idx = dstFolder.lastIndexOf('/');
			if (idx > -1) {
				dstFolder = dstFolder.substring(idx + 1);
			}
			AikanReaderActivity act = (AikanReaderActivity) this.activity;
			if (act.isLastChapter()) {
				bNextZhang = false;
			} else {
				act.loadChapter(2);
				bNextZhang = true;
			}
		} else if (path.endsWith(".origi")) {// 原始阅读
			String fFile = path;
			String dstFolder = fFile.substring(0, fFile.length() - 6);
			int idx = dstFolder.lastIndexOf('/');
			if (idx > -1) {
				dstFolder = dstFolder.substring(idx + 1);
			}
			OriReaderActivity act = (OriReaderActivity) this.activity;
			if (act.originalSession.isLastChapter()) {
				bNextZhang = false;
			} else {
				act.switchChapter(OriReaderActivity.eActionEnum.Next);
				bNextZhang = true;
			}
		}
		return bNextZhang;
	}

	/**
	 * Mirrors goNextChapter toward the previous chapter, with the same activity types.
	 */
	public boolean goPrevChapter() {
		boolean bPreZhang = false;
		if (path.endsWith(".aikan")) {
			String fFile = path;
			String dstFolder = fFile.substring(0, fFile.length() - 6);
			int idx = dstFolder.lastIndexOf('/');
			if (idx > -1) {
				dstFolder = dstFolder.substring(idx + 1);
			}
			AikanReaderActivity act = (AikanReaderActivity) this.activity;
			// A true result from isFirstChapter() means no move to an earlier chapter.
			if (act.isFirstChapter()) {
				bPreZhang = false;
			} else {
				act.loadChapter(3);
				bPreZhang = true;
			}
		} else if (path.endsWith(".origi")) {
			// 原始
			String fFile = path;
			String dstFolder = fFile.substring(0, fFile.length() - 6);
			int idx = dstFolder.lastIndexOf('/');
			if (idx > -1) {
				dstFolder = dstFolder.substring(idx + 1);
			}
			OriReaderActivity act = (OriReaderActivity) this.activity;
			if (act.originalSession.isFirstChapter()) {
				bPreZhang = false;
			} else {
				act.switchChapter(OriReaderActivity.eActionEnum.Previous);
				bPreZhang = true;
			}
		}
		return bPreZhang;
	}

	@Override
	public int getCurrentPosition() {
		// Uses the same line as getProgress; returns -1 when the loader has none.
		int startLine = this.getCurrentLine();
		startLine -= this.keepLastLine;
		TextLineBean line = this.loader.getLine(startLine);
		if (line != null) {
			return line.offset;
		}
		return -1;
	}

	public void scrollLines(int step) {
		scrollOffset += lineHeight * step;
	}

	@Override
	public boolean isFirstPage() {
		int current = getCurrentLine();
		return loader.isAtTextStart(current);
	}

	@Override
	public boolean isLastPage() {
		// Tests the line just below the page, so the last page is the one whose following line the
		// loader reports at the text end.
		int current = getCurrentLine();
		current += linesPerPage;
		return loader.isAtTextEnd(current);
	}

	@Override
	public void recycleUnderline() {
		super.recycleUnderline();
		loader.release();
	}
}
