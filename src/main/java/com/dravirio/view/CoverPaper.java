/*
 * Tracks and draws three kinds of highlight over a page: a text selection, a link and a mark. Each
 * is a CoverItemBean holding a part id and a range of file positions. enterSelectMode starts a
 * selection from a whole line or from one link box. On a press, initMoveSelectParameter picks the
 * handle under the touch; moveSelect then moves that end of the range while the other end stays
 * pinned in fixedFilePosition, and stopMoveSelectParameter releases it. drawCover paints one cover
 * at a time, first the selection, else the link, else the mark. While no handle is held, it also
 * snaps the handles onto the drawn rectangles.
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
import com.dravirio.read.Read;
import com.dravirio.read.ReadPaint;

public class CoverPaper
{
	/**
	 * Which selection handle a drag holds; PRESS_OFF means none is held.
	 */
	public static final int PRESS_OFF = 0;
	public static final int PRESS_ON_FRONT_HANDLE = -1;
	public static final int PRESS_ON_BEHIND_HANDLE = 1;
	

	private int pressType = PRESS_OFF;
	private CoverItemBean selectCoverItems = null;
	/**
	 * The end of the selection that stays fixed during a drag, or -1 while no drag is active.
	 */
	private int fixedFilePosition = -1;
	private CoverItemBean linkCoverItems = null;
	private CoverItemBean markCoverItems = null;
	public SelectHandleBean frontSelectHandle = null;
	public SelectHandleBean behindSelectHandle = null;
	protected Read read = null;
	
	public CoverPaper(Context context, Read read)
	{
		this.read = read;
		frontSelectHandle = new SelectHandleBean(context, true);
		behindSelectHandle = new SelectHandleBean(context, false);
	}
	
	/**
	 * Expects selectCoverItems to be set by enterSelectMode first. The front handle is tested
	 * first, so it wins when both handles lie under the press. Returns false when the press misses
	 * both handles.
	 */
	public boolean initMoveSelectParameter(PointF downPoint)
	{
		boolean result = true;
			if(frontSelectHandle.isOnHandle(downPoint.x, downPoint.y))
			{
				pressType = PRESS_ON_FRONT_HANDLE;
				// Dragging the front handle moves the start, so the current end is pinned.
				fixedFilePosition = selectCoverItems.endFilePosition;
			}
			else if(behindSelectHandle.isOnHandle(downPoint.x, downPoint.y))
			{
				pressType = PRESS_ON_BEHIND_HANDLE;
				//selectCoverItems.startFilePosition have already been set in enterSelectMode,
				//so here just set fixedFilePosition
				fixedFilePosition = selectCoverItems.startFilePosition;
			}
			else
			{
				pressType = PRESS_OFF;
				fixedFilePosition = -1;
				result = false;
			}
		return result;
	}
	
	public void stopMoveSelectParameter()
	{
		pressType = PRESS_OFF;
		fixedFilePosition = -1;	
	}
	
	/**
	 * Touch coordinates are shifted by the paper padding before getCandidatePosition. min and max
	 * keep start at or below end: with the end pinned at 120 and the front handle dragged to a
	 * candidate of 150, start becomes 120 and the range does not invert. Returns false when no
	 * handle is held.
	 */
	public boolean moveSelect(PointF movePoint, float pxCurPaperPaddingLeft, float pxCurPaperPaddingTop)
	{
		boolean result = true;
		if(pressType != PRESS_OFF)
		{
			if(pressType == PRESS_ON_FRONT_HANDLE)
			{
				frontSelectHandle.setCoordinate(movePoint.x, movePoint.y);
				int candidate =  read.curPaper.getCandidatePosition(fixedFilePosition, false, movePoint.x - pxCurPaperPaddingLeft, movePoint.y -pxCurPaperPaddingTop);
				selectCoverItems.startFilePosition = Math.min(candidate, fixedFilePosition);
			}
			else
			{
				behindSelectHandle.setCoordinate(movePoint.x, movePoint.y);
				int candidate =  read.curPaper.getCandidatePosition(fixedFilePosition, true, movePoint.x - pxCurPaperPaddingLeft, movePoint.y - pxCurPaperPaddingTop);
				selectCoverItems.endFilePosition = Math.max(candidate, fixedFilePosition);
			}
		}
		else
			result = false;
		return result;
	}
	
	public boolean hasSelectContent()
	{
		// True from enterSelectMode until exitSelectMode.
		return (selectCoverItems != null);
	}
	
	/**
	 * Selects the whole line. The front handle goes to the line's top-left. The behind handle's x
	 * adds showAdjust once for each gap between boxes, so 10 boxes with showAdjust 2 add 18 px to
	 * showWidth.
	 */
	public void enterSelectMode(ContentLineBean startLine, float pxCurPaperPaddingLeft, float pxCurpaperPaddingTop)
	{	
		selectCoverItems  = new CoverItemBean();
		selectCoverItems.partId = startLine.parentParagraph.webPageId;
		selectCoverItems.startFilePosition = startLine.getStartFilePosition();
		selectCoverItems.endFilePosition = startLine.getEndFilePosition();
		frontSelectHandle.setCoordinate(pxCurPaperPaddingLeft, startLine.paperPixelY + pxCurpaperPaddingTop);
		behindSelectHandle.setCoordinate(startLine.showWidth + pxCurPaperPaddingLeft + (startLine.getContentBoxList().size() - 1) * startLine.showAdjust,
				startLine.paperPixelY + startLine.getLineHeight() + pxCurpaperPaddingTop);
		// Clearing the link cover keeps drawCover from falling back to an old link highlight after
		// the selection ends.
		linkCoverItems = null;
	}
	
	/**
	 * Selects one box: start and end are both that box's file position, and the handles frame the
	 * box.
	 */
	public void enterSelectMode(ContentBoxBean linkContentBox, float pxCurPaperPaddingLeft, float pxCurPaperPaddingTop)
	{
		selectCoverItems = new CoverItemBean();
		selectCoverItems.partId = linkContentBox.parent.parentParagraph.webPageId;
		selectCoverItems.startFilePosition = linkContentBox.getContentItem().filePosition;
		selectCoverItems.endFilePosition = linkContentBox.getContentItem().filePosition;
		frontSelectHandle.setCoordinate(linkContentBox.linePixelX + pxCurPaperPaddingLeft, linkContentBox.parent.paperPixelY + pxCurPaperPaddingTop);
		behindSelectHandle.setCoordinate(linkContentBox.linePixelX + linkContentBox.getBoxWidth() + pxCurPaperPaddingLeft,
				linkContentBox.parent.paperPixelY + linkContentBox.parent.getLineHeight() + pxCurPaperPaddingTop);
		linkCoverItems = null;
	}
	
	/**
	 * True whenever no handle is held, that is, after a press that missed both handles or after
	 * stopMoveSelectParameter.
	 */
	public boolean shouldExitSelectMode()
	{
		return pressType == PRESS_OFF;
	}
	
	public void exitSelectMode()
	{
		selectCoverItems = null;
	}
	
	public void setMarkMode(CoverItemBean markItemBean)
	{
		markCoverItems = markItemBean;
	}
	
	public void exitMarkMode()
	{
		markCoverItems = null;
	}
	
	public void setLinkMode(CoverItemBean linkItemBean)
	{
		linkCoverItems = linkItemBean;
	}
	
	public void exitLinkMode()
	{
		linkCoverItems = null;
	}
	
	public String getLinkUrl()
	{
		return (linkCoverItems != null)?linkCoverItems.linkCoverHref: null;
	}
	
	/**
	 * Returns an empty string rather than null when there is no current paper or no selection.
	 */
	public String getSelectString()
	{
		return (read.curPaper != null && selectCoverItems != null)?read.curPaper.getSpecifiedString(selectCoverItems.startFilePosition, selectCoverItems.endFilePosition): "";
	}
	
	public void drawCover(Canvas canvas, PaperContentBean drawPaper, float pxCurPageContentLeft, float pxCurPageContentTop)
	{
		if(selectCoverItems != null)
		{
			drawSingleCover(canvas, drawPaper, selectCoverItems, pxCurPageContentLeft, pxCurPageContentTop, true);
		}
		else if( linkCoverItems != null )
			drawSingleCover(canvas, drawPaper, linkCoverItems, pxCurPageContentLeft, pxCurPageContentTop, false);
		else if( markCoverItems != null )
			drawSingleCover(canvas, drawPaper, markCoverItems, pxCurPageContentLeft, pxCurPageContentTop, false);
	}

	/**
	 * Draws only when the cover's partId equals the paper's webPageId and the two position ranges
	 * overlap. For each line, the cover range is clipped to the line, and one rectangle is drawn
	 * from the first to the last matching box. Handles are drawn only on the lines that hold the
	 * cover's own start or end.
	 */
	private void drawSingleCover(Canvas canvas, PaperContentBean drawPaper, CoverItemBean coverItems, float pxCurPageContentLeft, float pxCurPageContentTop, boolean needDrawHandle)
	{
		if(	coverItems.partId == drawPaper.webPageId 
			&& coverItems.startFilePosition <= drawPaper.getEndFilePosition() 
			&& coverItems.endFilePosition >= drawPaper.getStartFilePosition() )
		{
			RectF currentRect;
			ReadPaint selectPaint = read.paintFactory.getSelectPaint();
			for(ContentLineBean tempLine : drawPaper.getAllContentLines())
			{
				//tempStart 标识 tempLine 中 含有 highlights 且偏移量最小的元素
				//tempEnd 标识tempLine 中 含有 highlights 且偏移量最大的元素
				int tempStart = Math.max(coverItems.startFilePosition, tempLine.getStartFilePosition());
				// With a cover of 100..250 and a line of 200..300, tempStart is 200 and tempEnd
				// 250. tempStart greater than tempEnd means the line is outside the cover.
				int tempEnd = Math.min(coverItems.endFilePosition, tempLine.getEndFilePosition());
				if(tempStart <= tempEnd)
				{
					currentRect = null;
					for(int i = 0; i < tempLine.getContentSize(); i++)
					{
						ContentBoxBean tempItem = tempLine.getSpecifiedBox(i);
						if(tempStart <= tempItem.getContentItem().filePosition && tempEnd >= tempItem.getContentItem().filePosition)
						{
							// The first matching box sets left, top and bottom. Each later match
							// moves right, so the rectangle ends at the last matching box.
							if(currentRect == null)
							{
								currentRect = new RectF();
								currentRect.left = tempItem.linePixelX + pxCurPageContentLeft;
								currentRect.top = tempLine.paperPixelY  + pxCurPageContentTop;
								currentRect.bottom = currentRect.top + tempLine.getLineHeight();
							}
							currentRect.right =  tempItem.linePixelX + pxCurPageContentLeft + tempItem.getBoxWidth();
						}
					}
					if(currentRect != null)
					{
						canvas.drawRect(currentRect, selectPaint);
						if(needDrawHandle)
						{
							if(tempStart == coverItems.startFilePosition){
								// While a handle is dragged, its coordinate follows the finger
								// through moveSelect. It is snapped to the rectangle only when no
								// drag is active.
								if(pressType == PRESS_OFF)
									frontSelectHandle.setCoordinate(currentRect.left, currentRect.top);
								frontSelectHandle.drawHandle(canvas);
							}
							if(tempEnd == coverItems.endFilePosition){
								if(pressType == PRESS_OFF)
									behindSelectHandle.setCoordinate(currentRect.right, currentRect.bottom);
								behindSelectHandle.drawHandle(canvas);
							}
						}
					}
				}
			}	
		}
	}
}
