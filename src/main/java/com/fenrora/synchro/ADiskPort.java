/*
 * Holds the server endpoints and the signed-in account state shared across the app's cloud
 * features, plus a plain HTTP helper. The host is chosen once when the class loads, and every
 * endpoint string is built from it then. Account fields are static: loadAccount fills them from
 * DataBackupHelper storage, checkAccount and isLogin load lazily when no token is held, and
 * logoutAccount clears both storage and memory. getResponse sends a request with fixed timeouts
 * and getResultBy reads a 200 response body as a string, both returning null on failure.
 */
package com.fenrora.synchro;

import android.app.Activity;
import android.text.TextUtils;

import com.fenrora.AnyviewApp;
import com.fenrora.adisk.bean.User;
import com.fenrora.data.DataBackupHelper;
import com.fenrora.data.SharedPreferenceHelper;
import com.fenrora.mine.UserEcperienceUtils;
import com.fenrora.mine.UserExperienceBean;
import com.dravirio.util.PLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ADiskPort {

	private static String TAG = "ADiskPort";
	
	/**
	 * Server root, overridable through the fenrora.server system property and otherwise the
	 * production address.
	 */
	public static String HOST = System.getProperty("fenrora.server", "https://api.reader.example/");

	static {
		// This block runs before the endpoint fields below are initialised, so in test mode all of
		// them are built on the test host.
		if (SharedPreferenceHelper.isTestMode(AnyviewApp.getAppContext())) {
			HOST = "https://test-api.reader.example/";
		}
	}

	/**
	 * HOST is not final, so these strings are computed at class initialisation rather than
	 * inlined; assigning HOST later does not change any of them.
	 */
	public static final String ANDROID_CONFIG = HOST
			+ "static/data/android-config.json";

	public static final String ACCOUNT = HOST + "v2/account/";

	public static final String A_DISK_PORT = HOST + "v1/apan/u/";

	public static final String A_PAN_REGISTER = "https://register.example/signup";

	public static final String COMMA = ",";

	public static final String DASH = "-";

	/**
	 * These paths carry no host and begin with a slash, so they must be appended to a prefix such
	 * as A_DISK_PORT followed by a user id.
	 */
	public static final String DELETE_PORT = "/files/";

	public static final String FILES_UPDATE_PORT = "/files/updates";

	public static final String MD5_INQUIRY = "/files/search/md5/";

	public static final String SAVE_FILE = "/files/save-to-me";

	public static final String SHARE = "/files/share";

	public static final String UPLOAD_FILE = "/files/upload";

	public static final String UPLOAD_MD5 = "/files/upload-with-md5";

	public static final String RECOMMEND = HOST
			+ "v3/recommend/android";
	/** 得到所有文件记录 */
	public static final String ALL_FILES = HOST
			+ "v1/apan/u/{user_id}/files/all";

	/** 最近访问用户 */
	public static final String USER_FILES_PORT = "/files/all";
	/** 随机访问用户 */
	public static final String USER_RANDOM_FILES_PORT = "/files/random";
	public static final String MY_FOLLOWING =  HOST + "v2/apan/following";

	public static final String MY_FOLLOWING_V1 = HOST
			+ "v1/apan/following";
	public static final String MY_FANS_V1 = HOST + "v1/apan/followers";
	/** 修改用户头像 */
	public static final String UPDATE_PROFILE_IMAGE = HOST
			+ "v1/account/update-profile-image";
	/** 用户信息 */
	public static final String SETTINGS = HOST + "v1/account/settings";
	public static final String PROFILE = HOST + "v1/account/profile";
	/** 保存个人信息 */
	public static final String UPDATE_PROFILE = HOST
			+ "v1/account/update-profile";

	public static final String FOLLOWING = HOST + "v1/apan/following/";
	public static final String APPLY = HOST + "v1/apan/following/apply";
	public static final String MESSAGE = HOST + "v1/messages/unread";
	public static final String APPROVE = HOST
			+ "v1/apan/following/approve";
	public static final String GET_MYFOLLOWING = HOST
			+ "v2/apan/following";
	public static final String DISAPPROVE = HOST
			+ "v1/apan/following/disapprove";
	public static final String SEARCH_USER = HOST
			+ "v1/apan/search/user/";
	/** 修改文件可见性 */
	public static final String CHANGE_ATTRIBUTE = HOST
			+ "v1/apan/u/{user_id}/files/change-attributes";

	/** 发布话题 */
	public static final String PUBLISHED_TOPICS = HOST + "v1/forum/topics";

	/** 回复 */
	public static final String REPLY_POSTS = HOST + "v1/forum/replies";

	/**
	 * Templates with braces, such as {user_id} or {note_id}, are not filled in here; callers must
	 * replace them before sending.
	 */
	public static final String USER_PROFILE = HOST + "v1/apan/u/{user_id}/profile";

	public static final String User_SUMMARY = HOST + "v1/apan/u/{user_id}/summary";
	/** 收藏 */
	public static final String COLLECT_POST = HOST + "v1/forum/starred/{topic_id}";

	/** 我的关注 */
	public static final String MY_ATTENTION = HOST + "v2/apan/following";

	/** 关注我的 */
	public static final String ATTENTION_MY = HOST + "v1/apan/followers";

	/** The url of cloud s public file */
	public static final String AllCloudPublicFile = HOST + "v1/apan/u/";

	/** 图书上传设置 */
	public static final String URL_UPLOAD_SETTING = HOST + "apps/android_configs";
	
	/** 开屏广告启动图 */
	public static final String URL_START_COVER=HOST+"v3/splash/{screen_width_height}?density={density}";

	/** 检验书架修改信息 */
	public static final String Check_Store_JSON = HOST + "v1/apps/store-control";
	/** All plates */
	public static String ALLPOSTPLATE = HOST + "v1/forum/nodes/all";

	/** All plates */
	public static String ALLPOSTPLATE_GROUPS = HOST + "v1/forum/nodes/groups";
	/** All post by plate */
	public static String ALLPOSTSBYPLATE = HOST + "v1/forum/nodes/";
	/** All posts by user */
	public static String ALLPOSTSBYUSER = HOST + "v1/forum/users/";
	/** 检查更新 */
	public static String CHECK_UPATE = HOST + "v1/check-update";
	/** 举报广场内容 */
	public static String REPORT = HOST + "v1/reports";

	/** 获取书架书籍的所有笔记 */
	public static String GET_ONEBOOK_ALLNOTES = HOST + "v1/book/notes/book/";
	/** 删除本机笔记 */
	public static String DELETE_NOTE = HOST + "v1/book/notes/";
	/** 获取所有的笔记 */
	public static String GET_ALL_BOOK_NOTE = HOST + "v1/book/notes";
	/** 获取用户的所有公开笔记 */
	public static String GET_USER_PUBLIC_BOOKNOTE = HOST
			+ "v1/book/notes/square/u/{user_id}";
	/** 获取单个书籍广场的评论 */
	public static String GET_BOOKNOTE_SQUARE_COMMENT = HOST
			+ "v1/book/notes/square/hot";

	/** 获取所有书籍广场的评论 */
	public static String GET_ALL_BOOKNOTE_SQUARE_COMMENT = HOST
			+ "v1/book/notes/square/all";

	/** 获取一个笔记的评论 */
	public static String GET_ONE_BOOK_NOTE_COMMENT = HOST
			+ "v1/book/notes/square/{note_id}/comments";

	/** 书籍广场的评论 */
	public static String COMMENT_BOOKNOTE = HOST
			+ "v1/book/notes/square/{note_id}/comments";

	/** 点赞/取消点赞 */
	public static String LIKE_OR_UNLIKE = HOST
			+ "v1/book/notes/square/{note_id}/likes";

	/** 获取通知消息 */
	public static String GET_NOTIFICATION = HOST + "v1/notifications";

	/** 获取各个分组的个数 */
	public static String GET_NOTIFICATION_COUNT = HOST
			+ "v1/notifications/counts";

	/** 根据分组获取通知消息 */
	public static String GET_NOTIFICATION_BY_GROUP = HOST
			+ "v1/notifications/group/";

	/** 标记一条消息为已读 */
	public static String MARK_NOTIFICATIONS_READ = HOST
			+ "v1/notifications/mark-as-read/";

	/** 根据id查询笔记广场的书籍的笔记信息 */
	public static String GET_NOTE_SQUAURE_BY_ID = HOST
			+ "v1/book/notes/square/{note_id}";

	/** 更新用户经验 */
	public static String UPDATE_EXPERENCE = HOST + "v1/account/reading-stat";

	/** 创建作品制作 */
	public static String CREATE_PRODUCTION = HOST + "v1/write/books";

	/** 获取自己的作品制作 */
	public static String GET_MY_PRODUCTION = CREATE_PRODUCTION + "/own";

	/** 获取作品制作的章节 */
	public static String GET_PRODUCTION_CHAPTERS = HOST + "v1/write/books/";

	/** 修改章节信息 */
	public static String AMEND_PRODUCTION_CHAPTERS = HOST + "v1/write/chapters/";

	/** 获取书籍热门标签 */
	public static String GET_PRODUCTION_HOT_TAGS = HOST + "v1/write/tags";

	/** 上传封面图片 */
	public static String UPDATE_COVER_IMAGE = HOST + "v1/write/books/";

	/** 收藏作品制作 */
	public static String COLLECT_PRODUCTION = HOST + "v1/write/starred/books/";

	/** 获取自己喜欢的作品制作 */
	public static String GET_CARE_PRODUCTION = HOST + "v1/write/starred/books";

	/** 获取游戏列表 */
	public static String GET_GAME_LIST = HOST + "v1/game-center/games";

	/** 获取游戏详情 */
	public static String GET_GAME_DETAIL = HOST + "v1/game-center/games/";

	/** 获取游戏礼包 */
	public static String GET_GAME_GIFT = HOST + "v1/game-center/gift-packages";

	/** 游戏下载记录 */
	public static String POST_GAME_ACTION = HOST + "v1/game-center/stat";

	/** 根据id获取话题 */
	public static String GET_TOPIC_BY_ID = HOST + "v1/forum/topics/";

	public static final String ADISK_Search = HOST + "v1/apan/u/";

	public final ArrayList<TaskResult> mTaskList = new ArrayList<TaskResult>();
	/**
	 * Shared by every instance and every caller; loadAccount sets user, mUserId, mUserName and
	 * mAccountToken together when a stored login is found.
	 */
	public static User user;
	/** 当前用户id */
	public static int mUserId = 0;

	public static String mUserName = "";

	public static String mUserPort = "";

	public static String mAccountToken = "";

	public static UserExperienceBean bean;

	/**
	 * While bean is null, the call only asks UserEcperienceUtils.readFile to load it and this
	 * minute is not counted; once bean is set, each call adds one minute.
	 */
	public static void updateMinutes() {
		if (bean == null) {
			UserEcperienceUtils.readFile();
		} else if (bean != null) {
			bean.new_read_minutes++;
		}
	}

	/**
	 * Same lazy pattern as updateMinutes, counting pages instead of minutes.
	 */
	public static void updatePapers() {
		if (bean == null) {
			UserEcperienceUtils.readFile();
		} else if (bean != null) {
			bean.new_read_pages++;
		}
	}

	/**
	 * The activity is only checked for null; building any port also loads the stored account.
	 */
	public ADiskPort(Activity act) {
		if (act == null)
			throw new IllegalArgumentException("activity must be non-null");
		loadAccount();
	}

	/**
	 * Returns true when no token was held and a load was attempted, whether or not it found one;
	 * false means a token was already in memory.
	 */
	public static boolean checkAccount() {
		boolean result = false;
		if (TextUtils.isEmpty(mAccountToken)) {
			loadAccount();
			result = true;
		}

		return result;
	}

	/**
	 * Loads lazily, then reports signed in only if a non-empty token is held afterwards.
	 */
	public static boolean isLogin() {
		if (TextUtils.isEmpty(mAccountToken))
			loadAccount();

		return !TextUtils.isEmpty(mAccountToken);
	}
	
	/**
	 * Returns -1 on every call.
	 */
	public static int isBackup() {
		int user_id = -1;
		return user_id;
	}

	/**
	 * Removes the stored account and the synchro.db list, then resets the in-memory id, name,
	 * token and port.
	 */
	public static void logoutAccount() {
		DataBackupHelper.deleteAccountInfo();
		DataBackupHelper.deleteListInfo("synchro.db");

		mUserId = 0;
		mUserName = "";
		mAccountToken = "";
		mUserPort = "";
	}

	/**
	 * Does nothing while a token is already held, so a signed-in session is never reloaded from
	 * storage.
	 */
	public static void loadAccount() {
		if (TextUtils.isEmpty(mAccountToken)) {
			String[] infos = DataBackupHelper.getAccountInfo();
			if (infos != null) {
				// Two stored entries mean user JSON plus token; any other length is read as a bare
				// numeric id that leaves the user signed out.
				if (infos.length == 2) {
					try {
						JSONObject o = new JSONObject(infos[0]);
						user = User.parseUser(o);
						PLog.i("===========================loading user:"
								+ user);
						mUserName = user.account;
						mUserId = user.id;
						// The token is assigned only after the JSON parses, so a JSONException
						// leaves it empty and isLogin false.
						mAccountToken = infos[1];
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						mUserId = Integer.parseInt(infos[0]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			} else {
				// With nothing stored, every account field is reset so no earlier login lingers in
				// memory.
				user = null;
				mUserId = 0;
				mUserName = "";
				mAccountToken = "";
			}
		}
	}

	public static int getUserId() {
		return mUserId;
	}

	public static String getUserName() {
		return mUserName;
	}

	public static String getToken() {
		return mAccountToken;
	}

	public static HttpResponse getResponse(HttpUriRequest req) {
		BasicHttpParams params = new BasicHttpParams();
		// 20 s to connect and 40 s between reads; a fresh client is built on every call.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 40000);
		HttpClient client = new DefaultHttpClient(params);
		HttpResponse response = null;
		try {
			// Protocol and I/O failures are printed and turned into a null return rather than
			// thrown.
			response = client.execute(req);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns the body only for status 200; another status, no response, no content stream or an
	 * I/O error all give null.
	 */
	public static String getResultBy(HttpUriRequest req) {

		try {
			HttpResponse res = getResponse(req);
			if (res != null) {
				int code = res.getStatusLine().getStatusCode();
				PLog.v(TAG, "code: " + code);
				if (code == HttpStatus.SC_OK) {
					InputStream is = res.getEntity().getContent();

					if (is != null) {
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] b = new byte[1024];
							int count = 0;
							// count starts at 0 so the loop runs at least once; it ends when read
							// returns -1 at end of stream, and zero-length reads write nothing.
							while (count >= 0) {
								count = is.read(b);
								if (count > 0)
									baos.write(b, 0, count);
							}
							PLog.v(TAG, "result: " + baos.toString());
							// ByteArrayOutputStream.toString decodes with the platform default
							// charset.
							return baos.toString();
						} finally {
							// The stream is closed in finally, so it is released even when reading
							// throws.
							is.close();
						}
					}
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

}
