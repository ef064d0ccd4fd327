/*
 * Runs a one-shot sequence of background network jobs on its own thread. It refreshes splash logo
 * data and book club plates, downloads missing logo images, and fetches bulletins, the profile and
 * reading statistics; it may also start an upgrade check on the UI thread. Each job is gated by
 * time elapsed since a timestamp kept in AppPreferences, by the network type, or by a SynchroApi
 * session. Requests go through sendRequest or uploadSettings, which run a NetworkTask with this
 * object as its listener. onStatusChanged picks how to handle each reply from the shared
 * currentState field, so run sets currentState before each request, and results go to preferences,
 * serialized files or image files.
 */
package com.fenrora.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.fenrora.BaseActivity;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.bookclub.core.PlateStorage;
import com.fenrora.client.UpgradeUtil;
import com.fenrora.core.message.bean.Announcement;
import com.fenrora.core.message.bean.AnnouncementButton;
import com.fenrora.networks.NetworkManager;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.fenrora.res.CoverBuilder;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.Bitmaps;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.AppInfo;
import com.fenrora.library.LogoWrapper;
import com.fenrora.reader.bean.UpgradeBean;
import com.dravirio.log.AppLog;
import com.tormedex.util.AssetUtils;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个后台任务
 */
public class BackgroundTask implements StatusListener, Runnable {
    private static final String TAG = "BackgroundRequest";
    /**
     * State codes that onStatusChanged switches on to decide how a reply is read. Only one is
     * current at a time, so a code describes the request most recently started rather than any
     * particular task.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_UPLOAD_SETTINGS = 1;
    private static final int STATE_CHECK_UPGRADE = 2;
    private static final int STATE_LOAD_LOGO_LIST = 3;
    private static final int STATE_LOAD_LOGO_IMAGES = 4;
    private static final int STATE_LOAD_ANNOUNCEMENTS = 5;
    private static final int STATE_FETCH_READING_STAT = 6;
    private static final int STATE_SYNC_BOOK_CLUB = 7;
    private static final int STATE_FETCH_PROFILE = 8;

    public static final String CHECK_UPDATE_URL = "http://s.reader.example/active/checkupdate.php";

    /**
     * Shared between run, which assigns it before each request, and onStatusChanged, which reads
     * it when a task reports. A reply reported after the next assignment is handled by the later
     * state's branch.
     */
    private int currentState = STATE_IDLE;
    /**
     * Serves as the Context for preferences, network type and version lookups, and as the target
     * of runOnUiThread.
     */
    private final Activity activity;

    /**
     * Construction immediately starts a new thread running run(), so creating an instance launches
     * the whole sequence, and the constructor returns before any request is made.
     */
    public BackgroundTask(Activity activity) {
        this.activity = activity;
        new Thread(this).start();
    }

    /**
     * Requests the account profile only when SynchroApi reports a session. Under
     * STATE_FETCH_PROFILE the reply is stored as the .deviceinfo file.
     */
    private void fetchProfile() {
        if (SynchroApi.hasSession()) {
            String url = com.fenrora.synchro.SynchroApi.baseUrl + "v1/account/profile";
            sendRequest(url);
        }
    }

    /**
     * Requests reading statistics only when SynchroApi reports a session. Under
     * STATE_FETCH_READING_STAT the reply goes to AppPreferences.
     */
    private void fetchReadingStat() {
        if (SynchroApi.hasSession()) {
            String url = com.fenrora.synchro.SynchroApi.baseUrl + "v1/account/reading-stat";
            sendRequest(url);
        }
    }

    /**
     * Builds the bulletin URL from the base URL and the app's version name. When an announcement
     * id was stored earlier it is appended as last_got, for example "?last_got=42" for a stored id
     * of 42.
     */
    private void fetchBulletin() {
        final String lastGot = AppPreferences.getLastAnnouncementId(activity);
        String url = com.fenrora.synchro.SynchroApi.baseUrl + "v1/bulletin/android/" + AppInfo.getVersionName(activity);
        if (!"".equals(lastGot)) {
            url += "?last_got=" + lastGot;
        }
        sendRequest(url);
    }

    /**
     * Requests the forum node groups; under STATE_SYNC_BOOK_CLUB the reply is written through
     * PlateStorage.
     */
    public void fetchBookClubPlates() {
        sendRequest(com.fenrora.synchro.SynchroApi.forumNodeGroupsUrl);
    }

    /**
     * Obtains a task with this object as its listener and calls run() directly, so the request
     * executes on the caller's thread, which is the background thread when called from run.
     */
    void sendRequest(String url) {
        NetworkTask task = TaskFactory.obtain(url, this);
        // A request to the program's own server carries the access token as "token <value>";
        // logos and covers on another host get none.
        if (url.startsWith(com.fenrora.synchro.SynchroApi.baseUrl)) {
            task.addHeader("Authorization", "token " + com.fenrora.synchro.SynchroApi.getAccessToken());
        }
        AppLog.logVerbose(TAG, "network:::::" + task);
        task.run();
    }

    /**
     * Writes the whole list with Java object serialization into the .splash file in SYS_DIR,
     * replacing its earlier content; loadLogos reads the same file back. Errors are only printed
     * and are not reported to the caller.
     */
    public void saveLogos(ArrayList<LogoWrapper> logos) {
        File logoFile = null;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            logoFile = new File(AppPaths.SYS_DIR + ".splash");
            fos = new FileOutputStream(logoFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(logos);
            oos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AssetUtils.closeQuietly(oos);
            AssetUtils.closeQuietly(fos);
        }
    }

    /**
     * Fills the placeholders in splashUrl: {screen_width_height} becomes width*height and
     * {density} becomes the dpi. For a 1080x1920 screen at 480 dpi they become "1080*1920" and
     * "480". run handles the reply as the logo list.
     */
    public void requestCover() {
        String coverUrl = com.fenrora.synchro.SynchroApi.splashUrl;
        String url = coverUrl.replace("{screen_width_height}", CoverBuilder.screenWidth + "*" + CoverBuilder.screenHeight).replace("{density}", CoverBuilder.screenDensityDpi + "");
        AppLog.logVerbose(TAG, "get cover start:" + url);
        sendRequest(url);
    }

    /**
     * Posts the settings string as the single form field "changed". It builds its own task instead
     * of using sendRequest, so no Authorization header is added. The reply counts as a settings
     * upload only while currentState is STATE_UPLOAD_SETTINGS, whose branch then records the
     * upload time.
     */
    public void uploadSettings() {
        String settings = AppPreferences.buildSettingsString(activity);
        String url = com.fenrora.synchro.SynchroApi.androidConfigsUrl;
        AppLog.logVerbose(TAG, "upload start:" + url);
        NetworkTask task = TaskFactory.obtain(url, this);
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        BasicNameValuePair param = new BasicNameValuePair("changed", settings);
        params.add(param);
        task.setPostParams(params);
        task.setUsePost(true);
        task.run();
    }

    /**
     * Returns null when the .splash file is missing or cannot be read or deserialized. Otherwise
     * it returns the list written by saveLogos, cast without checking its element type.
     */
    public ArrayList<LogoWrapper> loadLogos() {
        File logoFile = new File(AppPaths.SYS_DIR + ".splash");
        ArrayList<LogoWrapper> list = null;
        if (logoFile.exists()) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(logoFile);
                ois = new ObjectInputStream(fis);
                list = (ArrayList<LogoWrapper>) ois.readObject();
                ois.close();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                AssetUtils.closeQuietly(ois);
                AssetUtils.closeQuietly(fis);
            }
        }
        return list;
    }

    /**
     * Gives the network layer the activity as its Context.
     */
    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void onStatusChanged(NetworkTask thistask, TaskStatus newStatus) {
        switch (currentState) {
            case STATE_LOAD_ANNOUNCEMENTS:
                if (newStatus == TaskStatus.WAITING_HANDLE) {
                    if (HttpStatus.SC_OK == thistask.getStatusCode()) {
                        ArrayList<Announcement> announcements = new ArrayList<>();
                        try {
                            String s = new String(thistask.getResponseBody(), "utf-8");
                            // Each element needs id, post_time, title and content. A missing field
                            // throws JSONException, which abandons the remaining elements but
                            // keeps those already added, and those are still sorted and checked
                            // below.
                            JSONArray array = new JSONArray(s);
                            int length = array.length();
                            for (int i = 0; i < length; i++) {
                                Announcement announcement = new Announcement();
                                JSONObject object = array.getJSONObject(i);
                                announcement.id = object.getString("id");
                                announcement.postTime = object.getLong("post_time");
                                announcement.title = object.getString("title");
                                announcement.content = object.getString("content");
                                if (object.has("buttons")) {
                                    JSONArray buttons = object.getJSONArray("buttons");
                                    int buttonCount = buttons.length();
                                    if (buttons != null && buttonCount > 0) {
                                        ArrayList<AnnouncementButton> btns = new ArrayList<AnnouncementButton>(buttonCount);
                                        for (int index = 0; index < buttonCount; index++) {
                                            AnnouncementButton button = new AnnouncementButton();
                                            JSONObject buttonJson = buttons.getJSONObject(index);
                                            button.action = buttonJson.getString("action");
                                            button.text = buttonJson.getString("text");
                                            btns.add(button);
                                        }
                                        announcement.buttons = btns;
                                    }
                                } else {
                                    announcement.buttons = null;
                                }

                                announcements.add(announcement);
                            }
                            AppLog.logVerbose(TAG, "========================>当前的获取的公告:" + announcements);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The list is sorted by Announcement's own ordering and only its first
                        // entry is considered. That entry is shown when its id differs from the
                        // stored one or none is stored. The id is saved before showing, so the
                        // same announcement is not shown again on later runs.
                        Collections.sort(announcements);
                        if (announcements != null && announcements.size() > 0) {
                            final Announcement announcement = announcements.get(0);
                            String lastId = AppPreferences.getLastAnnouncementId(activity);
                            AppLog.logVerbose(TAG, "==========================>获取到的最后一个lastId:" + lastId + ",maAnnouncement:" + announcement);
                            if ("".equals(lastId) || !lastId.equals(announcement.id)) {
                                AppPreferences.setLastAnnouncementId(activity, announcement.id);
                                // The dialog is posted on BaseActivity's handler 3000 ms later. It
                                // is shown only if a current activity exists and is not finishing;
                                // otherwise it is skipped, although its id is already saved.
                                BaseActivity.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BaseActivity.mCurrentReference != null && !BaseActivity.mCurrentReference.isFinishing()) {
                                            BaseActivity.mCurrentReference.showCommonDialog(announcement);
                                        }
                                    }
                                }, 3000);
                            }
                        }
                    }
                }
                AppLog.logVerbose(TAG, "==============================================>正在获取公告");
                break;
            case STATE_FETCH_READING_STAT:
                if (newStatus == TaskStatus.WAITING_HANDLE) {
                    if (HttpStatus.SC_OK == thistask.getStatusCode()) {
                        // The raw body is decoded with the platform default charset and stored as
                        // is. An empty body or an empty JSON array "[]" keeps the earlier value.
                        String fetchResult = new String(thistask.getResponseBody());
                        if (!TextUtils.isEmpty(fetchResult) && !"[]".equals(fetchResult)) {
                            AppPreferences.setReadingExperience(activity, fetchResult);
                        }
                    }
                }
                break;
            case STATE_UPLOAD_SETTINGS:
                if (newStatus == TaskStatus.WAITING_HANDLE) {
                    if (HttpStatus.SC_OK == thistask.getStatusCode()) {
                        AppLog.logVerbose(TAG, "上传设置信息 完成");
                        AppPreferences.updateLastUpdateSettingTime(activity);
                    }
                }
                break;
            case STATE_CHECK_UPGRADE:
                if (newStatus == TaskStatus.WAITING_HANDLE) {
                    if (HttpStatus.SC_OK == thistask.getStatusCode()) {
                        String response = null;
                        // A non-empty Content-Encoding header switches decoding to UTF-8; without
                        // it the platform default charset is used.
                        if (!TextUtils.isEmpty(thistask.getContentEncoding())) {
                            try {
                                response = new String(thistask.getResponseBody(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            response = new String(thistask.getResponseBody());
                        }
                        if (response != null && response.length() > 0) {
                            AppLog.logVerbose(TAG, response);
                            // Carriage returns and line feeds are removed before the text is
                            // parsed as JSON.
                            String replace = response.replace("\r", "");
                            String s = replace.replace("\n", "");
                            UpgradeBean bean = new UpgradeBean();
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                bean.isLatest = jsonObject.getBoolean("latest");
                                // When the server reports a newer build, the full reply JSON is
                                // saved to preferences. The check time is updated whether or not
                                // the build is the latest, but a JSON error leaves it unchanged,
                                // so the next run checks again.
                                if (!bean.isLatest) {
                                    JSONObject latestVersion = jsonObject.getJSONObject("latest_version");
                                    bean.versionName = latestVersion.optString("version");
                                    bean.fileSize = latestVersion.optString("size");
                                    bean.notes = latestVersion.optString("notes");
                                    bean.action = latestVersion.optString("action");
                                    bean.isForce = latestVersion.optBoolean("forced");
                                    AppPreferences.setUpgradeBean(activity, jsonObject.toString());
                                }
                                AppPreferences.updateLastCheckUpgradeTime(activity);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case STATE_LOAD_LOGO_LIST:
                if (newStatus == TaskStatus.WAITING_HANDLE) {
                    if (HttpStatus.SC_OK == thistask.getStatusCode()) {
                        String response = new String(thistask.getResponseBody());
                        if (response != null && response.length() > 0) {
                            AppLog.logVerbose(TAG, response);
                            try {
                                ArrayList<LogoWrapper> logoList = new ArrayList<>();
                                JSONArray array = new JSONArray(response);
                                if (array != null) {
                                    int length = array.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        LogoWrapper logoWrapper = new LogoWrapper();
                                        // Both setters run only after both dates parse as
                                        // yyyy-MM-dd. A missing key makes optString return "",
                                        // which fails to parse, so a bad start or end leaves both
                                        // unset while the image URL is still kept.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                                        try {
                                            Date startDate = format.parse(object.optString("start"));
                                            long s = startDate.getTime();
                                            Date endDate = format.parse(object.optString("end"));
                                            long e = endDate.getTime();
                                            logoWrapper.setStart(s);
                                            logoWrapper.setEnd(e);
                                        } catch (ParseException pe) {
                                            pe.printStackTrace();
                                        }
                                        String image = object.optString("image");
                                        logoWrapper.setUrl(image);
                                        logoList.add(logoWrapper);
                                    }
                                }
                                // The new list replaces the saved one and the cover time is reset,
                                // so the list is fetched again only after another 12 hours. A JSON
                                // error also resets the time, but without saving anything, which
                                // holds off retries for the same period.
                                saveLogos(logoList);
                                AppPreferences.updateLastGetCoverTime(activity);
                            } catch (JSONException je) {
                                je.printStackTrace();
                                AppPreferences.updateLastGetCoverTime(activity);
                            }
                        }
                    }
                }
                break;
            case STATE_LOAD_LOGO_IMAGES:
                if (newStatus == TaskStatus.WAITING_HANDLE) {
                    try {
                        // Image replies are decoded and saved as PNG under RES_DIR, named by the
                        // hash code of the task's string form. This branch does not check the
                        // status code, and any failure, including a null body, is caught and
                        // printed.
                        byte[] bytes = thistask.getResponseBody();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        Bitmaps.saveAsPng(AppPaths.RES_DIR + thistask.toString().hashCode(), bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case STATE_SYNC_BOOK_CLUB:
                if (newStatus == TaskStatus.WAITING_HANDLE) {
                    if (HttpStatus.SC_OK == thistask.getStatusCode()) {
                        String fetchResult = new String(thistask.getResponseBody());
                        if (!TextUtils.isEmpty(fetchResult)) {
                            // Any non-empty body is handed to PlateStorage unchanged.
                            PlateStorage.savePlates(fetchResult);
                        }
                    }
                }
                break;
            case STATE_FETCH_PROFILE:
                if (newStatus == TaskStatus.WAITING_HANDLE) {
                    if (HttpStatus.SC_OK == thistask.getStatusCode()) {
                        String fetchResult = new String(thistask.getResponseBody());
                        if (!TextUtils.isEmpty(fetchResult)) {
                            // A non-empty profile body is stored through BackupStore in a file
                            // named .deviceinfo. This case then runs on into default, which only
                            // breaks.
                            BackupStore.saveFile(".deviceinfo", fetchResult);
                        }
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void run() {
        // The session is loaded first, before any later step asks SynchroApi for a session or an
        // access token.
        com.fenrora.synchro.SynchroApi.loadSession();
        AppLog.logVerbose(TAG, "上传设置信息");
        NetworkManager.getNetTypeName(activity);
        long sinceSettingUpdate = System.currentTimeMillis() - AppPreferences.getLastUpdateSettingTime(activity);
        AppLog.logVerbose(TAG, "检查更新");
        String networkType = NetworkManager.getNetTypeName(activity);
        long sinceUpgradeCheck = System.currentTimeMillis() - AppPreferences.getLastCheckUpgradeTime(activity);
        // This needs a connected network (a non-empty type name) and at least 16 hours
        // (57,600,000 ms) since the last check. The check itself runs on the UI thread.
        if (!TextUtils.isEmpty(networkType) && sinceUpgradeCheck >= 16 * 60 * 60 * 1000) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new UpgradeUtil().checkUpgrade(activity);
                }
            });
        }
        AppLog.logVerbose(TAG, "下载启动画面信息");
        networkType = NetworkManager.getNetTypeName(activity);
        long sinceCoverFetch = System.currentTimeMillis() - AppPreferences.getLastGetCoverTime(activity);
        // Logo data is refreshed only with a connected network and after 12 hours
        // (43,200,000 ms).
        if (!TextUtils.isEmpty(networkType) && sinceCoverFetch >= 1000 * 60 * 60 * 12) {
            // Under the states set here, requestCover's reply is parsed as the logo list, and
            // fetchBookClubPlates's reply is stored as book club plates.
            currentState = STATE_LOAD_LOGO_LIST;
            requestCover();
            currentState = STATE_SYNC_BOOK_CLUB;
            fetchBookClubPlates();
        }
        //下载同步广告信息
        currentState = STATE_LOAD_LOGO_IMAGES;
        // For each saved logo with a URL, the cached image file is tried first. The logo is
        // downloaded when the file is absent or does not decode, and the reply goes to the
        // STATE_LOAD_LOGO_IMAGES branch.
        ArrayList<LogoWrapper> logos = loadLogos();
        if (logos != null) {
            for (LogoWrapper logo : logos) {
                if (!TextUtils.isEmpty(logo.getUrl())) {
                    Bitmap bitmap = null;
                    // The cache file name is the URL's hashCode, which can be negative.
                    File file = new File(AppPaths.RES_DIR + logo.getUrl().hashCode());
                    if (file.exists()) {
                        try {
                            FileInputStream in = new FileInputStream(file);
                            bitmap = BitmapFactory.decodeStream(in);
                            AssetUtils.closeQuietly(in);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bitmap == null) {
                        sendRequest(logo.getUrl());
                    }
                }
            }
        }
        //读取公告
        long lastGetAnnouncementTime = AppPreferences.getLastGetAnnouncementTime(activity);
        long now = System.currentTimeMillis();
        // Bulletins are fetched only after 8 hours (28,800,000 ms) since the time stored in
        // preferences. Unlike the upgrade and logo checks, this one does not test the network
        // type.
        if (now - lastGetAnnouncementTime >= 1000 * 60 * 60 * 8) {
            currentState = STATE_LOAD_ANNOUNCEMENTS;
            fetchBulletin();
        }

        //更新用户信息
        NetworkManager.getNetTypeName(activity);
        // Profile and reading statistics are requested on every run; each fetch sends nothing
        // without a session.
        currentState = STATE_FETCH_PROFILE;
        fetchProfile();

        currentState = STATE_FETCH_READING_STAT;
        fetchReadingStat();
    }
}
