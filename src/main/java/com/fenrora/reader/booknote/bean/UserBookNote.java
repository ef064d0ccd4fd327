/*
 * Holds one book's note count, id and name as built by BookNoteDao.queryNoteCountsByBook, which
 * always leaves lastUpdateTime at 0.
 */
package com.fenrora.reader.booknote.bean;

import java.io.Serializable;

/**
 * 用于显示用户在书籍列表中该书籍的被做笔记情况
 * 
 */
public class UserBookNote implements Serializable {
	private static final long serialVersionUID = 3301759733642191451L;

	public int count;
	public String bookId;
	public String bookName;
	public long lastUpdateTime;

	@Override
	public String toString() {
		return "UserBookNote [count=" + count + ", bookId=" + bookId
				+ ", bookName=" + bookName + ", lastUpdateTime="
				+ lastUpdateTime + "]";
	}

}
