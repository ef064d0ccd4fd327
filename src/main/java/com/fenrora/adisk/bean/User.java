package com.fenrora.adisk.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account of the program's server: the session user, a friend, a forum author. It travels in
 * the extra "avrec".
 */
public class User implements Parcelable {

	public int id;
	public String account = "";
	public String nickName = "";
	public String avatar = "";
	public String description = "";
	/** 0 not given, 1 male, 2 female. */
	public int gender;
	public String birthday = "";
	public String email = "";
	public boolean isFollowed;
	public boolean candirectlyfollow;

	public String topics_count = "0";
	public String replies_count = "0";
	public String starred_topics_count = "0";
	public String following_count = "0";
	public String notes_count = "0";
	public String public_files_count = "0";

	public int total_days;
	public int total_books;
	public int total_pages;
	public int total_minutes;

	public User() {
	}

	/**
	 * Reads the user JSON of the server. Returns null when the object is null or has no id.
	 */
	public static User parseUser(JSONObject obj) {
		if (obj == null || !obj.has("id")) {
			return null;
		}
		User user = new User();
		user.id = obj.optInt("id", 0);
		user.account = obj.optString("account", "");
		user.nickName = obj.optString("nickname", "");
		user.avatar = obj.optString("avatar", "");
		user.description = obj.optString("description", "");
		user.gender = obj.optInt("gender", 0);
		user.birthday = obj.optString("birthday", "");
		user.email = obj.optString("email", "");
		user.isFollowed = obj.optBoolean("already_followed", false);
		user.candirectlyfollow = obj.optBoolean("can_directly_follow", false);
		return user;
	}

	/** Same as parseUser(JSONObject); null for text that is no user JSON. */
	public static User parseUser(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return parseUser(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/** The user of v1/apan/u/{id}/summary: the user fields plus its counts and reading stats. */
	public static User parseUserSummary(JSONObject obj) {
		User user = parseUser(obj);
		if (user == null) {
			return null;
		}
		user.topics_count = obj.optString("topics_count", "0");
		user.replies_count = obj.optString("replies_count", "0");
		user.starred_topics_count = obj.optString("starred_topics_count", "0");
		user.following_count = obj.optString("following_count", "0");
		user.notes_count = obj.optString("notes_count", "0");
		user.public_files_count = obj.optString("public_files_count", "0");
		user.parseReadingExperience(obj);
		return user;
	}

	public void parseReadingExperience(JSONObject obj) {
		if (obj == null) {
			return;
		}
		total_days = obj.optInt("total_days", total_days);
		total_books = obj.optInt("total_books", total_books);
		total_pages = obj.optInt("total_pages", total_pages);
		total_minutes = obj.optInt("total_minutes", total_minutes);
	}

	public void parseReadingExperience(String json) {
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			parseReadingExperience(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String parserGender(int gender) {
		switch (gender) {
		case 1:
			return "男";
		case 2:
			return "女";
		default:
			return "";
		}
	}

	public static int parserGenderToInteger(String gender) {
		if ("男".equals(gender)) {
			return 1;
		} else if ("女".equals(gender)) {
			return 2;
		}
		return 0;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setNickname(String nickName) {
		this.nickName = nickName;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFollowed(boolean followed) {
		this.isFollowed = followed;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	public void setCandirectlyfollow(boolean candirectlyfollow) {
		this.candirectlyfollow = candirectlyfollow;
	}

	public boolean isCandirectlyfollow() {
		return candirectlyfollow;
	}

	@Override
	public String toString() {
		return "User[" + id + ", " + account + ", " + nickName + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(account);
		dest.writeString(nickName);
		dest.writeString(avatar);
		dest.writeString(description);
		dest.writeInt(gender);
		dest.writeString(birthday);
		dest.writeString(email);
		dest.writeInt(isFollowed ? 1 : 0);
		dest.writeInt(candirectlyfollow ? 1 : 0);
		dest.writeStringArray(new String[] { topics_count, replies_count, starred_topics_count,
				following_count, notes_count, public_files_count });
		dest.writeIntArray(new int[] { total_days, total_books, total_pages, total_minutes });
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			User user = new User();
			user.id = in.readInt();
			user.account = in.readString();
			user.nickName = in.readString();
			user.avatar = in.readString();
			user.description = in.readString();
			user.gender = in.readInt();
			user.birthday = in.readString();
			user.email = in.readString();
			user.isFollowed = in.readInt() == 1;
			user.candirectlyfollow = in.readInt() == 1;
			String[] counts = in.createStringArray();
			user.topics_count = counts[0];
			user.replies_count = counts[1];
			user.starred_topics_count = counts[2];
			user.following_count = counts[3];
			user.notes_count = counts[4];
			user.public_files_count = counts[5];
			int[] stats = in.createIntArray();
			user.total_days = stats[0];
			user.total_books = stats[1];
			user.total_pages = stats[2];
			user.total_minutes = stats[3];
			return user;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
