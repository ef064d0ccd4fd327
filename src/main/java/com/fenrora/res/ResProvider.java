/*
 * Builds the lists behind an online resource screen: type 0 holds three built-in cover archives
 * and type 1 holds skin themes read from a bundled JSON asset. The constructor also picks the
 * activity's selected theme and starts a thread that copies missing cover archives out of assets.
 * When no cover paths are saved, it starts a task that waits for that copy through a latch,
 * extracts one cover image per archive and saves the joined paths. The activity's handler gets
 * message 0 when that task ends. Callers read the lists by type and position.
 */
package com.fenrora.res;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.fenrora.adisk.bean.NewTheme;
import com.fenrora.core.OnlineResActivity;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.util.TextFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class ResProvider {
    final String tag = "ResProvider";
    /**
     * Keyed by type, 0 for covers and 1 for skins; only these two keys are filled, so any other
     * type gives null from get.
     */
    final SparseArray<ArrayList<ResHolder>> resourceLists;
    private final SparseBooleanArray typeVisible;
    public final OnlineResActivity activity;
    /**
     * One extracted cover path per archive, in the order default, kindergarten, city; filled by
     * CoverCacheTask or restored by splitting the saved preference on ':'.
     */
    public String[] cachePaths;
    /**
     * Counted down once by the copy thread inside a finally block, so the cache task goes on even
     * when a copy throws.
     */
    private final CountDownLatch copyDone = new CountDownLatch(1);

    /** Extracts the cover images in the background and stores their joined paths. */
    public class CoverCacheTask extends AsyncTask<Void, Void, Void> {
        File[] files;

        public CoverCacheTask(File... files) {
            // Replaces the outer array with one sized to the archives passed, three in the
            // constructor's call.
            cachePaths = new String[files.length];
            this.files = files;
        }

        protected Void cacheFiles(Void... params) {
            try {
                // Blocks the background thread until the copy thread has finished, because
                // extraction reads the copied archives.
                copyDone.await();
            } catch (InterruptedException e) {
                // Returning here skips extraction and saving; onPostExecute still runs and
                // notifies the activity.
                return null;
            }
            StringBuilder sb = null;
            for (int i = 0; i < files.length; i++) {
                cachePaths[i] = ResManager.extractCoverImage(files[i].getAbsolutePath());
                if (sb == null) {
                    String cpath = cachePaths[i];
                    // An empty first path ends the task before anything is saved, so the next
                    // construction finds no saved paths and tries again.
                    if (TextUtils.isEmpty(cpath)) {
                        return null;
                    }
                    sb = new StringBuilder(cpath);
                } else {
                    // Later paths are joined with ':', giving for three archives "p1:p2:p3", which
                    // the constructor later splits back into an array.
                    sb.append(":").append(cachePaths[i]);
                }
            }
            AppPreferences.setCoverPath(activity, sb.toString());
            return null;
        }

        protected void notifyDone(Void v) {
            super.onPostExecute(v);
            // Runs on the main thread after doInBackground, also when extraction returned early.
            ResProvider.this.activity.mHandler.sendEmptyMessage(0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return cacheFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyDone(result);
        }
    }

    private final SparseArray<String> typeNames;

    public ResProvider(OnlineResActivity activity) {
        this.typeNames = new SparseArray<>();
        this.resourceLists = new SparseArray<>();
        this.typeVisible = new SparseBooleanArray();
        this.activity = activity;
        this.typeNames.put(0, "cover");
        this.typeNames.put(1, "skin");
        this.typeVisible.put(0, true);
        this.typeVisible.put(1, true);
        this.resourceLists.put(0, new ArrayList<>(10));
        this.resourceLists.put(1, new ArrayList<>(10));
        try {
            InputStream is = activity.getAssets().open("app_theme.txt");
            if (is != null) {
                String json = TextFiles.readStream(is);
                if (!TextUtils.isEmpty(json)) {
                    ArrayList<NewTheme> themeList = NewTheme.parseList(json);
                    // Each parsed theme becomes a skin holder whose name, author and id are copied
                    // from the theme.
                    for (int i = 0; i < themeList.size(); i++) {
                        ResHolder holder = new ResHolder();
                        holder.theme = themeList.get(i);
                        holder.setFilename(holder.theme.name);
                        holder.setAuthor(holder.theme.author);
                        holder.setId(holder.theme.id);
                        this.resourceLists.get(1).add(holder);
                    }
                }
            }
        } catch (IOException e) {
            // A missing or unreadable asset leaves the skin list empty and construction continues.
            e.printStackTrace();
        }
        activity.selectedTheme = AppPreferences.getAppTheme(activity);
        if (activity.selectedTheme == null) {
            // With no saved theme this takes the first skin, so the asset must yield at least one
            // theme in that case.
            activity.selectedTheme = this.resourceLists.get(1).get(0).theme;
        }
        // The three archives share one base name and differ by suffix, and each is copied from the
        // asset with the matching suffix in the thread below.
        final File coverDefault = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res");
        final File coverKindergarten = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res1");
        final File coverCity = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res2");
        ResHolder defaultHolder = new ResHolder();
        String cachePathStr = AppPreferences.getCoverPath(activity);
        // Saved paths mean an earlier extraction succeeded, so the task starts only when none are
        // stored.
        if (TextUtils.isEmpty(cachePathStr)) {
            CoverCacheTask coverCacheTask = new CoverCacheTask(coverDefault, coverKindergarten, coverCity);
            coverCacheTask.execute();
        } else {
            this.cachePaths = cachePathStr.split(":");
        }
        // Cover holders get ids 1 to 3 and point at archive paths that the copy thread may still
        // be creating.
        defaultHolder.setId(1L);
        defaultHolder.setFilename("默认");
        defaultHolder.setAuthor("官方");
        defaultHolder.setFilepath(coverDefault.getAbsolutePath());
        ResHolder kindergartenHolder = new ResHolder();
        kindergartenHolder.setId(2L);
        kindergartenHolder.setFilename("幼稚园");
        kindergartenHolder.setAuthor("官方");
        kindergartenHolder.setFilepath(coverKindergarten.getAbsolutePath());
        ResHolder cityHolder = new ResHolder();
        cityHolder.setId(3L);
        cityHolder.setFilename("城记");
        cityHolder.setAuthor("官方");
        cityHolder.setFilepath(coverCity.getAbsolutePath());
        ArrayList<ResHolder> covers = this.resourceLists.get(0);
        covers.add(defaultHolder);
        covers.add(kindergartenHolder);
        covers.add(cityHolder);
        // Copying runs off the main thread and skips archives already on disk.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!coverDefault.exists()) {
                        CoverBuilder.copyAssetTo(ResProvider.this.activity, coverDefault, "inner_front_cover.zip");
                    }
                    if (!coverKindergarten.exists()) {
                        CoverBuilder.copyAssetTo(ResProvider.this.activity, coverKindergarten, "inner_front_cover.zip1");
                    }
                    if (!coverCity.exists()) {
                        CoverBuilder.copyAssetTo(ResProvider.this.activity, coverCity, "inner_front_cover.zip2");
                    }
                } finally {
                    copyDone.countDown();
                }
            }
        }.start();
    }

    /**
     * Throws NullPointerException for a type other than 0 or 1, since the SparseArray has no list
     * for it.
     */
    public int getResourceCount(int type) {
        return this.resourceLists.get(type).size();
    }

    public ResHolder getResource(int type, int position) {
        return this.resourceLists.get(type).get(position);
    }
}
