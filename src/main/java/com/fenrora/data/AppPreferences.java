/*
 * Stores the app's reading settings, theme choices, feature flags and request timestamps in four
 * SharedPreferences files, all opened with MODE_PRIVATE. The setting file holds layout, composing,
 * theme and visibility values; the shared file holds timestamps, version data and cached strings;
 * one file holds a single custom theme and another a JSON-encoded NewTheme. readConfigure gathers
 * the setting file into a ReadConfigureBean and, when no current theme is stored, first writes
 * defaults through resetSettings and saves the first built-in theme. buildSettingsString turns the
 * same settings into a compact text form that lists only values differing from those defaults.
 * Writes go through commit, and most setters return its boolean result.
 */
package com.fenrora.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;

import com.fenrora.adisk.bean.NewTheme;
import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.bean.SmartComposingBean;
import com.fenrora.reader.bean.ThemeBean;
import com.fenrora.res.CoverBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance state: every member is static, and each accessor fetches its preference file
 * by name from the Context it is given, so callers can use any Context without first setting
 * anything up.
 */
public class AppPreferences {
	/**
	 * The file behind most reader settings, the current theme and the feature flags;
	 * readConfigure, resetSettings and buildSettingsString all work on this one file.
	 */
	public static final String SETTING_PREFERENCES_NAME = "setting_preferences";
	/**
	 * The file for timestamps, version code, data version, upgrade and summary strings, the
	 * reading experience JSON and the last opened directory.
	 */
	private static final String SHARED_PREFERENCES_NAME = "shared_preferences";
	/**
	 * Holds at most one custom theme, stored under the same key names the setting file uses for
	 * the current theme, so saving a custom theme never overwrites the theme in use.
	 */
	private static final String CUSTOM_THEME_PREFERENCES_NAME = "custom_theme_preferences";
	/**
	 * Holds a single JSON string under THEME_NAME, written by saveAppTheme and read back by
	 * getAppTheme.
	 */
	private static final String APP_THEME_PREFERENCES_NAME = "app_theme_preferences";
	private static final String LAST_OPEN_DIR = "last_open_dir";
	private static final String VERSION_CODE = "version_code";
	private static final String COVER_PATH = "cover_path";
	private static final String ANIMATE_MODE = "animate_mode";
	private static final String BRIGHTNESS = "brightness";
	private static final String OPEN_NIGHT_MODE = "open_night_mode";
	private static final String AUTO_OPEN_LAST_BOOK = "auto_open_last_book";
	private static final String AUTO_DOWNLOAD_COVER = "auto_download_cover";
	private static final String LAST_GET_COVER_TIME = "last_get_cover_time";
	private static final String LAST_CLEAR_TEMP_TIME = "last_clear_temp_time";
	/**
	 * A prefix, not a whole key: the sync time methods append the caller's key, so key "notes" is
	 * stored as "last_sync_time_notes", and each key keeps its own timestamp.
	 */
	private static final String LAST_SYNC_TIME = "last_sync_time_";
	private static final String DATA_VERSION = "data_version";
	private static final String LAST_CHECK_UPGRADE_TIME = "last_check_upgrade_time";
	private static final String KEEP_LAST_LINE = "keep_last_line";
	private static final String SHOW_UNDERLINE = "show_underline";
	private static final String LINE_SPACE = "line_space";
	private static final String LEFT_PADDING = "left_padding";
	private static final String TOP_PADDING = "top_padding";
	private static final String RIGHT_PADDING = "right_padding";
	private static final String BOTTOM_PADDING = "bottom_padding";
	private static final String FULL_SCREEN = "full_screen";
	private static final String FIT_SCREEN = "fit_screen";
	private static final String USE_VOLUME_KEY = "use_volume_key";
	private static final String FONT_SIZE = "font_size";
	private static final String MSG_FONT_SIZE = "msg_font_size";
	private static final String PASSWORD = "password";
	private static final String TTF_PATH = "ttf_path";
	private static final String SCREEN_ORIENTATION = "screen_orientation";
	/**
	 * Differs from THEME_NAME: THEME_NAME records the theme written last, while this key records
	 * the last theme whose name is not "night". readConfigure uses it to switch back to that
	 * theme.
	 */
	private static final String USE_THEME_NAME = "use_theme_name";

	private static final String COMPOSING_ENABLE = "composing_enable";
	private static final String TWO_BLANK_BEGIN_PARAGRAPH = "two_blank_begin_paragraph";
	private static final String DELETE_BLANK_LINE = "delete_blank_line";
	private static final String BLANK_LINE_BETWEEN_PARAGRAPH = "blank_line_between_paragraph";
	private static final String SMART_PARAGRAPH_ANALYSIS = "smart_paragraph_analysis";
	private static final String DELETE_BLANK_IN_LINE = "delete_blank_in_line";
	private static final String SHOW_HINT = "show_hint";
	private static final String SHOW_SELECT_HINT = "show_select_hint";
	private static final String THEME_NAME = "theme_name";
	private static final String TEXT_COLOR = "text_color";
	private static final String BG_COLOR = "bg_color";
	private static final String SELECT_TEXT_COLOR = "select_text_color";
	private static final String SELECT_BG_COLOR = "select_bg_color";
	private static final String BG_IMAGE_TILED = "bg_Image_tiled";
	private static final String UNDER_LINE_COLOR = "under_line_color";
	private static final String BG_USED_IMAGE = "bg_used_image";
	private static final String BG_IMAGE_NAME = "bg_image_name";
	private static final String LAST_UNREAD_MESSAGE = "last_unread_message";
	private static final String LAST_GET_ANNOUNCEMENT_TIME = "last_get_announcement_time";
	private static final String LAST_ANNOUNCEMENT_ID = "last_announcement_id";
	private static final String LAST_GET_RECS_TIME = "last_get_recs_time";
	private static final String LAST_BACKGROUND_REQUEST_TIME = "last_background_request_time";
	private static final String LAST_BACKGROUND_REQUEST_TIME2 = "last_background_request_time2";
	private static final String LAST_UPLOAD_REQUEST_TIME = "last_upload_request_time";
	private static final String LAST_UPDATE_SETTINGS_TIME = "last_update_setting_time";
	private static final String LAST_UPLOAD_READING_RECORD_TIME = "last_upload_read_record_time";
	private static final String VISIBLE_AK_BOOKSTORE = "visible_ak_bookstore";
	private static final String VISIBLE_GAME_CENTER = "visible_game_center";
	private static final String VISIBLE_SIMILAR_WEB = "visible_similar_web";
	private static final String SHADOW_RADIUS = "shadow_radius";
	private static final String SHADOW_DX = "shadow_dx";
	private static final String SHADOW_DY = "shadow_dy";
	private static final String SHADOW_COLOR = "shadow_color";
	private static final String UPGRADEINFO = "upgradeBean";
	private static final String SUMMARY = "Summary";
	// 是否为夜间模式
	private static final String isNight = "isNight";
	// 是否同步笔记
	private static final String isSynchronousNote = "isSynchronousNote";
	// 是否为测试模式,true-测试模式
	private static final String isTestMode = "isTestMode";
	/**
	 * Kept in the shared file, not the setting file, so resetSettings leaves it untouched.
	 */
	private static final String READING_EXPERIENCE = "reading_experience";

	/**
	 * Stored as a float in the setting file; getAutoReadSpeed falls back to 1.5F when the key is
	 * absent.
	 */
	private static final String AUTO_READ_SPEED = "auto_read_speed";
	/**
	 * Starts absent, which reads as true; consumeAutoReadFirstUsed stores false the first time it
	 * is called.
	 */
	private static final String AUTO_READ_FIRST_USED = "auto_read_first_used";

	// 是否自动打开最近一本书
	public static boolean isAutoOpenLastBook(Context context) {
		// The setting stays off until setAutoOpenLastBook stores true; resetSettings leaves this
		// key alone.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(AUTO_OPEN_LAST_BOOK, false);
	}

	// 是否开启了夜间模式
	public static boolean isOpenNightMode(Context context) {
		// Separate from the isNight key; each has its own setter, and neither method reads the
		// other key.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(OPEN_NIGHT_MODE, false);
	}

	// 获取封面路径
	public static String getCoverPath(Context context) {
		// Returns null when no path was ever saved, unlike getTtfPath, which returns the empty
		// string.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(COVER_PATH, null);
	}

	// 是否自动下载封面
	public static boolean isAutoDownloadCover(Context context) {
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(AUTO_DOWNLOAD_COVER, false);
	}

	// 获取密码
	public static String getPassword(Context context) {
		// The empty string stands for "no password", and buildSettingsString uses the same test to
		// decide whether to list it.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(PASSWORD, "");
	}

	// 是否显示书城
	public static boolean isVisibleAkBookstore(Context context) {
		// Defaults to true, so the entry shows until setVisibleAkBookstore stores false;
		// resetSettings does not touch this flag.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(VISIBLE_AK_BOOKSTORE, true);
	}

	// 是否显示游戏中心
	public static boolean isVisibleGameCenter(Context context) {
		// Defaults to true until setVisibleGameCenter stores false.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(VISIBLE_GAME_CENTER, true);
	}

	// 是否显示相似阅读
	public static boolean isVisibleSimilarWeb(Context context) {
		// Defaults to true until setVisibleSimilarWeb stores false.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(VISIBLE_SIMILAR_WEB, true);
	}

	// 获取自定义字体路径
	public static String getTtfPath(Context context) {
		// Returns "" when no custom font is set; buildSettingsString and readConfigure use the
		// same default.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(TTF_PATH, "");
	}

	// 恢复默认阅读设置
	public static void resetToDefaultSettings(Context context) {
		// Defaults are written first, then the first built-in theme is saved over them. That
		// second step changes USE_THEME_NAME from "nomal" to the theme's own name unless that name
		// is "night".
		SharedPreferences settingsPreferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		resetSettings(context, settingsPreferences);
		// If getAllThemes returns null or an empty list, only the reset is applied and the stored
		// theme keys stay as they were.
		ArrayList<ThemeBean> list = ThemeBean.getAllThemes(context, true);
		if (null != list && list.size() > 0) {
			saveCurrentTheme(context, list.get(0));
		}
	}

	// 获得当前使用主题
	public static ThemeBean getCurrentTheme(Context context) {

		// Reads the theme keys from the setting file. A fresh install gives a bean named "" with
		// every color at -1, never null.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		return readThemeBean(preferences);
	}

	public static NewTheme getAppTheme(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(APP_THEME_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// Absent key gives null here, and parseNewTheme turns null into a null result.
		String json_str = preferences.getString(THEME_NAME, null);
		NewTheme cur_theme = parseNewTheme(json_str);
		return cur_theme;
	}

	// 获取自定义主题
	public static ThemeBean getCustomTheme(Context context) {
		// Builds the bean from the custom theme file field by field, using the same defaults as
		// readThemeBean.
		SharedPreferences preferences = context.getSharedPreferences(CUSTOM_THEME_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		ThemeBean theme = new ThemeBean();
		theme.name = preferences.getString(THEME_NAME, "");
		theme.textColor = preferences.getInt(TEXT_COLOR, -1);
		theme.bgColor = preferences.getInt(BG_COLOR, -1);
		theme.selectTextColor = preferences.getInt(SELECT_TEXT_COLOR, -1);
		theme.selectBgColor = preferences.getInt(SELECT_BG_COLOR, -1);
		theme.bgImageTiled = preferences.getBoolean(BG_IMAGE_TILED, true);
		theme.underlineColor = preferences.getInt(UNDER_LINE_COLOR, -1);
		theme.bgUsedImage = preferences.getBoolean(BG_USED_IMAGE, true);
		theme.bgImageName = preferences.getString(BG_IMAGE_NAME, "");
		theme.shadowRadius = preferences.getFloat(SHADOW_RADIUS, -1);
		theme.shadowDx = preferences.getFloat(SHADOW_DX, -1);
		theme.shadowDy = preferences.getFloat(SHADOW_DY, -1);
		theme.shadowColor = preferences.getInt(SHADOW_COLOR, -1);
		// saveCustomTheme always stores the name "custom", so an empty name here means nothing was
		// ever saved and the caller gets null instead of a bean full of -1 colors.
		if (TextUtils.isEmpty(theme.name)) {
			return null;
		}
		return theme;
	}

	// 是否显示操作提示
	public static boolean isShowHint(Context context) {
		// Defaults to true here, and resetSettings also writes true.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getBoolean(SHOW_HINT, true);
	}

	// 根据当前设置，生成字符串
	public static String buildSettingsString(Context context) {
		// Emits "key=value;" pairs only for settings that differ from the defaults resetSettings
		// writes. Example: font size 20 with full screen off gives
		// "full_screen=false;font_size=20;", because the checks run in a fixed order. When
		// everything is at its default the result is the empty string.
		StringBuffer buffer = new StringBuffer();
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences.getBoolean(AUTO_OPEN_LAST_BOOK, false)) {
			buffer.append(AUTO_OPEN_LAST_BOOK);
			buffer.append("=");
			buffer.append(true);
			buffer.append(";");
		}
		if (preferences.getBoolean(AUTO_DOWNLOAD_COVER, false)) {
			buffer.append(AUTO_DOWNLOAD_COVER);
			buffer.append("=");
			buffer.append(true);
			buffer.append(";");
		}
		// The stored value is written as is, with no escaping, so a password containing "=" or ";"
		// ends up inside the same text as the separators.
		String password = preferences.getString(PASSWORD, "");
		if (!password.equals("")) {
			buffer.append(PASSWORD);
			buffer.append("=");
			buffer.append(password);
			buffer.append(";");
		}
		// -1 is the value resetSettings stores, so only a brightness set through setBrightness is
		// listed.
		int brightness = preferences.getInt(BRIGHTNESS, -1);
		if (-1 != brightness) {
			buffer.append(BRIGHTNESS);
			buffer.append("=");
			buffer.append(brightness);
			buffer.append(";");
		}
		// 2 is the reset value for the page animation mode; any other stored number is listed.
		int animateMode = preferences.getInt(ANIMATE_MODE, 2);
		if (2 != animateMode) {
			buffer.append(ANIMATE_MODE);
			buffer.append("=");
			buffer.append(animateMode);
			buffer.append(";");
		}
		if (preferences.getBoolean(KEEP_LAST_LINE, false)) {
			buffer.append(KEEP_LAST_LINE);
			buffer.append("=");
			buffer.append(true);
			buffer.append(";");
		}
		if (preferences.getBoolean(SHOW_UNDERLINE, false)) {
			buffer.append(SHOW_UNDERLINE);
			buffer.append("=");
			buffer.append(true);
			buffer.append(";");
		}
		// For flags whose default is true, the pair is emitted only when the stored value is
		// false, and it is written as the literal false.
		if (true != preferences.getBoolean(FULL_SCREEN, true)) {
			buffer.append(FULL_SCREEN);
			buffer.append("=");
			buffer.append(false);
			buffer.append(";");
		}
		if (preferences.getBoolean(FIT_SCREEN, false)) {
			buffer.append(FIT_SCREEN);
			buffer.append("=");
			buffer.append(true);
			buffer.append(";");
		}
		if (true != preferences.getBoolean(USE_VOLUME_KEY, true)) {
			buffer.append(USE_VOLUME_KEY);
			buffer.append("=");
			buffer.append(false);
			buffer.append(";");
		}
		// Compared against 17, the value resetSettings writes, so a default-sized font adds
		// nothing.
		int fontSize = preferences.getInt(FONT_SIZE, 17);
		if (17 != fontSize) {
			buffer.append(FONT_SIZE);
			buffer.append("=");
			buffer.append(fontSize);
			buffer.append(";");
		}
		int msgFontSize = preferences.getInt(MSG_FONT_SIZE, 10);
		if (10 != msgFontSize) {
			buffer.append(MSG_FONT_SIZE);
			buffer.append("=");
			buffer.append(msgFontSize);
			buffer.append(";");
		}
		// 1 is the orientation value resetSettings stores; anything else is listed.
		int screenOrientation = preferences.getInt(SCREEN_ORIENTATION, 1);
		if (1 != screenOrientation) {
			buffer.append(SCREEN_ORIENTATION);
			buffer.append("=");
			buffer.append(screenOrientation);
			buffer.append(";");
		}

		// The path is read twice, once for the test and once for the output; both reads use the
		// same file and default.
		if (!TextUtils.isEmpty(preferences.getString(TTF_PATH, ""))) {
			buffer.append(TTF_PATH);
			buffer.append("=");
			buffer.append(preferences.getString(TTF_PATH, ""));
			buffer.append(";");
		}

		// "nomal" is the name resetSettings writes for the theme in use, so only a different
		// chosen theme is listed.
		String useThemeName = preferences.getString(USE_THEME_NAME, "nomal");
		if (!useThemeName.equals("nomal")) {
			buffer.append(USE_THEME_NAME);
			buffer.append("=");
			buffer.append(useThemeName);
			buffer.append(";");
		}

		// The composing flags follow the same rule: the three that default to true are listed only
		// when false, the three that default to false only when true.
		if (true != preferences.getBoolean(COMPOSING_ENABLE, true)) {
			buffer.append(COMPOSING_ENABLE);
			buffer.append("=");
			buffer.append(false);
			buffer.append(";");
		}

		if (true != preferences.getBoolean(TWO_BLANK_BEGIN_PARAGRAPH, true)) {
			buffer.append(TWO_BLANK_BEGIN_PARAGRAPH);
			buffer.append("=");
			buffer.append(false);
			buffer.append(";");
		}

		if (true != preferences.getBoolean(DELETE_BLANK_LINE, true)) {
			buffer.append(DELETE_BLANK_LINE);
			buffer.append("=");
			buffer.append(false);
			buffer.append(";");
		}

		if (preferences.getBoolean(BLANK_LINE_BETWEEN_PARAGRAPH, false)) {
			buffer.append(BLANK_LINE_BETWEEN_PARAGRAPH);
			buffer.append("=");
			buffer.append(true);
			buffer.append(";");
		}

		if (preferences.getBoolean(SMART_PARAGRAPH_ANALYSIS, false)) {
			buffer.append(SMART_PARAGRAPH_ANALYSIS);
			buffer.append("=");
			buffer.append(true);
			buffer.append(";");
		}

		if (preferences.getBoolean(DELETE_BLANK_IN_LINE, false)) {
			buffer.append(DELETE_BLANK_IN_LINE);
			buffer.append("=");
			buffer.append(true);
			buffer.append(";");
		}
		// Each pair ends with ";", including the last one, so a reader splitting on ";" gets an
		// empty final piece.
		return buffer.toString();
	}

	// 获取阅读体验
	public static String getReadingExperience(Context context) {
		// Stored as a raw string, the JSON given to setReadingExperience; "" when nothing was
		// saved.
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(READING_EXPERIENCE, "");
	}

	// 是否为夜间模式
	public static boolean isNight(Context context) {
		// Read from the setting file under the key "isNight", independent of OPEN_NIGHT_MODE.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(
				isNight, false);
	}

	// 是否同步笔记
	public static boolean isSynchronousNote(Context context) {
		// Defaults to true, so note sync counts as on until setSynchronousNote stores false.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(
				isSynchronousNote, true);
	}

	// 获取简介
	public static String getSummary(Context context) {
		// Returns null when setSummary was never called.
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(
				SUMMARY, null);
	}

	/** The background jobs that need no screen: the history backup. */
	public static void runBackgroundTasks(Context context) {
		HistoryBackup.backupHistoryIfStale(context);
	}

	// 是否为测试模式
	public static boolean isTestMode(Context context) {
		// Defaults to false; only setTestMode changes it.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(
				isTestMode, false);
	}

	// 解析应用主题 JSON 字符串
	public static NewTheme parseNewTheme(String json) {

		// Null or empty input returns null. Malformed JSON prints the stack trace and also returns
		// null. Absent fields take optInt's 0 and optString's "", so {"id":3} gives id 3 with
		// empty name and colors.
		if (!TextUtils.isEmpty(json)) {
			NewTheme adTheme = new NewTheme();
			JSONObject jo;
			try {
				jo = new JSONObject(json);
				adTheme.id = jo.optInt("id");
				adTheme.name = jo.optString("name");
				String colorA = jo.optString("colorA");
				String colorB = jo.optString("colorB");
				adTheme.colorA = colorA;
				adTheme.colorB = colorB;
				return adTheme;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Takes the preferences object so the caller picks the file; the result is never null, and
	 * missing keys leave name "" and colors -1, which readConfigure tests for.
	 */
	public static ThemeBean readThemeBean(SharedPreferences preferences) {
		ThemeBean theme = new ThemeBean();
		theme.name = preferences.getString(THEME_NAME, "");
		theme.textColor = preferences.getInt(TEXT_COLOR, -1);
		theme.bgColor = preferences.getInt(BG_COLOR, -1);
		theme.selectTextColor = preferences.getInt(SELECT_TEXT_COLOR, -1);
		theme.selectBgColor = preferences.getInt(SELECT_BG_COLOR, -1);
		theme.bgImageTiled = preferences.getBoolean(BG_IMAGE_TILED, true);
		theme.underlineColor = preferences.getInt(UNDER_LINE_COLOR, -1);
		theme.bgUsedImage = preferences.getBoolean(BG_USED_IMAGE, true);
		theme.bgImageName = preferences.getString(BG_IMAGE_NAME, "");
		theme.shadowRadius = preferences.getFloat(SHADOW_RADIUS, -1);
		theme.shadowDx = preferences.getFloat(SHADOW_DX, -1);
		theme.shadowDy = preferences.getFloat(SHADOW_DY, -1);
		theme.shadowColor = preferences.getInt(SHADOW_COLOR, -1);
		return theme;
	}

	/**
	 * Returns "" when no announcement id has been stored by setLastAnnouncementId.
	 */
	public static String getLastAnnouncementId(Activity context) {

		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getString(LAST_ANNOUNCEMENT_ID, "");
	}

	// 获取上次打开目录
	public static String getLastOpenDir(Context context) {
		// Uses LAST_OPEN_DIR in the shared file, which is a different value from the "last_dir"
		// key that getLastDir reads in the setting file.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getString(LAST_OPEN_DIR, "");
	}

	public static void saveAppTheme(NewTheme theme, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(APP_THEME_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		// Gson names the JSON keys after NewTheme's fields by default. The keys parseNewTheme
		// reads ("id", "name", "colorA", "colorB") must keep matching those fields. The commit
		// result is discarded.
		String json_str = new Gson().toJson(theme);
		editor.putString(THEME_NAME, json_str).commit();
	}

	/**
	 * The id is committed synchronously and the commit outcome is returned to the caller.
	 */
	public static boolean setLastAnnouncementId(Activity context, String id) {
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(LAST_ANNOUNCEMENT_ID, id);
		return editor.commit();
	}

	/**
	 * Stores the speed as a float that getAutoReadSpeed reads back, with 1.5F as the fallback.
	 */
	public static boolean setAutoReadSpeed(Context context, float speed) {
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putFloat(AUTO_READ_SPEED, speed);
		return editor.commit();
	}

	// 设置版本号
	public static boolean setVersionCode(Context context, int versionCode) {
		// Read back by getVersionCode, which returns 0 until this has been called.
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt(VERSION_CODE, versionCode);
		return editor.commit();
	}

	// 更新最后清理缓存文件时间
	public static boolean setLastClearTempTime(Context context, long time) {
		// The caller provides the timestamp; getLastClearTempTime returns 0 until one is stored.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_CLEAR_TEMP_TIME, time);
		return editor.commit();
	}

	// 重置阅读设置
	public static boolean resetSettings(Context context, SharedPreferences preferences) {
		// Writes every reader default in one editor and one commit, so either all of them are
		// saved or none are. Theme keys, the password, the auto-open and auto-download flags and
		// the visibility flags are left unchanged.
		Resources resources = context.getResources();
		Editor editor = preferences.edit();
		editor.putInt(BRIGHTNESS, -1);
		editor.putInt(ANIMATE_MODE, 2);
		// Paddings are stored in pixels: the sp value is scaled by the display metrics and
		// truncated by the int cast, so 30sp at a scaled density of 2.0 stores 60 and 10sp stores
		// 20.
		editor.putInt(LEFT_PADDING,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, resources.getDisplayMetrics()));
		editor.putInt(TOP_PADDING,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, resources.getDisplayMetrics()));
		editor.putInt(RIGHT_PADDING,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, resources.getDisplayMetrics()));
		editor.putInt(BOTTOM_PADDING,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, resources.getDisplayMetrics()));
		// Stored as a raw number without any sp-to-pixel conversion, unlike the paddings.
		editor.putInt(LINE_SPACE, 62);
		editor.putBoolean(KEEP_LAST_LINE, false);
		editor.putBoolean(SHOW_UNDERLINE, false);
		editor.putBoolean(FULL_SCREEN, true);
		editor.putBoolean(FIT_SCREEN, false);
		editor.putBoolean(USE_VOLUME_KEY, true);
		editor.putInt(FONT_SIZE, 17);
		editor.putInt(MSG_FONT_SIZE, 10);
		editor.putInt(SCREEN_ORIENTATION, 1);
		editor.putString(TTF_PATH, "");
		editor.putString(USE_THEME_NAME, "nomal");
		editor.putBoolean(COMPOSING_ENABLE, true);
		editor.putBoolean(TWO_BLANK_BEGIN_PARAGRAPH, true);
		editor.putBoolean(DELETE_BLANK_LINE, true);
		editor.putBoolean(BLANK_LINE_BETWEEN_PARAGRAPH, false);
		editor.putBoolean(SMART_PARAGRAPH_ANALYSIS, false);
		editor.putBoolean(DELETE_BLANK_IN_LINE, false);
		editor.putBoolean(SHOW_HINT, true);
		editor.putBoolean(SHOW_SELECT_HINT, true);

		return editor.commit();

	}

	// 保存智能排版
	public static boolean saveSmartComposing(Context context, SmartComposingBean smartComposingBean) {
		// Writes only the six composing flags and returns the commit result of putSmartComposing.
		Editor editor = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		return putSmartComposing(editor, smartComposingBean);

	}

	/**
	 * Delegates to putThemeBean, which both fills and commits the editor; nothing is left pending
	 * here.
	 */
	@SuppressLint("CommitPrefEdits")
	// 保存当前使用主题
	public static boolean saveCurrentTheme(Context context, ThemeBean themeBean) {

		Editor editor = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		return putThemeBean(editor, themeBean);
	}

	// 更新最后打开目录
	public static boolean setLastOpenDir(Context context, String dir) {
		// Stored in the shared file, so resetSettings and resetToDefaultSettings do not clear it.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(LAST_OPEN_DIR, dir);
		return editor.commit();
	}

	// 更新最后同步时间
	public static boolean setLastSyncTime(Context context, String key, long time) {
		// The key is concatenated onto the prefix, so a null key becomes "last_sync_time_null"
		// under Java string concatenation.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_SYNC_TIME + key, time);
		return editor.commit();
	}

	// 更新是否自动打开最近一本书
	public static boolean setAutoOpenLastBook(Context context, boolean autoOpenLastBook) {

		// Commits the single flag and returns whether the commit succeeded.
		Editor editor = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(AUTO_OPEN_LAST_BOOK, autoOpenLastBook);
		return editor.commit();
	}

	/**
	 * The caller owns the editor, and commit runs on it here, so any other edits the caller
	 * already put in the same editor are committed as well.
	 */
	public static boolean putSmartComposing(Editor editor, SmartComposingBean smartComposingBean) {
		editor.putBoolean(COMPOSING_ENABLE, smartComposingBean.composingEnable);

		editor.putBoolean(TWO_BLANK_BEGIN_PARAGRAPH, smartComposingBean.twoBlankBeginParagraph);

		editor.putBoolean(DELETE_BLANK_LINE, smartComposingBean.deleteBlankLine);

		editor.putBoolean(BLANK_LINE_BETWEEN_PARAGRAPH, smartComposingBean.blankLineBetweenParagraph);

		editor.putBoolean(SMART_PARAGRAPH_ANALYSIS, smartComposingBean.smartParagraphAnalysis);

		editor.putBoolean(DELETE_BLANK_IN_LINE, smartComposingBean.deleteBlankInLine);

		return editor.commit();

	}

	/**
	 * A theme named "night" updates THEME_NAME but leaves USE_THEME_NAME as it was. Picking
	 * "theme1" and then "night" leaves THEME_NAME "night" and USE_THEME_NAME "theme1", which
	 * readConfigure uses to return to the day theme.
	 */
	public static boolean putThemeBean(Editor editor, ThemeBean themeBean) {
		if (!"night".equals(themeBean.name)) {
			editor.putString(USE_THEME_NAME, themeBean.name);
		}
		// The remaining keys mirror readThemeBean exactly, so a saved bean reads back with the
		// same fields.
		editor.putString(THEME_NAME, themeBean.name);
		editor.putInt(TEXT_COLOR, themeBean.textColor);
		editor.putInt(BG_COLOR, themeBean.bgColor);
		editor.putInt(SELECT_TEXT_COLOR, themeBean.selectTextColor);
		editor.putInt(SELECT_BG_COLOR, themeBean.selectBgColor);
		editor.putBoolean(BG_IMAGE_TILED, themeBean.bgImageTiled);
		editor.putInt(UNDER_LINE_COLOR, themeBean.underlineColor);
		editor.putBoolean(BG_USED_IMAGE, themeBean.bgUsedImage);
		editor.putString(BG_IMAGE_NAME, themeBean.bgImageName);
		editor.putFloat(SHADOW_RADIUS, themeBean.shadowRadius);
		editor.putFloat(SHADOW_DX, themeBean.shadowDx);
		editor.putFloat(SHADOW_DY, themeBean.shadowDy);
		editor.putInt(SHADOW_COLOR, themeBean.shadowColor);
		return editor.commit();
	}

	/**
	 * Returns 0 when no cleanup time has been stored, so a time comparison against now treats it
	 * as long past.
	 */
	public static long getLastClearTempTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_CLEAR_TEMP_TIME, 0);
	}

	/**
	 * 0 until updateLastGetCoverTime stores the current clock.
	 */
	public static long getLastGetCoverTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		return preferences.getLong(LAST_GET_COVER_TIME, 0);
	}

	/**
	 * Uses the same prefix-plus-key rule as setLastSyncTime; an unknown key returns 0.
	 */
	public static long getLastSyncTime(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		return preferences.getLong(LAST_SYNC_TIME + key, 0);
	}

	// 更新亮度
	public static boolean setBrightness(Context context, int brightness) {
		// -1 is the value resetSettings writes and the one buildSettingsString treats as unset.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(BRIGHTNESS, brightness);
		return editor.commit();

	}

	// 保存自定义主题
	public static boolean saveCustomTheme(Context context, ThemeBean themeBean) {

		// The name is forced to "custom" whatever themeBean.name holds; getCustomTheme depends on
		// that to tell a saved theme from an empty file.
		SharedPreferences preferences = context.getSharedPreferences(CUSTOM_THEME_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(THEME_NAME, "custom");
		editor.putInt(TEXT_COLOR, themeBean.textColor);
		editor.putInt(BG_COLOR, themeBean.bgColor);
		editor.putInt(SELECT_TEXT_COLOR, themeBean.selectTextColor);
		editor.putInt(SELECT_BG_COLOR, themeBean.selectBgColor);
		editor.putBoolean(BG_IMAGE_TILED, themeBean.bgImageTiled);
		editor.putInt(UNDER_LINE_COLOR, themeBean.underlineColor);
		editor.putBoolean(BG_USED_IMAGE, themeBean.bgUsedImage);
		editor.putString(BG_IMAGE_NAME, themeBean.bgImageName);
		editor.putFloat(SHADOW_RADIUS, themeBean.shadowRadius);
		editor.putFloat(SHADOW_DX, themeBean.shadowDx);
		editor.putFloat(SHADOW_DY, themeBean.shadowDy);
		editor.putInt(SHADOW_COLOR, themeBean.shadowColor);
		return editor.commit();
	}

	// 更新是否开启夜间模式
	public static boolean setOpenNightMode(final Context context, boolean openNightMode) {

		// Commits only OPEN_NIGHT_MODE; the isNight key is changed separately through setNight.
		Editor editor = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(OPEN_NIGHT_MODE, openNightMode);
		return editor.commit();
	}

	// 获取版本号
	public static int getVersionCode(Context context) {
		// 0 when no version has been stored yet.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getInt(VERSION_CODE, 0);
	}

	// 设置翻页方式
	public static boolean setAnimateMode(Context context, int animateMode) {
		// Any number is accepted; buildSettingsString lists it unless it is 2.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(ANIMATE_MODE, animateMode);
		return editor.commit();

	}

	// 保存数据版本
	public static boolean setDataVersion(Context context, String version) {
		// getDataVersion returns null until this has been called.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(DATA_VERSION, version);
		return editor.commit();
	}

	// 设置是否自动补封面
	public static boolean setAutoDownloadCover(Context context, boolean autoDownloadCover) {
		// CoverBuilder is updated and its cache cleared before the flag is committed, so the
		// in-memory change happens even when the commit returns false.
		CoverBuilder.setUseRealCover(autoDownloadCover);
		CoverBuilder.clearCache();
		Editor editor = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(AUTO_DOWNLOAD_COVER, autoDownloadCover);
		return editor.commit();
	}

	public static long getLastGetAnnouncementTime(Context context) {

		// Returns 0 when no announcement fetch time exists; nothing shown here writes this key.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_GET_ANNOUNCEMENT_TIME, 0);
	}

	// 更新最后获取封面时间
	public static boolean updateLastGetCoverTime(Context context) {
		// Stores the current wall-clock time in milliseconds rather than taking it from the
		// caller.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_GET_COVER_TIME, System.currentTimeMillis());
		return editor.commit();
	}

	// 更新左右边距
	public static boolean setHorizontalPadding(Context context, int padding) {

		// One value is written to both sides in a single commit, so the left and right paddings
		// cannot be saved apart.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(LEFT_PADDING, padding);
		editor.putInt(RIGHT_PADDING, padding);
		return editor.commit();

	}

	// 设置最新升级版本信息
	public static boolean setUpgradeBean(Context context, String upgradeBean) {

		// Stored as given; getUpgradeBean returns it or null.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(UPGRADEINFO, upgradeBean);
		return editor.commit();

	}

	// 更新是否保留最后一行
	public static boolean setKeepLastLine(Context context, boolean keepLastLine) {

		// Commits only KEEP_LAST_LINE, which buildSettingsString lists when true.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(KEEP_LAST_LINE, keepLastLine);
		return editor.commit();
	}

	public static boolean setShowUnderline(Context context, boolean showUnderline) {

		// Commits only SHOW_UNDERLINE, which resetSettings sets back to false.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(SHOW_UNDERLINE, showUnderline);
		return editor.commit();

	}

	/**
	 * 0 until updateLastGetRecsTime runs.
	 */
	public static long getLastGetRecsTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_GET_RECS_TIME, 0);
	}

	public static void setCoverPath(Context context, String coverPath) {

		// The commit result is dropped; callers cannot tell whether the path was saved.
		SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE);
		pref.edit().putString(COVER_PATH, coverPath).commit();
	}

	// 文件浏览最后的目录
	public static String getLastDir(Context context) {
		// Uses the literal key "last_dir" in the setting file, which no constant names.
		return context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString("last_dir", "");
	}

	public static void setLastDir(Context context, String dir) {
		// Writes the same literal key getLastDir reads; the commit result is dropped.
		SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE);
		pref.edit().putString("last_dir", dir).commit();
	}

	// 更新行间距
	public static boolean setLineSpace(Context context, int lineSpace) {

		// The value is stored as given; resetSettings writes 62.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(LINE_SPACE, lineSpace);
		return editor.commit();
	}

	// 设置是否显示书城
	public static boolean setVisibleAkBookstore(Context context, boolean visible) {

		// Commits the bookstore visibility flag that isVisibleAkBookstore reads with a default of
		// true.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(VISIBLE_AK_BOOKSTORE, visible);
		return editor.commit();

	}

	// 更新字体大小
	public static boolean setFontSize(Context context, int fontSize) {
		// Stores the raw size; buildSettingsString lists it whenever it is not 17.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(FONT_SIZE, fontSize);
		return editor.commit();
	}

	// 设置密码
	public static boolean setPassword(Context context, String password) {
		// An empty string is stored like any other value and reads back as "no password".
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(PASSWORD, password);
		return editor.commit();
	}

	// 设置是否显示游戏中心
	public static boolean setVisibleGameCenter(Context context, boolean visible) {
		// Commits the flag read by isVisibleGameCenter.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(VISIBLE_GAME_CENTER, visible);
		return editor.commit();
	}

	public static long getLastUnreadMessageTime(Context context) {
		// Returns 0 until updateLastUnreadMessageTime has stored a time.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_UNREAD_MESSAGE, 0);
	}

	// 设置屏幕方向
	public static boolean setScreenOrientation(Context context, int orientation) {
		// Any number is accepted; buildSettingsString lists it unless it is 1.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(SCREEN_ORIENTATION, orientation);
		return editor.commit();
	}

	// 设置自定义字体
	public static boolean setTtfPath(Context context, String ttfPath) {
		// Passing "" makes both buildSettingsString and readConfigure treat the custom font as
		// unset.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(TTF_PATH, ttfPath);
		return editor.commit();
	}

	// 设置是否显示相似阅读
	public static boolean setVisibleSimilarWeb(Context context, boolean visible) {
		// Commits the flag read by isVisibleSimilarWeb.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(VISIBLE_SIMILAR_WEB, visible);
		return editor.commit();
	}

	// 保存阅读体验
	public static void setReadingExperience(Context context, String json) {
		// The commit result is dropped; getReadingExperience returns "" if nothing was saved.
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		pref.edit().putString(READING_EXPERIENCE, json).commit();
	}

	public static boolean updateLastUnreadMessageTime(Context context) {
		// Records the current wall-clock time in milliseconds.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_UNREAD_MESSAGE, System.currentTimeMillis());
		return editor.commit();
	}

	// 保存简介
	public static boolean setSummary(Context context, String summary) {
		// Stored in the shared file; getSummary returns null until this runs.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(SUMMARY, summary);
		return editor.commit();
	}

	// 设置是否全屏
	public static boolean setFullScreen(Context context, boolean fullScreen) {
		// buildSettingsString lists this flag only when it is false.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(FULL_SCREEN, fullScreen);
		return editor.commit();
	}

	public static boolean updateLastGetRecsTime(Context context) {
		// Records the current wall-clock time read by getLastGetRecsTime.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_GET_RECS_TIME, System.currentTimeMillis());
		return editor.commit();
	}

	// 设置是否匹配屏幕尺寸
	public static boolean setFitScreen(Context context, boolean fitScreen) {
		// buildSettingsString lists this flag only when it is true.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(FIT_SCREEN, fitScreen);
		return editor.commit();
	}

	public static String getDataVersion(Context context) {
		// Returns null, not "", when setDataVersion has never run.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getString(DATA_VERSION, null);
	}

	// 设置是否使用音量键进行翻页
	public static boolean setUseVolumeKey(Context context, boolean useVolumeKey) {
		// buildSettingsString lists this flag only when it is false.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(USE_VOLUME_KEY, useVolumeKey);
		return editor.commit();
	}

	public static long getLastCheckUpgradeTime(Context context) {
		// 0 until updateLastCheckUpgradeTime stores a time.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_CHECK_UPGRADE_TIME, 0);
	}

	/**
	 * Builds the full reader configuration, repairing the stored theme first. "theme3" and
	 * "theme4" are replaced by the first built-in theme and saved. An empty name, as on a fresh
	 * install, resets all settings and then saves that first theme. The remaining values are read
	 * afterwards, so they see the defaults just written.
	 */
	public static ReadConfigureBean readConfigure(Context context, boolean checkTheme) {
		ReadConfigureBean readConfigureBean = new ReadConfigureBean();
		SharedPreferences settingsPreferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		readConfigureBean.currentTheme = readThemeBean(settingsPreferences);
		// The replacement is saved with saveCurrentTheme, so the next call finds the new name and
		// skips this branch.
		if ("theme3".equals(readConfigureBean.currentTheme.name)
				|| "theme4".equals(readConfigureBean.currentTheme.name)) {
			ArrayList<ThemeBean> list = ThemeBean.getAllThemes(context, true);
			if (null != list && list.size() > 0) {
				readConfigureBean.currentTheme = list.get(0);// 选中了第一个主题
				saveCurrentTheme(context, list.get(0));
			}
		}

		// If the list is null or empty, the name stays "" and the settings are still reset; the
		// later lookups then run against the reset values.
		if ("".equals(readConfigureBean.currentTheme.name)) {
			resetSettings(context, settingsPreferences);
			ArrayList<ThemeBean> list = ThemeBean.getAllThemes(context, true);
			if (null != list && list.size() > 0) {
				readConfigureBean.currentTheme = list.get(0);// 选中了第一个主题
				saveCurrentTheme(context, list.get(0));
			}
		}

		// Left, right, line space and font sizes come from the file, while top and bottom padding
		// are recomputed here from fixed 10sp and 30sp values.
		Resources resources = context.getResources();
		readConfigureBean.brightness = settingsPreferences.getInt(BRIGHTNESS, -1);
		readConfigureBean.animateMode = settingsPreferences.getInt(ANIMATE_MODE, 2);
		readConfigureBean.leftPadding = settingsPreferences.getInt(LEFT_PADDING, -1);

		// Same conversion as resetSettings: 10sp at a scaled density of 2.0 gives 20 pixels,
		// truncated by the int cast.
		readConfigureBean.topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				resources.getDisplayMetrics());

		readConfigureBean.rightPadding = settingsPreferences.getInt(RIGHT_PADDING, -1);

		readConfigureBean.bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
				resources.getDisplayMetrics());
		// Falls back to -1 only if the key is absent; after a reset it holds 62.
		readConfigureBean.lineSpace = settingsPreferences.getInt(LINE_SPACE, -1);
		readConfigureBean.keepLastLine = settingsPreferences.getBoolean(KEEP_LAST_LINE, false);

		readConfigureBean.showUnderline = settingsPreferences.getBoolean(SHOW_UNDERLINE, false);

		readConfigureBean.fullScreen = settingsPreferences.getBoolean(FULL_SCREEN, true);

		readConfigureBean.fitScreen = settingsPreferences.getBoolean(FIT_SCREEN, false);

		readConfigureBean.useVolumeKey = settingsPreferences.getBoolean(USE_VOLUME_KEY, true);

		readConfigureBean.fontSize = settingsPreferences.getInt(FONT_SIZE, -1);

		readConfigureBean.msgFontSize = settingsPreferences.getInt(MSG_FONT_SIZE, -1);
		// The fallback here is 0; after a reset the stored value is 1.
		readConfigureBean.screenOrientation = settingsPreferences.getInt(SCREEN_ORIENTATION, 0);
		readConfigureBean.ttfPath = settingsPreferences.getString(TTF_PATH, "");
		readConfigureBean.useThemeName = settingsPreferences.getString(USE_THEME_NAME, "nomal");

		// When checkTheme is set and the applied theme differs from the remembered one, the bean
		// takes the built-in theme named by USE_THEME_NAME. With THEME_NAME "night" and
		// USE_THEME_NAME "theme1", it returns theme1. Nothing is saved, and if no theme matches,
		// the current theme is kept.
		if (checkTheme && !readConfigureBean.currentTheme.name.equals(readConfigureBean.useThemeName)) {
			ArrayList<ThemeBean> list = ThemeBean.getAllThemes(context, true);
			if (null != list && list.size() > 0) {
				for (ThemeBean themeBean : list) {
					if (readConfigureBean.useThemeName.equals(themeBean.name)) {
						readConfigureBean.currentTheme = themeBean;
						break;
					}
				}
			}
		}

		// The composing defaults read here match the ones resetSettings writes: three true, three
		// false.
		SmartComposingBean smartComposingBean = new SmartComposingBean();
		smartComposingBean.setEnable(settingsPreferences.getBoolean(COMPOSING_ENABLE, true));
		smartComposingBean
				.setTwoBlankBeginParagraph(settingsPreferences.getBoolean(TWO_BLANK_BEGIN_PARAGRAPH, true));
		smartComposingBean.setDeleteBlankLine(settingsPreferences.getBoolean(DELETE_BLANK_LINE, true));
		smartComposingBean
				.setBlankLineBetweenParagraph(settingsPreferences.getBoolean(BLANK_LINE_BETWEEN_PARAGRAPH, false));
		smartComposingBean
				.setSmartParagraphAnalysis(settingsPreferences.getBoolean(SMART_PARAGRAPH_ANALYSIS, false));
		smartComposingBean.setDeleteBlankInLine(settingsPreferences.getBoolean(DELETE_BLANK_IN_LINE, false));

		readConfigureBean.smartComposingBean = smartComposingBean;

		// Both hint flags fall back to false here if absent; after resetSettings both hold true.
		readConfigureBean.showHint = settingsPreferences.getBoolean(SHOW_HINT, false);
		readConfigureBean.showSelectHint = settingsPreferences.getBoolean(SHOW_SELECT_HINT, false);

		return readConfigureBean;
	}

	// 更新最后检查升级时间
	public static boolean updateLastCheckUpgradeTime(Context context) {
		// Records the current wall-clock time in milliseconds.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_CHECK_UPGRADE_TIME, System.currentTimeMillis());
		return editor.commit();
	}

	// 设置是否显示操作提示
	public static boolean setShowHint(Context context, boolean showHint) {
		// Commits the flag that isShowHint and readConfigure read.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(SHOW_HINT, showHint);
		return editor.commit();
	}

	/**
	 * Returns 0 until updateLastBackgroundRequestTime runs.
	 */
	public static long getLastBackgroundRequestTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_BACKGROUND_REQUEST_TIME, 0);
	}

	/**
	 * Commits the flag readConfigure reads into showSelectHint.
	 */
	public static boolean setShowSelectHint(Context context, boolean showSelectHint) {
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(SHOW_SELECT_HINT, showSelectHint);
		return editor.commit();
	}

	// 保存是否为夜间模式
	public static void setNight(Context context, boolean night) {

		// The commit result is dropped, so a failed write is not reported.
		SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE);

		pref.edit().putBoolean(isNight, night).commit();

	}

	// 执行了后台请求
	public static boolean updateLastBackgroundRequestTime(Context context) {
		// Records the current wall-clock time for the first background request key.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_BACKGROUND_REQUEST_TIME, System.currentTimeMillis());
		return editor.commit();
	}

	// 设置是否同步笔记
	public static void setSynchronousNote(Context context, boolean synchronousNote) {

		// The commit result is dropped; isSynchronousNote reads true when the key is absent.
		SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE);

		pref.edit().putBoolean(isSynchronousNote, synchronousNote).commit();

	}

	// 执行了上传请求
	public static boolean updateLastUploadRequestTime(Context context) {
		// Records the current wall-clock time in milliseconds.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_UPLOAD_REQUEST_TIME, System.currentTimeMillis());
		return editor.commit();
	}

	/**
	 * 0 until updateLastUploadRequestTime runs.
	 */
	public static long getLastUploadRequestTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_UPLOAD_REQUEST_TIME, 0);
	}

	// 设置是否为测试模式
	public static void setTestMode(Context context, boolean testMode) {

		// The commit result is dropped; isTestMode reads false when the key is absent.
		SharedPreferences pref = context.getSharedPreferences(SETTING_PREFERENCES_NAME, Context.MODE_PRIVATE);

		pref.edit().putBoolean(isTestMode, testMode).commit();

	}

	/**
	 * A second timestamp kept apart from LAST_BACKGROUND_REQUEST_TIME, so each of the two can be
	 * checked against its own interval.
	 */
	public static long getLastBackgroundRequestTime2(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_BACKGROUND_REQUEST_TIME2, 0);
	}

	/**
	 * Updates only the second background timestamp.
	 */
	public static boolean updateLastBackgroundRequestTime2(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_BACKGROUND_REQUEST_TIME2, System.currentTimeMillis());
		return editor.commit();
	}

	/**
	 * 0 until updateLastUpdateSettingTime runs.
	 */
	public static long getLastUpdateSettingTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_UPDATE_SETTINGS_TIME, 0);
	}

	/**
	 * Records the current wall-clock time in milliseconds.
	 */
	public static boolean updateLastUpdateSettingTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_UPDATE_SETTINGS_TIME, System.currentTimeMillis());
		return editor.commit();
	}

	/**
	 * 0 until updateLastUploadReadRecordTime runs.
	 */
	public static long getLastUploadReadRecordTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getLong(LAST_UPLOAD_READING_RECORD_TIME, 0);
	}

	/**
	 * Records the current wall-clock time in milliseconds.
	 */
	public static boolean updateLastUploadReadRecordTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(LAST_UPLOAD_READING_RECORD_TIME, System.currentTimeMillis());
		return editor.commit();
	}

	/**
	 * Returns the raw string from setUpgradeBean, or null if it was never stored.
	 */
	public static String getUpgradeBean(Context context) {

		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return pref.getString(UPGRADEINFO, null);

	}

	/**
	 * 1.5F is returned when setAutoReadSpeed has never run.
	 */
	public static float getAutoReadSpeed(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		return preferences.getFloat(AUTO_READ_SPEED, 1.5F);
	}

	// 首次使用自动阅读时返回 true，并清除该标记
	public static boolean consumeAutoReadFirstUsed(Context context) {
		// The absent key reads as true, so the first call stores false and returns true, and later
		// calls return false. The commit result is not checked before returning true.
		SharedPreferences preferences = context.getSharedPreferences(SETTING_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		boolean first = preferences.getBoolean(AUTO_READ_FIRST_USED, true);
		if (!first) {
			return false;
		}
		Editor editor = preferences.edit();
		editor.putBoolean(AUTO_READ_FIRST_USED, false);
		editor.commit();
		return true;
	}
}
