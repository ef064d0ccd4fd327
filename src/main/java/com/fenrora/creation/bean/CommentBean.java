/*
 * Holds one comment as Gson parses it: its author, text, id, blocked flag, post time and the
 * comment it quotes. The JSON keys post_time and quoted_comment map onto the camel-case fields,
 * and the other keys match the field names.
 */
package com.fenrora.creation.bean;

import com.google.gson.annotations.SerializedName;

public class CommentBean {
	private BookBean.Author author;
	private boolean blocked;
	private String content;
	private int id;
	@SerializedName("post_time")
	private long postTime;
	/**
	 * The quote is another CommentBean, so a quoted comment can carry its own quote, nested as
	 * deep as the JSON goes. Gson leaves it null when the key is absent.
	 */
	@SerializedName("quoted_comment")
	private CommentBean quotedComment;
	public BookBean.Author getAuthor() {
		return author;
	}
	public String getContent() {
		return content;
	}
	public int getId() {
		return id;
	}
	public long getPostTime() {
		return postTime;
	}
	public CommentBean getQuotedComment() {
		return quotedComment;
	}
	public boolean isBlocked() {
		return blocked;
	}
	public void setAuthor(BookBean.Author author) {
		this.author = author;
	}
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}
	public void setQuotedComment(CommentBean quotedComment) {
		this.quotedComment = quotedComment;
	}
	
}
