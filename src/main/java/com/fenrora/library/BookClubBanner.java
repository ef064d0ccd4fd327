/*
 * Turns forum JSON into read-only objects: a plate (section) from an object with id, name and
 * description, and a post from an object whose optional "topic" and "reply" children hold the
 * thread starter and one reply. Each abstract base class parses the JSON in its constructor into
 * its own fields. Each public subclass calls that constructor first and then reads the same keys
 * again into its own fields. In the post classes these fields have the same names and hide the
 * base ones, with ids and counts held as ints. The interface getters read the subclass copies,
 * while the underscore getters of the base classes read the base copies. Topic images reuse the
 * image holder nested in HomeBanner.PostsImpl.
 */
package com.fenrora.library;

import android.content.ComponentName;
import android.content.Context;

import com.fenrora.api.net.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the nested types and keeps no state of its own.
 */
public class BookClubBanner {

	/**
	 * Contract for a host object: an error hook taking a TaskStatus, a no-argument update hook,
	 * and getters for the Android ComponentName and Context.
	 */
	public interface BookClubBannerCallback {
		void showError(TaskStatus status);

		void onUpdate();

		ComponentName getComponentName();

		Context getContext();
	}

	/**
	 * 帖子板块
	 * 
	 * @interface IPostsPlate
	 * @method getPostsPlateId
	 * @method getPostsPlateName
	 * @method getPostsPlatedescription
	 */
	public interface IPostsPlate {
		String getPostsPlateId();

		String getPostsPlateName();

		String getPostsPlatedescription();
	}

	/**
	 * Base plate parser: copies id, name and description as strings, defaulting each missing key
	 * to an empty string; with a null object all three fields stay null.
	 */
	abstract static class PostsPlateImpl implements IPostsPlate {

		PostsPlateImpl(JSONObject json) {
			if (json != null) {
				// optString turns a numeric value into text, so an id of 7 is stored as "7".
				posts_plate_id = json.optString("id", "");
				posts_plate_name = json.optString("name", "");
				Posts_plate_description = json.optString("description", "");
			}
		}

		String posts_plate_id;
		String posts_plate_name;

		String Posts_plate_description;

		/**
		 * These underscore getters read the base copies; the interface getters in PostPlateImpl
		 * read the subclass copies, which hold the same values once construction ends.
		 */
		public String getPosts_plate_description() {
			return Posts_plate_description;
		}

		public String getPosts_plate_id() {
			return posts_plate_id;
		}

		public String getPosts_plate_name() {
			return posts_plate_name;
		}

	}

	/**
	 * 帖子板块
	 * 
	 * @class PostPlateImpl
	 * @extends PostsPlateImpl
	 * 
	 */
	public static class PostPlateImpl extends PostsPlateImpl implements
			IPostsPlate {

		/**
		 * super(json) runs first and fills the base fields, then the same three keys are read
		 * again into this class's fields; e.g. {"id":7,"name":"Q&A"} gives getPostsPlateId "7",
		 * getPostsPlateName "Q&A" and an empty description, while a null json leaves every
		 * interface getter returning null.
		 */
		public PostPlateImpl(JSONObject json) {
			super(json);

			if (json != null) {
				post_plate_id = json.optString("id", "");
				post_plate_name = json.optString("name", "");
				post_plate_description = json.optString("description", "");
			}
		}

		String post_plate_id;
		String post_plate_name;
		String post_plate_description;

		@Override
		public String getPostsPlatedescription() {
			return post_plate_description;
		}

		@Override
		public String getPostsPlateId() {
			return post_plate_id;
		}

		@Override
		public String getPostsPlateName() {
			return post_plate_name;
		}

	}

	/**
	 * 帖子
	 * 
	 * @interface IPosts
	 * @method getTopic_Account
	 * @method getTopic_Avatar
	 * @method getTopic_Content
	 * @method getTopic_Description
	 * @method getTopic_Last_touched
	 * @method getTopic_Nickname
	 * @method getTopic_Post_time
	 * @method getTopic_Postsid
	 * @method getTopic_Reply_count
	 * @method getTopic_Starred
	 * @method getTopic_Sticky
	 * @method getTopic_Title
	 * @method getTopic_UserId
	 * 
	 * @method getReply_Author_Avatar
	 * @method getReply_Author_Description
	 * @method getReply_Author_Nickname
	 * @method getReply_Content
	 * @method getReply_Id
	 * @method getReply_Post_Time
	 * @method getReply_Quoted_Reply
	 * @method getReply_Quoted_Reply_Content
	 * @method getReply_Reply_Order
	 * 
	 */
	public interface IPosts {

		String getTopic_Title();

		int getTopic_UserId();

		int getTopic_Postsid();

		String getTopic_Nickname();

		String getTopic_Description();

		String getTopic_Content();

		Long getTopic_Post_time();

		Long getTopic_Last_touched();

		String getTopic_Avatar();

		int getTopic_Reply_count();

		String getTopic_Account();

		String getTopic_Sticky();

		String getTopic_Starred();

		String getReply_Author_Avatar();

		String getReply_Author_Description();

		String getReply_Author_Nickname();

		String getReply_Content();

		int getReply_Id();

		Long getReply_Post_Time();

		String getReply_Quoted_Reply();

		String getReply_Quoted_Reply_Content();

		String getReply_Reply_Order();

		List<HomeBanner.PostsImpl.Images> getImageList();

	}

	/**
	 * 帖子
	 * 
	 * @class PostImpl
	 * @implements IPosts
	 * 
	 */
	abstract static class PostImpl implements IPosts {
		/**
		 * json must not be null, as there is no null check here. The "topic" and "reply" children
		 * are read independently, so an object with only one of them leaves the other side's
		 * fields null, and numeric values arrive as strings through optString, e.g. an id of 42
		 * becomes "42".
		 */
		PostImpl(JSONObject json) {
			if (json.optJSONObject("topic") != null) {
				topic = json.optJSONObject("topic");
				// Inside a topic, the "author" object is read without a null check, so the topic
				// is expected to carry one.
				JSONObject author = topic.optJSONObject("author");
				topic_userId = author.optString("id", "");
				topic_account = author.optString("account", "");
				topic_nickname = author.optString("nickname", "");
				topic_avatar = author.optString("avatar", "");
				topic_description = author.optString("description", "");

				topic_postsid = topic.optString("id", "");
				topic_title = topic.optString("title", "");
				// optString returns the text "null" for a JSON null, so that case is turned back
				// into a Java null title; callers must accept a null title.
				if (topic_title.equals("null")) {
					topic_title = null;
				}
				topic_content = topic.optString("content", "");
				// Stored as display text: a reply_count of 12 becomes "12回复", and a missing count
				// gives just "回复".
				topic_reply_count = topic.optString("reply_count", "") + "回复";
				// Both timestamps fall back to 0 when the key is missing or not numeric.
				topic_last_touched = topic.optLong("last_touched", 0);
				topic_post_time = topic.optLong("post_time", 0);
				topic_sticky = topic.optString("sticky", "");
				topic_starred = topic.optString("starred", "");

			}

			if (json.optJSONObject("reply") != null) {
				reply = json.optJSONObject("reply");
				reply_content = reply.optString("content", "");
				reply_reply_order = reply.optString("reply_order", "");
				reply_id = reply.optString("id", "");
				reply_post_time = reply.optLong("post_time", 0);

				// Reply author and quoted reply are optional; when absent, their fields stay null
				// rather than empty.
				if (reply.optJSONObject("author") != null) {
					reply_author_avatar = reply.optJSONObject("author")
							.optString("avatar", "");
					reply_author_nickname = reply.optJSONObject("author")
							.optString("nickname", "");
					reply_author_description = reply.optJSONObject("author")
							.optString("description", "");
				}

				if (reply.optJSONObject("quoted_reply") != null) {
					// Keeps the whole quoted reply as JSON text, with its "content" extracted
					// separately into reply_quoted_reply_content.
					reply_quoted_reply = reply.optJSONObject("quoted_reply")
							.toString();
					reply_quoted_reply_content = reply
							.optJSONObject("quoted_reply").optString(
									"content", "");
				}
			}
		}

		/**
		 * Raw topic object kept next to the parsed fields; PostsImpl declares its own field of
		 * this name, which hides this one and is set from the same JSON.
		 */
		JSONObject topic;

		/**
		 * 发贴人
		 */
		String topic_account;
		/**
		 * 发贴人头像
		 */
		String topic_avatar;
		/**
		 * 发贴内容
		 */
		String topic_content;
		/**
		 * 发贴人描述
		 */
		String topic_description;
		/**
		 * 最后回复时间
		 */
		Long topic_last_touched;
		/**
		 * 发贴人昵称
		 */
		String topic_nickname;
		/**
		 * 发贴时间
		 */
		Long topic_post_time;
		/**
		 * 贴id
		 */
		String topic_postsid;
		/**
		 * 回复数量
		 */
		String topic_reply_count;
		/**
		 * 贴标题
		 */
		String topic_title;
		/**
		 * 用户ID
		 */
		String topic_userId;
		/**
		 * 是否是置顶贴
		 */
		String topic_sticky;

		/**
		 * 帖子是否标记
		 */
		String topic_starred;

		/**
		 * Raw reply object, likewise hidden in PostsImpl by a field of the same name.
		 */
		JSONObject reply;

		/**
		 * 回复者头像
		 */
		String reply_author_avatar;
		/**
		 * 回复者描述
		 */
		String reply_author_description;
		/**
		 * 回复者昵称
		 */
		String reply_author_nickname;
		/**
		 * 内容
		 */
		String reply_content;
		/**
		 * 回复id
		 */
		String reply_id;
		/**
		 * 回复时间
		 */
		Long reply_post_time;
		/**
		 * 被引用的回复内容
		 */
		String reply_quoted_reply;

		/**
		 * 被引用的内容
		 */
		String reply_quoted_reply_content;
		/**
		 * 回复楼层
		 */
		String reply_reply_order;

		/**
		 * These underscore getters return the base string copies. For a PostsImpl they differ from
		 * the interface getters in type, e.g. getTopic_userId gives "42" where getTopic_UserId
		 * gives 42. getTopic_reply_count also differs by keeping the 回复 suffix.
		 */
		public String getReply_author_avatar() {
			return reply_author_avatar;
		}

		public String getReply_author_description() {
			return reply_author_description;
		}

		public String getReply_author_nickname() {
			return reply_author_nickname;
		}

		public String getReply_content() {
			return reply_content;
		}

		public String getReply_id() {
			return reply_id;
		}

		public Long getReply_post_time() {
			return reply_post_time;
		}

		public String getReply_quoted_reply() {
			return reply_quoted_reply;
		}

		public String getReply_quoted_reply_content() {
			return reply_quoted_reply_content;
		}

		public String getReply_reply_order() {
			return reply_reply_order;
		}

		public String getTopic_account() {
			return topic_account;
		}

		public String getTopic_avatar() {
			return topic_avatar;
		}

		public String getTopic_content() {
			return topic_content;
		}

		public String getTopic_description() {
			return topic_description;
		}

		public Long getTopic_last_touched() {
			return topic_last_touched;
		}

		public String getTopic_nickname() {
			return topic_nickname;
		}

		public Long getTopic_post_time() {
			return topic_post_time;
		}

		public String getTopic_postsid() {
			return topic_postsid;
		}

		public String getTopic_reply_count() {
			return topic_reply_count;
		}

		public String getTopic_title() {
			return topic_title;
		}

		public String getTopic_userId() {
			return topic_userId;
		}

		public String getTopic_starred() {
			return topic_starred;
		}

		public String getTopic_sticky() {
			return topic_sticky;
		}

	}

	/**
	 * 帖子
	 * 
	 * @class PostsImpl
	 * @extends PostImpl
	 * @implements IPosts
	 * 
	 */
	public static class PostsImpl extends PostImpl implements IPosts {

		/**
		 * After super(json) has filled the base fields, the same topic and reply data is parsed
		 * again into this class's hiding fields. Ids and the reply count are read with optInt,
		 * which gives 0 when a key is missing or not numeric. For example, a reply_count of "12"
		 * becomes 12 here but "12回复" in the base copy.
		 */
		public PostsImpl(JSONObject json) {
			super(json);

			if (json.optJSONObject("topic") != null) {
				topic = json.optJSONObject("topic");
				JSONObject author = topic.optJSONObject("author");
				topic_userId = author.optInt("id");
				topic_account = author.optString("account", "");
				topic_nickname = author.optString("nickname", "");
				topic_avatar = author.optString("avatar", "");
				topic_description = author.optString("description", "");

				topic_postsid = topic.optInt("id");
				topic_title = topic.optString("title", "");
				if (topic_title.equals("null")) {
					topic_title = null;
				}
				topic_content = topic.optString("content", "");
				topic_reply_count = topic.optInt("reply_count");
				topic_last_touched = topic.optLong("last_touched", 0);
				topic_post_time = topic.optLong("post_time", 0);
				topic_sticky = topic.optString("sticky", "");
				topic_starred = topic.optString("starred", "");

				// images
				JSONArray mImages = topic.optJSONArray("images");
				if (mImages != null) {
					int length = mImages.length();
					if (length > 0) {
						for (int i = 0; i < length; i++) {
							JSONObject image = mImages.optJSONObject(i);
							HomeBanner.PostsImpl.Images mimage = new HomeBanner.PostsImpl.Images();
							mimage.src = image.optString("src", "");
							// Width and Height stay 0 when an image has no "size" object.
							JSONObject size = image.optJSONObject("size");
							if (size != null) {
								mimage.Width = size.optInt("width", 0);
								mimage.Height = size.optInt("height", 0);
							}
							if (ImagesList == null) {
								ImagesList = new ArrayList<HomeBanner.PostsImpl.Images>();
							}
							ImagesList.add(mimage);
						}
					}
				}
			}

			// Mirrors the base reply parse, except that the id is read as an int.
			if (json.optJSONObject("reply") != null) {
				reply = json.optJSONObject("reply");
				reply_content = reply.optString("content", "");
				reply_reply_order = reply.optString("reply_order", "");
				reply_id = reply.optInt("id");
				reply_post_time = reply.optLong("post_time", 0);

				if (reply.optJSONObject("author") != null) {
					reply_author_avatar = reply.optJSONObject("author")
							.optString("avatar", "");
					reply_author_nickname = reply.optJSONObject("author")
							.optString("nickname", "");
					reply_author_description = reply.optJSONObject("author")
							.optString("description", "");
				}

				if (reply.optJSONObject("quoted_reply") != null) {
					reply_quoted_reply = reply.optJSONObject("quoted_reply")
							.toString();
					reply_quoted_reply_content = reply
							.optJSONObject("quoted_reply").optString(
									"content", "");
				}
			}
		}

		/**
		 * 图片列表
		 */
		List<HomeBanner.PostsImpl.Images> ImagesList;

		/**
		 * Hides the base topic field; both end up holding the same JSON object.
		 */
		JSONObject topic;

		/**
		 * 发贴人
		 */
		String topic_account;
		/**
		 * 发贴人头像
		 */
		String topic_avatar;
		/**
		 * 发贴内容
		 */
		String topic_content;
		/**
		 * 发贴人描述
		 */
		String topic_description;
		/**
		 * 最后回复时间
		 */
		Long topic_last_touched;
		/**
		 * 发贴人昵称
		 */
		String topic_nickname;
		/**
		 * 发贴时间
		 */
		Long topic_post_time;
		/**
		 * 贴id
		 */
		int topic_postsid;
		/**
		 * 回复数量
		 */
		int topic_reply_count;
		/**
		 * 贴标题
		 */
		String topic_title;
		/**
		 * 用户ID
		 */
		int topic_userId;
		/**
		 * 是否是置顶贴
		 */
		String topic_sticky;

		/**
		 * 帖子是否标记
		 */
		String topic_starred;

		/**
		 * Hides the base reply field in the same way.
		 */
		JSONObject reply;

		/**
		 * 回复者头像
		 */
		String reply_author_avatar;
		/**
		 * 回复者描述
		 */
		String reply_author_description;
		/**
		 * 回复者昵称
		 */
		String reply_author_nickname;
		/**
		 * 内容
		 */
		String reply_content;
		/**
		 * 回复id
		 */
		int reply_id;
		/**
		 * 回复时间
		 */
		Long reply_post_time;
		/**
		 * 发贴回复楼层
		 */
		String reply_reply_order;
		/**
		 * 被引用的回复内容
		 */
		String reply_quoted_reply;

		/**
		 * 被引用的内容
		 */
		String reply_quoted_reply_content;

		@Override
		public String getReply_Author_Avatar() {
			return reply_author_avatar;
		}

		@Override
		public String getReply_Author_Description() {
			return reply_author_description;
		}

		@Override
		public String getReply_Author_Nickname() {
			return reply_author_nickname;
		}

		@Override
		public String getReply_Content() {
			return reply_content;
		}

		/**
		 * Gives 0 when the reply has no numeric id or the JSON had no reply object.
		 */
		@Override
		public int getReply_Id() {
			return this.reply_id;
		}

		@Override
		public Long getReply_Post_Time() {
			return reply_post_time;
		}

		@Override
		public String getReply_Quoted_Reply() {
			return reply_quoted_reply;
		}

		@Override
		public String getReply_Quoted_Reply_Content() {
			return reply_quoted_reply_content;
		}

		@Override
		public String getReply_Reply_Order() {
			return reply_reply_order;
		}

		@Override
		public String getTopic_Account() {
			return topic_account;
		}

		@Override
		public String getTopic_Avatar() {
			return topic_avatar;
		}

		@Override
		public String getTopic_Content() {
			return topic_content;
		}

		@Override
		public String getTopic_Description() {
			return topic_description;
		}

		@Override
		public Long getTopic_Last_touched() {
			return topic_last_touched;
		}

		@Override
		public String getTopic_Nickname() {
			return topic_nickname;
		}

		@Override
		public Long getTopic_Post_time() {
			return topic_post_time;
		}

		@Override
		public int getTopic_Postsid() {
			return topic_postsid;
		}

		/**
		 * Plain int count, without the suffix the base copy carries.
		 */
		@Override
		public int getTopic_Reply_count() {
			return topic_reply_count;
		}

		@Override
		public String getTopic_Title() {
			return topic_title;
		}

		/**
		 * Gives 0 when the author id is missing or not numeric.
		 */
		@Override
		public int getTopic_UserId() {
			return topic_userId;
		}

		@Override
		public String getTopic_Starred() {
			return topic_starred;
		}

		@Override
		public String getTopic_Sticky() {
			return topic_sticky;
		}

		/**
		 * Returns the stored list itself, so a caller's changes show in this post; null when the
		 * topic had no images.
		 */
		@Override
		public List<HomeBanner.PostsImpl.Images> getImageList() {
			return ImagesList;
		}
	}

}
