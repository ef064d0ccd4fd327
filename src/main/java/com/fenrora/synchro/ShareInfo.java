/*
 * Deprecated holder for a book's share details; the title and link are set apart from the
 * constructor's enabled flag, book name and summary.
 */
package com.fenrora.synchro;

@Deprecated
public class ShareInfo {
	boolean enabled;
	String bookName;// name of book
	String summary; 
	String title;
	String link;
	
	
	public ShareInfo(boolean enabled, String bookName, String summary) {
		super();
		this.enabled = enabled;
		this.bookName = bookName;
		this.summary = summary;
	}


	public String getTitle() {
		return title;
	}


	public void setTitleAndLink(String title, String link) {
		this.title = title;
		this.link = link;
	}
	
	public String getBookName()
	{
		return bookName;
	}
	
	/**
	 * Builds a fixed Chinese recommendation line with the book name inside 《》 marks.
	 */
	public String getShareText()
	{
		return "《" + bookName+"》这本书还不错啊，你要不要来看一下。\n";
	}
		
	
}
