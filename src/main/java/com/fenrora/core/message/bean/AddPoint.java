package com.fenrora.core.message.bean;

import android.os.Parcel;

/**
 * A like on one of my square notes: the user JSON of who liked it, the book and the note id.
 */
public class AddPoint extends RichObject {

	private static final long serialVersionUID = 1L;

	public String user;
	public String bookName;
	public int noteId;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(bookName);
		dest.writeInt(noteId);
	}
}
