package com.fenrora.core.message.bean;

import android.os.Parcel;

/**
 * A comment on one of my square notes: the author's user JSON, the book, the text and the note id.
 */
public class Comment extends RichObject {

	private static final long serialVersionUID = 1L;

	public String author;
	public String bookName;
	public String content;
	public int noteId;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(author);
		dest.writeString(bookName);
		dest.writeString(content);
		dest.writeInt(noteId);
	}
}
