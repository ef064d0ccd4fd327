/*
 * Lays out and paints a book as three page buffers (previous, current, next) and keeps them filled
 * ahead of reading. A background PageLoader thread checks the buffers in the order current, next,
 * previous. It seeds the first one waiting for layout from a ready neighbour, fills it with lines
 * downward or upward, records page starts in a position index and posts message 1 to uiHandler.
 * The UI side turns pages by rotating the three references and resetting only the buffer that went
 * stale, which the loader then refills. Jumps, percent seeks and history loading store an anchor
 * paragraph and offset, reseed the current page and start the loader. onSizeChanged reads the
 * renderer and info paints that applyConfig sets, so applyConfig has to run first.
 */
package com.dravirio.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.core.Book;
import com.fenrora.core.util.ReadArgs;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.FileUtils;
import com.fenrora.util.TextUtils2;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.EpubPositionBean;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.content.ContentManager;
import com.dravirio.log.AppLog;
import com.dravirio.text.TextContentManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 书籍布局显示类，它负责布局、绘图、前后翻页、跳转到指定书籍的位置等。
 */
public class PageController {
	/**
	 * Controller lifecycle: the loader loop runs only while the state is loaded; failed is set
	 * when a file, position or paragraph cannot be resolved; closed is set by release.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_LOADED = 1;
	public static final int STATE_FAILED = 2;
	public static final int STATE_CLOSED = 3;

	/**
	 * Draws the clock and battery bar straight onto the view canvas, and draws the header and
	 * percent text into each page's own canvas through drawPageInfo. Its paints and title are
	 * assigned from outside, by applyConfig and loadHistory.
	 */
	private class InfoBarDrawer {
		private String title;
		private TextStylePaint infoPaint;
		private Paint borderPaint;

		private float strokeWidth;
		private RectF outerRect;
		private RectF innerRect;
		private RectF batteryTip;

		private SimpleDateFormat timeFormat = null;

		public InfoBarDrawer() {
			timeFormat = new SimpleDateFormat("HH:mm");
		}

		/** 绘制显示时间、电池电量信息的信息栏。
		 * @param canvas 在该画布上进行绘制
		 */
		private void drawInfoBar(Canvas canvas) {
			// Both bars sit 10 density-scaled pixels in from the edges; baseY is the text baseline
			// near the bottom of the view.
			float infoMargin = 10 * renderer.getDensity();
			float baseY = viewHeight - renderer.getDensity() * 10;

			// first load
			if (null == outerRect) {
				// The battery geometry is computed once, on the first draw, from the stroke width
				// and the info paint's ascent, which is negative. The body's top is therefore
				// above the baseline, its bottom is the baseline itself, and its width is 1.8
				// times its height. Later paint changes do not rebuild these rectangles.
				strokeWidth = borderPaint.getStrokeWidth();
				outerRect = new RectF(0, strokeWidth + strokeWidth
						+ infoPaint.ascent(), 0, 0);
				outerRect.right = outerRect.height() * 1.8f;

				// The fill area is inset by one stroke width on every side of the body.
				innerRect = new RectF(strokeWidth, outerRect.top + strokeWidth,
						outerRect.right - strokeWidth, outerRect.bottom
								- strokeWidth);

				// The tip sticks out to the right of the body, a sixth of the body's width wide
				// and spanning the middle half of its height.
				batteryTip = new RectF(outerRect.right,
						outerRect.top + outerRect.height() / 4,
						outerRect.right + outerRect.width() / 6, outerRect.top
								+ outerRect.height() * 3 / 4);
			}

			// baseX places the body plus tip so that the tip ends infoMargin before the right
			// edge.
			float baseX = viewWidth
					- (batteryTip.width() + infoMargin + outerRect.width());

			// draw battery rectangle
			borderPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(baseX + outerRect.left, baseY + outerRect.top,
					baseX + outerRect.right, baseY + outerRect.bottom, borderPaint);
			// draw charge level
			borderPaint.setStyle(Paint.Style.FILL);
			int level = 0;
			// Level is an integer percent of batteryScale, capped at 100. With level 45 of 50 it
			// is 90. With batteryScale at 0 or below it stays 0 and no division happens.
			if (ReadArgs.batteryScale > 0) {
				level = ReadArgs.level * 100 / ReadArgs.batteryScale;
				if (level >= 100) {
					level = 100;
				}
			}

			// The fill's right edge moves left by the empty share of the inner width: at level 90
			// with an inner width of 20, it moves in by 2.
			canvas.drawRect(baseX + innerRect.left,
					baseY + innerRect.top, baseX + innerRect.right
							- (innerRect.width() * (100 - level) / 100),
					baseY + innerRect.bottom, borderPaint);
			// draw battery tip
			canvas.drawRect(baseX + batteryTip.left, baseY + batteryTip.top,
					baseX + batteryTip.right, baseY + batteryTip.bottom,
					borderPaint);

			// draw percent
			String percent = String.valueOf(level);
			// The number is right-aligned just left of the battery, two stroke widths away from
			// it.
			canvas.drawText(percent, baseX - infoPaint.measureText(percent)
					- strokeWidth - strokeWidth, baseY, infoPaint);

			// The HH:mm clock, taken from the device time, sits at the left margin on the same
			// baseline.
			canvas.drawText(timeFormat.format(new Date()), infoMargin, baseY,
					infoPaint);
		}

		/** 绘制显示书籍名称、章节名、百分比等信息的标题栏。<br>
		 * 如果内容太长会对其进行省略显示。
		 * 
		 * @param pageInfoBean
		 *            要进行绘制的页面
		 */
		private void drawPageInfo(PaperContentBean pageInfoBean) {
			// Subtracting the negative ascent puts the header text's top 5 density pixels below
			// the page top.
			float topMargin = 5 * renderer.getDensity()
					- infoPaint.ascent();
			float leftMargin = 10 * renderer.getDensity();

			// 书籍名称过长时进行省略
			if (infoPaint.measureText(title) > viewWidth / 2
					- leftMargin) {
				// The shortened title is written back into the field, so every later page reuses
				// the already shortened text.
				title = ellipsize(title, viewWidth / 2 - leftMargin);
			}
			pageInfoBean.drawInfo(title, leftMargin, topMargin, infoPaint);

			// The chapter title is right-aligned in the other half of the header; a null or empty
			// title leaves that half blank.
			String chapter = pageSource.getChapterTitle(pageInfoBean.webPageId);
			if (!TextUtils.isEmpty(chapter)) {
				float rightLength = infoPaint.measureText(chapter);
				if (rightLength > viewWidth / 2 - leftMargin) {
					chapter = ellipsize(chapter, viewWidth / 2 - leftMargin);
					rightLength = infoPaint.measureText(chapter);
				}
				pageInfoBean.drawInfo(chapter, viewWidth - rightLength
						- leftMargin, topMargin, infoPaint);
			}

			// A negative value means the page has no first line. Otherwise the value is in
			// hundredths of a percent (10000 is 100%), and the text is centered on the same bottom
			// baseline as the clock.
			int percent = getPercentOf(pageInfoBean);
			if (percent >= 0) {
				pageInfoBean.percent = percent;
				pageInfoBean.percentString = TextUtils2
						.formatHundredths(pageInfoBean.percent) + "%";
				float percentLength = infoPaint
						.measureText(pageInfoBean.percentString);
				pageInfoBean.drawInfo(pageInfoBean.percentString,
						(viewWidth - percentLength) / 2f, viewHeight
								- renderer.getDensity() * 10, infoPaint);
			}
		}

		/** 对字符串进行省略处理。
		 * @param source 要处理的字符串
		 * @param length 规定的最大长度
		 * @return 处理后的字符串
		 */
		public String ellipsize(String source, float length) {
			// Characters are added one at a time while the ellipsis width plus the width of the
			// kept characters stays below length, then the ellipsis is appended. Example: length
			// 100, ellipsis 12 wide, each character 10 wide: eight characters give 92 and a ninth
			// gives 102, so eight are kept. Text already narrower than length is returned
			// unchanged.
			String result = source;
			// 需要处理文字太长的问题
			if (infoPaint.measureText(source) >= length) {
				char[] chars = source.toCharArray();
				StringBuilder sb = new StringBuilder();
				float subLen = infoPaint.measureText("...");
				float expectCharLen = 0;
				for (char character : chars) {
					expectCharLen = infoPaint.measureText(String
							.valueOf(character));

					subLen += expectCharLen;
					if (subLen < length) {
						sb.append(character);
					} else {
						break;
					}
				}
				result = sb.append("...").toString();
			}
			return result;
		}
	}

	/** 后台布局线程，依次布局当前页、下一页和上一页。 */
	public class PageLoader implements Runnable {
		/**
		 * Written by the UI thread through start and stopLoading and read by the loop on the
		 * loader thread, hence volatile.
		 */
		public volatile boolean running = false;
		private Thread thread = null;

		/**
		 * Does nothing while a loop is running. Otherwise it first joins any earlier thread that
		 * is still winding down, so a new thread never overlaps an old one finishing a page.
		 */
		public void start() {
			if (!running) {
				stopAndWait();
				running = true;
				thread = new Thread(this);
				thread.start();
			}
		}

		/**
		 * Clears the flag, then blocks until the thread ends. The join is skipped when called from
		 * the loader thread itself, which would otherwise wait on itself forever. An interrupt
		 * during the wait is re-asserted on the caller, and the wait is given up.
		 */
		private void stopAndWait() {
			running = false;
			Thread t = thread;
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		@Override
		public void run() {
			// Layout runs at background priority so it does not compete with drawing and touch
			// handling.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			try {
				// Each pass lays out at most one page, in priority order current, next, previous.
				// The loop ends when running is cleared or the state leaves loaded.
				while (state == STATE_LOADED && running) {
					if (pageCurrent.status == PaperContentBean.STATUS_INIT) {
						// A local reference means a page turn on the UI thread, which swaps the
						// fields, does not redirect a half-finished layout into another slot.
						PaperContentBean content = pageCurrent;// 防止当前页面的变化
						content.clear();

						// The seed holds the paragraph, optional line, file position, webPageId
						// and direction from which this page is laid out.
						PaperContentBean.InitInfoBean initCurInfo = content.initCurInfo;

						try {
							// Without a seed, the current page is rebuilt from a ready neighbour.
							// From the next page it lays out upward, ending before that page's
							// first line; from the previous page it lays out downward, after its
							// last line.
							if (!initCurInfo.hasInitInfo()) {
								PaperContentBean basePage = pageNext;// 防止当前页面的变化
								if (basePage.status == PaperContentBean.STATUS_OK) {
									initCurInfo.setIniting(
											basePage.getFirstParagraph(),
											basePage.getPreviousLine(),
											basePage.getFirstLine()
													.getStartFilePosition(),
											false);
								} else {
									// 下一页没有就绪时，以上一页为基础
									basePage = pagePrev;// 防止当前页面的变化
									if (basePage.status == PaperContentBean.STATUS_OK) {
										initCurInfo.setIniting(
												basePage.getLastParagraph(),
												basePage.getNextLine(),
												basePage.getFirstLine()
														.getStartFilePosition(),
												true);
									} else {
										// With neither neighbour ready, the page is marked as
										// having no content, a redraw is requested and the loader
										// stops.
										content.status = PaperContentBean.STATUS_NO;
										// draw the result
										uiHandler.sendEmptyMessage(1);
										running = false;
									}
								}
							}
							Thread.yield();
							if (initCurInfo.hasInitInfo()) {
								// The position index may already know where the neighbouring page
								// begins; that entry bounds this layout so page breaks match those
								// made before.
								EpubPositionBean offsetInfo = initCurInfo.orientationDown
										? positionCache.findNext(initCurInfo.webPageId,
												initCurInfo.position)
										: positionCache.findPrevious(initCurInfo.webPageId,
												initCurInfo.position);

								AppLog.logVerbose("\u5f00\u59cb\u7ed8\u5236\u9875\u9762");
								if (initCurInfo.orientationDown) {
									layoutNextPage(content, initCurInfo.paragraph,
											initCurInfo.line, offsetInfo);
								} else {
									layoutPrevPage(content, initCurInfo.paragraph,
											initCurInfo.line, offsetInfo);
								}
								// The header is painted into the page before its status changes,
								// so the page is complete when the UI sees it as ready.
								infoBar.drawPageInfo(content);

								if (content.contentLines.size() > 0) {
									AppLog.logVerbose("\u7ed8\u5236\u9875\u9762\u5b8c\u6210");
									content.status = PaperContentBean.STATUS_OK;
									// 记录新页的启始位置
									if (!positionCache.contains(
											content.webPageId, content
													.getFirstLine()
													.getStartFilePosition())) {
										// Only a start that is not yet indexed is stored, so
										// laying out the same page again adds nothing.
										positionCache.reset(content.webPageId,
												content.getFirstLine()
														.getStartFilePosition());
									}
								} else {
									// Nothing before the next page is the book start.
									content.status = initCurInfo.orientationDown
											? PaperContentBean.STATUS_END : PaperContentBean.STATUS_START;
									drawCenteredText(
											content.canvas,
											activity.getString(initCurInfo.orientationDown
													? R.string.read_view_prompt_end
													: R.string.read_view_prompt_start),
											0, 0);
								}

								// draw the result
								uiHandler.sendEmptyMessage(1);
							}
						} catch (RuntimeException ex) {
							// On a runtime error the seed is cleared and the page keeps its
							// status, so the next pass reseeds it from its neighbours; continue
							// skips the 10 ms pause.
							ex.printStackTrace();
							// 出现异常时恢复为未初始化的状态
							initCurInfo.setIniting();
							continue;
						}
					} else if (pageNext.status == PaperContentBean.STATUS_INIT) {
						// Same pattern as above for the next buffer, which is seeded only from the
						// current page.
						PaperContentBean content = pageNext;// 防止当前页面的变化
						content.clear();

						PaperContentBean.InitInfoBean initNextInfo = content.initCurInfo;

						try {
							// The next page is seeded from a ready current page, downward after
							// its last line. While the current page is still being built, the pass
							// ends and tries again. If the current page is the end prompt or
							// empty, this page is marked empty as well.
							if (!initNextInfo.hasInitInfo()) {
								// 如果没有初始化信息的话就以当前页的信息为基础
								PaperContentBean basePage = pageCurrent;// 防止当前页面的变化
								if (basePage.status == PaperContentBean.STATUS_OK) {
									initNextInfo.setIniting(
											basePage.getLastParagraph(),
											basePage.getNextLine(),
											basePage.getFirstLine()
													.getStartFilePosition(),
											true);
								} else {
									if (basePage.status != PaperContentBean.STATUS_END
											&& basePage.status != PaperContentBean.STATUS_NO) {
										initNextInfo.setIniting();
										continue;
									}
									content.status = PaperContentBean.STATUS_NO;
								}
								// The buffer is compared by identity because a page turn may have
								// rotated it into another slot while it was being seeded.
								if (content != pageNext) {
									// 下一页已被替换，不值得继续
									initNextInfo.setIniting();
									continue;
								}
							}
							Thread.yield();
							if (initNextInfo.hasInitInfo()) {
								// Two lookups are chained here; the second result is the bound
								// passed to the layout. The first is kept only to decide below
								// whether the link from the seed position still needs recording.
								EpubPositionBean offsetInfo = positionCache
										.findNext(
												initNextInfo.webPageId,
												initNextInfo.position);
								EpubPositionBean nextOffsetInfo = positionCache
										.findNext(offsetInfo);
								layoutNextPage(content, initNextInfo.paragraph,
										initNextInfo.line, nextOffsetInfo);
								infoBar.drawPageInfo(content);

								// 页面已被替换，不值得继续
								if (content != pageNext
										&& content != pageCurrent) {
									initNextInfo.setIniting();
									continue;
								}
								if (content.contentLines.size() > 0) {
									content.status = PaperContentBean.STATUS_OK;
									// 记录新页与它的上一页的位置关系
									if (offsetInfo.isInvalid()
											&& initNextInfo.paragraph != null) {
										// An invalid first lookup means no link from the seed
										// position was indexed yet, so the link from that position
										// to this page's first line is stored for later layouts.
										positionCache.recordAfter(
												initNextInfo.webPageId,
												initNextInfo.position,
												content.webPageId,
												content.getFirstLine()
														.getStartFilePosition());
									}
								} else {
									// An empty result after a downward layout means the book has
									// ended; the page shows the end prompt instead of text.
									content.status = PaperContentBean.STATUS_END;
									drawCenteredText(
											content.canvas,
											activity.getString(R.string.read_view_prompt_end),
											0, 0);
								}

								// Only a buffer that has meanwhile become the current page needs
								// an immediate redraw; one still in the next slot is shown after a
								// turn.
								if (content == pageCurrent) {
									// draw the result
									uiHandler.sendEmptyMessage(1);
								}
							}
						} catch (RuntimeException ex) {
							ex.printStackTrace();
							// 出现异常时恢复为未初始化的状态
							initNextInfo.setIniting();
							continue;
						}
					} else if (pagePrev.status == PaperContentBean.STATUS_INIT) {
						PaperContentBean content = pagePrev;// 防止当前页面的变化
						content.clear();

						PaperContentBean.InitInfoBean initPrevInfo = content.initCurInfo;

						try {
							// Mirrors the next-page branch upward. It is seeded before the current
							// page's first line, it waits while the current page builds, and it
							// becomes empty when the current page is the start prompt or empty.
							if (!initPrevInfo.hasInitInfo()) {
								// 如果没有初始化信息的话就以当前页的信息为基础
								PaperContentBean basePage = pageCurrent;// 防止当前页面的变化
								if (basePage.status == PaperContentBean.STATUS_OK) {
									initPrevInfo.setIniting(
											basePage.getFirstParagraph(),
											basePage.getPreviousLine(),
											basePage.getFirstLine()
													.getStartFilePosition(),
											false);
								} else {
									// 当前页面尚未就绪时等待
									if (basePage.status != PaperContentBean.STATUS_START
											&& basePage.status != PaperContentBean.STATUS_NO) {
										initPrevInfo.setIniting();
										continue;
									}
									content.status = PaperContentBean.STATUS_NO;
								}
								if (content != pagePrev) {
									// 上一页已被替换，不值得继续
									initPrevInfo.setIniting();
									continue;
								}
							}
							Thread.yield();
							if (initPrevInfo.hasInitInfo()) {
								// Only one lookup is made in this direction, and it serves both as
								// the bound and as the test for recording.
								EpubPositionBean offsetInfo = positionCache
										.findPrevious(initPrevInfo.webPageId,
												initPrevInfo.position);
								layoutPrevPage(content, initPrevInfo.paragraph,
										initPrevInfo.line, offsetInfo);
								infoBar.drawPageInfo(content);

								// 页面已被替换，不值得继续
								if (content != pagePrev
										&& content != pageCurrent) {
									initPrevInfo.setIniting();
									continue;
								}
								if (content.contentLines.size() > 0) {
									content.status = PaperContentBean.STATUS_OK;
									if (offsetInfo.isInvalid()
											&& initPrevInfo.paragraph != null) {
										positionCache
												.recordBefore(
														initPrevInfo.paragraph.parentIndex,
														initPrevInfo.position,
														content.webPageId,
														content.getFirstLine()
																.getStartFilePosition());
									}
								} else {
									// An empty result after an upward layout means the book start
									// was reached.
									content.status = PaperContentBean.STATUS_START;
									drawCenteredText(
											content.canvas,
											activity.getString(R.string.read_view_prompt_start),
											0, 0);
								}

								if (content == pageCurrent) {
									// draw the result
									uiHandler.sendEmptyMessage(1);
								}
							}
						} catch (RuntimeException ex) {
							ex.printStackTrace();
							// 出现异常时恢复为未初始化的状态
							initPrevInfo.setIniting();
							continue;
						}
					}

					// 为了避免对内存造成过大的压力
					Thread.sleep(10);
				}
			} catch (Exception ex) {
				// Any exception escaping the loop ends the thread, including an interrupt during
				// the sleep; the finally block clears running so that start can launch a new
				// thread.
				ex.printStackTrace();
			} finally {
				running = false;
			}
		}

	}

	/**
	 * Becomes loaded only through resetInitInfo and loadHistory.
	 */
	public int state = STATE_IDLE;

	/**
	 * Size of the text area, set by setPadding; every paragraph is wrapped and paged to these
	 * values.
	 */
	public int contentWidth = 0;
	public int contentHeight = 0;

	/**
	 * View size in pixels, updated by onSizeChanged; the page buffers and the background are
	 * created at this size.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;

	/**
	 * Built by applyConfig through renderer.prepareStyle and used for every paragraph layout and
	 * for the prompt text.
	 */
	public TextPainter textStyle = null;

	public BookSource2 pageSource = null;
	/**
	 * Known page starts, used so pages laid out in either direction end where their neighbours
	 * begin; cleared whenever the text area changes.
	 */
	private PagePositionIndex positionCache = null;
	/** 根据主题配置渲染文字内容 */
	public PageConfig renderer = null;
	private InfoBarDrawer infoBar = null;

	// 页面状态：0 内容就绪，1 等待布局，2 已到书首，3 已到书尾，4 没有内容
	public PaperContentBean pagePrev = null;
	/**
	 * The buffers are rotated, not copied, on page turns; all three stay null until onSizeChanged
	 * creates them.
	 */
	public PaperContentBean pageCurrent = null;
	public PaperContentBean pageNext = null;

	// 主线程提供的输入变量，消息1用于刷新显示，消息2在视图尺寸变化后发送
	public Handler uiHandler = null;

	// 本类所拥有的对象
	private PageLoader loader = null;
	/**
	 * Used for strings, the application object and history lookups.
	 */
	private Activity activity = null;

	/**
	 * supportHistory chooses which content source is used. The page buffers are not created here,
	 * so anything touching pagePrev, pageCurrent or pageNext needs a size first.
	 */
	public PageController(Activity activity, boolean supportHistory) {
		state = STATE_IDLE;
		this.activity = activity;

		loader = new PageLoader();

		if (supportHistory) {
			pageSource = new ContentManager(activity);
		} else {
			pageSource = new TextContentManager(activity);
		}

		infoBar = new InfoBarDrawer();
		positionCache = new PagePositionIndex();
	}

	/**
	 * Anchor for relayout, set by jumps, history loading and resizes. It is cleared on every page
	 * turn, so relayout then takes the anchor from the page being shown.
	 */
	private Paragraph currentParagraph = null;// 指向当前段落的备份
	private int currentOffset = 0;// 指向当前字所在章节的启始字偏移(用于重新布局)

	/**
	 * The position is the given line's start, or the start of the paragraph's first line when no
	 * line is given, or -1 for a paragraph with no lines. Only the current page gets a seed; the
	 * two neighbours are cleared so the loader seeds them from it once it is ready.
	 */
	private void resetInitInfo(Paragraph paragraph, ContentLineBean line) {
		int position = -1;
		if (line == null) {
			ContentLineBean firstLine = paragraph.getLine(0);
			if (firstLine != null) {
				position = firstLine.getStartFilePosition();
			}
		} else {
			position = line.getStartFilePosition();
		}
		pageCurrent.initCurInfo.setIniting(paragraph, line, position, true);
		pageNext.initCurInfo.setIniting();
		pagePrev.initCurInfo.setIniting();

		this.state = STATE_LOADED;
	}

	/**
	 * startPageposition is a lower limit; with no usable index entry for this chapter it is the
	 * minimum int, so no line is cut by position. Lines are prepended, so contentLines ends up in
	 * reading order. An id of -1 adds nothing from the first paragraph and moves straight to the
	 * paragraph before it.
	 */
	private void fillPageUp(PaperContentBean content, int id,
			EpubPositionBean offsetInfo) {
		int startPageposition = offsetInfo.position;

		if (!offsetInfo.isInvalid()
				&& content.webPageId == offsetInfo.webPageId) {
			startPageposition = offsetInfo.position;
		} else {
			startPageposition = Integer.MIN_VALUE;
		}

		Paragraph paragraph = content.getLastParagraph();
		float contentOffset = 0;

		boolean overflow = false;
		boolean stop = false;
		while (!stop) {
			Thread.yield();
			// 将上一段的内容从后向前填充在当前页面上
			for (int i = id; i >= 0; i--) {
				ContentLineBean line = paragraph.getLine(i);
				contentOffset += line.getLineHeight();

				// Walks up from line id. It stops once the height exceeds the text area
				// (contentHeight) or a line starts before the cached page start. If even the
				// paragraph's last line does not fit, nothing of that paragraph was added, so it
				// is removed again.
				if (contentOffset > contentHeight
						|| line.getStartFilePosition() < startPageposition) {
					if (i == paragraph.getLineCount() - 1) {
						content.removeFirstParagraph();
					}

					overflow = true;
					break;
				}

				// Lines go in front because the walk runs from the bottom of the page toward its
				// top.
				content.contentLines.add(0, line);
				contentOffset += renderer.getLineGap();
			}

			if (!overflow) {
				// 生成前一段
				if (content.contentLines.size() > 0) {
					// Paragraph spacing counts only once some line is already on the page, so
					// empty trailing paragraphs add no space.
					contentOffset += paragraph.indent;
				}

				// Each earlier paragraph is laid out at the current text size before its lines are
				// read, and reading starts from its last line.
				paragraph = pageSource.findPreviousParagraph(paragraph);
				if (paragraph != null) {
					paragraph.layoutContent(contentWidth, contentHeight, textStyle);
					id = paragraph.getLineCount() - 1;// 从后向前布局
					content.addFirstParagraph(paragraph);
				} else {
					// 已经达到最上面
					stop = true;
				}
			} else {
				stop = true;
			}
		}
		Thread.yield();
		// 绘制当前页
		content.drawPaper(pageSource, renderer.getLineGap());
	}

	/**
	 * startPageposition is an upper limit: a line starting at or past the next page's known start
	 * ends this page, except for the page's first line. Without a usable entry it is the maximum
	 * int. Example: the next start is known at 500 and lines start at 420, 470 and 500; the fill
	 * stops after two lines.
	 */
	private void fillPageDown(PaperContentBean content, int id,
			EpubPositionBean offsetInfo) {

		int startPageposition = offsetInfo.position;

		if (!offsetInfo.isInvalid()
				&& content.webPageId == offsetInfo.webPageId) {
			startPageposition = offsetInfo.position;
		} else {
			startPageposition = Integer.MAX_VALUE;
		}

		Paragraph paragraph = content.getFirstParagraph();
		float contentOffset = 0;

		boolean overflow = false;
		boolean stop = false;
		while (!stop) {
			Thread.yield();
			// 将下一段落的内容填充在页面上

			if (content.contentLines.size() > 0) {
				// Spacing goes only before paragraphs that follow lines already placed, so the
				// page's top paragraph starts flush.
				contentOffset += paragraph.indent;
			}

			// 填充当前段落
			for (int i = id; i < paragraph.getLineCount(); i++) {
				contentOffset += paragraph.getLine(i).getLineHeight();

				ContentLineBean line = paragraph.getLine(i);

				if (contentOffset > contentHeight
						|| (startPageposition <= line
								.getStartFilePosition() && content.contentLines
								.size() > 0)) {
					overflow = true;
					break;
				}
				content.contentLines.add(line);

				contentOffset += renderer.getLineGap();
			}

			if (!overflow) {
				// 到达末尾需要跳转到下一段落
				paragraph = pageSource.findNextParagraph(paragraph);

				if (paragraph != null) {
					// Following paragraphs are laid out on demand and always read from their first
					// line.
					paragraph.layoutContent(contentWidth, contentHeight, textStyle);
					content.addParagraph(paragraph);
					id = 0;
				} else {
					stop = true;
				}
			} else {
				stop = true;
			}
		}
		Thread.yield();
		content.drawPaper(pageSource, renderer.getLineGap());
	}

	/** 排列后一页的信息，布局时利用已知的第一个段落的信息向下扩展，
	 * 直到填满整个页面或当前书籍的内容分布完毕。
	 * @param paperContent 布局的结果将保存在其中
	 * @param firstParagraph 书籍内容的已知首段
	 * @param firstLine 首段中待排列的第一行
	 * @param offsetInfo 页面的启始位置信息
	 */
	private void layoutNextPage(PaperContentBean paperContent,
			Paragraph firstParagraph, ContentLineBean firstLine,
			EpubPositionBean offsetInfo) {
		// When no start line is given and the seed paragraph closes its chapter, layout starts at
		// the next chapter's first paragraph. Chapters whose first paragraph is null are skipped;
		// if none remains, the page stays empty.
		Paragraph paragraph = firstParagraph;
		ContentLineBean originalLine = firstLine;

		// 未指定起始行时从后面的网页开始布局
		if (originalLine == null && paragraph.isChapterEnd()) {
			int index = paragraph.parentIndex + 1;
			paragraph = pageSource.getFirstParagraph(index);
			if (paragraph != null) {
				paragraph.layoutContent(contentWidth, contentHeight, textStyle);
				if (paragraph.getLineCount() > 0) {// 排除空段落的问题
					originalLine = paragraph.getLine(0);
				} else {
					originalLine = null;
				}
			} else {
				int count = pageSource.getChapterCount();
				for (index++; index < count; index++) {
					paragraph = pageSource.getFirstParagraph(index);
					if (paragraph != null) {
						paragraph.layoutContent(contentWidth, contentHeight,
								textStyle);
						if (paragraph.getLineCount() > 0) {// 排除空段落的问题
							originalLine = paragraph.getLine(0);
						}
						break;
					}
				}
			}
		}

		// The seed paragraph becomes the page's first paragraph, and its chapter becomes the
		// page's webPageId.
		if (paragraph != null) {
			paperContent.addParagraph(paragraph);
			paperContent.webPageId = paragraph.parentIndex;

			// Without a start line, the fill begins at the paragraph's first line.
			fillPageDown(paperContent, originalLine == null ? 0
					: originalLine.idInParent, offsetInfo);

			// If no line was placed, the page is cleared and retried once from the next chapter's
			// first paragraph. A second empty result is left for the loader, which marks the page
			// as the end.
			if (paperContent.contentLines.size() == 0) {
				paperContent.clear();

				paragraph = pageSource.getFirstParagraph(paragraph.parentIndex + 1);
				if (paragraph != null) {
					paragraph.layoutContent(contentWidth, contentHeight, textStyle);
					if (paragraph.getLineCount() > 0) {// 排除空段落的问题
						originalLine = paragraph.getLine(0);
					}
					paperContent.addParagraph(paragraph);
					paperContent.webPageId = paragraph.parentIndex;

					fillPageDown(paperContent,
							originalLine != null ? originalLine.idInParent : 0,
							offsetInfo);
				}
			}
		}
	}

	/** 排列前一页的信息，布局时利用已知的最后一个段落的信息向上扩展，
	 * 直到填满整个页面或当前书籍的内容分布完毕。
	 * @param paperContent 布局的结果将保存在其中
	 * @param firstParagraph 书籍内容的已知段落
	 * @param firstLine 段落中待排列的行
	 * @param offsetInfo 页面的启始位置信息
	 */
	private void layoutPrevPage(PaperContentBean paperContent,
			Paragraph firstParagraph, ContentLineBean firstLine,
			EpubPositionBean offsetInfo) {
		// Mirror of layoutNextPage going upward. When no line is given and the seed opens its
		// chapter, it takes the last paragraph of an earlier chapter, searching down to chapter 0,
		// and starts at that paragraph's last line.
		Paragraph paragraph = firstParagraph;
		ContentLineBean originalLine = firstLine;

		// 未指定行时从前面的网页开始布局
		if (originalLine == null && paragraph.isChapterStart()) {
			int index = paragraph.parentIndex - 1;
			paragraph = pageSource.getLastParagraph(index);
			if (paragraph != null) {
				paragraph.layoutContent(contentWidth, contentHeight, textStyle);
			} else {
				while (index > 0) {
					index--;
					paragraph = pageSource.getLastParagraph(index);
					if (paragraph != null) {
						paragraph.layoutContent(contentWidth, contentHeight,
								textStyle);
						break;
					}
				}
			}
			if (paragraph != null && paragraph.getLineCount() > 0) {
				originalLine = paragraph.getLine(paragraph.getLineCount() - 1);
			}
		}

		if (paragraph != null) {
			paperContent.addParagraph(paragraph);
			paperContent.webPageId = paragraph.parentIndex;

			// -1 means the seed paragraph adds no lines itself, and filling begins with the
			// paragraph before it.
			fillPageUp(paperContent,
					originalLine == null ? -1 : originalLine.idInParent,
					offsetInfo);

			// An empty result is retried once from the previous chapter's last paragraph; a second
			// empty result makes the loader mark the book start.
			if (paperContent.contentLines.size() == 0) {
				paperContent.clear();

				paragraph = pageSource.getLastParagraph(paragraph.parentIndex - 1);
				if (paragraph != null) {
					paragraph.layoutContent(contentWidth, contentHeight, textStyle);
					if (paragraph.getLineCount() > 0) {
						originalLine = paragraph.getLine(paragraph.getLineCount() - 1);
					}
					paperContent.addParagraph(paragraph);
					paperContent.webPageId = paragraph.parentIndex;
					fillPageUp(paperContent,
							originalLine != null ? originalLine.idInParent : -1,
							offsetInfo);
				}
			}
		}
	}

	/**
	 * The background is rendered at the new size before the buffers are built with the renderer;
	 * onSizeChanged recycles the old buffers before calling this.
	 */
	private void createPages() {
		renderer.renderBackground(viewWidth, viewHeight);

		pagePrev = new PaperContentBean(viewWidth,
				viewHeight, renderer);
		pageCurrent = new PaperContentBean(viewWidth,
				viewHeight, renderer);
		pageNext = new PaperContentBean(viewWidth,
				viewHeight, renderer);
	}

	public int getBackgroundColor() {
		return renderer.backgroundColor;
	}

	/**
	 * Returns hundredths of a percent, or -1 for a page without lines. The value is pinned to 0
	 * only when the page begins exactly at the first chapter's start, and to 10000 only when it
	 * ends exactly at the last chapter's end. Otherwise the source converts the position of the
	 * first line's first box. In a one-chapter book where one page holds both ends, the later
	 * check wins and the result is 10000.
	 */
	public int getPercentOf(PaperContentBean pageInfoBean) {
		ContentLineBean line = pageInfoBean.getFirstLine();
		if (line == null) {
			return -1;
		}

		int percent = -1;

		// 页面位于书首或者书尾时直接使用0或100%
		if (pageInfoBean.webPageId == 0) {
			// The page has a first line, so a paragraph with lines is expected to exist here.
			Paragraph paragraph = pageInfoBean.getFirstHasLineParagraph();
			if (pageInfoBean.getFirstLine() == paragraph.getLine(0)
					&& paragraph.isChapterStart()) {
				percent = 0;
			}
		}

		if (pageInfoBean.webPageId == pageSource.getChapterCount() - 1) {
			Paragraph paragraph = pageInfoBean.getLastHasLineParagraph();
			if (pageInfoBean.getLastLine() == paragraph
					.getLine(paragraph.getLineCount() - 1)
					&& paragraph.isChapterEnd()) {
				// 百分比扩大100倍，10000表示100%
				percent = 10000;
			}
		}

		if (percent == -1) {
			int pos = line.getSpecifiedBox(0)
					.getContentItem().filePosition;

			percent = pageSource
					.getPercent(pageInfoBean.webPageId, pos);
		}

		return percent;
	}

	/**
	 * Each chapter counts as an equal share of the book, whatever its length. Example: 4 chapters
	 * and 60%: mod is 25, part is 2, and the remainder of 10 times 4 gives 40% into chapter 2. At
	 * 100%, part is 4, which gotoPosition clamps to the last chapter's end.
	 */
	public void seekToPercent(float percent) {
		if (pageSource.getChapterCount() > 0) {
			float mod = 100f / pageSource.getChapterCount();// 每个网页所占的百分比
			int part = (int) (percent / mod);// 目标网页
			float precise = percent - part * mod;
			precise *= pageSource.getChapterCount();// 在该网页中的百分比
			int position = pageSource.computeOffset(part, precise);// 计算网页中的偏移

			gotoPosition(part, position);
		}
	}

	/**
	 * Out-of-range chapters are clamped: past the end goes to the last chapter at
	 * Integer.MAX_VALUE, below zero goes to offset 0 of chapter 0. When the paragraph found
	 * belongs to another chapter, the stored offset becomes 0. A null paragraph sets failed and
	 * leaves the pages untouched.
	 */
	public void gotoPosition(int webPageId, int position) {
		if (webPageId > pageSource.getChapterCount() - 1) {
			webPageId = pageSource.getChapterCount() - 1;
			position = Integer.MAX_VALUE;
		} else if (webPageId < 0) {
			webPageId = 0;
			position = 0;
		}

		currentParagraph = pageSource.getParagraphAt(
				webPageId, position);
		if (currentParagraph != null) {
			if (currentParagraph.parentIndex == webPageId) {
				currentOffset = position;
			} else {
				currentOffset = 0;
			}

			layoutFromParagraph();
		} else {
			state = STATE_FAILED;
		}
	}

	/**
	 * Applies the same margins to all three buffers, so it can only run after createPages.
	 */
	public void setPadding(int contentWidth, int contentHeight, int marginLeft,
			int marginTop) {
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;

		pagePrev.marginLeft = marginLeft;
		pagePrev.marginTop = marginTop;

		pageCurrent.marginLeft = marginLeft;
		pageCurrent.marginTop = marginTop;

		pageNext.marginLeft = marginLeft;
		pageNext.marginTop = marginTop;
	}

	/**
	 * paddingV is the height reserved for each bar: text height plus 15 density pixels. The
	 * buffers are rebuilt only when the width changes or the height grows; a smaller height at the
	 * same width keeps the current layout.
	 */
	public void onSizeChanged(int w, int h, int left, int top, int right,
			int bottom) {
		// 信息栏所占的高度
		int paddingV = (int) (infoBar.infoPaint.descent()
				- infoBar.infoPaint.ascent() + 15 * renderer.getDensity());

		if (viewWidth != w || viewHeight < h) {
			viewWidth = w;
			viewHeight = h;

			// 在初始化之前清理以前的图形
			if (pageCurrent != null) {
				// The first line of a ready current page becomes the anchor so a later relayout
				// reopens at the same place. Its paragraph's lines are dropped because they were
				// wrapped for the old width.
				if (pageCurrent.status == PaperContentBean.STATUS_OK) {
					ContentLineBean line = pageCurrent.getFirstLine();
					if (line != null) {
						currentParagraph = line.parentParagraph;
						currentOffset = line.getSpecifiedBox(0)
								.getContentItem().filePosition;
						currentParagraph.clearLines();
					}
				}

				// The loader is stopped and joined before recycling, so it cannot draw into a
				// recycled page. The position index is cleared because page starts change with the
				// text area.
				loader.stopAndWait();
				flushPositionCache();
				pagePrev.recycle();
				pageCurrent.recycle();
				pageNext.recycle();
			}

			// 以下必须位于currentParagraph赋值之后
			createPages();

			// The text area is the width minus the left and right insets and the height minus one
			// bar above and one below; text starts paddingV from the top.
			setPadding(viewWidth - (left + right), viewHeight
					- (paddingV + paddingV), left, paddingV);

			// Any pending message 2 is replaced. It is sent at once when an anchor exists and
			// after 100 ms otherwise.
			uiHandler.removeMessages(2);
			if (currentParagraph != null) {
				uiHandler.sendEmptyMessageDelayed(2, 0);
			} else {
				uiHandler.sendEmptyMessageDelayed(2, 100);
			}
		}
	}

	/**
	 * The source turns the offsets into a file position within the chapter; a negative result sets
	 * failed instead of jumping.
	 */
	public void findPageAt(int webPageId, int[] offsets) {
		int position = pageSource.findFilePosition(webPageId, offsets);

		if (position < 0) {
			state = STATE_FAILED;
		} else {
			gotoPosition(webPageId, position);
		}
	}

	public void draw(Canvas canvas) {
		infoBar.drawInfoBar(canvas);
	}

	/**
	 * The background bitmap covers the canvas first, then the text is centered. With a height of
	 * 800, ascent -30 and descent 10, the baseline is (800 - 10 + 30) / 2 = 410, so the glyphs
	 * span 380 to 420 around the middle.
	 */
	public void drawCenteredText(Canvas canvas, String text, float left,
			float top) {
		Paint paint = textStyle.getPaint();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float textWidth = paint.measureText(text);

		canvas.drawBitmap(renderer.background, left, top, null);

		canvas.drawText(text, (viewWidth - textWidth) / 2 + left,
				(viewHeight - metrics.descent - metrics.ascent) / 2 + top,
				paint);
	}

	/**
	 * The first call creates the renderer; later calls update it and repaint the background at the
	 * current view size. The previous textStyle is handed to prepareStyle, which returns the one
	 * to use, and both info-bar paints are recreated from it each time.
	 */
	public void applyConfig(ReadConfigureBean config, Context context) {
		if (renderer == null) {
			PageConfig configHelper = new PageConfig(context);
			configHelper.applyConfig(config);
			renderer = configHelper;
		} else {
			renderer.applyConfig(config);
			renderer.renderBackground(viewWidth, viewHeight);
		}

		textStyle = renderer.prepareStyle(textStyle);

		// 设置显示相应内容的Paint
		infoBar.infoPaint = textStyle.createTitlePaint();
		infoBar.borderPaint = textStyle.createAntiAliasPaint();
	}

	/**
	 * Resolves the offsets against the current page's chapter; a negative position sets failed.
	 */
	public void findCurrentPageAt(int[] offsets) {
		int position = pageSource.findFilePosition(pageCurrent.webPageId, offsets);
		if (position < 0) {
			state = STATE_FAILED;
		} else {
			gotoPosition(pageCurrent.webPageId, position);
		}
	}

	/**
	 * Resolves only the anchor paragraph and offset from the saved record and sets loaded; nothing
	 * is laid out, so relayout or layoutFromParagraph must follow.
	 */
	public boolean loadHistory(String filePath) {
		infoBar.title = FileUtils.getFileName(filePath, false);

		// 对不支持的格式文件不进行显示
		if (!pageSource.open(filePath)) {
			state = STATE_FAILED;
			return false;
		}

		ReaderHistoryBean record = HistoryManager.getRecordByPath(activity,
				filePath);
		int chapter = pageSource.getHistoryChapter(record);
		int position = pageSource.getHistoryPosition(record);
		if (position < 0) {
			state = STATE_FAILED;
			return false;
		} else {// 设置正确的网页编号及其偏移
			currentParagraph = pageSource.getParagraphAt(chapter,
					position);
			if (currentParagraph != null) {
				// The offset is pinned to the book's start or end when the paragraph's chapter
				// lies outside the valid range.
				if (currentParagraph.parentIndex < 0) {
					currentOffset = 0;
				} else if (currentParagraph.parentIndex >= pageSource
						.getChapterCount()) {
					currentOffset = Integer.MAX_VALUE;
				} else {
					currentOffset = position;
				}

				state = STATE_LOADED;
				return true;
			} else {
				state = STATE_FAILED;
				return false;
			}
		}
	}

	/** 跳转到指定锚点所在的网页
	 * 
	 * @param anchorName 锚点名称
	 */
	public void gotoAnchor(String anchorName) {
		// The anchor is looked up relative to the current page's chapter. A negative result leaves
		// everything unchanged; a found anchor always lands at offset 0 of its chapter.
		int webPageId = pageSource.lookupIndex(pageCurrent.webPageId,
				anchorName);
		if (webPageId >= 0) {
			gotoPosition(webPageId, 0);
		}
	}

	public boolean hasParagraph() {
		return currentParagraph != null;
	}

	/**
	 * If a page turn cleared the anchor, it is taken again from the current page's first line, and
	 * that paragraph's old lines are dropped for rewrapping. A redraw is posted even when no
	 * anchor is found.
	 */
	public void relayout() {
		state = STATE_IDLE;
		if (pageCurrent != null) {
			if (pageCurrent.status == PaperContentBean.STATUS_OK) {
				ContentLineBean line = pageCurrent.getFirstLine();
				if (line != null) {
					if (currentParagraph == null) {
						AppLog.logVerbose("backupParagraph \u91cd\u65b0\u83b7\u53d6");
						currentParagraph = line.parentParagraph;
						currentOffset = line.getSpecifiedBox(0)
								.getContentItem().filePosition;
						currentParagraph.clearLines();
					}
				}
			}
		}

		if (currentParagraph != null) {
			layoutFromParagraph();
		} else {
			state = STATE_FAILED;
		}
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * Lays out a copy of the anchor paragraph, finds the line at the saved offset, seeds the
	 * current page with it and starts the loader. If no line turns up in either direction, line
	 * stays null and the seed falls back to the paragraph's first line, or to -1.
	 */
	public void layoutFromParagraph() {
		if (currentParagraph == null) {
			state = STATE_FAILED;
			return;
		}

		int position = currentOffset;
		Paragraph paragraph = currentParagraph.copy();

		paragraph.layoutContent(contentWidth, contentHeight, textStyle);

		ContentLineBean line = paragraph.getLineAt(position);
		// With no line at the saved offset, later paragraphs are searched until one has lines or
		// isChapterEnd is set. If that finds nothing, earlier paragraphs are searched until
		// isChapterStart is set, and their last line is used.
		if (line == null) {
			// 向后查找有内容的段落
			while (!paragraph.isChapterEnd()) {
				paragraph = pageSource.findNextParagraph(paragraph);

				paragraph.layoutContent(contentWidth, contentHeight, textStyle);
				if (paragraph.getLineCount() > 0)
					break;
			}

			// 如果没有找到下一段的话，则向前查找
			if (paragraph.getLineCount() > 0) {
				line = paragraph.getLine(0);
			} else {
				while (!paragraph.isChapterStart()) {
					paragraph = pageSource.findPreviousParagraph(paragraph);

					paragraph.layoutContent(contentWidth, contentHeight, textStyle);
					if (paragraph.getLineCount() > 0)
						break;
				}

				if (paragraph.getLineCount() > 0) {
					line = paragraph.getLine(paragraph.getLineCount() - 1);
				}
			}
		}

		resetInitInfo(paragraph, line);

		// start does nothing when the loader is already running; the running loop reads the new
		// seed on its next pass.
		loader.start();
	}

	public void startLoading() {
		loader.start();
	}

	public void stopLoading() {
		// Only clears the flag without waiting, so the loader may still finish the page it is on.
		loader.running = false;
	}

	public MarkPointBean[] getMarkPoints() {
		return pageSource.getMarks();
	}

	/** @return true 如果上一页已经就绪
	 */
	public boolean turnToPrevPage() {
		boolean success = false;
		if (pageCurrent.status != PaperContentBean.STATUS_INIT
				&& pagePrev.status != PaperContentBean.STATUS_NO) {
			// 将后面的页面作为前面的备份
			PaperContentBean pageNextBak = pageNext;
			pageNext = pageCurrent;
			// 将当前页推向前页
			pageCurrent = pagePrev;
			// 将前页面进行交换
			pagePrev = pageNextBak;

			// 前一页重新初始化
			pagePrev.initCurInfo.setIniting();
			currentParagraph = null;
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	/** @return true 如果下一页已经就绪
	 */
	public boolean turnToNextPage() {
		boolean success = false;
		if (pageCurrent.status != PaperContentBean.STATUS_INIT
				&& pageNext.status != PaperContentBean.STATUS_NO) {
			PaperContentBean pagePrevBak = pagePrev;
			pagePrev = pageCurrent;
			pageCurrent = pageNext;
			pageNext = pagePrevBak;

			// 先显示，后初始化新的下一页
			pageNext.initCurInfo.setIniting();
			currentParagraph = null;
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	public boolean addBookmark() {
		Book book = ((AnyviewApp) activity.getApplication()).getCurrentBook();

		// Bookmarks are only added for books saved to the database, and only while loaded with a
		// ready current page.
		boolean added = book.isSaveToDatabase() && state == STATE_LOADED
				&& pageCurrent.status == PaperContentBean.STATUS_OK;

		if (added) {
			added = pageSource.addBookmark(pageCurrent);
		}

		return added;
	}

	/** 存储历史记录 */
	public void saveProgress() {
		// The page to save is the current one if ready; at the end prompt the previous page, at
		// the start prompt the next page; otherwise whichever neighbour is ready, checking next
		// first. Nothing is saved when no candidate is ready.
		if (state == STATE_LOADED) {
			Book book = ((AnyviewApp) activity.getApplication()).getCurrentBook();

			if (book.isSaveToDatabase()) {
				PaperContentBean select = pageCurrent;
				if (select.status != PaperContentBean.STATUS_OK) {
					if (select.status == PaperContentBean.STATUS_END) {
						select = pagePrev;
						if (select.status != PaperContentBean.STATUS_OK) {
							select = null;
						}
					} else if (select.status == PaperContentBean.STATUS_START) {
						select = pageNext;
						if (select.status != PaperContentBean.STATUS_OK) {
							select = null;
						}
					} else if (pageNext.status == PaperContentBean.STATUS_OK) {
						select = pageNext;
					} else if (pagePrev.status == PaperContentBean.STATUS_OK) {
						select = pagePrev;
					} else {
						select = null;
					}
				}

				if (select != null) {
					pageSource.saveHistory(activity, book, select);
				}
			}
		}
	}

	public void flushPositionCache() {
		positionCache.clear();
	}

	/** 销毁本对象及其持有的资源 */
	public void release() {
		// The closed state makes the loader loop exit at its next check. Each buffer is recycled
		// only if it was created.
		state = STATE_CLOSED;

		if (pagePrev != null) {
			pagePrev.recycle();
		}

		if (pageCurrent != null) {
			pageCurrent.recycle();
		}

		if (pageNext != null) {
			pageNext.recycle();
		}

		pageSource.close();
	}

	public int getCurrentPercent() {
		return getPercentOf(pageCurrent);
	}
}
