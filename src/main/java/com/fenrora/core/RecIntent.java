/*
 * Copies the id, title, source, book id and intro out of a banner into a serializable object, and
 * gives the two ids back as decimal text.
 */
package com.fenrora.core;

import com.fenrora.library.HomeBanner;

import java.io.Serializable;

public class RecIntent implements Serializable {
	private static final long serialVersionUID = -7626801164765158136L;
	int id;
	String title;
	String source;
	int bookId;
	String intro;
	
	public RecIntent(HomeBanner.IBanner banner) {
		id = banner.getId();
		title = banner.getTitle();
		
		// The banner must also implement IChioce, or this cast throws ClassCastException.
		HomeBanner.IChioce chioce = ((HomeBanner.IChioce) banner);
		source = chioce.getSource();
		bookId = chioce.getBookid();
		intro = chioce.getIntro();
	}
	public String getIdText() {
		return String.valueOf(id);
	}
	
	public String getBookIdText() {
		return String.valueOf(bookId);
	}
	
	public String getTitle() {
		return title;
	}

	public String getSource() {
		return source;
	}
	public String getIntro() {
		return intro;
	}
}
