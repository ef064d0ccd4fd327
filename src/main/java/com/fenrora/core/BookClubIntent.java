/*
 * Serializable snapshot of a post that can travel as an intent extra under "avrec". It is read by
 * the member info screen and passed on to the post detail screen.
 */
package com.fenrora.core;

import com.fenrora.library.HomeBanner;

import java.io.Serializable;

public class BookClubIntent implements Serializable, HomeBanner.IPosts{

	/**
	 * A fixed serialVersionUID keeps the serialized form stable between the sending and receiving
	 * activities.
	 */
	private static final long serialVersionUID = -7626801164765158136L;
	String postsid, title,content,userId,account, nickname;
	String reply_count;
	Long post_time;
	String sticky;
	String avatar,description;
	
	/**
	 * Each getter of the source is read once at construction time, so later changes to the source
	 * are not reflected.
	 */
	public BookClubIntent(HomeBanner.IPosts posts){
		postsid = posts.getPostsid();
		title = posts.getTitle();
		content = posts.getContent();
		userId = posts.getUserId();
		account = posts.getAccount();
		nickname = posts.getNickname();
		reply_count = posts.getReply_count();
		post_time = posts.getPost_time();
		sticky = posts.getSticky();
		avatar = posts.getAvatar();
		description = posts.getDescription();
	}
	
	@Override
	public String getPostsid() {  
		return postsid;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getNickname() {
		return nickname;
	}

	@Override
	public String getReply_count() {
		return reply_count;

	}

	@Override
	public Long getPost_time() {
		return post_time;
	}

	@Override
	public String getSticky() {
		return sticky;
	}

	@Override
	public String getAvatar() {
		return avatar;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getUserId() {
		return userId;
	}

}
