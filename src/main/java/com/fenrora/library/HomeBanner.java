/*
 * Holds the rotating recommendation cards for the home banner. loadCache reads a JSON cache file,
 * and parse appends one RecommendCard per entry of its "cards" array to recslist and sets tabcount
 * and the switch duration. getIBanner and next then read and step through that list by index, with
 * currentadindex as public state shared with callers. The nested interfaces and post classes model
 * article posts parsed from JSON objects, and PostsImpl's nested Images type is also used by the
 * book club post classes.
 */
package com.fenrora.library;

import android.content.ComponentName;
import android.content.Context;

import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.rec.RecommendCard;
import com.fenrora.core.util.AppPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomeBanner {

	BannerCallback callback;

	/**
	 * Stores the callback; nothing is loaded until loadCache or parse is called.
	 */
	public HomeBanner(BannerCallback cb) {
		callback = cb;

	}

	public interface BannerCallback {
		void showError(TaskStatus status);

		void onUpdate();

		ComponentName getComponentName();

		Context getContext();
	}

	/**
	 * Returns the card at index, or null past the end; e.g. with 3 cards index 3 gives null, and
	 * with no cards index 0 also gives null because 0 > -1. The first branch returns what the
	 * general branch would.
	 */
	public RecommendCard getIBanner(int index) {
		if (index == 0 && recslist.size() > 0) {
			return recslist.get(index);
		}
		if (index > recslist.size() - 1) {
			return null;
		} else {
			return recslist.get(index);
		}
	}

	public int getSwitchDuration() {
		return duration;
	}

	public int getTabCount() {
		return tabcount;
	}

	public int getUpdateTime() {
		return updatetime;
	}

	/**
	 * 接口 广告
	 * 
	 * 接口方法 getLink 链接
	 */
	public interface IAd {
		String getLink();
	}

	public interface ISerialize extends IAd {

	}

	public interface IBanner {
		int getId();

		String getTitle();

		String getBannerLink();

		String type();
	}

	public interface IChioce {
		int getBookid();

		String getCover();

		String getDate();

		String getIntro();

		String getShortIntro();

		String getSource();
	}

	/**
	 * 
	 * 章节帖子
	 * 
	 * @interface IPosts
	 * @Method getAccount 发贴人
	 * @Method getAvatar 发贴人头像
	 * @Method getContent 发贴内容
	 * @Method getDescription 发贴人描述
	 * @Method getLast_touched 最后一条留言日期
	 * @Method getNickname 发贴人昵称
	 * @Method getPost_time 发贴日期
	 * @Method getPostsid 贴ID
	 * @Method getReplyOrder 回复楼层
	 * @Method getReply_count 回复数量
	 * @Method getTitle 贴标题
	 * @Method getUserId 用户Id
	 * 
	 */
	public interface IPosts {
		/**
		 * 发贴人
		 * 
		 * @return 名称
		 */
		String getAccount();

		/**
		 * 发贴人头像
		 * 
		 * @return 链接地址
		 */
		String getAvatar();

		/**
		 * 发贴内容
		 * 
		 * @return 内容
		 */
		String getContent();

		/**
		 * 发贴人描述
		 * 
		 * @return 描述
		 */
		String getDescription();

		/**
		 * 最后一条留言时间
		 */
		Long getLast_touched();

		/**
		 * 发贴用户昵称
		 * 
		 * @return 昵称
		 */
		String getNickname();

		/**
		 * 发贴日期
		 * 
		 * @return 日期
		 */
		Long getPost_time();

		/**
		 * 贴Id
		 * 
		 * @return 贴Id
		 */
		int getPostsid();

		String getQuotedReply();

		/**
		 * 回复楼层
		 */
		int getReplyOrder();

		/**
		 * 回复数量
		 */
		int getReply_count();

		String getStarred();

		String getSticky();

		/**
		 * 标题
		 */
		String getTitle();

		int getUserId();

		List<PostsImpl.Images> getImageList();
	}

	/**
	 * 从缓存文件读取推荐卡片
	 * 
	 * @return 卡片数量大于1时返回true
	 */

	public boolean loadCache() {
		// The file name is joined to AppPaths.SYS_DIR by plain string concatenation, with no
		// separator added.
		File file = new File(AppPaths.SYS_DIR + ".recsv3");
		if (file.exists()) {
			try {
				byte[] temp = new byte[2048];
				InputStream is = new FileInputStream(file);
				ByteArrayOutputStream bteout = new ByteArrayOutputStream();
				int len = 0;
				// Copies the file in 2048-byte chunks until read reports end of stream, then
				// decodes all bytes as UTF-8 at once, so multi-byte characters split across chunks
				// stay intact.
				while ((len = is.read(temp)) > 0) {
					bteout.write(temp, 0, len);
				}

				is.close();
				String content = bteout.toString("utf-8");
				JSONTokener parse = new JSONTokener(content);
				JSONObject root = new JSONObject(parse);
				// parse appends to recslist without clearing it, so each successful call adds its
				// cards after any already held.
				parse(root);

				// True only for more than one card: a cache with 1 card leaves tabcount 1 and
				// returns false, and 0 cards resets tabcount from 0 to 1 and returns false.
				if (tabcount > 1) {
					return true;
				}
				tabcount = 1;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;

	}

	public int currentadindex;

	Random random = new Random();

	/**
	 * 跳到下一条，到末尾时回到第一条
	 * 
	 * @return 总是返回true
	 */
	public boolean next() {
		// Wraps to the start: with 3 cards index 2 goes to 0, any other index moves up by one.
		int listsize = recslist.size();
		if (currentadindex == listsize - 1) {
			currentadindex = 0;
		} else {
			currentadindex++;
		}
		return true;
	}

	int updatetime;
	int duration;
	int weightsum;
	public int tabcount = 1;

	public List<RecommendCard> recslist = new ArrayList<RecommendCard>();

	/**
	 * tabcount takes the array length before any entry is read, so it also counts entries a
	 * JSONException stops the loop from adding. A missing "cards" array leaves tabcount and
	 * recslist unchanged. Missing card fields become empty strings through optString.
	 */
	void parse(JSONObject root) {

		JSONArray array = root.optJSONArray("cards");

		if (array != null) {
			tabcount = array.length();
			try {
				for (int index = 0; index < array.length(); index++) {

					JSONObject obj = array.getJSONObject(index);
					RecommendCard card = new RecommendCard();
					card.action = obj.optString("action");
					card.detail = obj.optString("detail");
					card.image = obj.optString("image");
					card.text = obj.optString("text");
					recslist.add(card);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The switch duration is set to 2 on every call, whatever the JSON holds.
		duration = 2;

	}

	/**
	 * 文章帖子实体类
	 */
	abstract static class PostImpl implements IPosts, Serializable {

		/**
		 * 用户名称
		 */
		String account;

		/**
		 * 用户头像
		 */
		String avatar;

		/**
		 * 内容
		 */
		String content;

		/**
		 * 用户描述
		 */
		String description;

		/**
		 * 最后回复时间
		 */
		Long last_touched;

		/**
		 * 用户昵称
		 */
		String nickname;

		/**
		 * 发帖时间
		 */
		Long post_time;

		/**
		 * 贴帖Id
		 */
		int postsid;

		/**
		 * 引用回复
		 */
		String quoted_reply;

		/**
		 * 回复数量
		 */
		int reply_count;

		/**
		 * 帖子是否标记
		 */
		String starred;

		/**
		 * 贴帖题目
		 */
		String title;

		/**
		 * 是否是置顶贴
		 */
		String sticky;

		/**
		 * 用户Id
		 */
		int userId;

		/**
		 * Reads the layout with "postsid" and author "userId". Missing ints become 0 and missing
		 * strings empty, and a missing author leaves the author fields null. PostsImpl then
		 * overwrites these fields from its own keys.
		 */
		PostImpl(JSONObject json) {
			postsid = json.optInt("postsid");
			title = json.optString("title", "");
			content = json.optString("content", "");
			reply_count = json.optInt("reply_count");
			last_touched = json.optLong("last_touched", 0);
			post_time = json.optLong("post_time", 0);
			sticky = json.optString("sticky", "");
			starred = json.optString("starred", "");
			if (json.optJSONObject("author") != null) {
				JSONObject author = json.optJSONObject("author");
				userId = author.optInt("userId");
				account = author.optString("account", "");
				nickname = author.optString("nickname", "");
				avatar = author.optString("avatar", "");
				description = author.optString("description", "");
			}
			if (json.optJSONObject("quoted_reply") != null) {
				quoted_reply = json.optJSONObject("quoted_reply").toString();

			}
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
		public Long getLast_touched() {
			return last_touched;
		}

		@Override
		public String getNickname() {
			return nickname;
		}

		public String getQuoted_reply() {
			return quoted_reply;
		}

		@Override
		public Long getPost_time() {
			return post_time;
		}

		@Override
		public int getPostsid() {
			return postsid;
		}

		@Override
		public int getReply_count() {
			return reply_count;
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

	/**
	 * 发贴和回复继承PostImpl 发贴实体
	 * 
	 * @类名 PostsImpl
	 * @函数 getImageList 图片列表
	 * @函数 getReplyOrder 回复楼层
	 * @函数 getQuotedReply 引用回复
	 * 
	 */
	public static class PostsImpl extends PostImpl implements IPosts,
			Serializable {

		/**
		 * Runs the base parse, then reassigns the same fields from the "id"-keyed layout, so base
		 * values survive only where nothing is reassigned; e.g. {"postsid":5} ends with postsid 0
		 * because "id" is missing.
		 */
		public PostsImpl(JSONObject json) {
			super(json);
			postsid = json.optInt("id");
			title = json.optString("title", "");
			// optString returns the text "null" for a JSON null, which is stored as a Java null
			// title.
			if (title.equals("null")) {
				title = null;
			}
			content = json.optString("content", "");
			reply_order = json.optInt("reply_order");
			reply_count = json.optInt("reply_count");
			last_touched = json.optLong("last_touched", 0);
			post_time = json.optLong("post_time", 0);
			sticky = json.optString("sticky", "");
			starred = json.optString("starred", "");
			if (json.optJSONObject("author") != null) {
				JSONObject author = json.optJSONObject("author");
				userId = author.optInt("id");
				account = author.optString("account", "");
				nickname = author.optString("nickname", "");
				avatar = author.optString("avatar", "");
				description = author.optString("description", "");
			}
			JSONArray mImages = json.optJSONArray("images");
			if (mImages != null) {
				int length = mImages.length();
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						JSONObject image = mImages.optJSONObject(i);
						Images mimage = new Images();
						mimage.src = image.optString("src", "");
						JSONObject size = image.optJSONObject("size");
						if (size != null) {
							mimage.Width = size.optInt("width", 0);
							mimage.Height = size.optInt("height", 0);
						}
						// Created on the first image, so a post without images keeps a null list.
						if (ImagesList == null) {
							ImagesList = new ArrayList<Images>();
						}
						ImagesList.add(mimage);
					}
				}
			}

			if (json.optJSONObject("quoted_reply") != null) {
				quoted_reply = json.optJSONObject("quoted_reply").toString();

			}
		}

		/**
		 * 内部类 图片信息
		 * 
		 * @类名 Images
		 * @字段 src 图片链接
		 * @字段 Width 宽
		 * @字段 Height 高
		 */
		public static class Images implements Serializable {

			/**
			 * 图片链接
			 */
			public String src;
			/**
			 * 宽度
			 */
			public int Width;
			/**
			 * 高度
			 */
			public int Height;

		}

		/**
		 * 图片列表
		 */
		List<Images> ImagesList;

		/**
		 * 回复楼层
		 */
		int reply_order;

		@Override
		public List<Images> getImageList() {
			// Null when the JSON had no non-empty "images" array.
			return ImagesList;
		}

		@Override
		public String getQuotedReply() {
			// JSON text of the quoted reply, or null when there was none.
			return quoted_reply;
		}

		@Override
		public int getReplyOrder() {
			return reply_order;
		}

	}
}
