/*
 * Keeps and draws the overlays on a page: a text selection with two drag handles, a tapped-link
 * highlight and one extra highlight. Each overlay is a CoverItemBean holding a range of file
 * positions within one part. drawSelection draws only the first of these that is set, in that
 * order, and drawCover turns the range into one rectangle per visible line. selectBox or
 * selectLine create the selection. startDrag then picks the handle under the finger and fixes the
 * opposite end as the anchor, and dragHandle moves the free end to the current page's candidate
 * position. reset clears the drag state but keeps the selection.
 */
package com.dravirio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dravirio.bean.ContentBoxBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.CoverItemBean;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.bean.SelectHandleBean;
import com.dravirio.layout.PageController;
import com.dravirio.layout.TextStylePaint;

public class SelectionCover {

	public static final int HANDLE_START = -1;
	public static final int HANDLE_END = 1;
	public static final int HANDLE_NONE = 0;

	/**
	 * While this is not HANDLE_NONE, drawCover leaves the handle coordinates where dragHandle put
	 * them instead of snapping them to the text.
	 */
	private int dragHandle = HANDLE_NONE; // 当前拖动的句柄
	private CoverItemBean selectionItem = null; // 选中的内容
	/**
	 * File position of the end that stays fixed during a drag; it is -1 when no drag is active.
	 */
	private int anchorPosition = -1; // 拖动时固定不动的一端位置
	private CoverItemBean linkCoverItem = null; // 当前高亮的LINK
	private CoverItemBean extraCoverItem = null; // 额外添加的高亮内容属性
	public SelectHandleBean startHandle = null; // 选中内容的起始句柄
	public SelectHandleBean endHandle = null; // 选中内容的结束句柄
	protected PageController reader = null;

	// 绘制高亮内容
	private void drawCover(Canvas canvas, PaperContentBean paper, CoverItemBean coverItem, float offsetX,
			float offsetY, boolean drawHandle) {
		// Skips a page from another part, or one whose position range does not overlap the cover
		// at all.
		if ((coverItem.partId != paper.webPageId)
				|| (coverItem.startFilePosition > paper.getEndFilePosition() || coverItem.endFilePosition < paper
						.getStartFilePosition()))
			return;

		TextStylePaint paint = reader.textStyle.createHintPaint();
		for (ContentLineBean line : paper.getAllContentLines()) { // 遍历全部可见的行
			// Clips the cover to this line: a cover of 120..180 on a line spanning 100..150 gives
			// 120..150, and on a next line spanning 151..200 it gives 151..180.
			int start = Math.max(coverItem.startFilePosition, line.getStartFilePosition()), end = Math.min(
					coverItem.endFilePosition, line.getEndFilePosition());
			if (start > end)
				continue;

			RectF rect = null;
			for (int i = 0; i < line.getContentSize(); i++) {
				ContentBoxBean box = line.getSpecifiedBox(i); // 取得当前行的内容块
				// The rectangle starts at the first box inside the range, and its right edge moves
				// with each later box that matches.
				if (start <= box.getContentItem().filePosition && end >= box.getContentItem().filePosition) {
					if (rect == null) {
						rect = new RectF();
						rect.left = box.linePixelX + offsetX;
						rect.top = line.paperPixelY + offsetY;
						rect.bottom = rect.top + line.getLineHeight();
					}
					rect.right = box.linePixelX + offsetX + box.getBoxWidth();
				}
			}

			if (rect != null) {
				canvas.drawRect(rect, paint);
				if (drawHandle) {
					// The start handle goes on the line that holds the cover's first position and
					// the end handle on the line that holds its last, so in the example above they
					// land on different lines.
					if (start == coverItem.startFilePosition) {
						if (dragHandle == HANDLE_NONE)
							startHandle.setCoordinate(rect.left, rect.top);
						startHandle.drawHandle(canvas);
					}
					if (end == coverItem.endFilePosition) {
						if (dragHandle == HANDLE_NONE) {
							endHandle.setCoordinate(rect.right, rect.bottom);
						}
						endHandle.drawHandle(canvas);
					}
				}
			}
		}
	}

	public SelectionCover(Context context, PageController reader) {
		this.reader = reader;
		startHandle = new SelectHandleBean(context, true);
		endHandle = new SelectHandleBean(context, false);
	}

	/** 重置选择信息 */
	public void reset() {
		dragHandle = HANDLE_NONE;
		anchorPosition = -1;
	}

	/** 绘制选择内容 */
	public void drawSelection(Canvas canvas, PaperContentBean paper, float offsetX, float offsetY) {
		if (selectionItem != null)
			drawCover(canvas, paper, selectionItem, offsetX, offsetY, true);
		else if (linkCoverItem != null) // 绘制点击的链接高亮
			drawCover(canvas, paper, linkCoverItem, offsetX, offsetY, false);
		else if (extraCoverItem != null) // 绘制外部添加的高亮
			drawCover(canvas, paper, extraCoverItem, offsetX, offsetY, false);
	}

	/** 选中某个内容块 */
	public void selectBox(ContentBoxBean box, float offsetX, float offsetY) {
		selectionItem = new CoverItemBean();
		// A single box gives a one-position selection, with start equal to end.
		selectionItem.partId = box.parent.parentParagraph.parentIndex;
		selectionItem.startFilePosition = box.getContentItem().filePosition;
		selectionItem.endFilePosition = box.getContentItem().filePosition;
		startHandle.setCoordinate(box.linePixelX + offsetX, box.parent.paperPixelY + offsetY);
		endHandle.setCoordinate(box.linePixelX + offsetX + box.getBoxWidth(), box.parent.paperPixelY + box.parent.getLineHeight()
				+ offsetY);
		linkCoverItem = null;
	}

	/** 选中某行内容 */
	public void selectLine(ContentLineBean line, float offsetX, float offsetY) {
		selectionItem = new CoverItemBean();
		selectionItem.partId = line.parentParagraph.parentIndex;
		selectionItem.startFilePosition = line.getStartFilePosition();
		selectionItem.endFilePosition = line.getEndFilePosition();
		startHandle.setCoordinate(offsetX, line.paperPixelY + offsetY);
		// The end x is showWidth plus showAdjust for each gap between boxes: five boxes with
		// showWidth 300 and adjust 2 give 300 + 4 * 2 = 308, before offsetX is added.
		endHandle.setCoordinate(line.showWidth + offsetX + (line.getContentBoxList().size() - 1) * line.showAdjust,
				line.paperPixelY + line.getLineHeight() + offsetY);
		linkCoverItem = null;
	}

	/** 添加外部高亮内容 */
	public void setExtraCoverItem(CoverItemBean item) {
		this.extraCoverItem = item;
	}

	/** 开始拖动 */
	public boolean startDrag(PointF curPoint) {
		// The start handle is tested first, so it wins where the two handles overlap; a hit reads
		// the anchor from selectionItem, which must already be set.
		if (startHandle.isOnHandle(curPoint.x, curPoint.y)) {
			dragHandle = HANDLE_START;
			anchorPosition = selectionItem.endFilePosition;
		} else if (endHandle.isOnHandle(curPoint.x, curPoint.y)) {
			dragHandle = HANDLE_END;
			anchorPosition = selectionItem.startFilePosition;
		} else {
			dragHandle = HANDLE_NONE;
			anchorPosition = -1;
			return false;
		}
		return true;
	}

	/** 拖动句柄 */
	public boolean dragHandle(PointF curPoint, float offsetX, float offsetY) {
		if (dragHandle == HANDLE_NONE)
			return false;

		if (dragHandle == HANDLE_START) {
			startHandle.setCoordinate(curPoint.x, curPoint.y);
			// Finger coordinates are shifted back by the page offset and looked up on
			// reader.pageCurrent only.
			int tempPosition = reader.pageCurrent.getCandidatePosition(anchorPosition, false, curPoint.x - offsetX,
					curPoint.y - offsetY);
			// Clamping to the anchor keeps start <= end: with anchor 150 and a candidate of 170,
			// start becomes 150 and the selection shrinks to one position instead of swapping its
			// ends.
			selectionItem.startFilePosition = Math.min(tempPosition, anchorPosition);
		} else {
			endHandle.setCoordinate(curPoint.x, curPoint.y);
			int tempPosition = reader.pageCurrent.getCandidatePosition(anchorPosition, true, curPoint.x - offsetX,
					curPoint.y - offsetY);
			selectionItem.endFilePosition = Math.max(tempPosition, anchorPosition);
		}
		return true;
	}

	/** 设置当前点击的内容高亮 */
	public void setLinkCoverItem(CoverItemBean coverItem) {
		linkCoverItem = coverItem;
	}

	/** 判断是否存在选中内容 */
	public boolean hasSelection() {
		return selectionItem != null;
	}

	/** 判断当前状态是否空闲 */
	public boolean isIdle() {
		return dragHandle == HANDLE_NONE;
	}

	/** 清除选择内容 */
	public void clearSelection() {
		selectionItem = null;
	}

	/** 清除额外添加的高亮内容 */
	public void clearExtraCoverItem() {
		extraCoverItem = null;
	}

	/** 清除链接高亮 */
	public void clearLinkCoverItem() {
		linkCoverItem = null;
	}

	/** 获得链接的地址 */
	public String getLinkHref() {
		return (linkCoverItem != null ? linkCoverItem.linkCoverHref : null);
	}

	/** 获得选中的文字 */
	public String getSelectedText() {
		// Returns an empty string when there is no current page or no selection.
		return (reader.pageCurrent != null && selectionItem != null ? reader.pageCurrent.getSpecifiedString(
				selectionItem.startFilePosition, selectionItem.endFilePosition) : "");
	}

}
