/*
 * Base type for text and image paragraphs. It keeps the paragraph's lines in order, and adding a
 * line sets the line's parent and index and adds the line's height to showHeight. Lines can be
 * looked up by file position or by index. drawContentParagraph draws a range of lines top to
 * bottom, passing the running vertical offset through each line. Subclasses fill the list in
 * initContentParagraph, and clone gives a copy with an empty list.
 */
package com.dravirio.read;

import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.ContentTagBean;
import com.dravirio.bean.PaperContentBean;

import java.util.ArrayList;

/**
 * 段落。 图片和文字继承这个类，图片可不用到一部分成员
 * <p>
 * 文本、图片都是继承这个类,继承该抽象类的类获得功能：布局方法（用于对文本和图片进行复杂的计算等）,绘制文本图片到canvas上等。
 * 多个该抽象类的实例按顺序组成原文。
 * 
 */
public abstract class ContentParagraph implements Cloneable {
	/** 权限：子类 */
	protected ArrayList<ContentLineBean> contentLineList = null;
	/** 所在WebPage的id */
	public int webPageId = -1;
	/** 本段距上文距离 */
	public float marginTop = 0.0f;
	/** 所占据的高度 */
	public float showHeight = 0.0f;

	/**
	 * recycle sets the list to null, so the list methods cannot be used after recycle.
	 */
	public ContentParagraph() {
		contentLineList = new ArrayList<ContentLineBean>();
	}

	/**
	 * 获取段落的首个内容标签，默认返回null
	 * 
	 * @return
	 */
	public ContentTagBean getFirstContentTag() {
		return null;
	}

	/**
	 * 获取段落的末个内容标签，默认返回null
	 * 
	 * @return
	 */
	public ContentTagBean getLastContentTag() {
		return null;
	}

	/**
	 * 是否有网页结尾
	 * 
	 * @return
	 */
	public abstract boolean isWebPageEnd();

	/**
	 * 是否有网页开头
	 * 
	 * @return
	 */
	public abstract boolean isWebPageStart();

	/**
	 * 获取某一进度内的文本
	 * 
	 * @param offset
	 * @return
	 */
	public abstract String getContentString(int offset);

	/**
	 * 该段是否有需要显示的内容
	 * 
	 * @return
	 */
	public abstract boolean hasShowContent();

	/**
	 * 根据指定字符位置获取对应的行
	 * 
	 * @param filePosition
	 * @return 返回空，说明该段没有行
	 */
	public ContentLineBean getLineByFilePosition(int filePosition) {
		if (contentLineList.size() >= 1) {
			ContentLineBean line;
			for (int i = 1; i < contentLineList.size(); i++) {
				line = contentLineList.get(i);
				if (line.getStartFilePosition() > filePosition) {
					return contentLineList.get(i - 1);
				}
			}
			return contentLineList.get(contentLineList.size() - 1);
		}
		return null;

	}

	/**
	 * 获取该段落行管理机制中指定的某一行
	 * 
	 * @param lineId
	 * @return ContentLineBean
	 */
	public ContentLineBean getSpecifiedLine(int lineId) {
		// Returns null when lineId is past the last line.
		if (contentLineList.size() >= 1 && contentLineList.size() >= lineId + 1)
			return contentLineList.get(lineId);
		else
			return null;
	}

	/**
	 * 该段的行数
	 * 
	 * @return 该段的行数
	 */
	public int getLineSize() {
		return contentLineList.size();
	}

	/**
	 * 清空ContentLineBean
	 */
	public void clearContentLine() {
		contentLineList.clear();
	}

	@Override
	public ContentParagraph clone() {
		ContentParagraph paragraph = null;
		try {
			// Copies the fields shallowly but gives the clone its own empty list, so the two never
			// share lines; marginTop and showHeight are copied unchanged.
			paragraph = (ContentParagraph) super.clone();
			paragraph.contentLineList = new ArrayList<ContentLineBean>();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return paragraph;
	}

	/**
	 * 文本、图片的管理都交给该段来处理（将所有该段的ContentLineBean加入contentLineList的ArrayList>即可）
	 * 
	 * @param contentWidth
	 * @param distance
	 * @param paintFactory
	 */
	public abstract void initContentParagraph(float contentWidth, float distance,
			PaintFactory paintFactory);

	/***
	 * 根据段落数据内部的具体内容，将这部分内容显示到绘图中去
	 * 
	 * @param needMarginTop
	 *            ，从首行绘制时是否加上本段距上文距离
	 * @param marginTop
	 *            绘制的起始纵向位置
	 * @param startLine
	 *            显示的起始位置
	 * @param endLine
	 *            显示的终止位置
	 * @param lineSpace
	 *            行间距
	 * @param paperContentBean
	 * @param contentManager
	 * @return
	 */
	public float drawContentParagraph(boolean needMarginTop, float marginTop, int startLine,
			int endLine, float lineSpace, PaperContentBean paperContentBean, ContentManager contentManager) {
		// The paragraph's own top margin is added only when drawing starts at the first line and
		// the caller asks for it.
		if (startLine == 0 && needMarginTop)
			marginTop += this.marginTop;
		// An invalid range draws nothing and returns the offset, including any margin already
		// added.
		if (startLine >= 0 && startLine <= endLine && endLine < contentLineList.size()) {
			ContentLineBean contentLine = null;
			for (int i = startLine; i <= endLine; i++) {
				Thread.yield();
				contentLine = contentLineList.get(i);
				// Each line returns its bottom, and lineSpace is added after every line, the last
				// one included.
				marginTop = contentLine.drawContentLine(marginTop, paperContentBean, contentManager) + lineSpace;
			}
		}
		return marginTop;
	}

	/**
	 * 增加行数据信息到ParagraphBean内
	 * 
	 * @param contentLine
	 */
	public void addContentLine(ContentLineBean contentLine) {
		// idInParent equals the line's list index, which matches the index getSpecifiedLine takes.
		contentLine.parentParagraph = this;
		this.showHeight += contentLine.getLineHeight();
		contentLine.idInParent = this.contentLineList.size();
		this.contentLineList.add(contentLine);
	}

	public float getHeight() {
		// The paragraph's top margin plus the summed line heights.
		return marginTop + showHeight;
	}

	public void recycle() {
		// Resets webPageId to -1 and drops the lines.
		this.webPageId = -1;
		this.contentLineList.clear();
		this.contentLineList = null;
	}
}
