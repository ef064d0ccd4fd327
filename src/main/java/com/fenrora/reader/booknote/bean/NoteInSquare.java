/*
 * Wraps a shared note with its author, like and comment counts and whether it is liked.
 * parseNoteInSqure builds it from server JSON, and it can be written to and rebuilt from a Parcel.
 */
package com.fenrora.reader.booknote.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrora.adisk.bean.User;

import org.json.JSONObject;

public class NoteInSquare implements Parcelable {

	public BookNote bookNote;
	public User author;
	public int likeCount;
	public int commentCount;
	public boolean isLike;
	
	public NoteInSquare() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match NoteInSquare(Parcel) exactly, and isLike travels as 1 or 0
		// since it is written as an int.
		out.writeParcelable(bookNote, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		out.writeInt(likeCount);
		out.writeInt(commentCount);
		out.writeParcelable(author, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		out.writeInt(isLike?1:0);
	}

	public static final Parcelable.Creator<NoteInSquare> CREATOR = new Parcelable.Creator<NoteInSquare>() {

		@Override
		public NoteInSquare createFromParcel(Parcel in) {
			return new NoteInSquare(in);
		}

		@Override
		public NoteInSquare[] newArray(int size) {
			return new NoteInSquare[size];
		}
	};

	private NoteInSquare(Parcel in) {
		this.bookNote = in.readParcelable(BookNote.class.getClassLoader());
		this.likeCount=in.readInt();
		this.commentCount=in.readInt();
		this.author=in.readParcelable(User.class.getClassLoader());
		this.isLike=in.readInt()==1?true:false;
	}
	
	/**
	 * 解析广场上的笔记
	 * @param json
	 * @return
	 */
	public static NoteInSquare parseNoteInSqure(JSONObject json){
		NoteInSquare res=new NoteInSquare();
		// Missing counts default to 0 and a missing liked flag to false; bookNote is null when
		// parseBookNote cannot read every key.
		JSONObject bookNoteJson=json.optJSONObject("note");
		res.isLike=json.optBoolean("liked");
		res.bookNote= BookNote.parseBookNote(bookNoteJson);
		JSONObject userJson=json.optJSONObject("author");
		res.author=User.parseUser(userJson);
		res.likeCount=json.optInt("like_count", 0);
		res.commentCount=json.optInt("comment_count", 0);
		return res;
	}
}
