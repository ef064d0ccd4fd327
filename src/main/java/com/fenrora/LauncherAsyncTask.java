/*
 * Runs app start-up work off the UI thread for a Splash screen. It checks that external storage is
 * mounted and, on the first run of a new version, moves or removes files left by older versions.
 * It then creates the storage directories, seeds reading history with built-in books, initializes
 * shared helpers, and starts a remote config fetch and a periodic temp cleanup. Each outcome goes
 * back to the Splash on its UI thread. makeEnvFail reports a failure through onInitFail on the
 * helper, and initialized picks between the guide, the update dialog, password entry and a normal
 * launch.
 */
package com.fenrora;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;
import cn.tormedex.sdk.AkListenerProgress;

import com.fenrora.adisk.util.Conn;
import com.fenrora.core.util.FileOperator;
import com.fenrora.core.util.Middleware;
import com.fenrora.core.util.PathHolder;
import com.fenrora.core.util.ReadArg;
import com.fenrora.core.util.UserAgent;
import com.fenrora.core.util.VersionInfo;
import com.fenrora.data.BackgroundRequest;
import com.fenrora.data.HistoryManagement;
import com.fenrora.data.SharedPreferenceHelper;
import com.fenrora.mine.UserEcperienceUtils;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.res.Res;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.util.Utility;
import com.dravirio.util.PLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherAsyncTask extends AsyncTask<Splash, Void, Void> {

    final String TAG = "LauncherAsyncTask";

    /**
     * Application context of the Splash, assigned at the start of doInBackground. The
     * readConfigInfo thread and the upgrade-bean clearing in initialized read this field, so both
     * rely on that assignment having run first.
     */
    Context context;

    @Override
    protected Void doInBackground(Splash... params) {
        Log.v(TAG, "start init app env...");
        long begin = System.currentTimeMillis();

        // Only the first Splash argument is used, so execute must be given at least one, or
        // indexing the empty array throws.
        Splash launcher = params[0];
        context = launcher.getApplicationContext();

        UserEcperienceUtils.readFile();

        //上个版本号
        int lastVersionCode = SharedPreferenceHelper.getVersionCode(context);
        Log.v(TAG, "last version code: " + lastVersionCode);

        // This flag and lastVersionCode gate each migration step below. For example, a previous
        // code of 27 on a first run gets deleteFilesBasedVersion, and because 27 < 57 it also gets
        // the cover and config deletes.
        boolean isFirstRunNewVersion = VersionInfo.checkVerCode(context);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Both bounds are exclusive, so only previous codes 26 through 29 take this step.
            if (isFirstRunNewVersion && (lastVersionCode > 25 && lastVersionCode < 30)) {
                deleteFilesBasedVersion();
            }

            boolean makeAllPath = PathHolder.mkAllPath();

            // Without the directories nothing below can work, so the Splash is told to fail and
            // none of the later setup runs.
            if (!makeAllPath) {
                Log.v(TAG, "It can't created save dir...isFirstRunNewVersion:" + isFirstRunNewVersion);
                makeEnvFail(launcher);
            } else {
                // These two deletes happen only on the first run of a new version whose previous
                // code is below 57.
                if (isFirstRunNewVersion && lastVersionCode < 57) {
                    File coversDefaultFile = new File(PathHolder.FRONT_COVERS + "covers_default.zip.res");
                    if (coversDefaultFile.exists()) {
                        coversDefaultFile.delete();
                    }

                    File file1 = new File(PathHolder.XML + "Env_Config.xml");
                    if (file1.exists()) {
                        file1.delete();
                    }
                }

                // History is checked once and the result reused. With no history on a new version
                // the built-in books are inserted, and with existing history
                // HistoryManagement.deleteFile runs instead. On a non-first run neither happens.
                boolean hasHistory = HistoryManagement.hasHistory(context);
                if (isFirstRunNewVersion && !hasHistory) {
                    initInsertBook(context);
                }

                PLog.i(TAG, "isFirstRunNewVersion:" + isFirstRunNewVersion);
                if (hasHistory && isFirstRunNewVersion) {
                    HistoryManagement.deleteFile(launcher);
                } else if (isFirstRunNewVersion) {
                    Log.v(TAG, "Read history record is nothing and add help...");
                }

                // These initializers run only after the directories exist, and before the temp
                // cleanup and the background request.
                ReadArg.initialize(context);
                Res.initialize(context);
                UserAgent.initialize();

                Middleware.getInstance();

                // Returns at once because the fetch runs on its own thread, which finishes
                // independently of the launch.
                readConfigInfo();

                clearTempFiles(context);

                doSomethingOnBackground(launcher);
                // The UI callback is queued last, after all the synchronous setup in this method
                // has finished.
                initialized(launcher, begin, needGuide(isFirstRunNewVersion));
            }
        } else {
            Log.v(TAG, "The sdcard is unmounted...");
            makeEnvFail(launcher);
        }

        return null;
    }

    /**
     * 删除某个版本中文件位置有变化的文件或文件夹<br>
     * 本方法专用于LaucherAsyncTask.doInBackground()方法
     */
    private void deleteFilesBasedVersion() {
        Log.v(TAG, "It start delete files based version");
        // An old covers directory is renamed to the RES path. If the rename succeeds the old path
        // no longer exists, so the delete afterwards only acts when the rename did not happen.
        File covers = new File(PathHolder.ANYVIEW + "covers/");
        if (covers.exists()) {
            File res = new File(PathHolder.RES);
            covers.renameTo(res);
            FileOperator.delete(covers);
        }

        File res = new File(PathHolder.RES + "front covers/");
        if (res.exists()) {
            FileOperator.delete(res);
        }

        File resconfig = new File(PathHolder.RES + "res_config.xml");
        if (resconfig.exists()) {
            resconfig.delete();
        }

        File file = new File(PathHolder.BOOKS + ".history.record");
        if (file.exists()) {
            file.delete();
        }

        // Only the direct children of BOOKS are checked, and only names ending in .info or .av are
        // deleted; subdirectories are not walked.
        File booksDir = new File(PathHolder.BOOKS);
        if (booksDir.exists()) {
            File[] fs = booksDir.listFiles();
            if (fs != null && fs.length > 0) {
                for (File info : fs) {
                    String path = info.getAbsolutePath();
                    if (path.endsWith(".info") || path.endsWith(".av")) {
                        info.delete();
                    }
                }
            }
        }
    }

    /**
     * On the UI thread this marks the app initialized, then chooses the next screen. The order is
     * the guide first, then a stored upgrade bean, then password entry when a password is saved,
     * otherwise a normal launch.
     */
    private void initialized(final Splash launcher, final long begin,
                             final boolean needGuide) {
        launcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "initialized and launch next activity...");
                // Set before the branch, so the flag is true whichever path is taken.
                launcher.appInitialized = true;
                LauncherHelper helper = launcher.helper;

                if (needGuide) {
                    Log.v(TAG, "launch by guide...");
                    helper.guide();
                } else {
                    String upgradeBeanStr = SharedPreferenceHelper.getUpgradeBean(launcher);
                    UpgradeBean updaUpgradeBean = null;
                    // Stored upgrade info is used once and cleared below even if parsing fails.
                    // A parse error discards the bean, so the update path is not taken.
                    if (!TextUtils.isEmpty(upgradeBeanStr)) {
                        try {
                            updaUpgradeBean = new UpgradeBean();
                            JSONObject jsonObj = new JSONObject(upgradeBeanStr);
                            updaUpgradeBean.isLatest = jsonObj.optBoolean("latest");
                            // Without a latest_version object only isLatest is filled and the
                            // other fields keep their defaults. The bean is still non-null, so the
                            // update dialog is shown.
                            JSONObject versionObj = jsonObj.optJSONObject("latest_version");
                            if (versionObj != null) {
                                updaUpgradeBean.versionName = versionObj.optString("version");
                                updaUpgradeBean.fileSize = versionObj.optString("size");
                                updaUpgradeBean.notes = versionObj.optString("notes");
                                updaUpgradeBean.action = versionObj.optString("action");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            updaUpgradeBean = null;
                        }
                        SharedPreferenceHelper.savePreferenceUpgradeBean(context, "");
                    }

                    // The password is read even when the update dialog wins, because
                    // showUpdateDialog receives it too.
                    String password = SharedPreferenceHelper.getPassword(launcher.getApplicationContext());
                    if (updaUpgradeBean != null) {
                        Log.v(TAG, "launch by update...");
                        helper.showUpdateDialog(updaUpgradeBean, password, begin);
                    } else if (TextUtils.isEmpty(password)) {
                        Log.i(TAG, "launch common..." + (System.currentTimeMillis() - begin));
                        helper.launch(begin);
                    } else {
                        Log.v(TAG, "launch by enter password...");
                        // Stored on the Splash before enterPassword runs.
                        launcher.password = password;
                        launcher.needEnterPassword = true;
                        helper.enterPassword(password);
                    }
                }
            }
        });
    }

    /**
     * The failure callback is posted to the UI thread because this method is called from the
     * worker thread.
     */
    private void makeEnvFail(final Splash launcher) {
        launcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launcher.helper.onInitFail();
            }
        });
    }

    /* 新版本第1次运行时是否弹出引导动画 */
    private boolean needGuide(boolean firstApplyNewVersion) {
        // Returns false for every input, so initialized always goes to the upgrade, password or
        // normal launch choice.
        return false;
    }

    private void doSomethingOnBackground(Splash context) {

        long lasttime = SharedPreferenceHelper.getLastBackgroundRequestTime(context);
        // Throttled to once per 2 * 60 * 60 * 1000 = 7,200,000 ms since the stored time. The new
        // time is saved before the request is created, so the next run waits the full interval
        // however the request goes.
        if (System.currentTimeMillis() - lasttime > 2 * 60 * 60
                * 1000) {
            SharedPreferenceHelper.saveBackgroundRequestTime(context);
            new BackgroundRequest(context);
        }
    }

    /**
     * 读取配置文件
     */
    private void readConfigInfo() {
        new Thread(new Runnable() {

            public void run() {
                try {
                    String url = ADiskPort.ANDROID_CONFIG;
                    String jsonText = Conn.get(url);
                    JSONArray configArray = new JSONArray(jsonText);
                    for (int i = 0; i < configArray.length(); i++) {
                        JSONObject item = configArray.getJSONObject(i);

                        // getString and getBoolean throw on a missing key, and the catch sits
                        // outside the loop, so one bad item ends processing of all later items.
                        // Ids other than the three below are ignored.
                        String id = item.getString("id");
                        boolean visible = item.getBoolean("visible");

                        if (id.equals("similarweb")) {
                            SharedPreferenceHelper.saveVisSimilarWeb(context, visible);
                        } else if (id.equals("book_shop")) {
                            SharedPreferenceHelper.saveVisAkBookstore(context, visible);
                        } else if (id.equals("game_center")) {
                            SharedPreferenceHelper.saveVisGameCenter(context, visible);
                        }
                    }

                    PLog.i("配置文件读取完成");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();


    }

    private void recommendBook(Context context) {
    }

    private void initInsertBook(final Context context) {
        AkBookService.initInsertBook(context, new AkListenerProgress() {
            @Override
            public void progress(int curNum, int total) {
                // Refreshes on every odd count and on the last one: with total 4, counts 1, 3 and
                // 4 refresh. Each refresh walks every book stored so far and adds an entry for
                // each. Failures from add are swallowed so that one bad entry does not stop the
                // rest.
                if (1 == curNum % 2 || curNum == total) {
                    ArrayList<AkBookInfo> builtInBooks = AkBookService.bookInfoGetAll(context);
                    AkBookInfo bookInfo = null;
                    for (int i = 0; builtInBooks != null && i < builtInBooks.size(); i++) {
                        bookInfo = builtInBooks.get(i);
                        String bookname = bookInfo.bookId + ".aikan";
                        ReaderHistoryBean rh = new ReaderHistoryBean(bookname,
                                102400L, 3);
                        rh.setBookName(bookInfo.bookName);
                        try {
                            HistoryManagement.add(context, rh);
                        } catch (Exception e) {
                        }
                    }
                }

            }
        });


    }

    private void clearTempFiles(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The clear interval uses day-of-year differences, so the year is ignored. Day 2 against day 360 counts
        // as 358 days and triggers a clear, while dates exactly a year apart count as 0.
        int current = calendar.get(Calendar.DAY_OF_YEAR);
        long lastTime = SharedPreferenceHelper.getLastClearTempTime(context);
        boolean clearible = false;

        // A stored time of 0 or less means no clear has been recorded, so one runs now.
        if (lastTime > 0) {
            calendar.setTimeInMillis(lastTime);
            int last = calendar.get(Calendar.DAY_OF_YEAR);
            // The two days must differ by more than 6. Day 100 against day 107 clears, while day
            // 100 against day 106 does not.
            if (Math.abs(current - last) > 6) {
                clearible = true;
            }
        } else {
            clearible = true;
        }

        if (clearible) {
            Log.v(TAG, "start clear temp files");
            // Saved before deleting, so the next check counts from this run.
            SharedPreferenceHelper.saveLastClearTempTime(context,
                    System.currentTimeMillis());
            // Top-level files are deleted by age. For each subdirectory, its direct children are
            // deleted by age whether they are files or directories, and the subdirectory itself is
            // kept.
            File file = new File(PathHolder.TEMP);
            File[] list = file.listFiles();
            if (list != null && list.length > 0) {
                for (File subfile : list) {
                    if (subfile.isFile()) {
                        calendar.setTimeInMillis(subfile.lastModified());
                        // Age is tested in milliseconds, separately from the day-of-year gate: 7 *
                        // 24 * 60 * 60 * 1000 = 604,800,000 ms, so a file exactly seven days old
                        // is deleted.
                        if (System.currentTimeMillis() - subfile.lastModified() >= 7L * 24 * 60 * 60 * 1000) {
                            subfile.delete();
                        }
                    } else {
                        File[] sublist = subfile.listFiles();
                        if (sublist != null && sublist.length > 0) {
                            for (File sf : sublist) {
                                calendar.setTimeInMillis(sf.lastModified());
                                if (System.currentTimeMillis() - sf.lastModified() >= 7L * 24 * 60 * 60 * 1000) {
                                    sf.delete();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies an asset into targetPath with a single read into a buffer sized by available(). Any
     * exception is printed and the method returns normally.
     */
    private void exportAssetsFile(Activity activity, String assetsFileName,
                                  String targetPath) {
        try {
            FileOutputStream fos = new FileOutputStream(targetPath);
            AssetManager am = activity.getAssets();
            InputStream is = am.open(assetsFileName);
            byte[] abytes = new byte[is.available()];
            is.read(abytes);
            is.close();
            fos.write(abytes);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any existing history entry for path with a new one. A path ending in .store is
     * accepted even when no such file exists, and then File.length gives 0.
     */
    private void insert2History(Context context, String path, String name) {

        File file = new File(path);
        if (file.exists() || path.endsWith(".store")) {
            ReaderHistoryBean rh = HistoryManagement.findReaderHistory(context,
                    path);
            if (rh != null) {
                HistoryManagement.deleteHistory(context, rh);
            }

            try {
                ReaderHistoryBean history = new ReaderHistoryBean(path,
                        file.length(), 2);
                history.setBookName(Utility.getFileName(name, false));
                HistoryManagement.addHistory(context, history);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
