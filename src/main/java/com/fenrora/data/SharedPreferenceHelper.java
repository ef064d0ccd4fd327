/*
 * Persists the app's small key-value state in four Android SharedPreferences files through static
 * get/save pairs. One file holds timestamps and bookkeeping, one holds reader settings and the
 * active reading theme, and the other two hold a single custom reading theme and the app theme as
 * JSON. Each save writes with a synchronous commit and returns its result. getReadConfigureBean
 * reads the settings and theme back into a ReadConfigureBean. If the theme was never stored, it
 * first writes defaults through resetReadConfigureBean, and getChangeConfigure reports which
 * settings differ from those defaults.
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
 * Holds no instance state; every method looks up its preference file by name on each call, so
 * callers need no setup and can call any method in any order with any Context of the app.
 */
public class SharedPreferenceHelper {

    /**
     * File for timestamps, version, sync and other bookkeeping values; reader settings live under
     * SETTING_PREFERENCES instead.
     */
    private static final String SHARED_PREFERENCES = "shared_preferences";
    /**
     * File for reader and app settings and for the active reading theme; it is public so other
     * classes can open the same file by name.
     */
    public static final String SETTING_PREFERENCES = "setting_preferences";
    /**
     * File for the single user-defined reading theme, kept apart so the keys it shares with the
     * active theme (theme_name, text_color and so on) do not clash.
     */
    private static final String CUSTOM_THEME_PREFERENCES = "custom_theme_preferences";
    /**
     * File for the app theme, stored as one JSON string under the key theme_name.
     */
    private static final String CUSTOM_APP_THEME_PREFERENCES = "app_theme_preferences";

    /**
     * Returns an empty string, not null, when no directory has been saved yet.
     */
    public static String getLastOpenDir(Context c)
    {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);

        return mPerferecnes.getString("last_open_dir", "");
    }

    public static boolean saveLastOpenDir(Context c, String lastOpenDir)
    {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putString("last_open_dir", lastOpenDir);
        // commit() writes to disk before returning and yields false if the write fails; that
        // result is passed back to the caller.
        return editor.commit();
    }

    /**
     * 保存存储上次清空缓存的时间
     *
     * @param c
     * @param lastClearTempTime
     * @return
     */
    public static boolean saveLastClearTempTime(Context c, long lastClearTempTime) {
        // Unlike most timestamp savers further down, this one stores the time the caller passes
        // rather than stamping the current time itself.
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putLong("last_clear_temp_time", lastClearTempTime);
        return editor.commit();
    }

    /**
     * 获取上次清空缓存的时间
     *
     * @param c
     * @return
     */
    public static long getLastClearTempTime(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 when no clear has been recorded, so a check of now minus this value sees a very
        // large gap on first run.
        return mPerferecnes.getLong("last_clear_temp_time", 0);
    }


    /**
     * 获取同步时间
     *
     * @param context
     * @param userId
     * @return
     */
    public static long getLastSyncTime(Context context, String userId) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        // The key carries the user id, so each account keeps its own time; for userId "42" the key
        // is last_sync_time_42, and a null id is concatenated as the text "null".
        return sp.getLong("last_sync_time_" + userId, 0);
    }

    /**
     * 保存上次同步时间，以用户id区分
     *
     * @param context
     * @param userId
     * @param time
     * @return
     */
    public static boolean saveLastSyncTime(Context context, String userId,
                                           long time) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Must use the same "last_sync_time_" + userId key as getLastSyncTime, or the two will not
        // meet.
        editor.putLong("last_sync_time_" + userId, time);

        return editor.commit();
    }

    /**
     * 获取版本号
     *
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        // Reads 0 when no version has been saved, which a caller can tell apart from any real
        // stored code only if real codes are never 0.
        return sp.getInt("version_code", 0);
    }

    /**
     * 保存版本号
     *
     * @param context
     * @param versionCode
     * @return
     */
    public static boolean saveVersionCode(Context context, int versionCode) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putInt("version_code", versionCode);
        return editor.commit();
    }

    /**
     * 获取上次拉取封面的时间
     *
     * @param context
     * @return
     */
    public static long getLastGetCoverTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 until saveLastGetCoverTime has run once.
        return sp.getLong("last_get_cover_time", 0);
    }

    /**
     * 获取上次拉取公告的时间
     *
     * @param context
     * @return
     */
    public static long getLastGetAnnouncementTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 when never stored; no method in this class writes last_get_announcement_time.
        return sp.getLong("last_get_announcement_time", 0);
    }

    /**
     * 存储上次拉取封面的时间
     *
     * @param context
     * @return
     */
    public static boolean saveLastGetCoverTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stamps System.currentTimeMillis() at save time, so the caller cannot pass a time; a
        // caller would compare System.currentTimeMillis() against getLastGetCoverTime to get the
        // elapsed interval.
        editor.putLong("last_get_cover_time", System.currentTimeMillis());
        return editor.commit();
    }

    /**
     * 获取上次拉取互动消息的时间
     *
     * @param context
     * @return
     */
    public static long getLastUnReadMessageTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 until saveLastUnReadMessageTime has stored a time.
        return sp.getLong("last_unread_message", 0);
    }

    /**
     * 存储上次拉取互动消息的时间
     *
     * @param context
     * @return
     */
    public static boolean saveLastUnReadMessageTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Same key as getLastUnReadMessageTime; the stored value is the wall-clock time of this
        // call.
        editor.putLong("last_unread_message", System.currentTimeMillis());
        return editor.commit();
    }

    /**
     * 获取上次拉取推荐书籍时间
     *
     * @param context
     * @return
     */
    public static long getLastRecsTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 until saveLastRecsTime has run.
        return sp.getLong("last_get_recs_time", 0);
    }

    /**
     * 存储上次拉取推荐书籍时间
     *
     * @param context
     * @return
     */
    public static boolean saveLastRecsTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stores the current time under last_get_recs_time, the key getLastRecsTime reads.
        editor.putLong("last_get_recs_time", System.currentTimeMillis());
        return editor.commit();
    }


    /**
     * 获取上次推荐书籍更新时间
     *
     * @param context
     * @return
     */
    public static String getRecUpdateTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to null rather than an empty string, so callers must check for null before
        // using the returned version.
        return sp.getString("data_version", null);
    }

    /**
     * 存储上次推荐书籍更新时间
     *
     * @param context
     * @return
     */
    public static boolean saveRecUpdateTime(Context context, String data_version) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // The value is stored as given under data_version; passing null leaves the key readable as
        // null as well.
        editor.putString("data_version", data_version);
        return editor.commit();
    }

    /**
     * 获取上次检查升级的时间
     *
     * @param context
     * @return
     */
    public static long getLastCheckUpgradeTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 until saveUpgradeTime has stored a time.
        return sp.getLong("last_check_upgrade_time", 0);
    }

    /**
     * 保存上次检查升级的时间
     *
     * @param context
     * @return
     */
    public static boolean saveUpgradeTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Writes last_check_upgrade_time, the key getLastCheckUpgradeTime reads.
        editor.putLong("last_check_upgrade_time", System.currentTimeMillis());
        return editor.commit();
    }

    /**
     * 获取上次后台请求的时间
     *
     * @param context
     * @return
     */
    public static long getLastBackgroundRequestTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 until saveBackgroundRequestTime has run; this key is separate from the one used
        // by getLastBackgroundRequestTime2.
        return sp.getLong("last_background_request_time", 0);
    }

    /**
     * 保存上次后台请求的时间
     *
     * @param context
     * @return
     */
    public static boolean saveBackgroundRequestTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putLong("last_background_request_time", System.currentTimeMillis());
        // Stamps the current time under last_background_request_time.
        return editor.commit();
    }

    /**
     * 保存上次上传的时间
     *
     * @param context
     * @return
     */
    public static boolean saveLastUploadTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stores under last_upload_request_time, which getLastUploaTime reads back.
        editor.putLong("last_upload_request_time", System.currentTimeMillis());
        return editor.commit();
    }

    /**
     * 获取上次上传的时间
     *
     * @param context
     * @return
     */
    public static long getLastUploaTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 until saveLastUploadTime has run.
        return sp.getLong("last_upload_request_time", 0);
    }

    /**
     * 获取上次后台请求时间
     *
     * @param context
     * @return
     */
    public static long getLastBackgroundRequestTime2(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads a second, independent background timestamp; updating one background time never
        // changes the other.
        return sp.getLong("last_background_request_time2", 0);
    }

    /**
     * 保存上次后台请求时间
     *
     * @param context
     * @return
     */
    public static boolean saveBackgroundRequestTime2(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stamps the current time under last_background_request_time2 only.
        editor.putLong("last_background_request_time2", System.currentTimeMillis());
        return editor.commit();
    }

    /**
     * bean.setting信息存储时间
     *
     * @param context
     * @return
     */
    public static long getLastUpdateSettingTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 until saveLastUpdateSettingTime has run.
        return sp.getLong("last_update_setting_time", 0);
    }

    /**
     * bean.setting信息存储时间
     *
     * @param context
     * @return
     */
    public static boolean saveLastUpdateSettingTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stamps the current time under last_update_setting_time.
        editor.putLong("last_update_setting_time", System.currentTimeMillis());
        return editor.commit();
    }

    /**
     * 获取上次上传阅读记录的时间
     *
     * @param context
     * @return
     */
    public static long getLastUploadReadRecordTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads 0 until saveUploadReadRecordTime has run.
        return sp.getLong("last_upload_read_record_time", 0);
    }

    /**
     * 保存上次上传阅读记录的时间
     *
     * @param context
     * @return
     */
    public static boolean saveUploadReadRecordTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putLong("last_upload_read_record_time", System.currentTimeMillis());
        // Stamps the current time under last_upload_read_record_time.
        return editor.commit();
    }

    /**
     * 获取OTA upgradebean
     *
     * @param context
     * @return
     */
    public static String getUpgradeBean(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns the raw stored JSON text or null when absent; this class never parses it.
        return sp.getString("upgradeBean", null);
    }

    /**
     * 保存OTA upgradebean
     *
     * @param context
     * @param jsonStr
     * @return
     */
    public static boolean savePreferenceUpgradeBean(Context context, String jsonStr) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        // Stores the string as given, with no check that it is valid JSON.
        editor.putString("upgradeBean", jsonStr);
        return editor.commit();
    }

    /**
     * 获取自动阅读速度
     *
     * @param c
     * @return
     */
    public static float getAutoReadSpeed(Context c) {
        // 默认1.5s
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);

        // Falls back to 1.5 when the user never changed the speed.
        return mPerferecnes.getFloat("auto_read_speed", 1.5f);
    }

    /**
     * 存储自动阅读速度
     *
     * @param c
     * @param autoReadSpeed
     * @return
     */
    public static boolean saveAutoReadSpeed(Context c, float autoReadSpeed) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putFloat("auto_read_speed", autoReadSpeed);
        return editor.commit();
    }

    /**
     * 是否是第一次使用自动阅读
     *
     * @param c
     * @return
     */
    public static boolean isFirstUseAutoRead(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Read-and-clear flag: the first call sees the default true and then writes false, so only
        // that one call returns true.
        boolean bFirst = mPerferecnes.getBoolean("auto_read_first_used", true);
        if (bFirst) {
            Editor editor = mPerferecnes.edit();
            editor.putBoolean("auto_read_first_used", false);
            // The commit result is not checked; if the write fails, a later call can return true
            // again.
            editor.commit();
        }

        return bFirst;
    }

    /**
     * 获取是否自动打开上次阅读章节
     *
     * @param c
     * @return
     */
    public static boolean getAutoOpenLastBook(Context c) {
        // 默认关
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);

        // Defaults to false when the key has never been written.
        return mPerferecnes.getBoolean("auto_open_last_book", false);
    }

    /**
     * 保存是否自动打开上次阅读章节
     *
     * @param c
     * @param autoOpen
     * @return
     */
    public static boolean saveAutoOpenLastBook(Context c, boolean autoOpen) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putBoolean("auto_open_last_book", autoOpen);
        return editor.commit();
    }

    /**
     * 获取是否开启夜间模式
     *
     * @param c
     * @return
     */
    public static boolean getOpenNightMode(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);

        // Defaults to false; this key is separate from the isNight key used by getIsAppNightMode.
        return mPerferecnes.getBoolean("open_night_mode", false);
    }

    /**
     * 设置是否开启夜间模式
     *
     * @param c
     * @param openNightMode
     * @return
     */
    public static boolean saveOpenNightMode(Context c, boolean openNightMode) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putBoolean("open_night_mode", openNightMode);
        return editor.commit();
    }

    public static String getIntenalCoverFilePath(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Returns null, not an empty string, when no path has been stored.
        return mPerferecnes.getString("cover_path", null);
    }

    public static void saveIntenalCoverFilePath(Context c, String s) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // The commit result is discarded, so the caller cannot learn whether the path was written.
        mPerferecnes.edit().putString("cover_path", s).commit();
    }

    /**
     * 获取是否从网络获取封面
     *
     * @param c
     * @return
     */
    public static boolean getAutoDownloadCover(Context c) {

        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);

        // Defaults to false; getChangeConfigure reports this key only when it is true.
        return mPerferecnes.getBoolean("auto_download_cover", false);
    }

    /**
     * 保存是否从网络获取封面
     *
     * @param c
     * @param autoDownload
     * @return
     */
    public static boolean saveAutoDownloadCover(Context c, boolean autoDownload) {
        // CoverBuilder's in-memory flag is switched and its cache cleared before the preference is
        // committed, so already-built covers are rebuilt under the new setting even if the commit
        // then fails.
        CoverBuilder.setUseRealCover(autoDownload);
        CoverBuilder.clearCache();
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putBoolean("auto_download_cover", autoDownload);
        return editor.commit();
    }

    /**
     * 获取锁密码
     */
    public static String getPassword(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string when no password has been saved; getChangeConfigure treats the
        // empty string as unset.
        return mPerferecnes.getString("password", "");
    }

    /**
     * 保存锁密码
     *
     * @param c
     * @param password
     * @return
     */
    public static boolean savePassword(Context c, String password) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);

        Editor editor = mPerferecnes.edit();
        // The password is stored as passed, as a plain string value.
        editor.putString("password", password);
        return editor.commit();
    }

    /**
     * 保存亮度
     *
     * @param c
     * @param brightness
     * @return
     */
    public static boolean saveBrightness(Context c, int brightness) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);

        Editor editor = mPerferecnes.edit();
        // getReadConfigureBean reads brightness with -1 as its default, and getChangeConfigure
        // treats -1 as unchanged.
        editor.putInt("brightness", brightness);
        return editor.commit();
    }

    /**
     * 保存动画模式
     *
     * @param c
     * @param animateMode
     * @return
     */
    public static boolean saveAnimateMode(Context c, int animateMode) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // getReadConfigureBean defaults this to 2 and getChangeConfigure reports it only when it
        // is not 2.
        editor.putInt("animate_mode", animateMode);
        return editor.commit();
    }

    /**
     * 保存左右内边距
     *
     * @param c
     * @param leftRightPadding
     * @return
     */
    public static boolean saveLeftRightPadding(Context c, int leftRightPadding) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // One value is written to both the left and right keys, so the two margins always match
        // after this call; for example 45 sets left_padding and right_padding to 45.
        editor.putInt("left_padding", leftRightPadding);
        editor.putInt("right_padding", leftRightPadding);
        return editor.commit();
    }

    /**
     * 保存行间距
     *
     * @param c
     * @param linesPadding
     * @return
     */
    public static boolean saveLinesPadding(Context c, int linesPadding) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // Stored under line_space, the key getReadConfigureBean and resetReadConfigureBean use.
        editor.putInt("line_space", linesPadding);
        return editor.commit();
    }

    /**
     * 保持最后一行一直可见
     *
     * @param c
     * @param keepLastLine
     * @return
     */
    public static boolean saveKeepLastLine(Context c, boolean keepLastLine) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // Stored under keep_last_line, read back by getReadConfigureBean with false as its
        // default.
        editor.putBoolean("keep_last_line", keepLastLine);
        return editor.commit();
    }

    /**
     * 是否显示默认书城
     *
     * @param c
     * @param visAkBookstore
     * @return
     */
    public static boolean saveVisAkBookstore(Context c, boolean visAkBookstore) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putBoolean("visible_ak_bookstore", visAkBookstore);
        // Stored under visible_ak_bookstore, which getVisAkBookstore reads.
        return editor.commit();
    }

    /**
     * 是否显示默认书城
     *
     * @param c
     * @return
     */
    public static boolean getVisAkBookstore(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true, so the entry is shown until the user turns it off.
        return mPerferecnes.getBoolean("visible_ak_bookstore", true);
    }

    /**
     * 是否显示游戏中心
     *
     * @param c
     * @param visGameCenter
     * @return
     */
    public static boolean saveVisGameCenter(Context c, boolean visGameCenter) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putBoolean("visible_game_center", visGameCenter);
        // Stored under visible_game_center, which getVisGameCenter reads.
        return editor.commit();
    }

    /**
     * 是否显示游戏中心
     *
     * @param c
     * @return
     */
    public static boolean getVisGameCenter(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true when never set.
        return mPerferecnes.getBoolean("visible_game_center", true);
    }

    /**
     * 是否显示同人小说
     *
     * @param c
     * @param visSimilarWeb
     * @return
     */
    public static boolean saveVisSimilarWeb(Context c, boolean visSimilarWeb) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putBoolean("visible_similar_web", visSimilarWeb);
        // Stored under visible_similar_web, which getVisSimilarWeb reads.
        return editor.commit();
    }

    /**
     * 是否显示同人小说
     *
     * @param c
     * @return
     */
    public static boolean getVisSimilarWeb(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true when never set.
        return mPerferecnes.getBoolean("visible_similar_web", true);
    }

    /**
     * 显示划线
     *
     * @param c
     * @param showUnderline
     * @return
     */
    public static boolean saveShowUnderline(Context c, boolean showUnderline) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // Read back by getReadConfigureBean; getChangeConfigure reports it only when true.
        editor.putBoolean("show_underline", showUnderline);
        return editor.commit();
    }

    /**
     * 全屏
     *
     * @param c
     * @param fullScreen
     * @return
     */
    public static boolean saveFullScreen(Context c, boolean fullScreen) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // resetReadConfigureBean writes true here, and getChangeConfigure reports the value only
        // when it is false.
        editor.putBoolean("full_screen", fullScreen);
        return editor.commit();
    }

    /**
     * 适应屏幕
     *
     * @param c
     * @param fitScreen
     * @return
     */
    public static boolean saveFitScreen(Context c, boolean fitScreen) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // resetReadConfigureBean writes false here, and getChangeConfigure reports the value only
        // when it is true.
        editor.putBoolean("fit_screen", fitScreen);
        return editor.commit();
    }

    /**
     * 音量键控制翻页
     *
     * @param c
     * @param useVolumeKey
     * @return
     */
    public static boolean saveUseVolumeKey(Context c, boolean useVolumeKey) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // resetReadConfigureBean writes true here, and getChangeConfigure reports the value only
        // when it is false.
        editor.putBoolean("use_volume_key", useVolumeKey);
        return editor.commit();
    }

    /**
     * 保存字体大小
     *
     * @param c
     * @param fontSize
     * @return
     */
    public static boolean saveFontSize(Context c, int fontSize) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // resetReadConfigureBean writes 17, and getChangeConfigure reports any other size.
        editor.putInt("font_size", fontSize);
        return editor.commit();
    }

    /**
     * screenOrientation
     *
     * @param c
     * @param screenOrientation
     * @return
     */
    public static boolean saveScreenOrientation(Context c,
                                                int screenOrientation) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // resetReadConfigureBean writes 1, and getChangeConfigure reports any other value.
        editor.putInt("screen_orientation", screenOrientation);
        return editor.commit();
    }

    /**
     * 字体路径
     *
     * @param c
     * @param ttfPath
     * @return
     */
    public static boolean saveFontTTFPath(Context c, String ttfPath) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // An empty path means no custom font; getChangeConfigure skips the key when the path is
        // empty.
        editor.putString("ttf_path", ttfPath);
        return editor.commit();
    }

    /**
     * 字体路径
     *
     * @param c
     * @return
     */
    public static String getFontTTFPath(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no font path has been stored.
        return mPerferecnes.getString("ttf_path", "");
    }

    /**
     * 重置阅读配置
     *
     * @param c
     */
    public static void resetReadConfigureBean(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Writes all default reader values first; the theme keys are not touched by that overload,
        // so the theme is stored separately below.
        SharedPreferenceHelper.resetReadConfigureBean(c, mPerferecnes);

        // The first theme from ThemeBean.getAllThemes becomes the default; if the list is null or
        // empty, the old theme keys stay as they were.
        ArrayList<ThemeBean> themeList = ThemeBean.getAllThemes(c, true);
        if (themeList != null && themeList.size() > 0) {
            ThemeBean themeBean = themeList.get(0);
            saveThemeBean(c, themeBean);
        }
    }

    /**
     * 保存主题
     *
     * @param c
     * @param themeBean
     * @return
     */

    @SuppressLint("CommitPrefEdits")
    public static boolean saveThemeBean(Context c, ThemeBean themeBean) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // The commit happens inside the Editor overload, so this returns that overload's commit
        // result.
        return saveThemeBean(editor, themeBean);
    }

    /**
     * 通过 xml 获取当前主题
     *
     * @param c
     * @return
     */
    public static ThemeBean getCurrentThemeBean(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Delegates to the SharedPreferences overload so getReadConfigureBean can reuse the file
        // it already opened.
        return getCurrentThemeBean(mPerferecnes);
    }

    /**
     * Builds a new ThemeBean from the active-theme keys in the given file; an empty name means no
     * theme was ever saved.
     */
    public static ThemeBean getCurrentThemeBean(SharedPreferences mPerferecnes) {

        ThemeBean themeBean = new ThemeBean();
        themeBean.name = mPerferecnes.getString("theme_name", "");
        // Absent colors come back as -1 and absent shadow values as -1, so callers cannot tell
        // these apart from a stored -1.
        themeBean.textColor = mPerferecnes.getInt("text_color", -1);
        themeBean.bgColor = mPerferecnes.getInt("bg_color", -1);
        themeBean.selectTextColor = mPerferecnes.getInt("select_text_color", -1);
        themeBean.selectBgColor = mPerferecnes.getInt("select_bg_color", -1);
        // Both image flags default to true when the keys are absent.
        themeBean.bgImageTiled = mPerferecnes.getBoolean("bg_Image_tiled", true);
        themeBean.underlineColor = mPerferecnes.getInt("under_line_color", -1);
        themeBean.bgUsedImage = mPerferecnes.getBoolean("bg_used_image", true);
        themeBean.bgImageName = mPerferecnes.getString("bg_image_name", "");

        themeBean.shadowRadius = mPerferecnes.getFloat("shadow_radius", -1);
        themeBean.shadowDx = mPerferecnes.getFloat("shadow_dx", -1);
        themeBean.shadowDy = mPerferecnes.getFloat("shadow_dy", -1);
        themeBean.shadowColor = mPerferecnes.getInt("shadow_color", -1);

        return themeBean;
    }

    /**
     * 获取当前的APP主题
     *
     * @param context
     * @return
     */
    public static NewTheme getCurrentTheme(Context context) {
        NewTheme theme;
        SharedPreferences mPerferecnes = context.getSharedPreferences(
                CUSTOM_APP_THEME_PREFERENCES, Context.MODE_PRIVATE);
        // Reads a JSON string; the key name matches the reading-theme key but lives in a different
        // file, so the two never overwrite each other.
        String json = mPerferecnes.getString("theme_name", null);
        // Yields null when nothing is stored or the JSON cannot be parsed.
        theme = parseTheme(json);
        return theme;
    }

    /**
     * 解析APP主题的 JSON 串，为空或解析失败时返回 null
     *
     * @param json
     * @return
     */
    public static NewTheme parseTheme(String json) {
        NewTheme theme = null;
        // TextUtils.isEmpty is true for both null and "", so either input returns null without
        // parsing.
        if (!TextUtils.isEmpty(json)) {
            theme = new NewTheme();
            try {
                JSONObject obj = new JSONObject(json);
                // optInt and optString never throw on missing fields: id becomes 0 and each
                // missing string becomes "". For example, {"id":3,"name":"x"} gives id 3, name
                // "x", colorA "", colorB "".
                theme.id = obj.optInt("id");
                theme.name = obj.optString("name");
                String colorA = obj.optString("colorA");
                String colorB = obj.optString("colorB");
                theme.colorA = colorA;
                theme.colorB = colorB;
            } catch (JSONException e) {
                // Malformed JSON such as "abc" lands here; the half-built theme is dropped so the
                // method returns null rather than partial data.
                e.printStackTrace();
                theme = null;
            }
        }
        return theme;
    }

    /**
     * 保存当前的主题
     *
     * @param theme
     * @param context
     */
    public static void saveNewTheme(NewTheme theme, Context context) {
        SharedPreferences mPerferecnes = context.getSharedPreferences(
                CUSTOM_APP_THEME_PREFERENCES, Context.MODE_PRIVATE);
        // Gson serializes the theme; parseTheme later reads only the id, name, colorA and colorB
        // fields back out. The commit result is discarded.
        mPerferecnes.edit().putString("theme_name", new Gson().toJson(theme)).commit();
    }

    /**
     * Writes every active-theme key on the caller's editor and commits, so any other edits already
     * pending on that editor are committed too.
     */
    public static boolean saveThemeBean(Editor editor, ThemeBean themeBean) {
        // A theme named "night" does not overwrite use_theme_name, so the last day theme stays
        // recorded; getReadConfigureBean with noNight uses it to switch back.
        if (!"night".equals(themeBean.name)) {
            editor.putString("use_theme_name", themeBean.name);// 如果不是夜间模式则更新使用的主题名
        }
        editor.putString("theme_name", themeBean.name);
        editor.putInt("text_color", themeBean.textColor);
        editor.putInt("bg_color", themeBean.bgColor);
        editor.putInt("select_text_color", themeBean.selectTextColor);
        editor.putInt("select_bg_color", themeBean.selectBgColor);
        editor.putBoolean("bg_Image_tiled", themeBean.bgImageTiled);
        editor.putInt("under_line_color", themeBean.underlineColor);
        editor.putBoolean("bg_used_image", themeBean.bgUsedImage);
        editor.putString("bg_image_name", themeBean.bgImageName);

        editor.putFloat("shadow_radius", themeBean.shadowRadius);
        editor.putFloat("shadow_dx", themeBean.shadowDx);
        editor.putFloat("shadow_dy", themeBean.shadowDy);
        editor.putInt("shadow_color", themeBean.shadowColor);

        // One commit writes every theme key at once, so a reader never sees a half-written theme
        // from this call.
        return editor.commit();
    }

    /**
     * 保存智能排版信息
     *
     * @param c
     * @param smartComposingBean
     * @return
     */
    public static boolean saveSmartComposingBean(Context c,
                                                 SmartComposingBean smartComposingBean) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // The Editor overload does the writes and the commit.
        return saveSmartComposingBean(editor, smartComposingBean);
    }

    /**
     * 保存智能排版信息
     *
     * @param editor
     * @param smartComposingBean
     * @return
     */
    public static boolean saveSmartComposingBean(Editor editor,
                                                 SmartComposingBean smartComposingBean) {
        // These key names must match the ones getReadConfigureBean reads and
        // resetReadConfigureBean writes.
        editor.putBoolean("composing_enable", smartComposingBean.composingEnable);
        editor.putBoolean("two_blank_begin_paragraph",
                smartComposingBean.twoBlankBeginParagraph);
        editor.putBoolean("delete_blank_line", smartComposingBean.deleteBlankLine);
        editor.putBoolean("blank_line_between_paragraph",
                smartComposingBean.blankLineBetweenParagraph);
        editor.putBoolean("smart_paragraph_analysis",
                smartComposingBean.smartParagraphAnalysis);

        editor.putBoolean("delete_blank_in_line",
                smartComposingBean.deleteBlankInLine);
        // Commits on the caller's editor, which also writes any edits already pending on it.
        return editor.commit();
    }

    /**
     * 获取阅读配置信息
     *
     * @param c
     * @return
     */
    public static ReadConfigureBean getReadConfigureBean(Context c, boolean noNight) {
        // Assembles a fresh bean on each call; nothing is cached between calls.
        ReadConfigureBean readConfigureBean = new ReadConfigureBean();

        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Loads the active theme first, because each of the next branches decides from its name.
        readConfigureBean.currentTheme = getCurrentThemeBean(mPerferecnes);
        // A stored theme named theme3 or theme4 is replaced by the first available theme, and that
        // replacement is also persisted.
        if ("theme3".equals(readConfigureBean.currentTheme.name)
                || "theme4".equals(readConfigureBean.currentTheme.name)) {
            ArrayList<ThemeBean> themeList = ThemeBean.getAllThemes(c, true);
            if (themeList != null && themeList.size() > 0) {
                ThemeBean themeBean = themeList.get(0);
                readConfigureBean.currentTheme = themeList.get(0);
                // Saving here means the next load finds the replacement name and skips this
                // branch.
                saveThemeBean(c, themeBean);
            }
        }
        // An empty name means the settings file was never initialized, so defaults are written
        // before any value is read.
        if ("".equals(readConfigureBean.currentTheme.name)) {// 没有值
            // Commit is synchronous and updates the same SharedPreferences object, so every read
            // below already sees the reset values.
            resetReadConfigureBean(c, mPerferecnes);
            ArrayList<ThemeBean> themeList = ThemeBean.getAllThemes(c, true);
            // If no themes are available, currentTheme stays as the empty-named bean read above.
            if (themeList != null && themeList.size() > 0) {
                ThemeBean themeBean = themeList.get(0);
                readConfigureBean.currentTheme = themeList.get(0);
                saveThemeBean(c, themeBean);
            }
        }

        Resources r = c.getResources();
        readConfigureBean.brightness = mPerferecnes.getInt("brightness", -1);
        // Falls back to 2 only if the key is absent, which after a reset it is not.
        readConfigureBean.animateMode = mPerferecnes.getInt("animate_mode", 2);

        // -1 comes back only when the key was never written.
        readConfigureBean.leftPadding = mPerferecnes.getInt("left_padding", -1);
        // Top padding is derived from 10 sp each time rather than read from preferences. For
        // example, at a scaled density of 2.0 it is 20 px, and the int cast drops any fraction.
        readConfigureBean.topPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 10, r.getDisplayMetrics());

        readConfigureBean.rightPadding = mPerferecnes.getInt("right_padding",
                -1);
        // Bottom padding is likewise derived from 30 sp each time, for example 60 px at a scaled
        // density of 2.0.
        readConfigureBean.bottomPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 30, r.getDisplayMetrics());

        // Reads -1 if line_space was never written.
        readConfigureBean.lineSpace = mPerferecnes.getInt("line_space", -1);

        readConfigureBean.keepLastLine = mPerferecnes.getBoolean(
                "keep_last_line", false);

        readConfigureBean.showUnderline = mPerferecnes.getBoolean(
                "show_underline", false);

        // The defaults here apply only to absent keys; after a reset the stored values win
        // (full_screen true, fit_screen false, use_volume_key true).
        readConfigureBean.fullScreen = mPerferecnes.getBoolean("full_screen",
                false);
        readConfigureBean.fitScreen = mPerferecnes.getBoolean("fit_screen", true);
        readConfigureBean.useVolumeKey = mPerferecnes.getBoolean(
                "use_volume_key", false);

        // Reads -1 if the key is absent; after a reset the stored values are 17 and 10.
        readConfigureBean.fontSize = mPerferecnes.getInt("font_size", -1);
        readConfigureBean.msgFontSize = mPerferecnes.getInt("msg_font_size", -1);

        // Reads 0 only if the key is absent; a reset stores 1.
        readConfigureBean.screenOrientation = mPerferecnes.getInt(
                "screen_orientation", 0);

        readConfigureBean.ttfPath = mPerferecnes.getString("ttf_path", "");

        // The default "nomal" matches what resetReadConfigureBean writes and what
        // getChangeConfigure compares against.
        readConfigureBean.useThemeName = mPerferecnes.getString(
                "use_theme_name", "nomal");

        // With noNight set, a night theme (or any theme other than the remembered day theme) is
        // swapped for the theme named by use_theme_name. For example, current "night" with
        // use_theme_name "theme1" becomes theme1.
        if (noNight && !readConfigureBean.currentTheme.name
                .equals(readConfigureBean.useThemeName)) {
            ArrayList<ThemeBean> themeList = ThemeBean.getAllThemes(c, true);
            if (themeList != null && themeList.size() > 0) {
                // The first theme whose name matches is used; if none matches, the current theme
                // is kept, and this swap is never written back.
                for (ThemeBean themeBean : themeList) {
                    if (readConfigureBean.useThemeName.equals(themeBean.name)) {
                        readConfigureBean.currentTheme = themeBean;
                        break;
                    }
                }
            }
        }

        // Each getBoolean default here matches what resetReadConfigureBean writes for the same
        // key.
        SmartComposingBean smartComposingBean = new SmartComposingBean();
        smartComposingBean.setEnable(mPerferecnes.getBoolean("composing_enable", true));
        smartComposingBean.setTwoBlankBeginParagraph(mPerferecnes.getBoolean(
                "two_blank_begin_paragraph", true));
        smartComposingBean.setDeleteBlankLine(mPerferecnes.getBoolean(
                "delete_blank_line", true));
        smartComposingBean.setBlankLineBetweenParagraph(mPerferecnes
                .getBoolean("blank_line_between_paragraph", false));
        smartComposingBean.setSmartParagraphAnalysis(mPerferecnes
                .getBoolean("smart_paragraph_analysis", false));

        smartComposingBean.setDeleteBlankInLine(mPerferecnes.getBoolean(
                "delete_blank_in_line", false));

        readConfigureBean.smartComposingBean = smartComposingBean;

        // Defaults to false only if absent; resetReadConfigureBean stores true for both hint keys.
        readConfigureBean.showHint = mPerferecnes.getBoolean("show_hint", false);
        readConfigureBean.showSelectHint = mPerferecnes.getBoolean(
                "show_select_hint", false);
        return readConfigureBean;
    }

    /**
     * 重置阅读配置
     *
     * @param c
     * @param mPerferecnes
     * @return
     */
    public static boolean resetReadConfigureBean(Context c,
                                                 SharedPreferences mPerferecnes) {
        // Writes default reader values on one editor and commits once; theme keys are left alone,
        // so callers store a theme afterwards.
        Resources r = c.getResources();
        Editor editor = mPerferecnes.edit();

        editor.putInt("brightness", -1);
        editor.putInt("animate_mode", 2);

        // Left and right padding are 30 sp converted to pixels with the current display metrics.
        // For example, 30 sp at a scaled density of 3.0 gives 90.
        editor.putInt(
                "left_padding",
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
                        r.getDisplayMetrics()));
        editor.putInt(
                "top_padding",
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                        r.getDisplayMetrics()));
        editor.putInt(
                "right_padding",
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
                        r.getDisplayMetrics()));
        editor.putInt("bottom_padding",
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        30, r.getDisplayMetrics()));

        // The remaining values are fixed defaults, and getChangeConfigure compares against the
        // same values to decide what counts as changed.
        editor.putInt("line_space", 62);
        editor.putBoolean("keep_last_line", false);
        editor.putBoolean("show_underline", false);
        editor.putBoolean("full_screen", true);
        editor.putBoolean("fit_screen", false);
        editor.putBoolean("use_volume_key", true);
        editor.putInt("font_size", 17);
        editor.putInt("msg_font_size", 10);
        editor.putInt("screen_orientation", 1);
        editor.putString("ttf_path", "");
        // Resets the remembered day theme too, so a later noNight swap looks for the theme named
        // "nomal".
        editor.putString("use_theme_name", "nomal");

        editor.putBoolean("composing_enable", true);
        editor.putBoolean("two_blank_begin_paragraph", true);
        editor.putBoolean("delete_blank_line", true);
        editor.putBoolean("blank_line_between_paragraph", false);
        editor.putBoolean("smart_paragraph_analysis", false);

        editor.putBoolean("delete_blank_in_line", false);

        editor.putBoolean("show_hint", true);
        editor.putBoolean("show_select_hint", true);
        // Returns the commit result; getReadConfigureBean ignores it, while
        // resetReadConfigureBean(Context) discards it.
        return editor.commit();
    }

    /**
     * 通过 xml 获取自定义主题
     *
     * @param c
     * @return
     */
    public static ThemeBean getCustomThemeBean(Context c) {
        // Reads from the custom-theme file, so these keys are independent of the active theme in
        // SETTING_PREFERENCES.
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                CUSTOM_THEME_PREFERENCES, Context.MODE_PRIVATE);

        ThemeBean themeBean = new ThemeBean();
        themeBean.name = mPerferecnes.getString("theme_name", "");
        themeBean.textColor = mPerferecnes.getInt("text_color", -1);
        themeBean.bgColor = mPerferecnes.getInt("bg_color", -1);
        themeBean.selectTextColor = mPerferecnes.getInt("select_text_color", -1);
        themeBean.selectBgColor = mPerferecnes.getInt("select_bg_color", -1);
        themeBean.bgImageTiled = mPerferecnes.getBoolean("bg_Image_tiled", true);
        themeBean.underlineColor = mPerferecnes.getInt("under_line_color", -1);
        themeBean.bgUsedImage = mPerferecnes.getBoolean("bg_used_image", true);
        themeBean.bgImageName = mPerferecnes.getString("bg_image_name", "");
        themeBean.shadowRadius = mPerferecnes.getFloat("shadow_radius", -1);
        themeBean.shadowDx = mPerferecnes.getFloat("shadow_dx", -1);
        themeBean.shadowDy = mPerferecnes.getFloat("shadow_dy", -1);
        themeBean.shadowColor = mPerferecnes.getInt("shadow_color", -1);

        // An empty or absent name means no custom theme was saved, and the caller gets null
        // instead of a bean full of -1 defaults.
        if (TextUtils.isEmpty(themeBean.name)) {
            themeBean = null;
        }
        return themeBean;
    }

    /**
     * 保存自定义主题
     *
     * @param c
     * @param themeBean
     * @return
     */
    public static boolean saveCustomThemeBean(Context c, ThemeBean themeBean) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                CUSTOM_THEME_PREFERENCES, Context.MODE_PRIVATE);

        Editor editor = mPerferecnes.edit();

        // The name is always stored as "custom" whatever themeBean.name holds, so after one save
        // getCustomThemeBean returns a non-null bean named "custom".
        editor.putString("theme_name", "custom");
        editor.putInt("text_color", themeBean.textColor);
        editor.putInt("bg_color", themeBean.bgColor);
        editor.putInt("select_text_color", themeBean.selectTextColor);
        editor.putInt("select_bg_color", themeBean.selectBgColor);
        editor.putBoolean("bg_Image_tiled", themeBean.bgImageTiled);
        editor.putInt("under_line_color", themeBean.underlineColor);
        editor.putBoolean("bg_used_image", themeBean.bgUsedImage);
        editor.putString("bg_image_name", themeBean.bgImageName);

        editor.putFloat("shadow_radius", themeBean.shadowRadius);
        editor.putFloat("shadow_dx", themeBean.shadowDx);
        editor.putFloat("shadow_dy", themeBean.shadowDy);
        editor.putInt("shadow_color", themeBean.shadowColor);

        // All custom-theme keys are written in one commit.
        return editor.commit();
    }

    /**
     * 获取是否显示提示
     *
     * @param c
     * @return
     */
    public static boolean getShowHint(Context c) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true here, while getReadConfigureBean reads the same key with false as its
        // default.
        return mPerferecnes.getBoolean("show_hint", true);
    }

    /**
     * 设置显示提示
     *
     * @param c
     * @param showHint
     * @return
     */
    public static boolean saveShowHint(Context c, boolean showHint) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // Stored under show_hint, the key getReadConfigureBean and getShowHint both read.
        editor.putBoolean("show_hint", showHint);
        return editor.commit();
    }

    /**
     * 设置点击显示选择中提示
     *
     * @param c
     * @param showSelectHint
     * @return
     */
    public static boolean saveShowSelectHint(Context c, boolean showSelectHint) {
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // Stored under show_select_hint, which getReadConfigureBean reads.
        editor.putBoolean("show_select_hint", showSelectHint);
        return editor.commit();
    }

    /**
     * 获取改变的配置数据
     *
     * @param c
     * @return
     */
    public static String getChangeConfigure(Context c) {
        // Collects "key=value;" pairs only for settings that differ from the values
        // resetReadConfigureBean writes. Line space, paddings, hints and theme colors are never
        // included.
        StringBuffer changeSetString = new StringBuffer();
        SharedPreferences mPerferecnes = c.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        int temp = 0;
        String str = null;
        // Boolean settings whose default is false are listed only when true, so the written value
        // is always the literal true.
        if (mPerferecnes.getBoolean("auto_open_last_book", false)) {
            changeSetString.append("auto_open_last_book");
            changeSetString.append("=");
            changeSetString.append(true);
            changeSetString.append(";");
        }
        if (mPerferecnes.getBoolean("auto_download_cover", false)) {
            changeSetString.append("auto_download_cover");
            changeSetString.append("=");
            changeSetString.append(true);
            changeSetString.append(";");
        }
        // The password is appended as stored whenever it is non-empty.
        str = mPerferecnes.getString("password", "");
        if (!str.equals("")) {
            changeSetString.append("password");
            changeSetString.append("=");
            changeSetString.append(str);
            changeSetString.append(";");
        }

        // -1 is the unset brightness, so only a stored level is reported.
        temp = mPerferecnes.getInt("brightness", -1);
        if (-1 != temp) {
            changeSetString.append("brightness");
            changeSetString.append("=");
            changeSetString.append(temp);
            changeSetString.append(";");
        }

        // 2 is the value a reset writes, so any other animation mode is listed.
        temp = mPerferecnes.getInt("animate_mode", 2);
        if (temp != 2) {
            changeSetString.append("animate_mode");
            changeSetString.append("=");
            changeSetString.append(temp);
            changeSetString.append(";");
        }

        if (mPerferecnes.getBoolean("keep_last_line", false)) {
            changeSetString.append("keep_last_line");
            changeSetString.append("=");
            changeSetString.append(true);
            changeSetString.append(";");
        }
        if (mPerferecnes.getBoolean("show_underline", false)) {
            changeSetString.append("show_underline");
            changeSetString.append("=");
            changeSetString.append(true);
            changeSetString.append(";");
        }
        // For settings whose reset value is true, only false is reported, and the literal false is
        // appended.
        if (true != mPerferecnes.getBoolean("full_screen", true)) {
            changeSetString.append("full_screen");
            changeSetString.append("=");
            changeSetString.append(false);
            changeSetString.append(";");
        }
        if (mPerferecnes.getBoolean("fit_screen", false)) {
            changeSetString.append("fit_screen");
            changeSetString.append("=");
            changeSetString.append(true);
            changeSetString.append(";");
        }
        if (true != mPerferecnes.getBoolean("use_volume_key", true)) {
            changeSetString.append("use_volume_key");
            changeSetString.append("=");
            changeSetString.append(false);
            changeSetString.append(";");
        }

        // The default passed to getInt matches the reset value, so an absent key and a reset key
        // both count as unchanged.
        temp = mPerferecnes.getInt("font_size", 17);
        if (17 != temp) {
            changeSetString.append("font_size");
            changeSetString.append("=");
            changeSetString.append(temp);
            changeSetString.append(";");
        }
        temp = mPerferecnes.getInt("msg_font_size", 10);
        if (10 != temp) {
            changeSetString.append("msg_font_size");
            changeSetString.append("=");
            changeSetString.append(temp);
            changeSetString.append(";");
        }

        temp = mPerferecnes.getInt("screen_orientation", 1);
        if (1 != temp) {
            changeSetString.append("screen_orientation");
            changeSetString.append("=");
            changeSetString.append(temp);
            changeSetString.append(";");
        }

        // The path is read a second time to append it; an empty path is skipped.
        if (!TextUtils.isEmpty(mPerferecnes.getString("ttf_path", ""))) {
            changeSetString.append("ttf_path");
            changeSetString.append("=");
            changeSetString.append(mPerferecnes.getString("ttf_path", ""));
            changeSetString.append(";");
        }

        // Only a remembered day theme other than "nomal" is reported.
        String themeName = mPerferecnes.getString("use_theme_name", "nomal");
        if (!themeName.equals("nomal")) {
            changeSetString.append("use_theme_name");
            changeSetString.append("=");
            changeSetString.append(themeName);
            changeSetString.append(";");
        }

        // Smart-composing flags follow the same rule: a default-true flag is reported only as
        // false, and a default-false flag only as true.
        if (true != mPerferecnes.getBoolean("composing_enable", true)) {
            changeSetString.append("composing_enable");
            changeSetString.append("=");
            changeSetString.append(false);
            changeSetString.append(";");
        }

        if (true != mPerferecnes
                .getBoolean("two_blank_begin_paragraph", true)) {
            changeSetString.append("two_blank_begin_paragraph");
            changeSetString.append("=");
            changeSetString.append(false);
            changeSetString.append(";");
        }

        if (true != mPerferecnes.getBoolean("delete_blank_line", true)) {
            changeSetString.append("delete_blank_line");
            changeSetString.append("=");
            changeSetString.append(false);
            changeSetString.append(";");
        }

        if (mPerferecnes.getBoolean("blank_line_between_paragraph", false)) {
            changeSetString.append("blank_line_between_paragraph");
            changeSetString.append("=");
            changeSetString.append(true);
            changeSetString.append(";");
        }

        if (mPerferecnes.getBoolean("smart_paragraph_analysis", false)) {
            changeSetString.append("smart_paragraph_analysis");
            changeSetString.append("=");
            changeSetString.append(true);
            changeSetString.append(";");
        }

        if (mPerferecnes.getBoolean("delete_blank_in_line", false)) {
            changeSetString.append("delete_blank_in_line");
            changeSetString.append("=");
            changeSetString.append(true);
            changeSetString.append(";");
        }
        // Pairs appear in the order of the checks above, with no escaping. For example,
        // use_volume_key false and font_size 20 give "use_volume_key=false;font_size=20;", and
        // all-default settings give "".
        return changeSetString.toString();
    }

    /**
     * 获取上次的通知id
     *
     * @return
     */
    public static String getlastAnnouncementId(Activity mContext) {
        SharedPreferences mPerferecnes = mContext.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string when no announcement id has been stored.
        return mPerferecnes.getString("last_announcement_id", "");

    }

    /**
     * Stores the id in the settings file, next to the value getlastAnnouncementId reads.
     */
    public static boolean setlastAnnouncementId(Activity mContext, String id) {
        SharedPreferences mPerferecnes = mContext.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        editor.putString("last_announcement_id", id);
        return editor.commit();
    }

    public static void setReadingExperienceData(Context activity, String value) {
        SharedPreferences mPerferecnes = activity.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Stored in the bookkeeping file; the commit result is discarded.
        mPerferecnes.edit().putString("reading_experience", value).commit();
    }

    public static String getReadingExperienceData(Context activity) {
        SharedPreferences mPerferecnes = activity.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been stored.
        return mPerferecnes.getString("reading_experience", "");
    }

    public static boolean getIsAppNightMode(Context activity) {
        SharedPreferences mPerferecnes = activity.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // The key isNight is separate from open_night_mode, so the app-wide flag and the reader
        // night setting can differ.
        return mPerferecnes.getBoolean("isNight", false);
    }

    public static void saveIsAppNightMode(Context activity, boolean value) {
        SharedPreferences mPerferecnes = activity.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // The commit result is discarded.
        mPerferecnes.edit().putBoolean("isNight", value).commit();
    }

    public static boolean getAutoSynchronousNote(Context application) {
        SharedPreferences mPerferecnes = application.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true, so note syncing is on until it is switched off.
        return mPerferecnes.getBoolean("isSynchronousNote", true);
    }

    public static void saveAutoSynchronousNote(Context activity, boolean value) {
        SharedPreferences mPerferecnes = activity.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Stored under isSynchronousNote; the commit result is discarded.
        mPerferecnes.edit().putBoolean("isSynchronousNote", value).commit();
    }

    /**
     * 保存Summary
     *
     * @param c
     * @param lastSummary
     * @return
     */
    public static boolean saveSummary(Context c, String lastSummary) {
        SharedPreferences mPerferecnes = c
                .getSharedPreferences(SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
        Editor editor = mPerferecnes.edit();
        // Stored in the bookkeeping file under Summary, replacing any earlier value.
        editor.putString("Summary", lastSummary);
        return editor.commit();
    }

    /**
     * 获取上次存储的Summary
     *
     * @param c
     * @return
     */
    public static String getSummary(Context c) {
        SharedPreferences mPerferecnes = c
                .getSharedPreferences(SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
        // Returns null, not an empty string, when no summary has been saved.
        return mPerferecnes.getString("Summary", null);
    }

    public static void saveTestMode(Context context, boolean isTestMode) {
        SharedPreferences mPerferecnes = context.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Stored under isTestMode; the commit result is discarded.
        mPerferecnes.edit().putBoolean("isTestMode", isTestMode).commit();

    }

    public static boolean isTestMode(Context context) {
        SharedPreferences mPerferecnes = context.getSharedPreferences(
                SETTING_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to false, so test mode is off unless saveTestMode stored true.
        return mPerferecnes.getBoolean("isTestMode", false);
    }

}
