package com.dravirio.bean;

import com.dravirio.content.HtmlTags;

/**
 * One tag, doubly linked to its neighbours and attached to a TagTreeBean node.
 */
public class TagRawBean {
	/** 单 */
	public static final int TYPE_SINGLE	= 0x00;
	/** 开 */
	public static final int TYPE_START	= 0x01;
	/** 闭 */
	public static final int TYPE_END	= 0x02;
	/** 错 */
	public static final int TYPE_ERROR	= 0x03;
	/** 无数据 */
	public static final int VALUE_NO_DATA =	-1;
	/** 未初始化 */
	public static final int VALUE_NO_INIT =	-2;
	/** 编号 */
	public int	id						= 0;
	/**
	 * 标签类型
	 * 0	开+闭
	 * 1	开标签
	 * 2	闭标签
	 * 3	错标签
	 */
	public int	type					= TYPE_ERROR;
	/** Tag name: e.g. "body" */
	public String	tagName					= null;
	/** Tag string presentation: e.g. "<div class="c">" */
	public String	tagString				= null;
	/** 标签内文字在字符存储中的开始索引,如果值为负，则具体值见常量*/
	public int	charStorageStartIndex	= VALUE_NO_INIT;
	/** 标签内文字在字符存储中的结束索引,如果值为负，则具体值见常量 */
	public int	charStorageEndIndex		= VALUE_NO_INIT;
	/** 标签开始的文件位置 */
	public int	startFilePosition		= 0;
	/** 标签结束的文件位置 */
	public int	endFilePosition			= 0;
	/** 下一标签的文件位置 */
	public int	nextTagFilePosition		= 0;
	/** Parent tag tree */
	public TagTreeBean		parentTagTree		= null;

	/** Previous raw bean */
	public TagRawBean	previewRawBean		= null;
	/** Next raw bean */
	public TagRawBean	nextRawBean			= null;
	
	/**
	 * 取得父标签块(开标签非空)
	 * @return 父标签
	 */
	public TagRawBean getParentTagRaw() {
		// parentTagTree must be set. The root node gives null.
		return parentTagTree.parent == null ? null : parentTagTree.parent.startTagRaw;
	}
	
	/**
	 * 具备父标签body
	 * @return true	有
	 */
	public boolean hasParentBodyTag() {
		return hasParentTag("body");
	}
	
	/**
	 * 具备指定标签为父标签
	 * @param parentTag 父标签
	 * @return true	是
	 */
	public boolean hasParentTag(final String parentTag) {
		// The tag itself counts, so a body tag returns true for "body". tagName must not be null.
		if (tagName.equals(parentTag))
			return true;
		final TagRawBean p = getParentTagRaw();
		return p == null ? false : p.hasParentTag(parentTag);
	}
	
	/**
	 * 为终body标签前的空标签
	 * @return true	是
	 */
	public boolean isEndBodyTag() {
		TagRawBean t = this;
		// Walks forward. An hr, an img or a tag owning text (non-negative index) before the stop
		// gives false; running off the list gives true.
		while(t != null && (! "body" .equals(t.tagName) || t.type != TYPE_END)) {
			if ("hr" .equals(t.tagName) || "img".equals(t.tagName) || t.charStorageStartIndex >= 0)
				return false;
			t = t.nextRawBean;
		}
		return true;
	}
	
	/**
	 * 为回车标签
	 * @return true	是
	 */
	public boolean isReturnTag() {
		return HtmlTags.isBlockTag(this.tagName);
	}
	
	/**
	 * 为始body标签前的空标签
	 * @return true	是
	 */
	public boolean isStartBodyTag() {
		TagRawBean t = this;
		// Same check walking backward through previewRawBean.
		while(t != null && (! "body" .equals(t.tagName) || t.type != TYPE_START)) {
			if ("hr" .equals(t.tagName) || "img".equals(t.tagName) || t.charStorageStartIndex >= 0)
				return false;
			t = t.previewRawBean;
		}
		return true;
	}
	
	@Override
	public String toString() {
		String tag = "TagRawBean [type=";
		switch (type) {
			case TYPE_ERROR:
				tag += "error";
				break;
			case TYPE_END:
				tag += "end";
				break;
			case TYPE_SINGLE:
				tag += "single";
				break;
			case TYPE_START:
				tag += "start";
				break;
			// An unknown type leaves the type label empty.
			default:
				break;
		}
		tag += ", tagName=" + tagName + ", startFilePosition=" + startFilePosition +
		", endFilePosition=" + endFilePosition + "]";
		return tag;
	}
}
