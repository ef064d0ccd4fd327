package com.fenrora.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;
import cn.tormedex.sdk.AkBookStore;
import cn.tormedex.sdk.AkListenerBookStore;

import com.android.error.NoDataWrapper;
import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.adisk.ModifyMyInfomationActivity;
import com.fenrora.adisk.MyFriendsActivity;
import com.fenrora.adisk.UploadActivity;
import com.fenrora.adisk.UploadFileService;
import com.fenrora.adisk.UploadWelcomeActivity;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.BaseConstants;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.Book;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.api.network.BookOpener;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.api.network.SdkVersion;
import com.fenrora.bookclub.core.BookClubAllPostsActivity;
import com.fenrora.bookclub.core.BookClubAllReplyMePostsActivity;
import com.fenrora.bookclub.core.BookClubAllUserReplyPostsActivity;
import com.fenrora.core.message.MessageActivity;
import com.fenrora.core.rec.RecommendCard;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.BackgroundTask;
import com.fenrora.data.BackupStore;
import com.fenrora.data.HistoryBackup;
import com.fenrora.data.HistoryManager;
import com.fenrora.library.BookSource;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.mine.UserExperience;
import com.fenrora.mine.UserExperienceStore;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.ThemeBean;
import com.fenrora.reader.booknote.MyBookNoteActivity;
import com.fenrora.res.CoverBuilder;
import com.fenrora.res.ResManager;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.DensityUtil;
import com.fenrora.util.ImageLoader2;
import com.fenrora.util.PrefUtils;
import com.fenrora.util.TextFiles;
import com.fenrora.util.TextUtils2;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.v1.view.UserExperienceView;
import com.fenrora.view.BannerHolder;
import com.fenrora.view.CircleImageView;
import com.fenrora.view.LocalView;
import com.fenrora.view.ShelfView;
import com.dravirio.log.AppLog;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;
import org.json.JSONObject;
import org.swiftp.ServerControlActivity;

public final class AnyviewV2x extends Anyview implements ViewPager.OnPageChangeListener,
		LocalView.OnAlphabetListener {
	public static final String TAG = "Anyview";
	/** The exchange-ads data the ads screen reuses when it was loaded ahead. */
	public static com.umeng.newxp.controller.ExchangeDataService preloadDataService;

	private static final int DEFAULT_PAGE = 0;
	private ShelfView shelfView;
	GridView storeGrid;
	private AbsBaseAdapter<BookSource> storeAdapter;
	ReaderHistoryAdapter shelfAdapter;

	private View loadingView;
	LocalView localView;
	private TextView indexLetterView;

	private ViewPager homePager;

	private int touchCount = 0;
	private boolean backPressPending = false;
	private boolean initialized = false;
	private boolean bookStoreVisible = true;
	private int enterAnimIndex = 0;

	public static final int STATE_ZERO = 0;
	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 1;
	public static final int STATE_THREE = 2;
	public static final int PAGE_COUNT = 4;
	View emptyShelfView;
	View shelfContentView;

	LocalActivityManager localActivityManager;

	private int statusBarHeight;
	ImageView offlineAnalyticIcon;
	TextView messageCountView;

	private Activity currentActivity;
	private View shelfStatusBar;
	private MenuDrawer menuDrawer;
	TextView[] statViews;

	CircleImageView avatarView;
	NoDataWrapper noDataWrapper;

	private View maskingView;
	TextView nickNameView;
	TextView signView;
	UserExperienceView userExperienceView;
	private TextView messageCountTitle;
	private View aikanStatusBar;
	private View storeStatusBar;
	private ConvenientBanner convenientBanner;
	private ArrayList<RecommendCard> recommendCards;
	/**
	 * main tab
	 */
	private RelativeLayout labelOneLayout;//书架层
	private RelativeLayout kuaikanLayout;//快看层
	private RelativeLayout labelTwoLayout;//发现层
	private RelativeLayout labelThreeLayout;//我的层
	View shelfPageView;
	View storeView;

	View bookStoreView;
	private RadioGroup bookStoreTitleGroup;
	private ViewPager bookStorePager;

	FrameLayout container;
	View mineView;

	TextView bookNoteView;
	TextView bookClubView;
	TextView friendView;
	TextView experienceTagView;

	public static final long PROFILE_SYNC_DELAY_MS = 10 * 60L * 1000L;
	public static final long UNREAD_SYNC_DELAY_MS = 120 * 1000L;

	private static final int MSG_SYNC_PROFILE = 1;
	private static final int MSG_SYNC_UNREAD = 0;
	private static final int MSG_BACK_PRESS = 2;

	Runnable syncUnreadRunnable = new Runnable() {

		@Override
		public void run() {

			if (SynchroApi.hasSession()) {
				String url = SynchroApi.notificationCountsUrl;
				long lastSyncTime = AppPreferences
						.getLastUnreadMessageTime(AnyviewV2x.this);
				if (lastSyncTime > 0) {
					url += "?since=" + lastSyncTime / 1000;
				}
				HttpHelper.SuccessCallback success = new HttpHelper.SuccessCallback() {

					@Override
					public void onSuccess(String t) {
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(t);
						} catch (JSONException e) {

							e.printStackTrace();
						}
						if (jsonObject != null) {
							JSONObject unreadCounts = jsonObject
									.optJSONObject("unread_counts");
							if (unreadCounts != null) {
								int replyCount = unreadCounts
										.optInt("reply", 0);
								int likeCount = unreadCounts.optInt("like", 0);
								int noticeCount = unreadCounts.optInt(
										"notice", 0);
								final int unreadCount = replyCount + likeCount
										+ noticeCount;
								AppLog.logVerbose("====================================unread_count:"+unreadCount);
								if (unreadCount > 0) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											showUnreadCount(unreadCount);
										}
									});
								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											showUnreadCount(0);
										}
									});
								}
							}
						}
					}
				};
				HttpHelper.getJsonWithContext(currentActivity, url, success, null);
			}

		}
	};

	Runnable syncProfileRunnable = new Runnable() {

		@Override
		public void run() {

			new Thread() {
				@Override
				public void run() {
					if (SynchroApi.userStats != null) {
						AppLog.logVerbose("在正常的情况下保存了阅历数据"
								+ UserExperience
										.toJsonString(SynchroApi.userStats));
						UserExperienceStore
								.saveExperience(SynchroApi.userStats);
					}
				}
			}.start();

			if (NetworkUtil.isNetworkAvailable(currentActivity)) {
				final String url = SynchroApi.readingStatUrl;
				if (SynchroApi.userStats != null) {
					final JSONObject json = UserExperience
							.toJsonObject(SynchroApi.userStats);
					AppLog.logVerbose("json:"+json);
					if("{}".equals(json.toString()) || TextUtils.isEmpty(json.toString())){
                        return;
					}
					new Thread() {
						@Override
						public void run() {
							final String response = HttpUtils2.postBytesLogged(url,
									json.toString().getBytes());
							AppLog.logVerbose("response:" + response);
							if (!TextUtils.isEmpty(response)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											applyReadingStats(new JSONObject(
													response));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								if (SynchroApi.userStats != null) {
									SynchroApi.userStats.reset();
								}
							}
						}
					}.start();
				}
			}
		}

	};

	private final List<TabHolder> tabHolders = new ArrayList<TabHolder>();

	class TabHolder {
		public TextView label;
		public ImageView icon;

		public TabHolder(TextView label, ImageView icon) {
			this.label = label;
			this.icon = icon;
		}
	}

	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.tv_menu_import:
				intent = new Intent(AnyviewV2x.this, LocalScannerActivity.class);
				break;
			case R.id.tv_menu_update:
				openUploadPage();
				break;
			case R.id.tv_menu_wifi:
				intent = new Intent(AnyviewV2x.this, HttpServerActivity.class);
				break;
			case R.id.tv_menu_themecover:
				intent = new Intent(AnyviewV2x.this, OnlineResActivity.class);
				break;
			case R.id.tv_menu_setting:
				intent = new Intent(AnyviewV2x.this, SetupActivity.class);
				break;
			case R.id.tv_menu_aboutus:
				intent = new Intent(AnyviewV2x.this, About.class);
				break;
			case R.id.iv_test_mode:
				if (AppPreferences.isTestMode(currentActivity)) {
					((ImageView) v).setImageLevel(0);
					AppPreferences.setTestMode(currentActivity, false);
				} else {
					((ImageView) v).setImageLevel(1);
					AppPreferences.setTestMode(currentActivity, true);
					ToastHelper.show(currentActivity, "开启测试模式");
				}
				break;
			case R.id.iv_night_mode:
				boolean nightMode = ThemeManager.nightMode;
				ThemeManager.nightMode = !nightMode;
				ThemeManager.initColors(AnyviewV2x.this);
				AppPreferences.setNight(AnyviewV2x.this,
						ThemeManager.nightMode);
				applyNightTheme(nightMode);
				shelfAdapter.notifyDataSetChanged();
				shelfView.applyStyle();
				storeAdapter.notifyDataSetChanged();
				AnyviewV2x.this.setViewColor();

				AkBookStore.setTitleColor(ThemeManager.nightMode ? Color
						.parseColor("#25415e") : ThemeManager.primaryColor);

				if (AppPreferences.isNight(AnyviewV2x.this)) {
					((ImageView) v).setImageLevel(1);
				} else {
					((ImageView) v).setImageLevel(0);
				}
				break;
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	String topicsCount = "";
	String repliesCount ="";
	String starredTopicsCount ="";
	String followingCount="";
	String notesCount="";

	private void initMineViews(View mine) {
		((RelativeLayout) mineView.findViewById(R.id.rl_header))
				.setOnClickListener(this);

		View rl_my_collections = mine.findViewById(R.id.rl_my_collections);
		rl_my_collections.setOnClickListener(this);
		View rl_my_notes = mine.findViewById(R.id.rl_my_notes);
		rl_my_notes.setOnClickListener(this);
		View rl_my_posts = mine.findViewById(R.id.rl_my_posts);
		rl_my_posts.setOnClickListener(this);
		View rl_myfriends = mine.findViewById(R.id.rl_myfriends);
		rl_myfriends.setOnClickListener(this);
		//我的回复
		View rl_my_replys = mine.findViewById(R.id.rl_my_replys);
		rl_my_replys.setOnClickListener(this);
		//回复我的
		View rl_reply_me = mine.findViewById(R.id.rl_reply_me);
		rl_reply_me.setOnClickListener(this);

		ThemeManager.setBackgroundAppBg(mineView);
		ThemeManager.applyItemBackground(this, rl_my_collections);
		ThemeManager.applyItemBackground(this, rl_my_notes);
		ThemeManager.applyItemBackground(this, rl_my_posts);
		ThemeManager.applyItemBackground(this, rl_my_replys);
		ThemeManager.applyItemBackground(this, rl_myfriends);
		ThemeManager.applyItemBackground(this, rl_reply_me);

		for (int i = 1; i < 13; i++) {
			View lineView = mine.findViewById(ReaderHistoryAdapter.getResourceId(this, "line_view" + i, "id",
					this.getPackageName()));
			ThemeManager.setLineBackground(lineView);
		}

		for (int j = 0; j < 6; j++) {
			TextView tv_title = (TextView) mine.findViewById(ReaderHistoryAdapter.getResourceId(this, "tv_title" + j, "id",
									this.getPackageName()));
			ThemeManager.setGrayText(tv_title);
		}

		for (int k = 0; k < 12; k++) {
			ImageView iv_tag = (ImageView) mine.findViewById(ReaderHistoryAdapter.getResourceId(this, "iv_tag" + k, "id",
					this.getPackageName()));
			ThemeManager.applyImageFilter(iv_tag);
		}
	}

	private void parseCounts(String response) throws JSONException {
		JSONObject jsonAll = new JSONObject(response);
		topicsCount = jsonAll.optString("topics_count", "");
		repliesCount = jsonAll.optString("replies_count", "");
		starredTopicsCount = jsonAll.optString("starred_topics_count", "");
		followingCount = jsonAll.optString("following_count", "");
		notesCount = jsonAll.optString("notes_count", "");
	}

	private void applyReadingStats(JSONObject obj) {
		if(obj != null) {
			AppPreferences.setReadingExperience(this, obj.toString());
		}
		SynchroApi.currentUser.parseReadingExperience(obj);
		userExperienceView.setValues(SynchroApi.currentUser.total_days,
				SynchroApi.currentUser.total_books,
				SynchroApi.currentUser.total_pages,
				SynchroApi.currentUser.total_minutes);

		AppLog.logDebug("mmm","阅历："+SynchroApi.currentUser.total_days+
									SynchroApi.currentUser.total_books+
									SynchroApi.currentUser.total_pages+
									SynchroApi.currentUser.total_minutes
									);
	}

	private void loadUserSummary(final Context context) {
		Runnable myRun = new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(SynchroApi.baseUrl
							+ "v1/account/summary");
					conn = (HttpURLConnection) url.openConnection();
					String token = SynchroApi.getAccessToken();
					conn.setRequestProperty("Authorization",
							"token " + token);
					conn.setRequestProperty("Charset", "UTF-8");
					//自定义的HttpHeader
					conn.setRequestProperty("AV-UserID", AnyviewApp.deviceId);
					conn.setRequestProperty("AV-DeviceID", "token " + token);
					conn.setRequestProperty("AV-Version", "Android "
							+ AnyviewApp.channel);
					conn.setRequestProperty("AV-ClientInfo", Build.DISPLAY + "; "
							+ Build.MODEL);
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					InputStream in = null;

					if (conn.getResponseCode() <= 200) {
						in = conn.getInputStream();
					} else {
						byte[] buffer = new byte[8192];
						conn.getErrorStream().read(buffer);
                      String  errorMsg = new String(buffer);
						AppLog.logInfo("获取数据失败：" + "响应码：" + conn.getResponseCode() +",错误消息：" + errorMsg);
						return;
					}
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = in.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
					byte[] buff = os.toByteArray();
					os.close();
					in.close();
					String response = new String(buff, "UTF-8");
					User u = null;
					try {
						u = User.parseUserSummary(new JSONObject(response));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					AnyviewV2x.this.topicsCount = u.topics_count;
					AnyviewV2x.this.repliesCount = u.replies_count;
					AnyviewV2x.this.starredTopicsCount = u.starred_topics_count;
					AnyviewV2x.this.followingCount = u.following_count;
					AnyviewV2x.this.notesCount = u.notes_count;

					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("topics_count",AnyviewV2x.this.topicsCount);
						jsonObject.put("replies_count",AnyviewV2x.this.repliesCount);
						jsonObject.put("starred_topics_count",AnyviewV2x.this.starredTopicsCount);
						jsonObject.put("following_count",AnyviewV2x.this.followingCount);
						jsonObject.put("notes_count",AnyviewV2x.this.notesCount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					AppPreferences.setSummary(AnyviewV2x.this,
							jsonObject.toString());
					AnyviewV2x.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoggedInState();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		};
		Thread t = new Thread(myRun);
		t.start();

	}

	private void loadRecommendCards() {
			File recsFile = new File(AppPaths.SYS_DIR + ".recsv3");
			if(!recsFile.exists())
			{
				convenientBanner.setBackgroundResource(R.drawable.no_default_rec);
				AppPreferences.setDataVersion(currentActivity,"");
				return;
			}

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(recsFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			String json = TextFiles.readStream(fis);
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonObject root = null; // 分析json字符串
			try {
				root = parser.parse(json).getAsJsonObject();
			} catch (JsonSyntaxException e) {
				convenientBanner.setBackgroundResource(R.drawable.no_default_rec);
				AppPreferences.setDataVersion(currentActivity,"");
				return;
			}
			JsonElement cards = root.get("cards");

			recommendCards = gson.fromJson(cards, new TypeToken<ArrayList<RecommendCard>>() {
			}.getType());
			if (recommendCards == null) {
				recommendCards = new ArrayList<RecommendCard>();
			}

		// 设置两个点图片作为翻页指示器
		convenientBanner.setPages(new CBViewHolderCreator<BannerHolder>() {
			@Override
			public BannerHolder createHolder() {
				return new BannerHolder();
			}
		},recommendCards).setPageIndicator(new int[]{R.drawable.ic_page_indicator,R.drawable.ic_page_indicator_focused})
				.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT).setScrollDuration(1000);

			if(recommendCards.size() == 1 || recommendCards.size() == 0){
			convenientBanner.setPointViewVisible(false);
			convenientBanner.setManualPageable(false);
		}else {
			convenientBanner.setPointViewVisible(true);
			convenientBanner.setManualPageable(true);
		}
	}

	private void fetchRecommendCards() {
		String preDataVersion = AppPreferences.getDataVersion(AnyviewV2x.this);
		String url = SynchroApi.recommendUrl;
		AppLog.logDebug("mmm","data------"+preDataVersion);
		if (!TextUtils.isEmpty(preDataVersion)) {
			url += "?data_version=" + preDataVersion;
			AppLog.logDebug("mmm","url: "+url);
		}

		HttpHelper.SuccessCallback success = new HttpHelper.SuccessCallback() {

			@Override
			public void onSuccess(final String response) {
				AppLog.logDebug("mmm","response:"+response);
				if (!TextUtils.isEmpty(response)) {
					Gson gson = new Gson();
					JsonParser parser = new JsonParser();
					JsonObject root = null; // 分析json字符串
					try {
						root = parser.parse(response).getAsJsonObject();
					} catch (JsonSyntaxException e) {
						return;
					}
					JsonElement dataVersion = root.get("data_version");
					AppPreferences.setDataVersion(currentActivity,dataVersion.isJsonPrimitive() ? dataVersion.getAsString() : dataVersion.toString());
					JsonElement cards = root.get("cards");

					recommendCards = gson.fromJson(cards, new TypeToken<ArrayList<RecommendCard>>() {
					}.getType());
					if (recommendCards == null) {
						recommendCards = new ArrayList<RecommendCard>();
					}

					if(recommendCards != null && recommendCards.isEmpty()){
						File file = new File(AppPaths.SYS_DIR+".recsv3");
						if(file.exists()){
							file.delete();
						}
					}
					else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									File file = new File(AppPaths.SYS_DIR + ".recsv3");
									OutputStream out = new FileOutputStream(file);
									out.write(response.getBytes());
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();

					}

					// 设置两个点图片作为翻页指示器
					convenientBanner.setPages(new CBViewHolderCreator<BannerHolder>() {
						@Override
						public BannerHolder createHolder() {
							return new BannerHolder();
						}
					},recommendCards).setPageIndicator(new int[]{R.drawable.ic_page_indicator,R.drawable.ic_page_indicator_focused})
							.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT).setScrollDuration(1000);


					if(recommendCards.size() == 1 || recommendCards.size() == 0){
						convenientBanner.setPointViewVisible(false);
						convenientBanner.setManualPageable(false);
						convenientBanner.stopTurning();
					}else {
						convenientBanner.setPointViewVisible(true);
						convenientBanner.setManualPageable(true);
						convenientBanner.startTurning(1000 * 10);
					}
				}
			}
		};

		HttpHelper.FailureCallback fail = new HttpHelper.FailureCallback() {

			@Override
			public void onFailure(int status) {
				AppLog.logDebug("mmm","status:"+status);
				if(recommendCards != null && recommendCards.size() > 1){
					convenientBanner.startTurning(1000 * 10);
				}
			}
		};

		HttpHelper.getJsonWithContext(currentActivity, url, success, fail);
	}

	private void setupMenu() {
		View v = menuDrawer.getMenuView();
		menuDrawer.getMenuContainer().setBackgroundColor(
				Color.parseColor("#333333"));
		menuDrawer.getMenuView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuDrawer.toggleMenu();
			}
		});
		menuDrawer.setDropShadow(R.drawable.slidingmenu_shadow);

		((TextView) v.findViewById(R.id.tv_menu_import))
				.setOnClickListener(menuClickListener);
		((TextView) v.findViewById(R.id.tv_menu_update))
				.setOnClickListener(menuClickListener);
		((TextView) v.findViewById(R.id.tv_menu_wifi))
				.setOnClickListener(menuClickListener);
		((TextView) v.findViewById(R.id.tv_menu_themecover))
				.setOnClickListener(menuClickListener);
		((TextView) v.findViewById(R.id.tv_menu_setting))
				.setOnClickListener(menuClickListener);
		((TextView) v.findViewById(R.id.tv_menu_aboutus))
				.setOnClickListener(menuClickListener);
		ImageView nightMode = ((ImageView) v.findViewById(R.id.iv_night_mode));
		nightMode.setOnClickListener(menuClickListener);
		ImageView testModeImage = (ImageView) v.findViewById(R.id.iv_test_mode);
		if (AppPreferences.isTestMode(currentActivity)) {
			testModeImage.setImageLevel(1);
		} else {
			testModeImage.setImageLevel(0);
		}

		testModeImage.setOnClickListener(menuClickListener);
		if (AppPreferences.isNight(this)) {
			nightMode.setImageLevel(1);
		} else {
			nightMode.setImageLevel(0);
		}
	}

	private void setupStatusBar() {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			// Translucent status bar
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
			window.setNavigationBarColor(ThemeManager.getPrimaryColor());

		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		}
	}

	private void showLoggedOutState() {
		signView.setText("登录后查看详细资料~");
		nickNameView.setText("登录/注册");
		avatarView.setImageResource(R.drawable.icon_defultavatar);
		userExperienceView.setAlpha(178);
		userExperienceView.clearValues();
		maskingView.setVisibility(View.VISIBLE);
		offlineAnalyticIcon.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			offlineAnalyticIcon.setImageAlpha(178);
		} else {
			offlineAnalyticIcon.setAlpha(0.7f);
		}

		topicsCount = "";
		repliesCount = "";
		starredTopicsCount = "";
		followingCount = "";
		notesCount = "";
		statViews[0].setText(topicsCount);
		statViews[1].setText(starredTopicsCount);
		statViews[2].setText(repliesCount);

		statViews[4].setText(notesCount);
		statViews[5].setText(followingCount);
		showUnreadCount(0);
	}

	private void showLoggedInState() {
		signView.setText(SynchroApi.currentUser.description);
		nickNameView.setText(SynchroApi.currentUser.nickName);
		if (offlineAnalyticIcon.getVisibility() != View.GONE) {
			offlineAnalyticIcon.setVisibility(View.GONE);
		}
		if (maskingView.getVisibility() != View.GONE) {
			maskingView.setVisibility(View.GONE);
		}
		ImageLoader2
				.loadImage(SynchroApi.currentUser.avatar, avatarView, this);

		userExperienceView.setAlpha(1f);

		String readingExperience = AppPreferences
				.getReadingExperience(AnyviewV2x.this);

		SynchroApi.currentUser.parseReadingExperience(readingExperience);
		userExperienceView.setValues(SynchroApi.currentUser.total_days,
				SynchroApi.currentUser.total_books,
				SynchroApi.currentUser.total_pages,
				SynchroApi.currentUser.total_minutes);

		Log.d("syz",topicsCount);
		if(!topicsCount.isEmpty() && !starredTopicsCount.isEmpty() && !repliesCount.isEmpty() && !notesCount.isEmpty() && !followingCount.isEmpty()){
			statViews[0].setText(topicsCount);
		}

		statViews[1].setText(starredTopicsCount);
		statViews[2].setText(repliesCount);

		statViews[4].setText(notesCount);
		statViews[5].setText(followingCount);
	}

	private void showUpdateDialog() {
		Dialog dialog = new Dialog(this, R.style.MessageDialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.update_info);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		int dialog_aligment_middle = getResources().getDimensionPixelSize(
				R.dimen.dialog_aligment_middle);
		lp.y = dialog_aligment_middle;
		dialog.show();

		WebView webView = ((WebView) dialog.findViewById(R.id.webview));
		webView.loadUrl("file:///android_asset/update.html");
	}

	private void openUploadPage() {
		if (!UploadFileService.uploading) {
			Intent intent = new Intent(this, UploadWelcomeActivity.class);
			Bundle bundle = new Bundle();
			ArrayList<ReaderHistoryBean> recordslist = shelfAdapter
					.getHistoryList();
			bundle.putParcelableArrayList("uploadfiles", recordslist);
			intent.putExtra("argument", bundle);
			setPosition(1, 0);// 设置动画
			startActivity(intent);// 开启上传界面
		} else {
			ArrayList<ReaderHistoryBean> recordslist = shelfAdapter
					.getHistoryList();
			int size = recordslist.size();
			ArrayList<ReaderHistoryBean> uploadfiles = new ArrayList<ReaderHistoryBean>();

			for (int i = 0; i < size; i++) {
				ReaderHistoryBean readerHistoryBean = recordslist.get(i);
				if (TextUtils2.isSupportedBook(readerHistoryBean.getFullpath())) {
					uploadfiles.add(readerHistoryBean);
				}
			}
			Intent intent = new Intent(this, UploadActivity.class);
			intent.putExtra("uploadfiles", uploadfiles);
			startActivity(intent);
		}
	}

	void showUnreadCount(int unreadCount) {
		if (unreadCount > 0) {
			messageCountView.setText(String.valueOf(unreadCount));
			if (messageCountView.getVisibility() != View.VISIBLE) {
				messageCountView.setVisibility(View.VISIBLE);
			}
			
			messageCountTitle.setText(String.valueOf(unreadCount));
			if (messageCountTitle.getVisibility() != View.VISIBLE) {
				messageCountTitle.setVisibility(View.VISIBLE);
			}
		} else {
			if (messageCountView.getVisibility() != View.INVISIBLE) {
				messageCountView.setVisibility(View.INVISIBLE);
			}

			if (messageCountTitle.getVisibility() != View.INVISIBLE) {
				messageCountTitle.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void setPosition(int position, int opencount) {
		enterAnimIndex = position;
		AnyviewApp.setPendingCount(opencount);
	}


	public void loadAccountData(Context context) {
		HttpHelper.SuccessCallback success = new HttpHelper.SuccessCallback() {

			@Override
			public void onSuccess(String response) {
				SynchroApi.currentUser = User.parseUser(response);
				BackupStore.saveAccount(response.toString());
				showLoggedInState();
			}
		};
		HttpHelper.getJsonWithContext(context,profileApiUrl, success, null);
		final String readingStatsUrl = SynchroApi.baseUrl
				+ "v1/account/reading-stat";
		HttpHelper.SuccessCallback readingStatsSuccess = new HttpHelper.SuccessCallback() {

			@Override
			public void onSuccess(String response) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonObject != null) {
					applyReadingStats(jsonObject);
				}
			}
		};
		HttpHelper.getJson(currentActivity, readingStatsUrl, readingStatsSuccess, null);
	}

	/** account profile url */
	private static String profileApiUrl = SynchroApi.baseUrl
			+ "v1/account/profile";

	void setupEmptyView(GridView lv) {
		ImageView emptyIcon = (ImageView) noDataWrapper.relative
				.findViewById(R.id.iv_empty_icon);
		emptyIcon.setImageResource(R.drawable.empty_shelf);
		((TextView) noDataWrapper.relative.findViewById(R.id.tv_empty_text))
				.setText("书架还是空的哦");
		((TextView) noDataWrapper.relative.findViewById(R.id.tv_empty_text1))
				.setText("试试导入，到处逛逛也许会有什么新发现呢");

		lv.setEmptyView(noDataWrapper.relative);
	}

	@Override
	void setLoading(boolean loading) {
		if (loading) {
			localView.showProgress();
		} else {
			showEmptyShelf();
			Toast.makeText(this, R.string.no_books_by_scanned,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	void showError() {
		localView.hideProgress();
	}

	@Override
	public void onLetterSelected(int position) {
		if (indexLetterView != null) {
			if (indexLetterView.getVisibility() != View.VISIBLE) {
				indexLetterView.setVisibility(View.VISIBLE);
			}
			indexLetterView.setText("#ABCDEFGHIJKLMNOPQRSTUVWXYZ"
					.substring(position, position + 1));
		}
	}

	public void applyNightTheme(boolean dayMode) {
		ReadConfigureBean readConfigure = AppPreferences.readConfigure(this,false);
		if (dayMode) {
			readConfigure.useThemeName = getSharedPreferences(
					"setting_preferences", MODE_PRIVATE).getString("use_theme_name",
					"nomal");
			List<ThemeBean> themes = ThemeBean.getAllThemes(this, true);
			for (ThemeBean themeBean : themes) {
				if (readConfigure.useThemeName.equals(themeBean.name)) {
					AppPreferences.saveCurrentTheme(this,themeBean);
					break;
				}
			}
		} else {
			List<ThemeBean> themes = ThemeBean.getAllThemes(this, true);
			for (ThemeBean themeBean : themes) {
				if ("night".equals(themeBean.name)) {
					AppPreferences.saveCurrentTheme(this,themeBean);
					break;
				}
			}
		}
	}

	@Override
	void onDataReady() {
		if (loadingView.getVisibility() != View.VISIBLE) {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	void onRefresh() {
		if (loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (backPressPending) {
			backPressPending = false;
		}
		boolean ret = true;
		if (getWindow().superDispatchTouchEvent(ev)) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN
					|| ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (touchCount < 3) {
					touchCount++;
				} else {
					touchCount = 0;
				}
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			}
		} else {
			ret = onTouchEvent(ev);
		}
		return ret;
	}

	protected void initViews() {
		ResManager.refreshTheme(this);
		currentActivity=this;
		menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND,
				Position.START, MenuDrawer.MENU_DRAG_CONTENT);
		menuDrawer.setContentView(R.layout.main_home_page);
		menuDrawer.setMenuView(R.layout.main_sliding_menu);
		menuDrawer.setHardwareLayerEnabled(false);
		setupMenu();

		setupStatusBar();

		container = (FrameLayout) findViewById(R.id.container);
		labelOneLayout = (RelativeLayout) findViewById(R.id.rl_label_one);
		labelOneLayout.setOnClickListener(this);
		kuaikanLayout = (RelativeLayout) findViewById(R.id.rl_kuaikan);
		kuaikanLayout.setOnClickListener(this);
		labelTwoLayout = (RelativeLayout) findViewById(R.id.rl_label_two);
		labelTwoLayout.setOnClickListener(this);
		labelThreeLayout = (RelativeLayout) findViewById(R.id.rl_label_three);
		labelThreeLayout.setOnClickListener(this);
		//底部的tab
		tabHolders.add(new TabHolder((TextView) (findViewById(R.id.title_bar_label_one)), (ImageView) (findViewById(R.id.title_bar_label_one_icon))));
		if(bookStoreVisible) {
			tabHolders.add(new TabHolder( (TextView) (findViewById(R.id.title_bar_label_two)), (ImageView) (findViewById(R.id.title_bar_label_two_icon))));
		}
		tabHolders.add(new TabHolder((TextView) (findViewById(R.id.title_bar_label_three)), (ImageView) (findViewById(R.id.title_bar_label_three_icon))));
		tabHolders.add(new TabHolder((TextView) (findViewById(R.id.title_bar_label_four)), (ImageView) (findViewById(R.id.title_bar_label_four_icon))));


		homePager = (ViewPager) findViewById(R.id.home_pager);
		final PageAdapter pagerAdapter = new PageAdapter(4);
		homePager.setAdapter(pagerAdapter);
		homePager.setOnPageChangeListener(this);
		LayoutInflater inflater = getLayoutInflater();

		// 书架页
		shelfPageView = inflater.inflate(R.layout.home_shelf,null);
		View v = shelfPageView;
		ImageView sliding_menu = (ImageView) v.findViewById(R.id.iv_sliding_menu);
		((ImageView)v.findViewById(R.id.actionbar_import)).setOnClickListener(this);
			
		sliding_menu.setOnClickListener(this);
		GridView lv = ((GridView) v.findViewById(R.id.grid_view));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			shelfStatusBar = v.findViewById(R.id.shelf_status_bar);
			ViewGroup.LayoutParams layoutParams = shelfStatusBar.getLayoutParams();
			layoutParams.height = statusBarHeight;
			shelfStatusBar.setLayoutParams(layoutParams);
		}

		shelfView = (ShelfView) lv;
		noDataWrapper = new NoDataWrapper();
		noDataWrapper.relative = (RelativeLayout) v.findViewById(R.id.emptyView);

		shelfAdapter = new ReaderHistoryAdapter(this,
				R.layout.shelf_item);
		shelfAdapter.bindGrid(lv);

		setupEmptyView(lv);

		pagerAdapter.addPage(v);

		if (bookStoreVisible) {
			bookStoreView = inflater.inflate(R.layout.home_book_store, null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				aikanStatusBar = bookStoreView.findViewById(R.id.aikan_status_bar);
				ViewGroup.LayoutParams layoutParams = aikanStatusBar.getLayoutParams();
				layoutParams.height = statusBarHeight;
				aikanStatusBar.setLayoutParams(layoutParams);
			}
			AkBookStore.setTitleColor(ThemeManager.nightMode ? Color
					.parseColor("#25415e") : ThemeManager.primaryColor);
			AkBookStore.setFeatureChannelEnable(AnyviewV2x.this,false);
			AkBookStore.setRevealEnable(false);
			AkBookStore.setRevealBgEnable(false);
			AkBookStore.setListenerStore(new AkListenerBookStore() {
				@Override
				public int getBookStatus(String bookId) {
					return 0;
				}

				@Override
				public void onSetBook(int operate, AkBookInfo info) {
					// 加入书架
					if ((operate & 1) != 0){
						String path = info.bookId+".aikan";
						AppLog.logVerbose(AnyviewV2x.TAG,"bookid:"+info.bookId);
						ReaderHistoryBean record = HistoryManager.getRecordByPath(
								currentActivity, path);
						if (record == null) {
							record = new ReaderHistoryBean(path , 1024 * 100,
									BaseConstants.ENCODE_UTF8);
							record.setBookName(info.bookName);
							record.tempId = "kuaikan:" + info.bookId;
							new BookSyncTask(record).start();
						}
						try {
							HistoryManager.saveRecord(currentActivity, record);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// 开始阅读
					if ((operate & 2) != 0) {
						String path= info.bookId + ".aikan";
						AnyviewApp app= (AnyviewApp) currentActivity.getApplication();
						app.setCurrentBook(new Book(FormatType.KUAIKAN, path,info.bookName,true));
						Intent intent = new Intent(currentActivity, AikanReaderActivity.class);
						intent.putExtra("bookinfo", info);
						startActivity(intent);

						BookOpener.cacheCover(currentActivity,info);
					}
				}
			});

			bookStorePager = (ViewPager) bookStoreView.findViewById(R.id.book_store_pager);
			bookStorePager.setOffscreenPageLimit(3);
			bookStoreTitleGroup = (RadioGroup) bookStoreView
					.findViewById(R.id.rg_book_store_title);
			final RadioButton[] titleButtons = new RadioButton[4];
			RadioButton tuijian = (RadioButton) bookStoreView
					.findViewById(R.id.rb_futured);
			titleButtons[0] = tuijian;
			RadioButton phb = (RadioButton) bookStoreView
					.findViewById(R.id.rb_top);
			titleButtons[1] = phb;
			RadioButton fenlei = (RadioButton) bookStoreView
					.findViewById(R.id.rb_classify);
			titleButtons[2] = fenlei;
			RadioButton search = (RadioButton) bookStoreView
					.findViewById(R.id.rb_search);
			titleButtons[3] = search;

			bookStoreTitleGroup.check(R.id.rb_futured);
			View.OnClickListener titleClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rb_futured:
						bookStorePager.setCurrentItem(0, false);
						bookStoreTitleGroup.check(R.id.rb_futured);
						break;
					case R.id.rb_top:
						bookStorePager.setCurrentItem(1, false);
						bookStoreTitleGroup.check(R.id.rb_top);
						break;
					case R.id.rb_classify:
						bookStorePager.setCurrentItem(2, false);
						bookStoreTitleGroup.check(R.id.rb_classify);
						break;
					case R.id.rb_search:
						bookStorePager.setCurrentItem(3, false);
						bookStoreTitleGroup.check(R.id.rb_search);
						break;
					}
				}
			};

			for (int i = 0; i < titleButtons.length; i++) {
				titleButtons[i].setOnClickListener(titleClickListener);
			}
			bookStorePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int position) {
					bookStoreTitleGroup.check(titleButtons[position].getId());
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			pagerAdapter.addPage(bookStoreView);
		}else {
			kuaikanLayout.setVisibility(View.GONE);
			LinearLayout tabContainer = (LinearLayout)findViewById(R.id.title_bar_three_label);
			tabContainer.removeView(kuaikanLayout);
		}

		storeView = inflater.inflate(R.layout.home_store, null);
		v = storeView;
		convenientBanner = (ConvenientBanner)v.findViewById(R.id.convenientBanner);
		loadRecommendCards();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			storeStatusBar = v.findViewById(R.id.store_status_bar);
			ViewGroup.LayoutParams layoutParams = storeStatusBar.getLayoutParams();
			layoutParams.height = statusBarHeight;
			storeStatusBar.setLayoutParams(layoutParams);
		}
		storeGrid = (GridView) v.findViewById(R.id.store_grid);
		storeAdapter = new BookSourceAdapter(this,
				R.layout.store_item);
		storeAdapter.bindGrid(storeGrid);
		pagerAdapter.addPage(v);

		mineView = inflater.inflate(R.layout.main_tab_mine_detail, null);
		messageCountView = (TextView) mineView.findViewById(R.id.tv_message_count);
		messageCountTitle = (TextView)findViewById(R.id.tv_message);
		ImageView messageCenter = (ImageView) mineView
				.findViewById(R.id.iv_message_center);
		messageCenter.setOnClickListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout mine_header_info = (LinearLayout) mineView.findViewById(R.id.mine_header_info);
            mine_header_info.setPadding(0, DensityUtil.getStatusBarHeight(this), 0,0);
        }

		avatarView = (CircleImageView) mineView.findViewById(R.id.iv_avatar);
		avatarView.setOnClickListener(this);
		signView = (TextView) mineView.findViewById(R.id.tv_sign);
		nickNameView = (TextView) mineView.findViewById(R.id.tv_nick_name);
		userExperienceView = (UserExperienceView) mineView
				.findViewById(R.id.custom_view_user_expierence);
		offlineAnalyticIcon = (ImageView) mineView.findViewById(R.id.iv_offline_analytic);
		maskingView = mineView.findViewById(R.id.view_masking);

		friendView = (TextView)mineView.findViewById(R.id.tv_friend);
		experienceTagView = (TextView)mineView.findViewById(R.id.tv_ecpierence_tag);
		bookNoteView = (TextView)mineView.findViewById(R.id.tv_booknote);
		bookClubView = (TextView)mineView.findViewById(R.id.tv_bookclub);

		statViews = new TextView[6];
		statViews[0] = (TextView) mineView.findViewById(R.id.tv_number0);
		statViews[1] = (TextView) mineView.findViewById(R.id.tv_number1);
		statViews[2] = (TextView) mineView.findViewById(R.id.tv_number2);
		statViews[3] = (TextView) mineView.findViewById(R.id.tv_number3);
		statViews[4] = (TextView) mineView.findViewById(R.id.tv_number4);
		statViews[5] = (TextView) mineView.findViewById(R.id.tv_number5);
		pagerAdapter.addPage(mineView);

		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
			String summary = AppPreferences.getSummary(this);
			if (summary != null && !summary.isEmpty()) {
				try {
					parseCounts(summary);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (SynchroApi.hasSession()) {
			loadUserSummary(this);
		}

		pagerAdapter.notifyDataSetChanged();
		homePager.setOffscreenPageLimit(3);
		homePager.setCurrentItem(DEFAULT_PAGE);
		onTabClick(DEFAULT_PAGE);

		homePager.setPageMarginDrawable(new ColorDrawable(ThemeManager.appBgColor));

		initialized = true;
		SimpleDateFormat df = new SimpleDateFormat("dd");
		String formattedDate = df.format(new Date(System.currentTimeMillis()));
		String valueString = PrefUtils.getString(this,
				"UMENG_UPDATE_DATE", "0");
		if(!formattedDate.equals(valueString))
		{
			((BookSourceAdapter) storeAdapter).selectedIndex = 1;
			PrefUtils.putString(this, "UMENG_UPDATE_DATE",
					formattedDate);
		}

		boolean isNeedShowDialog =PrefUtils.getBoolean(this,"UPDATE_INFO",true);
		if(isNeedShowDialog) {
			PrefUtils.putBoolean(this, "UPDATE_INFO", false);
			showUpdateDialog();
		}
	}

	@Override
	protected void execute() {
		new BookSourceLoader().loadSources(this, storeAdapter);
	}

	void showShelf() {
		emptyShelfView.setVisibility(View.GONE);
		shelfContentView.setVisibility(View.VISIBLE);
	}

	void showEmptyShelf() {
		shelfContentView.setVisibility(View.GONE);
		emptyShelfView.setVisibility(View.VISIBLE);
	}

	@Override
	protected int getEnterAnim() {
		int resId = 0;
		switch (enterAnimIndex) {
		case 1:
			resId = R.anim.bottom_left_enter;
			break;
		case 2:
			resId = R.anim.bottom_center_enter;
			break;
		case 3:
			resId = R.anim.bottom_right_enter;
			break;
		default:
			resId = super.getEnterAnim();
			break;
		}
		return resId;
	}


	@Override
	public void onAlphabetReleased() {
		if (indexLetterView.getVisibility() != View.GONE) {
			indexLetterView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		int what = msg.what;
		if (what == MSG_SYNC_PROFILE) {
			mHandler.post(syncProfileRunnable);
			mHandler.sendEmptyMessageDelayed(MSG_SYNC_PROFILE,
                    PROFILE_SYNC_DELAY_MS);
		} else if (what == MSG_SYNC_UNREAD) {
			mHandler.post(syncUnreadRunnable);
			mHandler.sendEmptyMessageDelayed(MSG_SYNC_UNREAD,
                    UNREAD_SYNC_DELAY_MS);
		} else if (what == MSG_BACK_PRESS) {
			backPressPending = false;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			// 登录后返回
			if(requestCode == 10) {
				loadAccountData(this);
				loadUserSummary(this);
				int currentItem = homePager.getCurrentItem();
				switch (currentItem) {
                    case 1:
                        shelfAdapter.startSync();
                        break;
                    default:
                        break;
                }
			}else if(requestCode == 15){
				int currentItem = homePager.getCurrentItem();
				switch (currentItem) {
                    default:
                        break;
                }
			// 修改资料后返回
			}else if(requestCode == 0){
				if(SynchroApi.currentUser != null) {
					loadAccountData(this);
				}
				loadUserSummary(this);
			}else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.actionbar_import) {
			Intent intent = new Intent(this, LocalScannerActivity.class);
			startActivity(intent);
		} else if (id == R.id.actionbar_aboutus) {
			Intent intent = new Intent(this, About.class);
			startActivity(intent);
		} else if (id == R.id.actionbar_setting) {
			Intent intent = new Intent(this, SetupActivity.class);
			startActivity(intent);
		} else if (id == R.id.actionbarr_wifi) {
			Intent intent = new Intent(this, ServerControlActivity.class);
			startActivity(intent);
		} else if (id == R.id.actionbarr_cover) {
			Intent intent = new Intent(this, OnlineResActivity.class);
			startActivity(intent);
		}else if(id == R.id.rl_label_one) {
			onTabClick(0);
		}else if(id == R.id.rl_kuaikan){
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(bookStorePager.getAdapter() == null){
						bookStorePager.setAdapter(new BookStorePagerAdapter(getSupportFragmentManager()));
					}
				}
			}, 100);
			onTabClick(1);
		}else if(id == R.id.rl_label_two){
			if(bookStoreVisible) {
				onTabClick(2);
			} else {
				onTabClick(1);
			}
		}else if(id == R.id.rl_label_three) {
			if(bookStoreVisible) {
				onTabClick(3);
			} else {
				onTabClick(2);
			}
		}
		else if (id == R.id.iv_sliding_menu) {
			menuDrawer.toggleMenu();
		} else if (id == R.id.actionbar_import) {
			Intent intent = new Intent(this, LocalScannerActivity.class);
			startActivity(intent);
		} else // 判断是否登录token
		{
			if (SynchroApi.needLogin()) {
				startActivityForResult(
						new Intent(this, LoginActivity.class),
                        10);

			} else {
				if (id == R.id.rl_my_posts) {
					Intent intent = new Intent(this,
							BookClubAllPostsActivity.class);
					intent.putExtra("user_id", SynchroApi.currentUser.id);
					intent.putExtra("all_posts_activity_title", "我的发布");
					startActivity(intent);
				} else if (id == R.id.rl_my_collections) {
					Intent intent = new Intent(this,
							BookClubAllPostsActivity.class);
					intent.putExtra("all_posts_activity_title", "我的收藏");
					intent.putExtra("all_posts_by_id", 3);
					startActivity(intent);
				}else if (id == R.id.rl_my_replys) {
					Intent intent = new Intent(this,
							BookClubAllUserReplyPostsActivity.class);
					intent.putExtra("user_id", SynchroApi.getUserId());
					intent.putExtra("all_posts_activity_title", "我的回复");
					startActivity(intent);
				}else if (id == R.id.rl_reply_me) {
					Intent intent = new Intent(this,
							BookClubAllReplyMePostsActivity.class);

					intent.putExtra("all_posts_activity_title", "回复我的");
					startActivity(intent);
				}else if (id == R.id.rl_my_notes) {
					Intent intent = new Intent(this, MyBookNoteActivity.class);
					intent.putExtra("all_posts_activity_title", "我的笔记");
					intent.putExtra("user_id", SynchroApi.currentUser.id);
					startActivity(intent);
				}else if (id == R.id.rl_myfriends) {
					Intent intent = new Intent(this, MyFriendsActivity.class);
					startActivity(intent);
				}else if (id == R.id.iv_avatar) {
					Intent intent =new Intent(this,ModifyMyInfomationActivity.class);
					startActivityForResult(intent,0);
				}else if (id == R.id.actionbar_upload) {
					openUploadPage();

				} else if (id == R.id.iv_message_center) {

					Intent intent = new Intent(this, MessageActivity.class);
					AppPreferences.updateLastUnreadMessageTime(this);
					showUnreadCount(0);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences setting_preferences = getSharedPreferences("setting_preferences",MODE_PRIVATE);
		bookStoreVisible = setting_preferences.getBoolean("visible_ak_bookstore",true);
		ThemeManager.initTheme(this);
		//判断是否从广告跳转
		Intent intent =getIntent();
		if (intent!=null){
			if (intent.hasExtra("ad_action")){

				String ad_moudel=intent.getStringExtra("ad_action");
				if (!TextUtils.isEmpty(ad_moudel)) {
					Intent webIntent = new Intent(this,WebActivity.class);
					webIntent.putExtra("web_url",ad_moudel);
					webIntent.putExtra("web_title","广告");
					startActivity(webIntent);


				}

			}else if(intent.hasExtra("avrec")) {
				String recPath = getIntent().getStringExtra("avrec");
				if(!TextUtils.isEmpty(recPath)) {
					BookOpener.openPath(this, recPath);
				}
			}
		}

		statusBarHeight = DensityUtil.getStatusBarHeight(this);

		localActivityManager = new LocalActivityManager(this, true);
		localActivityManager.dispatchCreate(savedInstanceState);

		initViews();
		execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final int drawerState = menuDrawer.getDrawerState();
		if (drawerState == MenuDrawer.STATE_OPEN
				|| drawerState == MenuDrawer.STATE_OPENING) {
			menuDrawer.closeMenu();
			return false;
		}
		if (initialized && keyCode == KeyEvent.KEYCODE_BACK) {
			final boolean pressPending = backPressPending;
			if (!pressPending) {
				Toast.makeText(this, getString(R.string.press_back_again),
						Toast.LENGTH_SHORT).show();
				backPressPending = true;
				mHandler.sendEmptyMessageDelayed(MSG_BACK_PRESS, 1500);
				return true;
			} else {
				if (SynchroApi.userStats != null) {
					AppLog.logVerbose("在正常的情况下保存了阅历数据"
							+ UserExperience
									.toJsonString(SynchroApi.userStats));
					// exitApp kills the process, so the write is waited for first.
					try {
						UserExperienceStore.saveExperience(SynchroApi.userStats).join();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				exitApp();
				return true;
			}
		} else {
			if (initialized) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_SOFT_LEFT
						&& indexLetterView != null) {
					indexLetterView.setVisibility(View.GONE);
				}
			}
			backPressPending = false;
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		CoverBuilder.clearCache();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		AppLog.logVerbose(TAG,"当前的position："+position+"");
		menuDrawer.setTouchMode(position == 0 ? MenuDrawer.TOUCH_MODE_BEZEL : MenuDrawer.TOUCH_MODE_NONE);
		if(bookStoreVisible){
			if (position == 2) {
				if (NetworkUtil.isNetworkAvailable(this)){
					fetchRecommendCards();
				} else {
					if (convenientBanner != null && recommendCards != null && recommendCards.size() > 1) {
						convenientBanner.startTurning(1000 * 10);
					}
				}
			}
		}else {
			if(position == 1) {
				if (NetworkUtil.isNetworkAvailable(this)){
					fetchRecommendCards();
				} else {
					if (convenientBanner != null && recommendCards != null && recommendCards.size() > 1) {
						convenientBanner.startTurning(1000 * 10);
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeMessages(MSG_SYNC_UNREAD);
		mHandler.removeMessages(MSG_SYNC_PROFILE);
		mHandler.removeCallbacks(syncUnreadRunnable);
		mHandler.removeCallbacks(syncProfileRunnable);

		localActivityManager.dispatchPause(isFinishing());

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!initialized) {
			execute();
			initViews();
		} else {
			if (ResManager.consumeDirtyFlag()) {
				shelfView.applyStyle();
				storeAdapter.notifyDataSetChanged();
			}
			ResManager.refreshTheme(this);
		}
		backPressPending = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!SynchroApi.hasSession()) {
			showLoggedOutState();
		} else {
			showLoggedInState();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				java.util.ArrayList books = AkBookService.bookInfoGetAll(
						AnyviewV2x.this);
				AkBookService.bookNewGetAll(
						AnyviewV2x.this, books);
			}
		}).start();

		localActivityManager.dispatchResume();

		if (initialized) {
			shelfAdapter.notifyDataSetChanged();
			shelfView.applyStyle();
			storeAdapter.notifyDataSetChanged();
			if (FileIndexCache.getInstance().isDirty()) {
				FileIndexCache.getInstance().setDirty(false);
			}
		}
		if (backPressPending) {
			backPressPending = false;
		}
		setViewColor();
		AppLog.logVerbose("Anyview", "v2:msg:" + shelfAdapter.getHistoryList());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.logVerbose("========================onstart");
		mHandler.sendEmptyMessage(MSG_SYNC_PROFILE);
		mHandler.sendEmptyMessage(MSG_SYNC_UNREAD);
		long lastRequestTime = AppPreferences.getLastBackgroundRequestTime(this);
		long currentShouldRequestTimeForToday = System.currentTimeMillis() - lastRequestTime;
		if (currentShouldRequestTimeForToday > 24 * 3600000L) {//24小时请求一次
			AppPreferences.updateLastBackgroundRequestTime(this);
			new BackgroundTask(this);
		}

		HistoryBackup.backupHistoryIfStale(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onTabClick(int position) {
		for (int i = 0; i < tabHolders.size(); i++) {
			if (position == i) {
				tabHolders.get(i).icon.setSelected(true);
				if ( ThemeManager.nightMode){
					tabHolders.get(i).label.setTextColor(Color.parseColor("#aaaaaa"));
				}else {
					tabHolders.get(i).label.setTextColor(Color.parseColor("#454545"));
				}

			} else {
				tabHolders.get(i).icon.setSelected(false);
				if ( ThemeManager.nightMode){
					tabHolders.get(i).label.setTextColor(Color.parseColor("#454545"));
				}else {
					tabHolders.get(i).label.setTextColor(Color.parseColor("#aaaaaa"));
				}
			}
		}

		if (position >= 4 || position <= -1)
			return;
		homePager.setCurrentItem(position, false);
	}

	@Override
	public void saveWhenCrash() {
		BackupStore.saveHistory(this);
	}

	@Override
	public void setViewColor() {

		View shelf_actionbar_title = shelfPageView.findViewById(R.id.shelf_actionbar_title);
		ThemeManager.setBackgroundPrimary(shelf_actionbar_title);

		View store_actionbar_title = storeView.findViewById(R.id.store_actionbar_title);
		ThemeManager.setBackgroundPrimary(store_actionbar_title);

		View title_bar_three_label = findViewById(R.id.title_bar_three_label);
		ThemeManager.setBackgroundBgColor(title_bar_three_label);

		//底层背景
		ThemeManager.setBackgroundAppBg(storeView);
		ThemeManager.setBackgroundAppBg(shelfPageView);

		//状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ThemeManager.setBackgroundPrimary(shelfStatusBar);
			if(bookStoreVisible) {
				ThemeManager.setBackgroundPrimary(aikanStatusBar);
			}
			ThemeManager.setBackgroundPrimary(storeStatusBar);
		}

		if (SdkVersion.isHoneycombOrLater()) {
			if ( ThemeManager.nightMode){
				convenientBanner.setAlpha((float)0.3);
			}else {
				convenientBanner.setAlpha((float)1);
			}
		}

		ThemeManager.setBackgroundBg(title_bar_three_label);

		initMineViews(mineView);
		userExperienceView.applyTheme();
		//mine头像颜色调整
		ThemeManager.applyImageFilter(avatarView);

		ThemeManager.setBackgroundAppBg(container);
		ThemeManager.setBackgroundAppBg(bookClubView);
		ThemeManager.setBackgroundAppBg(bookNoteView);
		ThemeManager.setBackgroundAppBg(experienceTagView);
		ThemeManager.setBackgroundAppBg(friendView);

		//首页pager
		ThemeManager.setPrimaryText((TextView)shelfPageView.findViewById(R.id.tv_title));
		ThemeManager.setBackgroundBgColor(bookNoteView);
		ThemeManager.setBackgroundBgColor(experienceTagView);
		ThemeManager.setBackgroundBgColor(friendView);
		ThemeManager.setBackgroundBgColor(bookClubView);
		ThemeManager.applyListSelector(storeGrid);
		ThemeManager.setBackgroundAppBg(storeGrid);
		ThemeManager.setLineBackground(findViewById(R.id.label_line));

		if (bookStoreVisible && bookStoreView != null) {
			ThemeManager.setBackgroundPrimary(bookStoreTitleGroup);
			FrameLayout bookStoreCover = (FrameLayout) bookStoreView.findViewById(R.id.fl_book_store_cover);
			ThemeManager.setBackgroundAppBg(bookStoreCover);
			if (SdkVersion.isHoneycombOrLater()) {
				if ( ThemeManager.nightMode){
					bookStoreCover.setAlpha((float)0.7);
				}else {
					bookStoreCover.setAlpha((float)0);
				}
			}
			ThemeManager.applyRadioButtonColor(this, (RadioButton) bookStoreView.findViewById(R.id.rb_futured));
			ThemeManager.applyRadioButtonColor(this, (RadioButton) bookStoreView.findViewById(R.id.rb_top));
			ThemeManager.applyRadioButtonColor(this, (RadioButton) bookStoreView.findViewById(R.id.rb_classify));
			ThemeManager.applyRadioButtonColor(this, (RadioButton) bookStoreView.findViewById(R.id.rb_search));
		}

		ThemeManager.applyImageFilter((ImageView) mineView.findViewById(R.id.mine_header_bg));
		ThemeManager.applyImageFilter((ImageView) shelfPageView.findViewById(R.id.iv_sliding_menu));
		ThemeManager.applyImageFilter((ImageView) shelfPageView.findViewById(R.id.actionbar_import));
		ThemeManager.setPrimaryText((TextView) storeView.findViewById(R.id.tv_title));
		ThemeManager.setPrimaryText((TextView) mineView.findViewById(R.id.tv_nick_name));
		ThemeManager.setPrimaryText((TextView) mineView.findViewById(R.id.tv_sign));
		ThemeManager.applyImageFilter((ImageView) mineView.findViewById(R.id.iv_message_center));

		//侧滑菜单
		ViewGroup menuContainer = menuDrawer.getMenuContainer();
		TextView[] menuItems = {(TextView) menuContainer.findViewById(R.id.tv_menu_import),
				(TextView) menuContainer.findViewById(R.id.tv_menu_update),
				(TextView) menuContainer.findViewById(R.id.tv_menu_wifi),
				(TextView) menuContainer.findViewById(R.id.tv_menu_themecover),
				(TextView) menuContainer.findViewById(R.id.tv_menu_setting),
				(TextView) menuContainer.findViewById(R.id.tv_menu_aboutus)};
		for (int i = 0; i < menuItems.length; i++) {
			ThemeManager.setPrimaryText(menuItems[i]);
			ThemeManager.applyDrawableFilter(menuItems[i].getCompoundDrawables()[0]);
		}

		if (ThemeManager.nightMode) {
			avatarView.setBorderColor(Color.GRAY);
			maskingView.setBackgroundColor(Color.parseColor("#CC222222"));
		} else {
			avatarView.setBorderColor(Color.WHITE);
			maskingView.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
		}

		for (int i = 0; i < tabHolders.size(); i++) {
			if (homePager.getCurrentItem() == i) {
				if ( ThemeManager.nightMode){
					tabHolders.get(i).label.setTextColor(Color.parseColor("#aaaaaa"));
				}else {
					tabHolders.get(i).label.setTextColor(Color.parseColor("#454545"));
				}
			} else if ( ThemeManager.nightMode){
				tabHolders.get(i).label.setTextColor(Color.parseColor("#454545"));
			}else {
				tabHolders.get(i).label.setTextColor(Color.parseColor("#aaaaaa"));
			}
			ThemeManager.applyImageFilter(tabHolders.get(i).icon);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(ThemeManager.getPrimaryColor());
		}
	}
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		enterAnimIndex = 0;
	}

}
