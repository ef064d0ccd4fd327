/*
 * Builds a tree of tag blocks from TagRawBean items given in document order to buildTree on the
 * root. Each node takes one start tag, nests the tags that open before it closes as child nodes,
 * and is closed by the next end tag that no open descendant takes, without comparing tag names; a
 * single tag is both start and end. Lookups then recurse by tag name or by file position,
 * printTree logs the tree indented by level, and recycle detaches every node from top to bottom.
 */
package com.dravirio.bean;

import android.text.TextUtils;

import com.dravirio.content.WebPageManager;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

public class TagTreeBean {

	/** 树的层次编号 */
	private int		level					= 0;
	/** 本开始标签在父标签的子节点中位置 */
	public int		indexInParent			= 0;
	/** 父标签块 */
	public TagTreeBean		parent					= null;
	/** 子标签块 */
	public ArrayList<TagTreeBean>	children				= null;
	/** 开始标签块 */
	public TagRawBean	startTagRaw				= null;
	/** 闭标签块 */
	public TagRawBean	endTagRaw				= null;

	/**
	 * 建构函数
	 * 
	 * @param parent
	 *            父节点
	 * @param level
	 *            节点所在层次编号
	 * @param indexInParent
	 *            本开标签在父标签中的位置
	 */
	public TagTreeBean(final TagTreeBean parent, final int level, final int indexInParent) {
		this.parent = parent;
		this.level = level;
		this.indexInParent = indexInParent;
	}

	/**
	 * 构建标签树
	 * 
	 * @param tagRawBean
	 *            标签块
	 * @return true 添加到本标签块或其子节点
	 */
	public boolean buildTree(final TagRawBean tagRawBean) {
		// An empty node takes the first tag as its start; a single tag also closes it at once. An
		// error tag leaves it empty, so the next tag is tried here again, and an end tag is
		// refused.
		if (startTagRaw == null) {
			tagRawBean.parentTagTree = this;
			switch (tagRawBean.type) {
				case TagRawBean.TYPE_SINGLE:
					startTagRaw = tagRawBean;
					endTagRaw = tagRawBean;
					break;
				case TagRawBean.TYPE_START:
					startTagRaw = tagRawBean;
					break;
				case TagRawBean.TYPE_ERROR:
					break;
				case TagRawBean.TYPE_END:
					return false;
			}
		} else if (endTagRaw != null)
			return false;
		else {
			switch (tagRawBean.type) {
				case TagRawBean.TYPE_SINGLE:
				case TagRawBean.TYPE_START: {
					if (children == null) {
						children = new ArrayList<TagTreeBean>();
						final TagTreeBean t = new TagTreeBean(this, level + 1, children.size());
						children.add(t);
						return t.buildTree(tagRawBean);
					} else {
						// The newest child is offered the tag first. If it is closed, a sibling is
						// appended with the next index. Example: <div><p><br/></p></div> gives div
						// → p → br.
						if (!children.get(children.size() - 1).buildTree(tagRawBean)) {
							final TagTreeBean t = new TagTreeBean(this, level + 1, children.size());
							children.add(t);
							return t.buildTree(tagRawBean);
						}
					}
					break;
				}
				case TagRawBean.TYPE_END: {
					// Set before delegating; if a deeper open node takes the end tag, the
					// recursion overwrites this with that node.
					tagRawBean.parentTagTree = this;
					if (children == null) {
						endTagRaw = tagRawBean;
					} else {
						final TagTreeBean t = children.get(children.size() - 1);
						if (!t.buildTree(tagRawBean)) {
							endTagRaw = tagRawBean;
						}
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * 从当前节点开始，递归查找第一个名为tagName的标签块
	 * 
	 * @param tagName
	 *            查找的标签块
	 * @return TagTreeBean 标签块
	 */
	public TagTreeBean getFirstSpecifiedTagTree(final String tagName) {
		TagTreeBean n = this;
		// Pre-order search: this node wins if its start tag name matches, otherwise the first
		// match among the children in order. startTagRaw must be non-null.
		if (!tagName.equals(startTagRaw.tagName)) {
			if (children != null) {
				for (final TagTreeBean c : children) {
					n = c.getFirstSpecifiedTagTree(tagName);
					if (n != null)
						return n;
				}
			}
			n = null;
		}
		return n;
	}

	/**
	 * 从当前节点开始，递归查找包含该文件位置的标签块
	 * 
	 * @param filePosition
	 *            标签的文件位置
	 * @return TagRawBean 标签块
	 */
	public TagRawBean getTagRaw(final int filePosition) {
		TagRawBean n = null;
		// A node covers positions from its start tag up to, but not including, the end tag's
		// next-tag position. For example, with the start tag at 0 and its next tag at 10, and the
		// end tag at 50 with its next tag at 60: position 5 gives the start tag, 55 gives the end
		// tag, and 20 searches the children. It returns null if no child covers the position.
		if (startTagRaw.startFilePosition <= filePosition && endTagRaw.nextTagFilePosition > filePosition) {
			if (startTagRaw.nextTagFilePosition > filePosition) {
				n = startTagRaw;
			} else if (endTagRaw.startFilePosition <= filePosition) {
				n = endTagRaw;
			} else if (children != null) {
				for (final TagTreeBean c : children) {
					n = c.getTagRaw(filePosition);
					if (n != null)
						return n;
				}
			}
		}
		return n;
	}

	/**
	 * 打印标签树
	 * 
	 * @param webPageManager
	 *            网页缓冲，如果想查看标签内内容则需要
	 */
	public void printTree(final WebPageManager webPageManager) {
		String str = "";
		for (int i = level; i > 0; i--)
			str += "    ";
		String s = null;
		if (webPageManager != null)
			s = webPageManager.getTextFor(startTagRaw);
		// Distinct start and end tags mean a paired node; otherwise it is printed as a
		// self-closing tag.
		if (startTagRaw != endTagRaw) {
			AppLog.logVerbose("temp", str + indexInParent + "、<" + startTagRaw.tagName + ">");
			if (!TextUtils.isEmpty(s))
				AppLog.logVerbose("temp", str + "    " + s);
			if (children != null)
				for (final TagTreeBean child : children)
					child.printTree(webPageManager);
			AppLog.logVerbose("temp", str + indexInParent + "、</" + endTagRaw.tagName + ">");
			if (webPageManager != null)
				s = webPageManager.getTextFor(endTagRaw);
			if (!TextUtils.isEmpty(s))
				AppLog.logVerbose("temp", str + s);
		} else {
			AppLog.logVerbose("temp", str + indexInParent + "、<" + startTagRaw.tagName + " />");
			if (!TextUtils.isEmpty(s))
				AppLog.logVerbose("temp", str + s);
		}
	}

	/**
	 * 回收所有资源
	 */
	public void recycle() {
		parent = null;
		startTagRaw = null;
		endTagRaw = null;
		if (children != null) {
			for (final TagTreeBean t : children) {
				t.recycle();
			}
			children.clear();
			children = null;
		}
	}

	@Override
	public String toString() {
		// Both startTagRaw and endTagRaw must be set, since each tagName is read.
		return "TagTreeBean [level=" + level + ", startTagRaw=" + startTagRaw.tagName + ", endTagRaw=" + endTagRaw.tagName
				+ "]";
	}
}
