/*
 * One cover link: its href, plus either a part index or a start/end file range, with -1 marking
 * unset.
 */
package com.dravirio.bean;

public class CoverItemBean {
   
    /**
     * 自动定位时有效，表示将封面链接定位到第几部分
     */
    public int partId = -1;
    
    /**
     * 指定静态位置时有效，表示当前项的起始位置（相对于原始文件）
     */
    public int startFilePosition = -1;

    /**
     * 指定静态位置时有效，表示当前项的结束位置（相对于原始文件）
     */
    public int endFilePosition = -1;

	/**
	 * 封面文本的链接地址
	 */
	public String linkCoverHref = null;
}
