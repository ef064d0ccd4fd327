/*
 * Holds one reading note: its local and server ids, book, position range, quoted text, note text,
 * sync flags, book path and type. Each public static string names the matching database column or
 * JSON key, which BookNoteDao and parseBookNote use to map fields. The note can be written to a
 * Parcel, with writeToParcel and the Parcel constructor sharing one field order, and sorts newest
 * first.
 */
package com.fenrora.reader.booknote.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读时书籍的笔记实体类
 */
public class BookNote implements Parcelable, Serializable, Comparable<BookNote> {

	private static final long serialVersionUID = 7478021335549992911L;
	// 笔记的编号
	public static final String ID = "id";
	public String id;

	// 笔记在服务器上的ID
	public static final String BOOKNOTE_ID_IN_SERVICE = "id";
	public String serviceId;

	// 笔记所在的书ID
	public static final String BOOKNOTE_ID = "book_id";
	public String bookId;

	// 笔记所在的书的名字
	public static final String BOOKNAME = "book_name";
	public String bookName;

	// 笔记的发表时间
	public static final String POSTTIME = "post_time";
	public long postTime;

	// 笔记开始的位置
	public static final String POSITIONBEGIN = "position_begin";
	public String beginPosition;

	// 笔记结束的位置
	public static final String POSITIONEND = "position_end";
	public String endPosition;

	// 笔记引用的原文
	public static final String REFERENCE = "reference";
	public String reference;

	// 笔记上的内容
	public static final String CONTENT = "content";
	public String content;

	// 该笔记是否要上传至服务器的标志
	public static final String IS_NEED_UPLOAD = "is_need_upload";
	public int isNeedUpload;

	// 该笔记是否要从服务器删除的标志
	public static final String IS_NEED_DELETE = "is_need_delete";
	public int isNeedDelete;
	
	//是否同时发表至书评广场标志（非数据库字段）
	public static final String IS_SEND_TO_SQUARE = "also_to_square";
	
	// 笔记所在的书的路径
	public static final String BOOK_PATH="book_path";
	public String bookPath;
	
	// 笔记所在的书的格式，例如aikan
	public static final String BOOK_TYPE="book_type";
	public String bookType;
	
	

	public BookNote() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		// The field order here must match BookNote(Parcel) exactly; a new field has to be added at
		// the same spot in both, or later fields are read as the wrong values.
		out.writeString(id);
		out.writeString(bookId);
		out.writeString(serviceId);
		out.writeString(bookName);
		out.writeLong(postTime);
		out.writeString(beginPosition);
		out.writeString(endPosition);
		out.writeString(reference);
		out.writeString(content);
		out.writeInt(isNeedUpload);
		out.writeInt(isNeedDelete);
		out.writeString(bookPath);
		out.writeString(bookType);
	}

	public static final Parcelable.Creator<BookNote> CREATOR = new Parcelable.Creator<BookNote>() {

		@Override
		public BookNote createFromParcel(Parcel in) {
			return new BookNote(in);
		}

		@Override
		public BookNote[] newArray(int size) {
			return new BookNote[size];
		}
	};

	public BookNote(Parcel in) {
		id = in.readString();
		bookId = in.readString();
		serviceId = in.readString();
		bookName = in.readString();
		postTime = in.readLong();
		beginPosition = in.readString();
		endPosition = in.readString();
		reference = in.readString();
		content = in.readString();
		isNeedUpload = in.readInt();
		isNeedDelete = in.readInt();
		bookPath = in.readString();
		bookType = in.readString();
	}

	@Override
	public int compareTo(BookNote another) {
		// The arguments are swapped so a larger postTime sorts first, matching the post_time desc
		// order of the DAO queries.
		return Long.compare(another.postTime, this.postTime);
	}
	
    public static BookNote parseBookNote(JSONObject notejson){
    	BookNote note=new BookNote();
    	try {
			// Any missing or mistyped key throws JSONException and the whole result becomes null,
			// never a partly filled note; local id, flags, path and type stay at their defaults.
			note.serviceId=notejson.getString(BookNote.BOOKNOTE_ID_IN_SERVICE);
			note.bookId=notejson.getString(BookNote.BOOKNOTE_ID);
			note.bookName=notejson.getString(BookNote.BOOKNAME);
			// The server time is scaled by 1000, so 1500 becomes 1500000.
			note.postTime=notejson.getLong(BookNote.POSTTIME)*1000;
			note.beginPosition=notejson.getString(BookNote.POSITIONBEGIN);
			note.endPosition = notejson.getString(BookNote.POSITIONEND);
			note.reference = notejson.getString(BookNote.REFERENCE);
			note.content = notejson.getString(BookNote.CONTENT);
		} catch (JSONException e) {
			e.printStackTrace();
			note=null;
		}
    	return note;
    }

	@Override
	public String toString() {
		return "BookNote [id=" + id + ", bookId=" + bookId + ", serviceId="
				+ serviceId + ", bookName=" + bookName + ", postTime="
				+ postTime + ", beginPosition=" + beginPosition
				+ ", endPosition=" + endPosition + ", reference=" + reference
				+ ", content=" + content + ", isNeedUpload=" + isNeedUpload
				+ ", isNeedDelete=" + isNeedDelete + ", bookPath=" + bookPath
				+ ", bookType=" + bookType + "]";
	}

}
