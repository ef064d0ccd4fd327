package com.fenrora.creation.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A chapter of an original work: from the server (id, read with Gson) or a local draft of
 * creation.db (_id, id 0).
 */
public class ChapterBean {

	private int id;
	private transient int _id;
	private String title;
	private String content;
	@SerializedName("order_value")
	private int orderValue;
	@SerializedName("book_id")
	private int belongBookId;
	/** Seconds. */
	@SerializedName("update_time")
	private long updateTime;
	@SerializedName("post_time")
	private long postTime;
	@SerializedName("word_count")
	private int wordCount;
	private transient boolean readed;
	private transient long readTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getOrderValue() {
		return orderValue;
	}

	public void setOrderValue(int orderValue) {
		this.orderValue = orderValue;
	}

	public int getBelongBookId() {
		return belongBookId;
	}

	public void setBelongBookId(int belongBookId) {
		this.belongBookId = belongBookId;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public int getWordCount() {
		return wordCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public long getReadTime() {
		return readTime;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}
}
