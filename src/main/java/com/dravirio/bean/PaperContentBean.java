/*
 * Holds one rendered page: an ARGB bitmap and canvas sized at construction, the paragraphs the
 * page spans, and the lines laid onto it in the public contentLines list, which is filled from
 * outside this class. drawPaper paints the configured background and then asks each spanned
 * paragraph to draw its own range of lines, passing this page so the paragraph can draw onto it.
 * drawText, drawBitmap and drawLine shift coordinates by marginLeft and marginTop; drawInfo does
 * not. Hit-testing, selected-text extraction and neighbouring-line lookups read the same lines
 * through their paperPixelY and box positions. clear empties the content but keeps the bitmap,
 * while recycle frees the bitmap and nulls the canvas, so no drawing call works after it.
 */
package com.dravirio.bean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dravirio.layout.BookSource2;
import com.dravirio.layout.PageConfig;
import com.dravirio.layout.Paragraph;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 绘制每一页的类
 */
public class PaperContentBean {
	/** 正确状态 */
	public static final int		STATUS_OK					= 0;
	/** 开始位未确定 */
	public static final int		STATUS_INIT					= 1;
	/** 开始位位于文件头 */
	public static final int		STATUS_START				= 2;
	/** 开始位位于文件尾 */
	public static final int		STATUS_END					= 3;
	/** 该网页并无数据 */
	public static final int		STATUS_NO					= 4;
	/** 状态 */
	public int					status						= STATUS_INIT;
	/** 网页编号 */
	public int					webPageId					= -1;
	/** 百分比 */
	public int					percent						= 0;
	/** 百分比文字 */
	public String				percentString				= "";
	/** 页面 */
	public Bitmap				bitmap;
	/** 画布 */
	public Canvas				canvas;
	/** 格式 */
	public PageConfig			attributeManager;
	/** 左边需要空白部分的大小(pixel) */
	public int					marginLeft;
	/** 上部需要空白部分的大小(pixel) */
	public int					marginTop;
	/** 内容的段落 */
	private LinkedList<Paragraph>	contentParagraphs;
	/** 内容的行 */
	public ArrayList<ContentLineBean>	contentLines;
	/** 内容占用页面的高度 */
	public float				contentHeight				= -1;
	/** 初始化时相关信息 */
	public InitInfoBean			initCurInfo;
	/** 初始化时相关信息 */
	public class InitInfoBean {
		/** 开始网页编号 */
		public int				webPageId					= 0;
		/** 开始位置 */
		public int				position					= -1;
		/** 开始段落 */
		public Paragraph		paragraph					= null;
		/** 开始行 */
		public ContentLineBean	line						= null;
		/** 开始行方向 */
		public boolean			orientationDown				= true;

		/**
		 * 显示开始位置设置
		 * 
		 * @param position0
		 *            本页显示起始位置
		 * @param paragraph0
		 *            起始段落
		 * @param line0
		 *            起始行
		 * @param orientationDown0
		 *            起始行方向是否向下
		 */
		public void setIniting(final Paragraph paragraph0, final ContentLineBean line0, final int position0,
				final boolean orientationDown0) {
			// paragraph0 must be non-null, because its parentIndex is read on the next line to set
			// the start web page id.
			paragraph = paragraph0;
			webPageId = paragraph.parentIndex;
			line = line0;
			position = position0;
			orientationDown = orientationDown0;
			// status here is the enclosing page's field, so recording a new start position also
			// puts the page back into STATUS_INIT.
			status = STATUS_INIT;
		}
		
		/**
		 * 设置初始化状态
		 */
		public void setIniting() {
			// With paragraph back to null, hasInitInfo returns false until the other setIniting
			// overload is called again.
			webPageId = 0;
			paragraph = null;
			line = null;
			position = -1;
			orientationDown = true;
			status = STATUS_INIT;
		}
		
		/**
		 * 是否有初始化数据
		 */
		public boolean hasInitInfo() {
			return paragraph != null;
		}
	}

	/**
	 * 建構函数
	 * 
	 * @param w
	 *            页宽度（Pixel）
	 * @param h
	 *            页高度（Pixel）
	 * @param attributeManager
	 *            页面的处理样式类
	 */
	public PaperContentBean(final int w, final int h, final PageConfig attributeManager) {
		
		// Memory grows with page size at four bytes per pixel, e.g. a 480×800 page takes 480*800*4
		// = 1,536,000 bytes.
		this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(bitmap);
		this.contentParagraphs = new LinkedList<Paragraph>();
		this.contentLines = new ArrayList<ContentLineBean>();
		this.attributeManager = attributeManager;
		this.initCurInfo = new InitInfoBean();
	}


	/**
	 * 添加缓冲文件数据首段落
	 *
	 * @param cp
	 *            内容段落
	 */
	public void addFirstParagraph(final Paragraph cp) {
		// Inserting at index 0 shifts every paragraph already held one place later, and the new
		// paragraph becomes what getFirstParagraph returns.
		contentParagraphs.add(0, cp);
	}

	/**
	 * 添加数据段落
	 * 
	 * @param cp
	 *            段落数据
	 */
	public void addParagraph(final Paragraph cp) {
		contentParagraphs.add(cp);
	}
	
	/**
	 * 清理数据（清空画布，Canvas仍然可用）
	 */
	public void clear () {
		// Puts webPageId and contentHeight back to -1, the same markers a new page starts with.
		webPageId = -1;
		contentLines.clear();
		contentParagraphs.clear();
		contentHeight = -1;
		// Colour 0 with CLEAR mode sets every pixel to transparent, so the bitmap and canvas stay
		// usable for the next page.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
	}
	
	/**
	 * 画图
	 * 
	 * @param src
	 *            要显示的图片
	 * @param srcRect
	 *            要显示的图片区域
	 * @param dst
	 *            要显示的区域
	 */
	public void drawBitmap(final Bitmap src, final Rect srcRect, final RectF dst) {
		// The caller's RectF is changed in place: with marginLeft 20, a dst.left of 10 becomes 30,
		// and passing the same rect again would shift it a second time.
		dst.left += marginLeft;
		dst.top += marginTop;
		dst.right += marginLeft;
		dst.bottom += marginTop;
		canvas.drawBitmap(src, srcRect, dst, null);
	}

	/**
	 *
	 * 显示信息（不加边距） 使用前要设置好字体，颜色等
	 * 
	 * @param string
	 *            要显示的内容
	 * @param p
	 *            画笔
	 */
	public void drawInfo(final String string, final float x, final float y, final Paint p) {
		// No margins are added, so x and y are absolute bitmap coordinates, unlike drawText.
		canvas.drawText(string, x, y, p);
	}

	/**
	 * 画线
	 * 
	 * @param p
	 *            画笔
	 */
	public void drawLine(final float startX, final float startY, final float stopX, final float stopY, final Paint p) {
		canvas.drawLine(marginLeft + startX, marginTop + startY, marginLeft + stopX, marginTop + stopY, p);
	}

	/**
	 * 绘制本页
	 * 
	 */
	public void drawPaper(final BookSource2 source, final float lineGap) {
		// With no lines, even the background is not painted and contentHeight keeps its previous
		// value.
		if (contentLines.size() == 0)
			return;
		float contentHeightLocal = 0;
		boolean needSpace = false;
		final ContentLineBean firstLine = contentLines.get(0);
		final ContentLineBean lastLine = contentLines.get(contentLines.size() - 1);
		canvas.drawBitmap(attributeManager.background, 0, 0, null);
		// The lines span several paragraphs, so contentParagraphs is walked in order. startID from
		// the first line applies to whichever paragraph comes first in that list, so the list must
		// begin with the first line's paragraph.
		if (firstLine.parentParagraph != lastLine.parentParagraph) {
			int startID = firstLine.idInParent;
			int stopID;
			for (int i = 0; i < contentParagraphs.size(); i++) {
				final Paragraph p = contentParagraphs.get(i);
				if (p == lastLine.parentParagraph) {
					stopID = lastLine.idInParent;
					// The running height is passed in and returned, so each paragraph draws below
					// the one before; the loop stops at the last line's paragraph.
					contentHeightLocal = p.drawLines(needSpace, contentHeightLocal, startID, stopID, lineGap, this, source);
					break;
				}
				stopID = contentParagraphs.get(i).getLineCount() - 1;
				contentHeightLocal = p.drawLines(needSpace, contentHeightLocal, startID, stopID, lineGap, this, source);
				startID = 0;
				// The flag passed to the following paragraphs turns true once anything has added
				// height.
				if (contentHeightLocal > 0) {
					needSpace = true;
				}
			}
		} else {
			// A single paragraph is drawn from the first line's index to the last line's index,
			// starting at height 0 with the flag off.
			contentHeightLocal = firstLine.parentParagraph.drawLines(false, 0, firstLine.idInParent, lastLine.idInParent,
					lineGap, this, source);
		}
		contentHeight = contentHeightLocal;
	}
	
	/**
	 * 画文本
	 * 
	 * @param text
	 *            要显示的文字
	 * @param startX
	 *            横轴起始位置
	 * @param startY
	 *            纵轴起始位置
	 * @param p
	 *            画笔
	 */
	public void drawText(final String text, final float startX, final float startY, final Paint p) {
		canvas.drawText(text, marginLeft + startX, marginTop + startY, p);
	}

	/**
	 * 取得页面所有行
	 * @return the contentLines
	 */
	public ArrayList<ContentLineBean> getAllContentLines() {
		return contentLines;
	}
	
	/**
	 * 取得触摸点的文件位置
	 * 
	 * @param direction
	 *            方向
	 * @param x
	 *            触摸点横坐标
	 * @param y
	 *            触摸点纵坐标
	 * @return 文字在文件中的位置
	 */
	public int getCandidatePosition(final int position, final boolean direction, final float x, final float y) {
		// With direction true, lines are scanned from the bottom for the first one whose bottom is
		// at or above y. With lines at y 0, 40 and 80, each 40 high, and y = 90, this picks the
		// line at 40. With direction false, the scan goes from the top to the first line whose top
		// is at or below y: for y = 50 that is the line at 80.
		if (contentLines.size() > 0) {
			int filePosition = 0;
			ContentLineBean xLine = null;
			ContentBoxBean xBox = null;
			if (direction) {
				for (int i = contentLines.size() - 1; i >= 0; i--) {
					xLine = contentLines.get(i);
					if (xLine.paperPixelY + xLine.getLineHeight() <= y)
						break;
				}
			} else {
				for (int i = 0; i < contentLines.size(); i++) {
					xLine = contentLines.get(i);
					if (xLine.paperPixelY >= y)
						break;
				}
			}
			if (xLine == null) {
				filePosition = direction ? getEndFilePosition() : getStartFilePosition();
			} else {
				final ArrayList<ContentBoxBean> boxList = xLine.getContentBoxList();
				// The chosen line must have at least one box. Boxes are judged by their horizontal
				// midpoints: left of the first midpoint picks the first box, otherwise the last
				// box whose midpoint is not past x. With midpoints 10, 30 and 50 and x = 35, this
				// is the box at midpoint 30.
				if (direction) {
					if (x < boxList.get(0).linePixelX + boxList.get(0).getBoxWidth() / 2.0f)
						xBox = boxList.get(0);
					else {
						for (final ContentBoxBean box : boxList) {
							if (box.linePixelX + box.getBoxWidth() / 2.0f > x)
								break;
							xBox = box;
						}
					}
					// The result is never smaller than the passed position.
					filePosition = Math.max(xBox.getContentItem().filePosition, position);
				} else {
					// Mirror case: right of the last midpoint picks the last box, otherwise the
					// first box whose midpoint is at or right of x. With midpoints 10, 30 and 50
					// and x = 35, the scan stops at 30 and keeps the box at midpoint 50. The
					// result is then capped at position.
					if (x > boxList.get(boxList.size() - 1).linePixelX + boxList.get(boxList.size() - 1).getBoxWidth()
							/ 2.0f)
						xBox = boxList.get(boxList.size() - 1);
					else {
						for (int i = boxList.size() - 1; i >= 0; i--) {
							final ContentBoxBean box = boxList.get(i);
							if (box.linePixelX + box.getBoxWidth() / 2.0f < x)
								break;
							xBox = box;
						}
					}
					filePosition = Math.min(xBox.getContentItem().filePosition, position);
				}
			}
			return filePosition;
		}
		return 0;
	}
	
	/**
	 * 取得末行缓冲文件尾位置
	 * 
	 * @return 位置
	 */
	public int getEndFilePosition() {
		return contentLines == null || contentLines.size() <= 0 ? 0 : contentLines.get(contentLines.size() - 1)
				.getEndFilePosition();
	}
	
	/**
	 * 取得第一个有行的段落
	 * @return 段落或null
	 */
	public Paragraph getFirstHasLineParagraph() {
		// Paragraphs that produced zero lines are skipped.
		for(Paragraph p : contentParagraphs) {
			if (p.getLineCount() > 0)
				return p;
		}
		return null;
	}

	/**
	 * 取得页首行
	 * @return 页首行或null
	 */
	public ContentLineBean getFirstLine() {
		return contentLines.size() > 0 ? contentLines.get(0) : null;
	}
	
	/**
	 * 按段落从后至前查找，取得最后一个有行的段落的末行
	 * @return 行或null
	 */
	public ContentLineBean getFirstLineFromParagraphsEnd() {
		for (int i = contentParagraphs.size() - 1; i >= 0; i--) {
			final Paragraph p = contentParagraphs.get(i);
			if (p.getLineCount() > 0) {
				return p.getLine(p.getLineCount() - 1);
			}
		}
		return null;
	}

	/**
	 * 按段落前至后查找，取得第一个有行的段落的首行
	 * @return 行或null
	 */
	public ContentLineBean getFirstLineFromParagraphsStart() {
		for (int i = 0; i < contentParagraphs.size(); i++) {
			final Paragraph p = contentParagraphs.get(i);
			if (p.getLineCount() > 0) {
				return p.getLine(0);
			}
		}
		return null;
	}
	
	/**
	 * 取得页首段落
	 * @return the firstParagraph
	 */
	public Paragraph getFirstParagraph() {
		return contentParagraphs.size() > 0 ? contentParagraphs.get(0) : null;
	}

	/**
	 * 取得最后一个有行的段落
	 * @return 段落或null
	 */
	public Paragraph getLastHasLineParagraph() {
		for (int i = contentParagraphs.size() - 1; i >= 0; i--) {
			if (contentParagraphs.get(i).getLineCount() > 0)
				return contentParagraphs.get(i);
		}
		return null;
	}

	/**
	 * 取得页尾行
	 * @return 页尾行或null
	 */
	public ContentLineBean getLastLine() {
		return contentLines.size() > 0 ? contentLines.get(contentLines.size() - 1) : null;
	}
	
	/**
	 * 取得页尾段落
	 * @return 页尾段落或null
	 */
	public Paragraph getLastParagraph() {
		return contentParagraphs.size() > 0 ? contentParagraphs.get(contentParagraphs.size() - 1) : null;
	}

	/**
	 * 取得下一页缓冲的初始行
	 * 
	 * @return 下一行
	 */
	public ContentLineBean getNextLine() {		
		// If the last line belongs to the last paragraph, the next line is the one after it in
		// that paragraph; otherwise the last paragraph was loaded but not shown, so its first line
		// is next.
		if (contentLines.size() > 0) {
			final ContentLineBean line = contentLines.get(contentLines.size() - 1);
			final Paragraph p = getLastParagraph();
			if (line.parentParagraph == p)
				return p.getLine(line.idInParent + 1);
			else {
				return p.getLine(0);
			}
		}
		return null;
	}
	
	/**
	 * 取得本页点X、Y处的内容
	 * 
	 * @param x
	 *            触摸点横坐标
	 * @param y
	 *            触摸点纵坐标
	 * @return ContentBoxBean或null（未找到时）
	 */
	public ContentBoxBean getPointContent(final float x, final float y) {
		// Both ranges include their edges, so a point on a shared border goes to the earlier line
		// or box in list order; null boxes are skipped.
		for (final ContentLineBean line : contentLines) {
			if (line.paperPixelY > y)
				continue;
			if (line.paperPixelY + line.getLineHeight() < y)
				continue;
			for (int i = 0; i < line.getContentSize(); i++) {
				final ContentBoxBean result = line.getSpecifiedBox(i);
				if (result == null)
					continue;
				if (result.linePixelX > x)
					continue;
				if (result.linePixelX + result.getBoxWidth() < x)
					continue;
				return result;
			}
		}
		return null;
	}
	
	/**
	 * 取得上一页缓冲的末行
	 * 
	 * @return 上一页缓冲的末行
	 */
	public ContentLineBean getPreviousLine() {
		if (contentLines.size() > 0) {
			final ContentLineBean line = contentLines.get(0);
			final Paragraph fp = getFirstParagraph();
			if (line.parentParagraph  == fp && line.idInParent > 0 )
				return fp.getLine(line.idInParent - 1);
		}
		return null;
	}
	
	 /**本页被选出的字符串
	 *
	 * @param startPosition 起始位置
	 * @param stopPosition  结束位置
	 * @return 本页被选出的字符串
	 */
	public String getSpecifiedString(final int startPosition, final int stopPosition) {
		final StringBuilder build = new StringBuilder();
		Paragraph currentParagraph = null;
		for (final ContentLineBean line : contentLines) {
			// When the paragraph changes, "\r\n" separates the text unless nothing has been built
			// yet or it already ends with '\n'.
			if (currentParagraph != line.parentParagraph) {
				currentParagraph = line.parentParagraph;
				if (build.length() > 0 && '\n' != build.charAt(build.length() - 1)) {
					build.append("\r\n");
				}
			}
			final ArrayList<ContentBoxBean> contentBoxs = line.getContentBoxList();
			for (final ContentBoxBean contentBox : contentBoxs) {
				// Both bounds are inclusive: for 5 to 7, boxes at positions 5, 6 and 7 are all
				// taken.
				if (contentBox.getFilePosition() >= startPosition && contentBox.getFilePosition() <= stopPosition) {
					build.append(contentBox.getStringContent());
				}
			}
		}
		return build.toString();
	}
	
	/**
	 * 取得首行位置
	 * 
	 * @return 位置
	 */
	public int getStartFilePosition() {
		return contentLines == null || contentLines.size() <= 0 ? 0 : contentLines.get(0).getStartFilePosition();
	}
	
	/**
	 * Canvas是否为空
	 * 
	 * @return the canvas == null
	 */
	public boolean isCanvasNull() {
		return canvas == null;
	}

	/**
	 * 回收所有资源
	 */
	public void recycle() {
		contentLines.clear();
		contentParagraphs.clear();
		// After this, isCanvasNull reports true; the bitmap is recycled only if that has not
		// already happened.
		canvas = null;
		if (!bitmap.isRecycled())
			bitmap.recycle();
	}
	
	/**
	 * 删除本页面中的第一段
	 *
	 */
	public void removeFirstParagraph() {
		// Does nothing on an empty page.
		if (contentParagraphs.size() > 0)
			contentParagraphs.remove(0);
	}
}
