/*
 * A paragraph formed by a run of consecutive content tags, normally from one return tag to the
 * next, built by ContentManager. Neighbouring chains share their boundary tag, so layoutContent
 * lays out every tag except the last and leaves that one to the next chain. endsWithReturn and
 * startsWithReturn need at least two tags, so a walk does not stop on its starting tag.
 */
package com.dravirio.content;

import com.dravirio.bean.ContentBoxBean;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.ContentTagBean;
import com.dravirio.layout.Paragraph;
import com.dravirio.layout.TextPainter;
import com.dravirio.layout.TextStylePaint;

import java.util.ArrayList;

/**
 * 标签链
 */
public class TagChain extends Paragraph {
	/**
	 * 用于生成子串的标签集合
	 */
	public ArrayList<ContentTagBean> tags = null;

	/**
	 * 构造方法
	 */
	public TagChain() {
		tags = new ArrayList<ContentTagBean>();
	}

	@Override
	public String getSnippet(int position) {
		String title = "";
		if (position >= lines.size()) {
			position = lines.size() - 1;
		}
		ContentLineBean line = lines.get(position);
		ContentBoxBean box = line.getSpecifiedBox(0);
		if (box != null) {
			ContentItemBean item = box.getContentItem();
			if (item.image != null) {
				title = item.parentTag.getTagContent();
			} else {
				ArrayList<ContentItemBean> itemList = item.parentTag
						.getContentItemList();
				StringBuffer sb = new StringBuffer();
				int size = Math.min(itemList.size(), item.idInParent + 20);
				for (int i = item.idInParent; i < size; i++) {
					sb.append(itemList.get(i).contentString);
				}
				title = sb.toString();
			}
		}
		return title;
	}

	@Override
	public void layoutContent(float width, float height, TextPainter painter) {
		String tag = tags.get(0).getTagRaw().tagName;
		indent = HtmlTags.getIndent(tag);
		height -= indent;
		boolean isFirst = HtmlTags.isLineBreakTag(tag);
		lines.clear();
		ArrayList<ContentBoxBean> list = new ArrayList<ContentBoxBean>(512);
		for (int i = 0; i < tags.size() - 1; i++) {
			ContentTagBean contentTag = tags.get(i);
			ArrayList<ContentItemBean> tempList = contentTag.getContentItemList();
			if (tempList != null && tempList.size() > 0) {
				int count = tempList.size();
				TextStylePaint paint = painter.createTagPaint(contentTag
						.getTagRaw());
				for (int j = 0; j < count; j++) {
					ContentItemBean item = tempList.get(j);
					ContentBoxBean box = new ContentBoxBean(item, paint);
					box.initContentBox(width, height, paint, painter.getDensity());
					list.add(box);
				}
			}
		}
		// Gives other threads a chance to run between building boxes and building lines.
		Thread.yield();
		int startIndex = 0;
		int size = list.size();
		while (startIndex < size) {
			ContentLineBean line = new ContentLineBean();
			if (isFirst) {
				line.marginLeft = painter.indentWidth;
			}
			startIndex = line.initContentLine(list, startIndex, width);
			// A line with no content is dropped and does not use up the first-line indent.
			if (line.getContentSize() > 0) {
				addLine(line);
				isFirst = false;
			}
		}
	}

	/**
	 * 判断标签链是否包含多于一个标签
	 */
	public boolean hasSeveralTags() {
		return tags.size() > 1;
	}

	/**
	 * 判断该段是否有效
	 * 
	 * @return true 如果该段有效
	 */
	@Override
	public boolean hasContent() {
		// True as soon as any tag, including the shared last tag, has at least one content item.
		boolean valid = false;
		for (ContentTagBean tag : tags) {
			if (tag.getContentItemList() != null
					&& tag.getContentItemList().size() > 0) {
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * 判断最后一个标签是否为body的结束标签
	 * 
	 * @return true 如果最后一个标签是body的结束标签
	 */
	@Override
	public boolean isChapterEnd() {
		return tags.get(tags.size() - 1).getTagRaw().isEndBodyTag();
	}

	/**
	 * 判断第一个标签是否为body的开始标签
	 * 
	 * @return true 如果第一个标签是body的开始标签
	 */
	@Override
	public boolean isChapterStart() {
		return tags.get(0).getTagRaw().isStartBodyTag();
	}

	public boolean endsWithReturn() {
		return tags.size() > 1
				&& tags.get(tags.size() - 1).getTagRaw().isReturnTag();
	}

	public boolean startsWithReturn() {
		return tags.size() > 1 && tags.get(0).getTagRaw().isReturnTag();
	}

	@Override
	public ContentTagBean getLastTag() {
		return tags.get(tags.size() - 1);
	}

	@Override
	public ContentTagBean getFirstTag() {
		return tags.get(0);
	}

	@Override
	public void release() {
		super.release();
		for (ContentTagBean tag : tags) {
			tag.recycle();
		}
		tags.clear();
		tags = null;
	}

}
