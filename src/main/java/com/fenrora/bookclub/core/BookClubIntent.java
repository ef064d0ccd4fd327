/*
 * A serializable snapshot of a post that implements HomeBanner.IPosts, so it can travel as an
 * intent extra and be read like any other post. Each constructor copies a different source: a
 * BookClubBanner post's topic fields, a HomeBanner post, or a SyncHolder user. Fields a source
 * does not supply keep their defaults: 0 for ints and null for references and the Long timestamps.
 * The getters just return the stored fields, except getReplyOrder.
 */
package com.fenrora.bookclub.core;

import com.fenrora.library.BookClubBanner;
import com.fenrora.library.HomeBanner;
import com.fenrora.synchro.SyncHolder;

import java.io.Serializable;
import java.util.List;

/**
 * Every field must be serializable for the intent extra to work, including the element type of
 * imageList.
 */
public class BookClubIntent implements HomeBanner.IPosts, Serializable {

	public static final String USER_ID = "user_id"; // 所要看的用户id
	public static final String ALL_POSTS_TITLE = "all_posts_activity_title"; // 所要看的activity的主题
	public static final String ALL_POSTS_BY_ID = "all_posts_by_id"; 

	int postsId;

	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	public static final int MODE_THIRD = 3;

	String title;
	String content;
	int userId;
	String account;
	String nickname;
	/**
	 * These timestamps are boxed Longs, so they stay null when built from a user or from an id
	 * alone.
	 */
	Long lastTouched;
	Long postTime;
	String sticky;
	String starred;
	String avatar;
	String description;
	List<HomeBanner.PostsImpl.Images> imageList;
	int replyCount;
	String quotedReply;
	public BookClubIntent(){}
	/**
	 * Carries only the post id; every other getter returns its default.
	 */
	public BookClubIntent(int postsId) {
		this.postsId = postsId;
	}

	/**
	 * Only topic-level fields are copied; replyCount stays 0 and quotedReply stays null.
	 */
	public BookClubIntent(BookClubBanner.IPosts posts) {
		postsId = posts.getTopic_Postsid();
		title = posts.getTopic_Title();
		content = posts.getTopic_Content();
		userId = posts.getTopic_UserId();
		account = posts.getTopic_Account();
		nickname = posts.getTopic_Nickname();
		lastTouched = posts.getTopic_Last_touched();
		postTime = posts.getTopic_Post_time();
		sticky = posts.getTopic_Sticky();
		starred = posts.getTopic_Starred();
		avatar = posts.getTopic_Avatar();
		description = posts.getTopic_Description();
		imageList = posts.getImageList();
	}

	public BookClubIntent(HomeBanner.IPosts posts) {
		postsId = posts.getPostsid();
		title = posts.getTitle();
		content = posts.getContent();
		userId = posts.getUserId();
		account = posts.getAccount();
		nickname = posts.getNickname();
		replyCount = posts.getReply_count();
		lastTouched = posts.getLast_touched();
		postTime = posts.getPost_time();
		sticky = posts.getSticky();
		starred = posts.getStarred();
		avatar = posts.getAvatar();
		description = posts.getDescription();
		quotedReply = posts.getQuotedReply();
		imageList = posts.getImageList();

	}

	/**
	 * Fills only the user fields; postsId stays 0, and the nickname comes from the holder's
	 * getFilename.
	 */
	public BookClubIntent(SyncHolder user) {
		userId = ((int) user.getId());
		nickname = user.getFilename();
		avatar = user.getAvatar();
		description = user.getDescription();
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getAvatar() {
		return avatar;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public List<HomeBanner.PostsImpl.Images> getImageList() {
		return imageList;
	}

	@Override
	public Long getLast_touched() {
		return lastTouched;
	}

	@Override
	public String getNickname() {
		return nickname;
	}

	@Override
	public Long getPost_time() {
		return postTime;
	}

	@Override
	public int getPostsid() {
		return postsId;
	}

	@Override
	public String getQuotedReply() {
		return quotedReply;
	}

	@Override
	public int getReplyOrder() {
		return 0;
	}

	@Override
	public int getReply_count() {
		return replyCount;
	}

	@Override
	public String getStarred() {
		return starred;
	}

	@Override
	public String getSticky() {
		return sticky;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getUserId() {
		return userId;
	}


}
