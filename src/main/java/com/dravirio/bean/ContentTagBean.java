/*
 * Wraps one parsed tag together with the content items under it, giving each item a back-link and
 * its index. Top padding comes from the HtmlTags indent for this tag, and bottom padding from the
 * indent for the raw tag that follows it.
 */
package com.dravirio.bean;

import com.dravirio.content.HtmlTags;

import java.util.ArrayList;

public class ContentTagBean {
	
	private TagRawBean tagRaw = null;                         //标签原始信息
	private ArrayList<ContentItemBean> contentItemList = null;//对应内容条目列表

	public ContentTagBean(TagRawBean tagRaw){
		this.tagRaw = tagRaw;
	}
	
	/**
	 * The list is created lazily, so getContentItemList returns null until the first item is
	 * added.
	 */
	public void addContentItem(ContentItemBean contentItem){
		if(contentItemList == null){
			contentItemList = new ArrayList<ContentItemBean>(5);
		}
		contentItem.parentTag = this;
		contentItem.idInParent = contentItemList.size();
		contentItemList.add(contentItem);
	}
	
	public int getBottomPadding(){
		// The last tag, with no following raw tag, gets a bottom padding of 0.
		return tagRaw.nextRawBean != null?HtmlTags.getIndent(tagRaw.nextRawBean.tagName):0;
	}

	public ArrayList<ContentItemBean> getContentItemList() {
		return contentItemList;
	}
	
	/**
	 * Returns "" for hr, the src attribute or "" for img, and null for any other tag.
	 */
	public String getTagContent(){
		String content = null;
		if(tagRaw.tagName.equals("hr")){
			content = "";
		}else if(tagRaw.tagName.equals("img")){
			content = HtmlTags.findAttribute("src", tagRaw.tagString);
			if(content==null)
				content = "";
		}else
			content = null;		
		return content;
	}
	
	public TagRawBean getTagRaw() {
		return tagRaw;
	}
	
	public int getTopPadding(){
		return HtmlTags.getIndent(tagRaw.tagName);
	}
	
	public boolean isImage(){
		return "img".equals(tagRaw.tagName);
	}
	
	public boolean isLinked(){
		return "a".equals(tagRaw.tagName);
	}
	
	public void recycle(){
		tagRaw = null;
		contentItemList = null;
	}
	
	@Override
	public String toString() {
		return "ContentTagBean [tagRaw=" + tagRaw + ", contentItemList="
				+ contentItemList + "]";
	}
}
