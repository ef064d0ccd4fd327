/*
 * Lays out and paints an e-book for paged reading, keeping three page buffers (previous, current,
 * next) that a background thread fills from paragraphs supplied by a content manager built for
 * EPUB or plain text. Callers must set the reading configuration, the handler and the view size
 * before anything is loaded. setAndAnalyseFile or a jumpToRead overload stores a resume point, and
 * loadData turns it into init info for the current buffer and starts the draw thread. The thread
 * draws whichever buffer has status 1, preferring current, then next, then previous, and posts
 * message 1 to the handler when the shown page changes. Page turns rotate the buffers through
 * initNextPaper and initPreviousPaper, while a position manager records page start offsets so that
 * later pagination breaks at the same places.
 */
package com.dravirio.read;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.core.Book;
import com.fenrora.core.util.ReadArg;
import com.fenrora.data.HistoryManagement;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.StringUtil;
import com.fenrora.util.Utility;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.EpubPositionBean;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.epub.EpubContentManager;
import com.dravirio.text.TextContentManager;
import com.dravirio.util.PLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Read {

	public static final int INIT = 0;

	public static final int READY = 1;

	public static final int ERROR = 2;

	public static final int FINISH = 3;

	// ///////////程序状态///////////////
	// 程序状态:INIT(0,初始),READY(1,就绪),ERROR(2,出错),FINISH(3,完成)
	public int status = INIT;

	/** 内容区域的宽度,高度 */
	public int contentContainerWidth = 0, contentContainerHeight = 0;

	/** view的宽度,高度 */
	public int viewWidth = 0, viewHeight = 0;

	// ///////////其他功能类///////////////
	public PaintFactory paintFactory = null;

	public ContentManager contentManager = null;

	/**
	 * Records the start offsets of neighbouring pages, keyed by web page id and file position; its
	 * entries cap how far drawNext and drawPrevious may fill a page.
	 */
	private PositionManager pagePositionManager = null;

	public AttributeManager attributeManager = null;

	private PageInfoDraw pageInfoDraw = null;

	/** 前，当前，后三页所表示的数据实例 */
	public PaperContentBean prePaper = null, curPaper = null, nexPaper = null;

	/**
	 * Must be assigned by the caller before setWidthAndHeight or reload, which use it without a
	 * null check; it receives what=1 after a page is drawn or the state changes, and what=2 after
	 * a resize.
	 */
	public Handler handler = null;

	/**
	 * The only drawing worker; it reads status and the three paper fields while the UI thread may
	 * reassign them.
	 */
	private DrawPaperTask drawPaperTask = null;

	// //////////// 中间数据实例 ///////////////
	private Activity activity = null;

	/** 在没有初始化前保存的数据，翻页后置空 */
	private ContentParagraph backupParagraph = null;

	/**
	 * File offset inside backupParagraph where reading resumes; it is set to 0 or
	 * Integer.MAX_VALUE when the located paragraph's web page id falls below or beyond the web
	 * page range.
	 */
	private int backupFilePosition = 0;

	/**
	 * Starts in INIT; attributeManager, paintFactory and the papers stay null until
	 * setReadConfigure and setWidthAndHeight have run.
	 */
	public Read(Activity activity, boolean isEpub) {
		this.status = INIT;
		this.activity = activity;
		this.drawPaperTask = new DrawPaperTask();
		// 根据电子书的类型生成不同的contentManager
		if (isEpub)
			contentManager = new EpubContentManager(activity);
		else
			contentManager = new TextContentManager(activity);
		pageInfoDraw = new PageInfoDraw();
		pagePositionManager = new PositionManager();
	}

	/**
	 * The first call creates the attribute manager and leaves the background to createPaper; later
	 * calls rebuild the background at once for the current view size, because the papers already
	 * exist.
	 */
	public void setReadConfigure(ReadConfigureBean rcBean, Context context) {
		if (attributeManager == null) {
			AttributeManager atrManager = new AttributeManager(context);
			atrManager.initByReadConfigure(rcBean);
			attributeManager = atrManager;
		} else {
			attributeManager.initByReadConfigure(rcBean);
			attributeManager.createBgDrawable(viewWidth, viewHeight);
		}
		// The current factory (null on the first call) is passed back in, and the page-info
		// painter is refreshed from the result, so setWidthAndHeight and drawPaperInfo depend on
		// this having run.
		paintFactory = attributeManager.getPaintFactory(paintFactory);
		pageInfoDraw.paint = paintFactory.getMsgPaint();
		pageInfoDraw.batteryPaint = paintFactory.getBatteryPaint();
	}

	public int getBGColor() {
		return attributeManager.bgColor;
	}

	/**
	 * Returns false and sets ERROR when the file cannot be analysed, the saved position is
	 * negative, or no paragraph can be located; otherwise it stores a resume point and sets READY
	 * without drawing anything.
	 */
	public boolean setAndAnalyseFile(String filePath) {
		boolean result = true;
		pageInfoDraw.fileName = Utility.getFileName(filePath, false);
		if (contentManager.setAndAnalyseFile(filePath)) {
			// 初始化状态，初始化阅读位置
			ReaderHistoryBean rh = HistoryManagement.findReaderHistory(
					activity, filePath);
			int targetWebPageId = contentManager.getWebPageId(rh);
			int targetFilePosition = contentManager.getPosition(rh);
			if (targetFilePosition < 0) {
				status = ERROR;
				result = false;
			} else {
				backupParagraph = contentManager.locationData(targetWebPageId,
						targetFilePosition);
				// A located paragraph whose web page id is below 0 resumes at offset 0, and one at
				// or beyond getWebPageNum() resumes at Integer.MAX_VALUE; otherwise the saved
				// offset is kept.
				if (backupParagraph != null) {
					if (backupParagraph.webPageId < 0) {
						backupFilePosition = 0;
					} else if (backupParagraph.webPageId >= contentManager
							.getWebPageNum()) {
						backupFilePosition = Integer.MAX_VALUE;
					} else {
						backupFilePosition = targetFilePosition;
					}
					status = READY;
					result = true;
				} else {
					status = ERROR;
					result = false;
				}
			}
		} else {
			status = ERROR;
			result = false;
		}
		return result;
	}

	// 设置高宽
	public void setWidthAndHeight(int w, int h, int paddingLeft,
			int paddingTop, int paddingRight, int paddingBottom) {
		// One text line plus 15 scaled pixels is reserved for the header and the footer; with
		// ascent -30, descent 8 and scale 2 this is 68, so a 1000 px high view leaves 864 px for
		// content.
		int pageInfoHeight = (int) ((pageInfoDraw.paint.descent() - pageInfoDraw.paint
				.ascent()) + 15 * attributeManager.getScale());
		// Nothing is rebuilt when only the height shrinks, so repeated calls with the same or
		// smaller sizes are cheap.
		if (viewWidth != w || viewHeight < h) {
			viewWidth = w;
			viewHeight = h;
			// Before a rebuild, the first line of a drawn current page becomes the resume point so
			// that the reader stays on the same text after the reflow.
			if (curPaper != null) {
				if (curPaper.status == 0) {
					ContentLineBean cl = curPaper.getFirstLine();
					if (cl != null) {
						backupParagraph = cl.parentParagraph;
						backupFilePosition = cl.getSpecifiedBox(0)
								.getContentItem().filePosition;
						backupParagraph.clearContentLine();
					}
				}
				// The worker is joined before the papers are recycled, so that it does not keep
				// drawing into bitmaps that are being released.
				drawPaperTask.stopAndWait();
				// 清除epub标签位置
				clearEpubPosition();
				prePaper.recycle();
				curPaper.recycle();
				nexPaper.recycle();
			}
			createPaper();
			setContentSize(viewWidth - (paddingLeft + paddingRight), viewHeight
					- (pageInfoHeight + pageInfoHeight), paddingLeft,
					pageInfoHeight);
			// Any pending resize message is dropped so that several quick resizes post only one;
			// it is sent at once when a resume point exists and after 100 ms otherwise.
			handler.removeMessages(2);
			if (backupParagraph != null)
				handler.sendEmptyMessageDelayed(2, 0);
			else
				handler.sendEmptyMessageDelayed(2, 100);
		}
	}

	private void createPaper() {
		attributeManager.createBgDrawable(viewWidth, viewHeight);
		prePaper = new PaperContentBean(viewWidth, viewHeight, attributeManager);
		curPaper = new PaperContentBean(viewWidth, viewHeight, attributeManager);
		nexPaper = new PaperContentBean(viewWidth, viewHeight, attributeManager);
	}

	public void setContentSize(int contentContainerWidth,
			int contentContainerHeight, int marginLeft, int marginTop) {
		this.contentContainerWidth = contentContainerWidth;
		this.contentContainerHeight = contentContainerHeight;
		prePaper.marginLeft = marginLeft;
		prePaper.marginTop = marginTop;
		curPaper.marginLeft = marginLeft;
		curPaper.marginTop = marginTop;
		nexPaper.marginLeft = marginLeft;
		nexPaper.marginTop = marginTop;
	}

	/**
	 * True while a resume point is stored, that is, before the first page turn after a load, jump
	 * or resize.
	 */
	public boolean isDataReadToJump(){
		return backupParagraph != null;
	}
	
	/**
	 * positionScale is a percentage of the whole book; with 4 web pages the interval is 25, so 60
	 * maps to web page 2 with an inner scale of (60 - 50) * 4 = 40 percent of that page.
	 */
	public void jumpToRead(float positionScale) {
		if (contentManager.getWebPageNum() > 0) {
			// 计算新的webpageId和filepositon
			float inteval = 100f / contentManager.getWebPageNum();
			int newWebPageId = (int) (positionScale / inteval);
			float innerScale = (positionScale - newWebPageId * inteval)
					* contentManager.getWebPageNum();
			int newFilePosition = contentManager.getWebPageFilePosition(
					newWebPageId, innerScale);
			// 重新初始化
			jumpToRead(newWebPageId, newFilePosition);
		}
	}

	/**
	 * Resolves the node path inside the web page of the current page; a negative result sets ERROR
	 * and leaves the buffers untouched.
	 */
	public void jumpToRead(int[] nodes) {
		int newFilePosition = contentManager.getWebPagePosition(
				curPaper.webPageId, nodes);
		if (newFilePosition < 0) {
			status = ERROR;
		} else {
			jumpToRead(curPaper.webPageId, newFilePosition);
		}
	}

	public void jumpToRead(int newWebPageId, int[] nodes) {
		int newFilePosition = contentManager.getWebPagePosition(newWebPageId,
				nodes);
		if (newFilePosition < 0) {
			status = ERROR;
		} else {
			jumpToRead(newWebPageId, newFilePosition);
		}
	}

	/**
	 * Ids past the last web page go to the end of the last one, and negative ids go to offset 0 of
	 * the first one.
	 */
	public void jumpToRead(int newWebPageId, int newFilePosition) {
		if (newWebPageId > contentManager.getWebPageNum() - 1) {
			newWebPageId = contentManager.getWebPageNum() - 1;
			newFilePosition = Integer.MAX_VALUE;
		} else if (newWebPageId < 0) {
			newWebPageId = 0;
			newFilePosition = 0;
		}
		// 保存位置
		backupParagraph = contentManager.locationData(newWebPageId,
				newFilePosition);
		if (backupParagraph != null) {
			// When locationData returns a paragraph from a different web page, the requested
			// offset does not apply there, so reading starts at offset 0.
			if (backupParagraph.webPageId == newWebPageId) {
				this.backupFilePosition = newFilePosition;
			} else {
				this.backupFilePosition = 0;
			}
			loadData();
		} else {
			status = ERROR;
		}
	}

	/**
	 * 在当前页面跳转
	 * 
	 * @param webPagePath
	 */
	public void jumpToRead(String webPagePath) {
		// The path is resolved relative to the current web page; an unresolved path (negative id)
		// leaves the reader where it is.
		int webPageId = contentManager.getWebPageId(curPaper.webPageId,
				webPagePath);
		if (webPageId >= 0) {
			jumpToRead(webPageId, 0);
		}
	}

	/**
	 * Setting INIT first ends the worker loop, which only runs while READY; the resume point is
	 * taken from the current page only when none is stored, and message 1 is posted whether
	 * loading succeeded or not.
	 */
	public void reload() {
		this.status = INIT;
		if (curPaper != null
				&& curPaper.status == 0) {
			ContentLineBean cl = curPaper.getFirstLine();
			if (cl != null && backupParagraph == null) {
				PLog.i("backupParagraph 重新获取");
				backupParagraph = cl.parentParagraph;
				backupFilePosition = cl.getSpecifiedBox(0).getContentItem().filePosition;
				backupParagraph.clearContentLine();
			}
		}
		if (backupParagraph != null) {
			loadData();
		} else {
			this.status = ERROR;
		}
		handler.sendEmptyMessage(1);
	}

	/**
	 * 初始化读取页面的数据
	 */
	public void loadData() {
		if (backupParagraph == null) {
			status = ERROR;
		} else {
			int curPaperFilePostion = backupFilePosition;
			// The copy is laid out at the current content size, and then the line covering
			// backupFilePosition is looked up.
			ContentParagraph curPaperParagraph = backupParagraph.clone();
			curPaperParagraph.initContentParagraph(contentContainerWidth,
					contentContainerHeight, paintFactory);
			ContentLineBean initLine = curPaperParagraph
					.getLineByFilePosition(curPaperFilePostion);
			// When no line holds the offset (for example Integer.MAX_VALUE), the search moves
			// forward through the web page to the first paragraph with lines and falls back to
			// searching backward for the last line, so empty paragraphs are skipped.
			if (initLine == null) {
				// 向后找
				while (!curPaperParagraph.isWebPageEnd()) {
					curPaperParagraph = contentManager
							.getNextParagraph(curPaperParagraph);
					curPaperParagraph.initContentParagraph(
							contentContainerWidth, contentContainerHeight,
							paintFactory);
					if (curPaperParagraph.getLineSize() > 0) {
						break;
					}
				}
				if (curPaperParagraph.getLineSize() > 0) {
					initLine = curPaperParagraph.getSpecifiedLine(0);
				} else {
					// The backward search starts from wherever the forward search stopped, which
					// is the web page end when nothing forward had lines.
					while (!curPaperParagraph.isWebPageStart()) {
						curPaperParagraph = contentManager
								.getPreviousParagraph(curPaperParagraph);
						curPaperParagraph.initContentParagraph(
								contentContainerWidth, contentContainerHeight,
								paintFactory);
						if (curPaperParagraph.getLineSize() > 0) {
							break;
						}
					}
					if (curPaperParagraph.getLineSize() > 0) {
						initLine = curPaperParagraph
								.getSpecifiedLine(curPaperParagraph
										.getLineSize() - 1);
					}
				}
			}
			// 在之后的读取里，用initCurInfo获取op
			initDrawPaper(curPaperParagraph, initLine);
			// The worker is started only after initDrawPaper has set READY and the init info of
			// all three papers, because its loop exits on any other status.
			drawPaperTask.runTask();

		}
	}

	/**
	 * The current paper is drawn downward from ol, or from the first line of op when ol is null;
	 * the start offset stays -1 when op has no lines.
	 */
	private void initDrawPaper(ContentParagraph op, ContentLineBean ol) {
		int startFilePostion = -1;
		if (ol == null) {
			ContentLineBean cl = op.getSpecifiedLine(0);
			if (cl != null) {
				startFilePostion = cl.getStartFilePosition();
			}
		} else {
			startFilePostion = ol.getStartFilePosition();
		}
		curPaper.initCurInfo.setIniting(op, ol, startFilePostion, true);
		nexPaper.initCurInfo.setIniting();
		prePaper.initCurInfo.setIniting();
		status = READY;
	}

	public void startDrawTask() {
		drawPaperTask.runTask();
	}

	/**
	 * Only clears the flag; the worker stops at its next loop check and is not joined here.
	 */
	public void stopDrawTask() {
		drawPaperTask.isRunning = false;
	}

	public MarkPointBean[] getChapters() {
		return contentManager.getChapters();
	}

	/**
	 * 初始化prePaper<br/>
	 * <li>如果curPaper正在初始化或者prePaper无效，返回false<br/>
	 * <li>重置prePaper的初始化信息
	 * 
	 * @return 是否可以初始化prePaper
	 */
	public boolean initPreviousPaper() {
		// Turning back shifts the buffers: previous becomes current, current becomes next, and the
		// old next buffer is reused as the new previous one with its init info reset. It is
		// refused while the current page is still pending or the previous page is invalid.
		boolean canInitPrevious = true;
		if (curPaper.status == 1 || prePaper.status == 4) {
			canInitPrevious = false;
		} else {
			PaperContentBean temp = nexPaper;
			nexPaper = curPaper;
			curPaper = prePaper;
			prePaper = temp;
			prePaper.initCurInfo.setIniting();
			// Clearing the resume point makes a later reload take its position from the page now
			// shown.
			backupParagraph = null;
		}
		return canInitPrevious;
	}

	// /////////////绘图线程//////////////////
	// 页面状态: 0有内容, 1待绘制, 2已到开头, 3已到结尾, 4无效
	public class DrawPaperTask implements Runnable {
		/**
		 * Volatile because the UI thread clears it while the worker polls it.
		 */
		public volatile boolean isRunning = false;
		private Thread thread = null;

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				// The slots are read anew on each pass, because initNextPaper and
				// initPreviousPaper may reassign them between passes.
				while (status == Read.READY && isRunning) {
					PaperContentBean handlePaper;
					PaperContentBean.InitInfoBean initInfo;
					if (curPaper.status == 1) {
						handlePaper = curPaper;
						handlePaper.clear();
						initInfo = handlePaper.initCurInfo;
						try {
							// With no init info, the current page is drawn upward from the line
							// before the next page or downward after the previous page; when
							// neither neighbour has content, it is marked invalid and the worker
							// stops.
							if (!initInfo.hasInitInfo()) {
								PaperContentBean infoPaper = nexPaper;
								if (infoPaper.status == 0) {
									initInfo.setIniting(
											infoPaper.getFirstParagraph(),
											infoPaper.getPreviousLine(), infoPaper
													.getFirstLine()
													.getStartFilePosition(),
											false);
								} else {
									PaperContentBean prevInfoPaper = prePaper;
									if (prevInfoPaper.status == 0) {
										initInfo.setIniting(prevInfoPaper
												.getLastParagraph(), prevInfoPaper
												.getNextLine(), prevInfoPaper
												.getFirstLine()
												.getStartFilePosition(), true);
									} else {
										// 前后两页都没有内容
										handlePaper.status = 4;
										handler
												.sendEmptyMessage(1);
										isRunning = false;
									}
								}
							}
							Thread.yield();
							if (initInfo.hasInitInfo()) {
								// The cached neighbour boundary limits the fill: going down it is
								// the recorded start of the following page, going up the recorded
								// start of this page.
								EpubPositionBean epubPosition = initInfo.orientationDown
										? pagePositionManager.getNextPosition(
												initInfo.webPageId, initInfo.position)
										: pagePositionManager.getPreviousPosition(
												initInfo.webPageId, initInfo.position);
								PLog.i("开始绘制页面");
								if (initInfo.orientationDown)
									drawNext(handlePaper, initInfo.paragraph,
											initInfo.line, epubPosition);
								else
									drawPrevious(handlePaper, initInfo.paragraph,
											initInfo.line, epubPosition);

								pageInfoDraw.drawPaperInfo(handlePaper);
								// A page with lines gets status 0, and its start is handed to the
								// position manager when no record exists yet; an empty result
								// means the book edge was reached in the drawing direction.
								if (handlePaper.contentLines.size() > 0) {
									PLog.i("绘制页面完成");
									handlePaper.status = 0;
									if (!pagePositionManager.hasPosition(
											handlePaper.webPageId,
											handlePaper.getFirstLine()
													.getStartFilePosition())) {
										pagePositionManager
												.rebuild(
														handlePaper.webPageId,
														handlePaper
																.getFirstLine()
																.getStartFilePosition());
									}
								} else {
									// Nothing before the next page is the book start.
									handlePaper.status = initInfo.orientationDown ? 3 : 2;
									// The edge prompt is painted over the whole page background,
									// so the empty page still shows something.
									drawTextInCenter(
											handlePaper.canvas,
											activity
													.getString(initInfo.orientationDown
															? R.string.read_view_prompt_end
															: R.string.read_view_prompt_start),
											0, 0);
								}
								handler.sendEmptyMessage(1);
							}
						} catch (RuntimeException re) {
							// A failure during layout resets the init info and retries; continue
							// skips the 10 ms sleep, so a repeating failure spins without pausing.
							re.printStackTrace();
							initInfo.setIniting();
							continue;
						}
					} else if (nexPaper.status == 1) {
						// The next page always continues from the line after the current page;
						// when the current page is at the end or invalid, the next one is invalid
						// too.
						handlePaper = nexPaper;
						handlePaper.clear();
						initInfo = handlePaper.initCurInfo;
						try {
							if (!initInfo.hasInitInfo()) {
								PaperContentBean infoPaper = curPaper;
								if (infoPaper.status == 0) {
									initInfo.setIniting(
											infoPaper.getLastParagraph(),
											infoPaper.getNextLine(), infoPaper
													.getFirstLine()
													.getStartFilePosition(),
											true);
								} else if (infoPaper.status == 3
										|| infoPaper.status == 4) {
									handlePaper.status = 4;
								} else {
									// While the current page is itself pending, the next one
									// cannot be derived yet, so its info is reset and the loop
									// goes round again.
									initInfo.setIniting();
									continue;
								}
								// Guards against the buffers having been rotated by a page turn
								// while the info was being set.
								if (handlePaper != nexPaper) {
									initInfo.setIniting();
									continue;
								}
							}
							Thread.yield();
							if (initInfo.hasInitInfo()) {
								// curPosition is the recorded start of the page being drawn, and
								// nexPosition the recorded start of the page after it, which
								// bounds how far this page may fill.
								EpubPositionBean curPosition = pagePositionManager
										.getNextPosition(initInfo.webPageId,
												initInfo.position);
								EpubPositionBean nexPosition = pagePositionManager
										.getNextPosition(curPosition);
								drawNext(handlePaper, initInfo.paragraph,
										initInfo.line, nexPosition);
								pageInfoDraw.drawPaperInfo(handlePaper);
								// The result is used only if this buffer is still the next or the
								// current page; otherwise it is discarded and recomputed for its
								// new slot.
								if (handlePaper == nexPaper
										|| handlePaper == curPaper) {
									if (handlePaper.contentLines.size() > 0) {
										handlePaper.status = 0;
										// The start of this page is recorded as following the
										// current page only when no record existed and the page
										// was derived from real text.
										if (curPosition.isInvalid()
												&& initInfo.paragraph != null) {
											pagePositionManager
													.addNextPosition(
															initInfo.webPageId,
															initInfo.position,
															handlePaper.webPageId,
															handlePaper
																	.getFirstLine()
																	.getStartFilePosition());
										}
									} else {
										handlePaper.status = 3;
										drawTextInCenter(
												handlePaper.canvas,
												activity
														.getString(R.string.read_view_prompt_end),
												0, 0);
									}
									if (handlePaper == curPaper) {
										handler.sendEmptyMessage(1);
									}
								} else {
									initInfo.setIniting();
									continue;
								}
							}
						} catch (RuntimeException re) {
							re.printStackTrace();
							initInfo.setIniting();
							continue;
						}
					} else if (prePaper.status == 1) {
						// Mirrors the next-page branch: the previous page ends at the line before
						// the current page and is invalid when the current page is at the start or
						// invalid.
						handlePaper = prePaper;
						handlePaper.clear();
						initInfo = handlePaper.initCurInfo;
						try {
							if (!initInfo.hasInitInfo()) {
								PaperContentBean infoPaper = curPaper;
								if (infoPaper.status == 0) {
									initInfo.setIniting(
											infoPaper.getFirstParagraph(),
											infoPaper.getPreviousLine(),
											infoPaper.getFirstLine()
													.getStartFilePosition(),
											false);
								} else if (infoPaper.status == 2
										|| infoPaper.status == 4) {
									handlePaper.status = 4;
								} else {
									initInfo.setIniting();
									continue;
								}
								if (handlePaper != prePaper) {
									initInfo.setIniting();
									continue;
								}
							}
							Thread.yield();
							if (initInfo.hasInitInfo()) {
								// The recorded start of the previous page sets the lowest offset
								// drawPrevious may take.
								EpubPositionBean curPosition = pagePositionManager
										.getPreviousPosition(initInfo.webPageId,
												initInfo.position);
								drawPrevious(handlePaper, initInfo.paragraph,
										initInfo.line, curPosition);
								pageInfoDraw.drawPaperInfo(handlePaper);
								if (handlePaper == prePaper
										|| handlePaper == curPaper) {
									if (handlePaper.contentLines.size() > 0) {
										handlePaper.status = 0;
										// The boundary is recorded under the web page of the
										// source paragraph, because that may differ from the web
										// page where the previous page landed.
										if (curPosition.isInvalid()
												&& initInfo.paragraph != null) {
											pagePositionManager
													.addPreviousPosition(
															initInfo.paragraph.webPageId,
															initInfo.position,
															handlePaper.webPageId,
															handlePaper
																	.getFirstLine()
																	.getStartFilePosition());
										}
									} else {
										handlePaper.status = 2;
										drawTextInCenter(
												handlePaper.canvas,
												activity
														.getString(R.string.read_view_prompt_start),
												0, 0);
									}
									if (handlePaper == curPaper) {
										handler.sendEmptyMessage(1);
									}
								} else {
									initInfo.setIniting();
									continue;
								}
							}
						} catch (RuntimeException re) {
							re.printStackTrace();
							initInfo.setIniting();
							continue;
						}
					}
					// The short pause keeps the loop from busy-waiting when no buffer has status
					// 1.
					Thread.sleep(10);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				isRunning = false;
			}
		}

		/**
		 * Does nothing while a worker is running; otherwise any finished thread is joined first,
		 * so only one worker draws at a time.
		 */
		public void runTask() {
			if (!isRunning) {
				stopAndWait();
				isRunning = true;
				thread = new Thread(this);
				thread.start();
			}
		}

		/**
		 * Skips joining when called on the worker itself, which would otherwise wait forever.
		 */
		private void stopAndWait() {
			isRunning = false;
			Thread t = thread;
			if (t != null && t != Thread.currentThread()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * 绘制前一页
	 * 
	 * @param paper
	 *            目标Paper
	 * @param paragraph
	 *            载入paper的对象
	 * @param line
	 *            如果不为nul,line是paragraph的最后一行
	 * @param epubPosition
	 *            载入对象最小位置
	 */
	private void drawPrevious(PaperContentBean paper,
			ContentParagraph paragraph, ContentLineBean line,
			EpubPositionBean epubPosition) {
		// With no start line and the paragraph at the start of its web page, drawing moves to the
		// last paragraph of an earlier web page, skipping web pages that have none, and starts
		// from its last line.
		if (line == null && paragraph.isWebPageStart()) {
			int webPageId = paragraph.webPageId - 1;
			paragraph = contentManager.getLastParagraph(webPageId);
			if (paragraph == null) {
				while (webPageId > 0) {
					webPageId -= 1;
					paragraph = contentManager.getLastParagraph(webPageId);
					if (paragraph != null) {
						paragraph.initContentParagraph(contentContainerWidth,
								contentContainerHeight, paintFactory);
						break;
					}
				}
			} else
				paragraph.initContentParagraph(contentContainerWidth,
						contentContainerHeight, paintFactory);
			if (paragraph != null && paragraph.getLineSize() > 0)
				line = paragraph.getSpecifiedLine(paragraph.getLineSize() - 1);
		}
		// When the first attempt yields no lines, one more attempt is made from the last paragraph
		// of the web page before.
		if (paragraph != null) {
			paper.addParagraph(paragraph);
			paper.webPageId = paragraph.webPageId;
			drawPrevious(paper, line == null ? -1 : line.idInParent,
					epubPosition);
			// 绘制结束，发现结果为空
			if (paper.contentLines.size() == 0) {
				paper.clear();
				paragraph = contentManager
						.getLastParagraph(paragraph.webPageId - 1);
				if (paragraph != null) {
					paragraph.initContentParagraph(contentContainerWidth,
							contentContainerHeight, paintFactory);
					if (paragraph.getLineSize() > 0)
						line = paragraph.getSpecifiedLine(paragraph.getLineSize() - 1);
					paper.addParagraph(paragraph);
					paper.webPageId = paragraph.webPageId;
					drawPrevious(paper, line != null ? line.idInParent : -1,
							epubPosition);
				}
			}
		}
	}

	/**
	 * 绘制前一页
	 * 
	 * @param paper
	 *            目标paper
	 * @param lastLineId
	 *            最后一行id
	 * @param epubPosition
	 *            上一页的位置
	 */
	private void drawPrevious(PaperContentBean paper, int lastLineId,
			EpubPositionBean epubPosition) {
		// maxFilePosition is Integer.MIN_VALUE when the boundary is missing or belongs to another
		// web page, so that only the height limits the fill.
		int maxFilePosition = epubPosition.position;
		if (epubPosition.isInvalid()
				|| paper.webPageId != epubPosition.webPageId) {
			maxFilePosition = Integer.MIN_VALUE;
		}
		ContentParagraph paragraph = paper.getLastParagraph();
		int currentLineId = lastLineId;
		boolean finish = false;
		float height = 0;
		while (!finish) {
			Thread.yield();
			// Lines are prepended from the bottom up, each costing its height plus the line space;
			// with lines of 40, a line space of 10 and 1000 px available, 20 lines fit, since the
			// 21st would bring the height to 1040.
			while (currentLineId >= 0) {
				ContentLineBean line = paragraph
						.getSpecifiedLine(currentLineId);
				height += line.getLineHeight();
				if (height > contentContainerHeight
						|| line.getStartFilePosition() < maxFilePosition) {
					// When the stop falls on a paragraph's last line, none of its lines were
					// taken, so that paragraph is removed from the page again.
					if (currentLineId == paragraph.getLineSize() - 1) {
						paper.removeFirstParagraph();
					}
					finish = true;
					break;
				}
				paper.contentLines.add(0, line);
				height += attributeManager.getLineSpace();
				currentLineId--;
			}
			if (!finish) {
				if (paper.contentLines.size() > 0) {
					// The top margin of the paragraph just filled is counted before the one above
					// it is added.
					height += paragraph.marginTop;
				}
				paragraph = contentManager.getPreviousParagraph(paragraph);
				if (paragraph != null) {
					paragraph.initContentParagraph(contentContainerWidth,
							contentContainerHeight, paintFactory);
					currentLineId = paragraph.getLineSize() - 1;
					paper.addFirstParagraph(paragraph);
				} else {
					finish = true;
				}
			}
		}
		Thread.yield();
		paper.drawPaper(this.contentManager, attributeManager.getLineSpace());
	}

	/**
	 * 初始化nextPaper<br/>
	 * <li>如果curPaper正在初始化或者nexPaper无效，返回false<br/>
	 * <li>重置nexPaper的初始化信息
	 * 
	 * @return 是否可以初始化nextPaper
	 */
	public boolean initNextPaper() {
		// Turning forward shifts the buffers: next becomes current, current becomes previous, and
		// the old previous buffer is reused as the new next one. It is refused while the current
		// page is pending or the next page is invalid.
		boolean canInitNext = true;
		if (curPaper.status == 1
				|| nexPaper.status == 4) {
			canInitNext = false;
		} else {
			PaperContentBean temp = prePaper;
			prePaper = curPaper;
			curPaper = nexPaper;
			nexPaper = temp;
			nexPaper.initCurInfo.setIniting();
			backupParagraph = null;
		}
		return canInitNext;
	}

	/**
	 * 绘制后一页(φ(゜▽゜*)♪)
	 * 
	 * @param paper
	 *            目标Paper
	 * @param paragraph
	 *            载入的对象
	 * @param line
	 *            如果不为null,line是paragraph的第一行
	 * @param nexPosition
	 *            载入对象最大位置
	 */
	private void drawNext(PaperContentBean paper, ContentParagraph paragraph,
			ContentLineBean line, EpubPositionBean nexPosition) {
		// With no start line and the paragraph at the end of its web page, drawing moves to the
		// first paragraph of a later web page, skipping web pages that have none, until
		// getWebPageNum() is reached.
		if (line == null && paragraph.isWebPageEnd()) {
			int webPageId = paragraph.webPageId + 1;
			paragraph = contentManager.getFirstParagraph(webPageId);
			if (paragraph == null) {
				final int size = contentManager.getWebPageNum();
				while (++webPageId < size) {
					paragraph = contentManager.getFirstParagraph(webPageId);
					if (paragraph != null) {
						paragraph.initContentParagraph(contentContainerWidth,
								contentContainerHeight, paintFactory);
						if (paragraph.getLineSize() > 0)
							line = paragraph.getSpecifiedLine(0);
						break;
					}
				}
			} else {
				paragraph.initContentParagraph(contentContainerWidth,
						contentContainerHeight, paintFactory);
				if (paragraph.getLineSize() > 0)
					line = paragraph.getSpecifiedLine(0);
			}
		}
		if (paragraph != null) {
			paper.addParagraph(paragraph);
			paper.webPageId = paragraph.webPageId;
			drawNext(paper, line == null ? 0 : line.idInParent, nexPosition);
			// 绘制结束，发现结果为空
			if (paper.contentLines.size() == 0) {
				// An empty result gets one retry from the first paragraph of the following web
				// page.
				paper.clear();
				paragraph = contentManager
						.getFirstParagraph(paragraph.webPageId + 1);
				if (paragraph != null) {
					paragraph.initContentParagraph(contentContainerWidth,
							contentContainerHeight, paintFactory);
					if (paragraph.getLineSize() > 0)
						line = paragraph.getSpecifiedLine(0);
					paper.addParagraph(paragraph);
					paper.webPageId = paragraph.webPageId;
					drawNext(paper, line != null ? line.idInParent : 0,
							nexPosition);
				}
			}
		}
	}

	// 在painter中中间写上某个字符串
	public void drawTextInCenter(Canvas canvas, String msg, float offsetX,
			float offsetY) {
		// The background bitmap is drawn first so that the message replaces any earlier content;
		// with a view height of 800, ascent -30 and descent 8, the baseline is (800 - 8 + 30) / 2
		// = 411, which centres the glyph box at 400.
		Paint p = paintFactory.getNormalPaint();
		Paint.FontMetrics fm = p.getFontMetrics();
		float fontWidth = p.measureText(msg);
		canvas.drawBitmap(attributeManager.bgBitmap, offsetX, offsetY, null);
		canvas.drawText(msg, (viewWidth - fontWidth) / 2 + offsetX,
				(viewHeight - fm.descent - fm.ascent) / 2 + offsetY, p);
	}

	/**
	 * 绘制后一页
	 * 
	 * @param paper
	 *            目标paper
	 * @param firstLineId
	 *            第一行id
	 * @param nexPosition
	 *            下一页的位置
	 */
	private void drawNext(PaperContentBean paper, int firstLineId,
			EpubPositionBean nexPosition) {
		// A boundary that is missing or on another web page becomes Integer.MAX_VALUE, so only the
		// height limits the fill.
		int minFilePosition = nexPosition.position;
		if (nexPosition.isInvalid() || paper.webPageId != nexPosition.webPageId)
			minFilePosition = Integer.MAX_VALUE;
		ContentParagraph paragraph = paper.getFirstParagraph();
		int currentLineId = firstLineId;
		boolean finish = false;
		float height = 0;
		while (!finish) {
			Thread.yield();
			// Paragraph top margins count only once the page already has lines, so the first
			// paragraph sits flush at the top.
			if (paper.contentLines.size() > 0) {
				height += paragraph.marginTop;
			}
			while (currentLineId < paragraph.getLineSize()) {
				height += paragraph.getSpecifiedLine(currentLineId)
						.getLineHeight();
				ContentLineBean line = paragraph
						.getSpecifiedLine(currentLineId);
				// The boundary stops the fill only after at least one line was added, so a page
				// whose start equals the recorded boundary still gets its first line.
				if (height > contentContainerHeight
						|| (minFilePosition <= line.getStartFilePosition() && paper.contentLines
								.size() > 0)) {
					finish = true;
					break;
				}
				paper.contentLines.add(line);
				height += attributeManager.getLineSpace();
				currentLineId++;
			}
			if (!finish) {
				paragraph = contentManager.getNextParagraph(paragraph);
				if (paragraph != null) {
					paragraph.initContentParagraph(contentContainerWidth,
							contentContainerHeight, paintFactory);
					currentLineId = 0;
					paper.addParagraph(paragraph);
				} else {
					finish = true;
				}
			}
		}
		Thread.yield();
		paper.drawPaper(this.contentManager, attributeManager.getLineSpace());
	}

	/**
	 * A bookmark is added only for a book stored in the database, while READY, and when the
	 * current page has drawn content.
	 */
	public boolean addBookmark() {
		boolean r = false;
		Book book = ((AnyviewApp) activity.getApplication()).getBook();
		if (book.isSave2Database() && status == READY
				&& curPaper.status == 0) {
			r = contentManager.addBookmark(curPaper);
		}
		return r;
	}

	public void saveStatus() {
		if (this.status == READY) {
			final Book book = ((AnyviewApp) activity.getApplication())
					.getBook();
			if (book.isSave2Database()) {
				// 查找最优化页面（因为在读取完成后可能开到新页面，但是没有绘图完毕，所以要找距离当前页面最近的已经绘图完毕的页面）
				PaperContentBean paperForSave = null;
				// Saves the nearest drawn page: the current page if drawn; the previous page if
				// the current shows the end prompt; the next page if it shows the start prompt;
				// otherwise the next page, then the previous one.
				if (curPaper.status == 0) {
					paperForSave = curPaper;
				} else if (curPaper.status == 3) {
					paperForSave = prePaper;
					if (paperForSave.status != 0) {
						paperForSave = null;
					}
				} else if (curPaper.status == 2) {
					paperForSave = nexPaper;
					if (paperForSave.status != 0) {
						paperForSave = null;
					}
				} else if (nexPaper.status == 0) {
					paperForSave = nexPaper;
				} else if (prePaper.status == 0) {
					paperForSave = prePaper;
				}
				if (paperForSave != null) {
					this.contentManager
							.saveStatus(activity, book, paperForSave);
				}
			}
		}
	}

	/**
	 * 清除所有epub的页面位置信息
	 */
	public void clearEpubPosition() {
		pagePositionManager.clear();
	}

	public void recycle() {
		this.status = FINISH;
		if (prePaper != null)
			prePaper.recycle();
		if (curPaper != null)
			curPaper.recycle();
		if (nexPaper != null)
			nexPaper.recycle();
		contentManager.recycle();
	}

	public void drawBottomInfo(Canvas canvas) {
		pageInfoDraw.drawBottomInfo(canvas);
	}

	public int getCurrentReadProgress() {
		return getReadProgress(curPaper);
	}

	/**
	 * Returns -1 for a page without lines; otherwise the value runs from 0 to 10000, with 10000
	 * shown as 100.
	 */
	public int getReadProgress(PaperContentBean paper) {
		int progress = -1;
		ContentLineBean line = paper.getFirstLine();
		// 返回阅读百分比
		if (line != null) {
			if (paper.webPageId == 0) {
				ContentParagraph startParagraph = paper
						.getFirstHasLineParagraph();
				if (paper.getFirstLine() == startParagraph.getSpecifiedLine(0)
						&& startParagraph.isWebPageStart()) {
					// 计算显示百分比时，如果在第一个段落第一行，则显示为0
					progress = 0;
				}
			}
			// This check runs after the start check and overrides it, so a book that fits on one
			// page reports 10000.
			if (paper.webPageId == contentManager.getWebPageNum() - 1) {
				ContentParagraph endParagraph = paper.getLastHasLineParagraph();
				if (paper.getLastLine() == endParagraph.getSpecifiedLine(endParagraph.getLineSize()-1)
						&& endParagraph.isWebPageEnd()) {
					// 计算显示百分比时，如果在最有一个段落最后一行，则显示为100
					progress = 10000;
				}
			}
			// Pages that are neither the first nor the last take their value from the offset of
			// their first line inside their web page.
			if (progress == -1) {
				int filepostion = line.getSpecifiedBox(0).getContentItem().filePosition;
				progress = contentManager.getPositionScale(paper.webPageId,
						filepostion);
			}
		}
		return progress;
	}

	/**
	 * Paints the per-page header and footer (file name, chapter title, percentage) and the live
	 * battery and clock line.
	 */
	private class PageInfoDraw {
		private SimpleDateFormat HHMM = null;

		private ReadPaint paint;

		private Paint batteryPaint;

		private String fileName;

		private RectF temp1, temp2, temp3;

		private float batteryPaintStrokeWidth;

		public PageInfoDraw() {
			HHMM = new SimpleDateFormat("HH:mm");
		}

		/**
		 * Cuts the text so that the kept characters plus "..." measure less than f; with "..." at
		 * 15, characters at 20 and f = 100, four characters fit (95) and the fifth would reach
		 * 115.
		 */
		public String getSpecifiedWithString(String s, float f) {
			float temp = paint.measureText(s);
			if (temp >= f) {
				// 加...
				char[] charArray = s.toCharArray();
				StringBuilder sb = new StringBuilder();
				float length = paint.measureText("...");
				for (char c : charArray) {
					length += paint.measureText(String.valueOf(c));
					if (!(length < f))
						break;
					sb.append(c);
				}
				sb.append("...");
				s = sb.toString();
			}
			return s;
		}

		private void drawPaperInfo(PaperContentBean paper) {
			// The baseline is 5 scaled pixels plus the ascent, so the top of the text sits 5
			// scaled pixels below the page edge.
			float y = attributeManager.getScale() * 5 - paint.ascent();
			float paddingx = attributeManager.getScale() * 10;

			float width = paint.measureText(fileName);
			if (width > viewWidth / 2 - paddingx) {
				// The shortened name is stored back into fileName, so later pages reuse it without
				// cutting it again.
				fileName = getSpecifiedWithString(fileName, viewWidth / 2
						- paddingx);
			}
			paper.drawInfo(fileName, paddingx, y, paint);

			String chapterName = contentManager
					.getWebPageTitle(paper.webPageId);
			if (!TextUtils.isEmpty(chapterName)) {
				width = paint.measureText(chapterName);
				if (width > viewWidth / 2 - paddingx) {
					chapterName = getSpecifiedWithString(chapterName, viewWidth
							/ 2 - paddingx);
					width = paint.measureText(chapterName);
				}
				// The chapter title is right-aligned by subtracting its measured width from the
				// view width.
				paper.drawInfo(chapterName, viewWidth - width - paddingx, y,
						paint);
			}

			// When progress is negative (no lines), the stored percent stays unchanged and no
			// percentage is drawn.
			int progress = getReadProgress(paper);
			if (progress >= 0) {
				paper.percent = progress;
				paper.percentString = StringUtil.getPercent(paper.percent) + "%";
				width = paint.measureText(paper.percentString);
				paper.drawInfo(paper.percentString,
						(viewWidth - width) / 2,
						viewHeight - attributeManager.getScale() * 10, paint);
			}
		}

		private void drawBottomInfo(Canvas canvas) {
			float paddingx, y;
			paddingx = 10 * attributeManager.getScale();
			y = Read.this.viewHeight - 10 * attributeManager.getScale();
			// The battery rectangles are computed once, relative to a baseline at 0, and are then
			// shifted by offx and y on each call.
			if (temp1 == null) {
				batteryPaintStrokeWidth = batteryPaint.getStrokeWidth();
				temp1 = new RectF(0, batteryPaintStrokeWidth
						+ batteryPaintStrokeWidth + paint.ascent(), 0, 0);
				// The body is 1.8 times as wide as it is tall; its top is the text ascent plus two
				// stroke widths, so it ends at the baseline.
				temp1.right = temp1.height() * 1.8f;
				temp2 = new RectF(batteryPaintStrokeWidth, temp1.top
						+ batteryPaintStrokeWidth, temp1.right
						- batteryPaintStrokeWidth, temp1.bottom
						- batteryPaintStrokeWidth);
				// The terminal nub is a sixth of the body width and covers the middle half of its
				// height.
				temp3 = new RectF(temp1.right, temp1.top + temp1.height() / 4,
						temp1.right + temp1.width() / 6, temp1.top
								+ temp1.height() * 3 / 4);
			}
			// The icon is right-aligned so that nub and body end paddingx before the right edge.
			float offx = Read.this.viewWidth
					- (temp3.width() + paddingx + temp1.width());
			batteryPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(offx + temp1.left, y + temp1.top, offx + temp1.right,
					y + temp1.bottom, batteryPaint);
			batteryPaint.setStyle(Paint.Style.FILL);
			int score = 0;
			if (ReadArg.BATTERY_SCALE > 0) {
				// The charge is a percentage capped at 100; it stays 0 when no battery scale is
				// known, which also avoids a division by zero.
				score = ReadArg.BATTERY_LEVEL * 100 / ReadArg.BATTERY_SCALE;
				if (score >= 100)
					score = 100;
			}
			// The fill shrinks from the right by the uncharged share; with an inner width of 50
			// and a charge of 40, the right edge moves in by 30.
			canvas.drawRect(offx + temp2.left, y + temp2.top, temp2.right
					+ offx - temp2.width() * (100 - score) / 100f, y
					+ temp2.bottom, batteryPaint);
			canvas.drawRect(offx + temp3.left, y + temp3.top, offx + temp3.right,
					y + temp3.bottom, batteryPaint);
			String scoreStr = String.valueOf(score);
			float fontLen = paint.measureText(scoreStr);
			// The percentage is drawn to the left of the icon, with two stroke widths of gap.
			canvas.drawText(scoreStr, offx - fontLen - batteryPaintStrokeWidth
					- batteryPaintStrokeWidth, y, paint);

			// The clock is drawn at the left edge, formatted as 24-hour HH:mm.
			String time = HHMM.format(new Date());
			canvas.drawText(time, paddingx, y, paint);
		}
	}

}
