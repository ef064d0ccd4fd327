/*
 * Holds request arguments and can be serialized. An SPApiMark is required and fixed at
 * construction. page starts at 1 and changes only through plusPage. psize defaults to PSIZE, kept
 * as a string.
 */
package com.fenrora.library;

import java.io.Serializable;

public final class ArgWrapper implements Serializable {
	
	private static final long serialVersionUID = -1542194076795471228L;
	
	/**
	 * Page sizes are kept as strings; a caller that wants the larger size sets MAX_PSIZE through
	 * setPsize.
	 */
	public static final String MAX_PSIZE = "100";
	public static final String PSIZE = "21";
	
	private SPApiMark SPMark;
	private String id;
	private String cid;
	private String keyword;
	private int page = 1;//默认第一页
	private String psize = PSIZE;
	private String scid;
	private String length;
	
	public ArgWrapper(SPApiMark sPMark){
		if(null == sPMark)
			throw new IllegalArgumentException("The argument apiMark must be non-null");
		SPMark = sPMark;
	}
	public ArgWrapper(SPApiMark sPMark, String id){
		this(sPMark);
		this.id=id;
	}
	public ArgWrapper(SPApiMark sPMark, String id, String keyword){
		this(sPMark,id);
		this.keyword=keyword;
	}
	
	public String getCid(){
		return cid;
	}
	public String getId() {
		return id;
	}
	public String getKeyword() {
		return keyword;
	}
	public String getLength() {
		return length;
	}
	public int getPage() {
		return page;
	}
	public String getPsize() {
		return psize;
	}
	public SPApiMark getSPApiMark() {
		return SPMark;
	}
	public String getScid() {
		return scid;
	}
	/**
	 * There is no reset or setter for page, so starting from page 1 again needs a new wrapper.
	 */
	public void plusPage(){
		++page;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public void setLength(String length){
		this.length=length;
	}
	public void setPsize(String psize) {
		this.psize = psize;
	}
	public void setScid(String scid) {
		this.scid=scid;
	}
}
