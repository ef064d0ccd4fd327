/*
 * Runs a fixed series of background sync requests on a thread of its own, which the constructor
 * starts. run() sets the shared task field before each request, and onStatusChanged branches on
 * task to decide how a response is parsed and stored. A request is therefore matched to its
 * handler only if its callback arrives before task is set again. Splash logos travel through a
 * serialized list file, which run reads to find images missing from disk. Each image file is named
 * after a hash.
 */
package com.fenrora.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.fenrora.BaseActivity;
import com.fenrora.api.net.OnRequestStatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.bookclub.core.PostPlateCacheTools;
import com.fenrora.client.ClientUpgradeHelper;
import com.fenrora.core.message.bean.Announcement;
import com.fenrora.core.message.bean.AnnouncementButton;
import com.fenrora.core.util.PathHolder;
import com.fenrora.core.util.VersionInfo;
import com.fenrora.library.LogoWrapper;
import com.fenrora.networks.NetworkManager;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.NetworkTaskBuilder;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.util.GUtility;
import com.dravirio.util.PLog;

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
 * Serves as the thread body and as the listener passed to every NetworkTask it builds, so every
 * response returns to onStatusChanged with no tag beyond the task field.
 */
public class BackgroundRequest implements OnRequestStatusListener, Runnable {

    private static final String TAG = "BackgroundRequest";

    /**
     * The activity is used for preference reads and writes, network type lookups and
     * runOnUiThread, and getContext returns it to the network layer.
     */
    private final Activity mContext;

    /**
     * The work starts as soon as the object is constructed, and run executes on the new thread
     * rather than on the caller's.
     */
    public BackgroundRequest(Activity context) {
        mContext = context;
        new Thread(this).start();
    }

    public void run() {
        // Called before any request is built, because later steps read login state and the token
        // from ADiskPort.
        ADiskPort.loadAccount();
        String networkType = "";

        PLog.i(TAG, "上传设置信息");
        networkType = NetworkManager.getNetTypeName(mContext);
        long last = System.currentTimeMillis() - SharedPreferenceHelper.getLastUpdateSettingTime(mContext);

        PLog.i(TAG, "检查更新");
        networkType = NetworkManager.getNetTypeName(mContext);
        last = System.currentTimeMillis() - SharedPreferenceHelper.getLastCheckUpgradeTime(mContext);
        // Proceeds only when getNetTypeName returns a non-empty name and at least 16 hours
        // (57,600,000 ms) have passed since the stored check time, so a check stored 10 hours ago
        // is skipped.
        if (!TextUtils.isEmpty(networkType) && last >= 16 * 3600 * 1000) { // 超过16小时检测一次

            // The upgrade check is built on the UI thread and given the activity, not this
            // listener, so its reply does not go through the task dispatch here.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClientUpgradeHelper clientUpgradeHelper = new ClientUpgradeHelper();
                    clientUpgradeHelper.startTaskCheckUpgrade(mContext);
                }
            });

        }

        PLog.i(TAG, "下载启动画面信息");
        networkType = NetworkManager.getNetTypeName(mContext);
        last = System.currentTimeMillis() - SharedPreferenceHelper.getLastGetCoverTime(mContext);
        // A single 12-hour gate (43,200,000 ms) covers both the splash cover list and the book
        // club groups.
        if (!TextUtils.isEmpty(networkType) && last >= 12 * 3600 * 1000) { // 超过12小时
            // task must be set before each start call, because both execute and onStatusChanged
            // read it.
            task = TASK_GET_START_COVER;
            startTaskGetStartCover();

            task = TAST_UPDATE_BOOKCLUB_MAIN;
            startUpdateBookclubMain();
        }

        // This step runs on every pass with no network or time gate. It works on the logo list
        // saved by an earlier cover fetch.
        task = TASK_GET_IMAGE;
        ArrayList<LogoWrapper> mLogos = getAllLogos();
        if (mLogos != null) {
            for (LogoWrapper mLogo : mLogos) {
                Bitmap mBitmap = null;
                // 首先查看URL是否为空,为空就不走后面的逻辑了
                if (!TextUtils.isEmpty(mLogo.getUrl())) {
                    // The file name is the URL's hashCode in decimal, so it can begin with a minus
                    // sign.
                    final File splashImageFile = new File(PathHolder.RES + mLogo.getUrl().hashCode());
                    if (splashImageFile.exists()) {
                        FileInputStream in = null;
                        try {
                            in = new FileInputStream(splashImageFile);
                            // decodeStream returns null when the bytes are not a decodable image,
                            // and that case falls through to a new download below.
                            mBitmap = BitmapFactory.decodeStream(in);
                        } catch (FileNotFoundException e) {
                            mBitmap = null;
                            e.printStackTrace();
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A null bitmap covers three cases: the file is missing, it could not be
                    // opened, or it could not be decoded.
                    if (mBitmap == null) {
                        execute(mLogo.getUrl());
                    }
                }
            }
        }
        // This step has no network check. Here last holds a stored timestamp, not an elapsed time,
        // and the difference is taken in the condition against 8 hours (28,800,000 ms).
        last = SharedPreferenceHelper.getLastGetAnnouncementTime(mContext);
        if (System.currentTimeMillis() - last >= 8 * 3600 * 1000) { // 超过8个小时
            task = TAST_GET_ANNOUCEMENT;
            startGetAnnouncementTime();
        }

        networkType = NetworkManager.getNetTypeName(mContext);
        // Both account requests run on every pass, but each start method sends nothing when the
        // user is not logged in.
        task = TASK_UPDATE_USER;
        startUpdateAccount();
        task = TAST_UPDATE_USER_DATA;
        startUpdateUserData();
    }

    /**
     * The TASK_UPDATE_USER branch passes the raw body to DataBackupHelper when the response is 200
     * and non-empty.
     */
    private void startUpdateAccount() {
        if (ADiskPort.isLogin()) {
            String url = ADiskPort.HOST + "v1/account/profile";
            this.execute(url);
        }
    }

    /**
     * This method is public and sends its request whether or not the user is logged in, and a 200
     * reply is cached through PostPlateCacheTools.
     */
    public void startUpdateBookclubMain() {
        String url = ADiskPort.ALLPOSTPLATE_GROUPS;
        this.execute(url);
    }

    /**
     * The response is kept as reading experience data unless it is empty or "[]".
     */
    private void startUpdateUserData() {
        if (ADiskPort.isLogin()) {
            String url = ADiskPort.HOST + "v1/account/reading-stat";
            this.execute(url);
        }
    }

    /**
     * The path holds the app version name, and last_got is added only when an id is stored. For
     * example, stored id 42 gives ".../android/<version>?last_got=42".
     */
    private void startGetAnnouncementTime() {
        String lastId = SharedPreferenceHelper.getlastAnnouncementId(mContext);
        String url = ADiskPort.HOST + "v1/bulletin/android/" + VersionInfo.getVerName(mContext);
        if (!"".equals(lastId)) {
            url = url + "?last_got=" + lastId;
        }
        this.execute(url);
    }

    /**
     * Every request carries the "token " Authorization header, except image downloads from
     * another host.
     */
    void execute(String url) {
        NetworkTask ntwTask = NetworkTaskBuilder.create(url, this);
        // This check reads the current task field, so callers have to set task before calling
        // execute or an image URL could be given the header.
        if (task != TASK_GET_IMAGE || url.startsWith(ADiskPort.HOST)) {
            ntwTask.addHeader("Authorization", "token " + ADiskPort.getToken());
        }
        PLog.i(TAG, "network:::::" + ntwTask);
        // run is invoked directly on the calling thread.
        ntwTask.run();
    }

    /**
     * Each branch acts only on TaskStatus.WAITING_HANDLE. The image branch is the only one that
     * skips the 200 check.
     */
    public void onStatusChanged(NetworkTask ntwTask, TaskStatus status) {
        if (this.task == TASK_UPLOAD_SETTING) {
            if (status == TaskStatus.WAITING_HANDLE) {
                if (HttpStatus.SC_OK == ntwTask.getResponseCode()) {
                    PLog.i(TAG, "上传设置信息 完成");
                    // This stored time is what run subtracts from the current time as the last
                    // setting update.
                    SharedPreferenceHelper.saveLastUpdateSettingTime(mContext);
                }
            }
        } else if (this.task == TASK_GET_START_COVER) {
            if (status == TaskStatus.WAITING_HANDLE) {
                if (HttpStatus.SC_OK == ntwTask.getResponseCode()) {
                    String result = new String(ntwTask.getResponseContent());
                    if (result != null && result.length() > 0) {
                        PLog.i(TAG, result);
                        try {
                            ArrayList<LogoWrapper> mLogos = new ArrayList<LogoWrapper>();
                            // The reply is expected to be an array of objects, each with "start"
                            // and "end" dates in yyyy-MM-dd form and an "image" URL.
                            JSONArray mlogosArray = new JSONArray(result);
                            if (mlogosArray != null) {
                                int size = mlogosArray.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject loginObject = mlogosArray.getJSONObject(i);
                                    LogoWrapper mLogo = new LogoWrapper();
                                    // Dates parse to local midnight. A missing key comes back from
                                    // optString as "", which throws ParseException, and then the
                                    // logo is still added with its URL but without start and end.
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                    try {
                                        Date start = df.parse(loginObject.optString("start"));
                                        Date end = df.parse(loginObject.optString("end"));
                                        long st = start.getTime();
                                        long et = end.getTime();
                                        mLogo.setStart(st);
                                        mLogo.setEnd(et);
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                    }

                                    mLogo.setUrl(loginObject.optString("image"));
                                    mLogos.add(mLogo);
                                }
                            }
                            // The whole cached list is replaced, even by an empty one when the
                            // reply is "[]". The next run reads it back through getAllLogos.
                            saveLogo(mLogos);
                            // 记录一下最后一次获取到图片资源的时间
                            SharedPreferenceHelper.saveLastGetCoverTime(mContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The fetch time is also saved on a JSON error, so a malformed reply
                            // is not requested again until 12 hours have passed.
                            SharedPreferenceHelper.saveLastGetCoverTime(mContext);
                        }
                    }
                }
            }
        } else if (this.task == TASK_UPDATE_USER) { // 同步用户资料
            if (status == TaskStatus.WAITING_HANDLE) {
                if (HttpStatus.SC_OK == ntwTask.getResponseCode()) {
                    String result = new String(ntwTask.getResponseContent());
                    if (!TextUtils.isEmpty(result))
                        DataBackupHelper.backupAccountInfo(result);
                }
            }
        } else if (this.task == TASK_GET_IMAGE) {// 获取图片资源
            // Any exception is caught and logged, for example a null body that makes bt.length
            // throw.
            if (status == TaskStatus.WAITING_HANDLE) {
                try {
                    byte[] bt = ntwTask.getResponseContent();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
                    // The file is named from ntwTask.toString().hashCode(), while run looks for
                    // RES plus url.hashCode(). A cached image is found only when those two strings
                    // match.
                    GUtility.saveBitmap(PathHolder.RES + ntwTask.toString().hashCode(), bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (this.task == TAST_GET_ANNOUCEMENT) {
            if (status == TaskStatus.WAITING_HANDLE) {
                if (HttpStatus.SC_OK == ntwTask.getResponseCode()) {
                    // getString and getLong throw on missing keys. A bad item ends parsing but
                    // keeps the items already added, and the sort below still runs on them.
                    ArrayList<Announcement> list = new ArrayList<Announcement>();
                    try {
                        String result = new String(ntwTask.getResponseContent(), "utf-8");
                        JSONArray ja = new JSONArray(result);
                        int size = ja.length();
                        for (int i = 0; i < size; i++) {
                            Announcement item = new Announcement();
                            JSONObject jsonObj = ja.getJSONObject(i);
                            item.id = jsonObj.getString("id");
                            item.postTime = jsonObj.getLong("post_time");
                            item.title = jsonObj.getString("title");
                            item.content = jsonObj.getString("content");
                            if (jsonObj.has("buttons")) {
                                JSONArray ja1 = jsonObj.getJSONArray("buttons");
                                int jasize = ja1.length();
                                // item.buttons is set only for a non-empty buttons array, so an
                                // empty array leaves its default value.
                                if (ja1 != null && jasize > 0) {
                                    ArrayList<AnnouncementButton> list1 = new ArrayList<AnnouncementButton>(jasize);
                                    for (int j = 0; j < jasize; j++) {
                                        AnnouncementButton aa = new AnnouncementButton();
                                        JSONObject jo = ja1.getJSONObject(j);
                                        aa.action = jo.getString("action");
                                        aa.text = jo.getString("text");
                                        list1.add(aa);
                                    }
                                    item.buttons = list1;
                                }
                            } else {
                                item.buttons = (null);
                            }

                            list.add(item);
                        }
                        PLog.i(TAG, "========================>当前的获取的公告:" + list);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The order comes from Announcement's compareTo, and only the first element
                    // after sorting is considered.
                    Collections.sort(list);
                    if (list != null && list.size() > 0) {

                        final Announcement maAnnouncement = list.get(0);
                        String lastId = SharedPreferenceHelper.getlastAnnouncementId(mContext);
                        PLog.i(TAG, "==========================>获取到的最后一个lastId:" + lastId + ",maAnnouncement:" + maAnnouncement);
                        // The id is saved before the dialog is posted, so the same announcement is
                        // not shown again. If no live activity exists after the 3000 ms delay, it
                        // is still marked as seen.
                        if ("".equals(lastId) || !lastId.equals(maAnnouncement.id)) { // 如果保存的最后公告ID和获取到的最后的ID不等。
                            SharedPreferenceHelper.setlastAnnouncementId(mContext, maAnnouncement.id);
                            BaseActivity.handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (BaseActivity.mCurrentReference != null && !BaseActivity.mCurrentReference.isFinishing()) {
                                        BaseActivity.mCurrentReference.showCommonDialog(maAnnouncement);
                                    }
                                }
                            }, 3000);
                        }
                    }
                }
            }
            // This line logs for every callback of this task, whatever the status.
            PLog.i(TAG, "==============================================>正在获取公告");

        } else if (this.task == TAST_UPDATE_USER_DATA) {
            if (status == TaskStatus.WAITING_HANDLE) {
                if (HttpStatus.SC_OK == ntwTask.getResponseCode()) {
                    String result = new String(ntwTask.getResponseContent());
                    // Skipping "[]" stops an empty stats array from overwriting reading data
                    // stored earlier.
                    if (!(TextUtils.isEmpty(result) || "[]".equals(result)))
                        SharedPreferenceHelper.setReadingExperienceData(mContext, result);
                }
            }
        } else if (this.task == TAST_UPDATE_BOOKCLUB_MAIN) {
            if (status == TaskStatus.WAITING_HANDLE) {
                if (HttpStatus.SC_OK == ntwTask.getResponseCode()) {
                    String result = new String(ntwTask.getResponseContent());
                    if (!TextUtils.isEmpty(result))
                        PostPlateCacheTools.savePostPlate(result);
                }
            }
        } else if (this.task == TASK_CHECK_UPGRADE) {
            // The body is decoded as UTF-8 when a content encoding is reported and with the
            // platform default charset otherwise. CR and LF are removed before JSON parsing.
            if (status == TaskStatus.WAITING_HANDLE && HttpStatus.SC_OK == ntwTask.getResponseCode()) {
                String result = null;
                if (!TextUtils.isEmpty(ntwTask.getContentEncoding())) {
                    try {
                        result = new String(ntwTask.getResponseContent(), "utf-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    result = new String(ntwTask.getResponseContent());
                }

                if (result != null && result.length() > 0) {
                    PLog.i(TAG, result);
                    result = result.replace("\r", "");
                    result = result.replace("\n", "");
                    UpgradeBean updaUpgradeBean = new UpgradeBean();
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        updaUpgradeBean.isLatest = jsonObj.getBoolean("latest");
                        // The whole reply is stored only when "latest" is false. A missing
                        // "latest_version" object throws, and then the upgrade time is not saved
                        // either.
                        if (!updaUpgradeBean.isLatest) {
                            JSONObject jsonObj1 = jsonObj.getJSONObject("latest_version");
                            updaUpgradeBean.versionName = jsonObj1.optString("version");
                            updaUpgradeBean.fileSize = jsonObj1.optString("size");
                            updaUpgradeBean.notes = jsonObj1.optString("notes");
                            updaUpgradeBean.action = jsonObj1.optString("action");
                            updaUpgradeBean.isForce = jsonObj1.optBoolean("forced");
                            SharedPreferenceHelper.savePreferenceUpgradeBean(mContext, jsonObj.toString());
                        }
                        // The upgrade time is saved whenever "latest" parses, including when the
                        // app is already up to date.
                        SharedPreferenceHelper.saveUpgradeTime(mContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static final String URL_CHECK_UPGRADE = "http://update.example/active/checkupdate.php";

    /**
     * These ids are compared only with each other. No branch in onStatusChanged handles
     * TASK_UPLOAD_FILE, so any callback that comes while task still holds its initial value is
     * ignored.
     */
    private static final int TASK_UPLOAD_FILE = 0;
    private static final int TASK_UPLOAD_SETTING = 1;
    private static final int TASK_CHECK_UPGRADE = 2;
    private static final int TASK_GET_START_COVER = 3;
    private static final int TASK_GET_IMAGE = 4;
    private static final int TAST_GET_ANNOUCEMENT = 5;
    private static final int TAST_UPDATE_USER_DATA = 6;
    private static final int TAST_UPDATE_BOOKCLUB_MAIN = 7;
    private static final int TASK_UPDATE_USER = 8;

    /**
     * run's thread writes this field, and execute and onStatusChanged read it.
     */
    private int task = TASK_UPLOAD_FILE;

    /**
     * The placeholders become "WIDTH*HEIGHT" and the density. For example, 1080, 1920 and 480 give
     * "1080*1920" and "480". This method does not set task, so callers set TASK_GET_START_COVER
     * first.
     */
    public void startTaskGetStartCover() {
        String url = ADiskPort.URL_START_COVER.replace("{screen_width_height}", CoverBuilder.WIDTH + "*" + CoverBuilder.HEIGHT).replace("{density}",
                "" + CoverBuilder.DENSITYDPI);

        PLog.i(TAG, "get cover start:" + url);

        execute(url);
    }

    /**
     * It sends a form POST with a single "changed" pair. Because it builds the task itself instead
     * of calling execute, no Authorization header is added, and it does not set task.
     */
    public void startTaskUploadSetting() {
        String changed = SharedPreferenceHelper.getChangeConfigure(mContext);

        String url = ADiskPort.URL_UPLOAD_SETTING;

        PLog.i(TAG, "upload start:" + url);

        NetworkTask ntwTask = NetworkTaskBuilder.create(url, this);

        ArrayList<BasicNameValuePair> localArrayList = new ArrayList<BasicNameValuePair>();
        localArrayList.add(new BasicNameValuePair("changed", changed));
        ntwTask.setPostList(localArrayList);
        ntwTask.setPostRequest(true);
        ntwTask.run();
    }

    /**
     * The list is written with Java serialization to SYS/.splash, replacing the earlier file. I/O
     * errors are logged and not rethrown.
     */
    public void saveLogo(ArrayList<LogoWrapper> logo) {
        try {
            File file = new File(PathHolder.SYS + ".splash");
            FileOutputStream outs = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(outs);
            oos.writeObject(logo);
            oos.close();
            outs.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * It returns null when the file does not exist or when opening, reading or resolving the class
     * fails. Callers check for null before looping.
     */
    public ArrayList<LogoWrapper> getAllLogos() {
        File file = new File(PathHolder.SYS + ".splash");
        ArrayList<LogoWrapper> avlogos = null;
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(inputStream);
                Object object = ois.readObject();
                avlogos = (ArrayList<LogoWrapper>) object;
                ois.close();
                inputStream.close();
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        return avlogos;
    }

    /**
     * It gives the network layer the activity passed to the constructor.
     */
    @Override
    public Context getContext() {
        return mContext;
    }

}
