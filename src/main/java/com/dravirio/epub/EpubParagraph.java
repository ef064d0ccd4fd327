/*
 * Holds a run of parsed HTML tags from an EPUB page and lays their content items out as lines of
 * boxes for display. The first and last tags act as boundaries: the start and end checks inspect
 * them for body or return tags, and layout skips the last one. initContentParagraph builds one box
 * per content item, sizing it with a paint chosen per tag, then packs the boxes into lines of the
 * given width. After recycle the tag list is null, so no other method here may be called.
 */
package com.dravirio.epub;

import com.dravirio.bean.ContentBoxBean;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.ContentTagBean;
import com.dravirio.read.ContentParagraph;
import com.dravirio.read.PaintFactory;
import com.dravirio.read.ReadPaint;

import java.util.ArrayList;

public class EpubParagraph extends ContentParagraph {
	public ArrayList<ContentTagBean> contentTagList = null;

	public EpubParagraph() {
		super();
		contentTagList = new ArrayList<ContentTagBean>();
	}

	public boolean hasNewTagContent() {
		// A lone tag counts as no new content; two or more tags do.
		return contentTagList.size() > 1;
	}

	public boolean hasShowContent() {
		for (ContentTagBean tagBean : contentTagList) {
			if (tagBean.getContentItemList() != null
					&& tagBean.getContentItemList().size() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isWebPageEnd() {
		// Throws if the tag list is empty.
		return contentTagList.get(contentTagList.size() - 1).getTagRaw()
				.isEndBodyTag();
	}

	public boolean isWebPageStart() {
		return contentTagList.get(0).getTagRaw().isStartBodyTag();
	}

	public boolean isParagraphEnd() {
		// Requiring two tags keeps a single tag from counting as both paragraph start and end.
		return contentTagList.size() > 1
				&& contentTagList.get(contentTagList.size() - 1).getTagRaw()
						.isReturnTag();
	}

	public boolean isParagraphStart() {
		return contentTagList.size() > 1
				&& contentTagList.get(0).getTagRaw().isReturnTag();
	}

	public String getContentString(int lineId) {
		String contentString = "";
		// An out-of-range lineId is clamped to the last line, e.g. 7 with 5 lines becomes 4;
		// negative values are not adjusted, and an empty line list still throws.
		if (lineId >= contentLineList.size())
			lineId = contentLineList.size() - 1;
		ContentLineBean lineBean = contentLineList.get(lineId);
		// Only the line's first box decides the result; a line without one yields "".
		ContentBoxBean contentBoxBean = lineBean.getSpecifiedBox(0);
		if (contentBoxBean != null) {
			ContentItemBean contentItemBean = contentBoxBean.getContentItem();
			// An image box yields the whole content of its parent tag.
			if (contentItemBean.image != null) {
				contentString = contentItemBean.parentTag.getTagContent();
			} else {
				ArrayList<ContentItemBean> itemList = contentItemBean.parentTag
						.getContentItemList();
				StringBuffer sb = new StringBuffer();
				// Text joins at most 20 items from the box's own index: with idInParent 15 and 30
				// items, items 15 to 29 are appended.
				int end = Math.min(itemList.size(),
						contentItemBean.idInParent + 20);
				for (int i = contentItemBean.idInParent; i < end; i++) {
					sb.append(itemList.get(i).contentString);
				}
				contentString = sb.toString();
			}
		}
		return contentString;
	}

	public ContentTagBean getLastContentTag() {
		return contentTagList.get(contentTagList.size() - 1);
	}

	public ContentTagBean getFirstContentTag() {
		return contentTagList.get(0);
	}

	public void initContentParagraph(float width, float height,
			PaintFactory paintFactory) {
		String paragraphStartTag = contentTagList.get(0).getTagRaw().tagName;
		marginTop = HtmlTagUtil.getTagMargin(paragraphStartTag);
		// Boxes are sized against the height left after the top margin.
		height = height - marginTop;
		boolean mayNeedIndentation = HtmlTagUtil
				.needIndentation(paragraphStartTag);
		contentLineList.clear();
		ArrayList<ContentBoxBean> allBoxList = new ArrayList<>(512);
		// The last tag is a boundary and contributes no boxes.
		for (int i = 0; i < contentTagList.size() - 1; i++) {
			ContentTagBean tempContentTag = contentTagList.get(i);
			ArrayList<ContentItemBean> contentItemList = tempContentTag
					.getContentItemList();
			if (contentItemList != null && contentItemList.size() > 0) {
				int size = contentItemList.size();
				// One paint per tag, shared by all of that tag's boxes.
				ReadPaint paint = paintFactory.getReadPaint(tempContentTag
						.getTagRaw());
				for (int j = 0; j < size; j++) {
					ContentItemBean tempContentItem = contentItemList.get(j);
					ContentBoxBean tempContentBox = new ContentBoxBean(
							tempContentItem, paint);
					tempContentBox.initContentBox(width, height, paint,
							paintFactory.getScale());
					allBoxList.add(tempContentBox);
				}

			}

		}
		Thread.yield();
		int currentId = 0;
		int size = allBoxList.size();
		while (currentId < size) {
			ContentLineBean tempContentLine = new ContentLineBean();
			if (mayNeedIndentation) {
				tempContentLine.marginLeft = paintFactory.indentationLength;
			}
			// initContentLine returns the index of the next unconsumed box, which drives the loop.
			currentId = tempContentLine.initContentLine(allBoxList, currentId,
					width);

			if (tempContentLine.getContentSize() > 0) {
				addContentLine(tempContentLine);
				// Only the first non-empty line gets the indent; empty lines are dropped and leave
				// the flag set.
				mayNeedIndentation = false;
			}
		}
	}

	@Override
	public void recycle() {
		super.recycle();
		for (ContentTagBean temp : contentTagList) {
			temp.recycle();
		}
		contentTagList.clear();
		contentTagList= null;
	}

}
