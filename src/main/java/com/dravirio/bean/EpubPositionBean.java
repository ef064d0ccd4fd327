/*
 * A chapter index and an offset within it; -1 in either field makes the position invalid.
 */
package com.dravirio.bean;

/**
 * 章节号，章节内偏移
 */
public class EpubPositionBean {
	
	public int webPageId;
	public int position;
	
	public EpubPositionBean(int webPageId, int position){
		this.webPageId = webPageId;
		this.position = position;
	}
	
	public boolean isInvalid(){
		return webPageId == -1 || position == -1;
	}
}
