package com.fenrora.creation.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An original work of the writing server (v1/write/books), read with Gson. It travels in the
 * extras "Production" and "Book".
 */
public class BookBean implements Parcelable {

	public static class Tag implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public String name;
	}

	public static class Author implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public String nickname;
		@SerializedName("avatar_url")
		public String avatarUrl;
	}

	private int id;
	private String title;
	private String summary;
	private String cover;
	private ArrayList<Tag> tags;
	private boolean finished;
	@SerializedName("public")
	private boolean publicAttr;
	private boolean starred;
	@SerializedName("chapter_count")
	private int chapterCount;
	@SerializedName("comment_count")
	private int commentCount;
	@SerializedName("starred_count")
	private int starredCount;
	@SerializedName("view_count")
	private int viewCount;
	@SerializedName("word_count")
	private int wordCount;
	/** Seconds. */
	@SerializedName("update_time")
	private long updateTime;
	private Author author;

	public BookBean() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public ArrayList<Tag> getTags() {
		return tags;
	}

	public void setTags(ArrayList<Tag> tags) {
		this.tags = tags;
	}

	/** The names of the tags, in order. */
	public ArrayList<String> getTagsName() {
		ArrayList<String> names = new ArrayList<String>();
		if (tags != null) {
			for (Tag tag : tags) {
				names.add(tag.name);
			}
		}
		return names;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isPublicAttr() {
		return publicAttr;
	}

	public void setPublicAttr(boolean publicAttr) {
		this.publicAttr = publicAttr;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public int getChapterCount() {
		return chapterCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getStarredCount() {
		return starredCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public int getWordCount() {
		return wordCount;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public Author getAuthor() {
		return author;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(cover);
		dest.writeSerializable(tags);
		dest.writeInt(finished ? 1 : 0);
		dest.writeInt(publicAttr ? 1 : 0);
		dest.writeInt(starred ? 1 : 0);
		dest.writeIntArray(new int[] { chapterCount, commentCount, starredCount, viewCount, wordCount });
		dest.writeLong(updateTime);
		dest.writeSerializable(author);
	}

	@SuppressWarnings("unchecked")
	BookBean(Parcel in) {
		id = in.readInt();
		title = in.readString();
		summary = in.readString();
		cover = in.readString();
		tags = (ArrayList<Tag>) in.readSerializable();
		finished = in.readInt() == 1;
		publicAttr = in.readInt() == 1;
		starred = in.readInt() == 1;
		int[] counts = in.createIntArray();
		chapterCount = counts[0];
		commentCount = counts[1];
		starredCount = counts[2];
		viewCount = counts[3];
		wordCount = counts[4];
		updateTime = in.readLong();
		author = (Author) in.readSerializable();
	}

	public static final Parcelable.Creator<BookBean> CREATOR = new Parcelable.Creator<BookBean>() {
		@Override
		public BookBean createFromParcel(Parcel in) {
			return new BookBean(in);
		}

		@Override
		public BookBean[] newArray(int size) {
			return new BookBean[size];
		}
	};
}
