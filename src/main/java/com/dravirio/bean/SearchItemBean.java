package com.dravirio.bean;

/**
 * One search hit: its web page, offset, percent text and matched string.
 */
public class SearchItemBean {
	/** Web page id of the item */
	public int						webPageId		= 0;
	/** Offset of the item */
	public int						offset			= 0;
	/** Percent text of the item */
	public String					percent			= "";
	/** String content of the item */
	public String					string			= "";
}
