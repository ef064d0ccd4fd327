/*
 * Holds the raw content items of one plain-text paragraph and lays them out. initContentParagraph
 * turns each item into a measured box, then packs the boxes into lines of the given width, and
 * getContentString later reads those lines back as text. The part start and end flags are set by
 * the caller and reported as web-page boundaries.
 */
package com.dravirio.text;

import com.dravirio.bean.ContentBoxBean;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.epub.HtmlTagUtil;
import com.dravirio.read.ContentParagraph;
import com.dravirio.read.PaintFactory;
import com.dravirio.read.ReadPaint;

import java.util.ArrayList;

public class TextParagraph extends ContentParagraph {
	private boolean isPartEnd = false;
	private boolean isPartStart = false;
	
	/**
	 * Source items in insertion order; initContentParagraph rebuilds all boxes and lines from this
	 * list on each call.
	 */
	private ArrayList<ContentItemBean> contentItemList = null;
	
	public TextParagraph() {
		webPageId = 0;
		contentItemList = new ArrayList<ContentItemBean>();
	}
	
	/**
	 * Requires at least one added item; on an empty list get throws IndexOutOfBoundsException.
	 */
	public ContentItemBean getLastItem(){
		return contentItemList.get(contentItemList.size() - 1);
	}
	
	public ContentItemBean getFirstItem(){
		return contentItemList.get(0);
	}
	
	@Override
	public boolean isWebPageEnd() {
		return isPartEnd;
	}
	public void setPartEnd(boolean isPartEnd) {
		this.isPartEnd = isPartEnd;
	}
	
	@Override
	public boolean isWebPageStart() {
		return isPartStart;
	}
	public void setPartStart(boolean isPartStart) {
		this.isPartStart = isPartStart;
	}
	
	
	@Override
	public boolean hasShowContent() {
		return (contentItemList.size() > 0);
	}
	
	public void addContentItem(ContentItemBean contentItem) {
		contentItemList.add(contentItem);
	}
	
	@Override
	public String getContentString(int lineId) {
		int i = 0;
		
		// Clamps lineId into the valid range, so out-of-range ids read from the last or first
		// line; with no lines the loop below never runs and the result is empty.
		if (lineId >= contentLineList.size()) {
			lineId = contentLineList.size() - 1;
		}
		if (lineId < 0) {
			lineId = 0;
		}
		 
		StringBuffer stringBuffer = new StringBuffer();
		int size = 0;
		ContentLineBean tempContentLine = null;
		ContentBoxBean tempContentBox = null;
		while (lineId < contentLineList.size()) {
			tempContentLine = contentLineList.get(lineId);
			
			// size counts boxes across all lines, so at most 20 boxes are appended in total; for
			// example, lines of 8, 8 and 8 boxes contribute 8, 8 and then 4.
			for (i = 0; i < tempContentLine.getContentSize(); i++) {
				size++;
				if (size > 20) {
					break;
				}
				tempContentBox = tempContentLine.getSpecifiedBox(i);
				stringBuffer.append(tempContentBox.getStringContent());
			}
			lineId++;
		}
		return stringBuffer.toString();
	}
	
	@Override
	public void initContentParagraph(float width, float maxHeight, PaintFactory paintFactory) {
		marginTop = HtmlTagUtil.getTagMargin("p");
		// The paragraph's top margin is taken out of the height each box may use.
		maxHeight -= marginTop;
		
		int size;
		
		boolean isFirstLine = true;
		
		contentLineList.clear();
		ArrayList<ContentBoxBean> allBoxList = new ArrayList<ContentBoxBean>(512);
		size = contentItemList.size();
		// init content box list
		ContentItemBean tempContentItem = null;
		ContentBoxBean tempContentBox = null;
		ReadPaint paint = paintFactory.getNormalPaint();
		for (int i = 0; i < size; i++) {
			tempContentItem = contentItemList.get(i);
			tempContentBox = new ContentBoxBean(tempContentItem, paint);
			tempContentBox.initContentBox(width, maxHeight, paint, paintFactory.getScale());
			allBoxList.add(tempContentBox);
		}
		Thread.yield();
		
		// init content line list
		ContentLineBean tempContentLine = null;
		int currentId = 0;
		size = allBoxList.size();
		// initContentLine returns the index of the first box it did not place, so each pass starts
		// where the previous line stopped.
		while (currentId < size) {
			tempContentLine = new ContentLineBean();
			// Only the first line that actually receives boxes gets the indentation, because
			// isFirstLine is cleared only after a non-empty line is added.
			if (isFirstLine) {
				tempContentLine.marginLeft = paintFactory.indentationLength;
			}
			currentId = tempContentLine.initContentLine(allBoxList, currentId, width);
			
			if (tempContentLine.getContentSize() > 0) {
				addContentLine(tempContentLine);
				isFirstLine = false;
			}
		} 
	}
}
