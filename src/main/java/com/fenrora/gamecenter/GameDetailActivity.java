/*
 * Shows one game's detail page and runs its download button. The game id comes from the launching
 * intent. loadView builds the views and restores saved progress from the AppDownloadHistory table.
 * loadDetail then fetches the game JSON, fills the header, screenshots, description and gift list,
 * and registers a per-game progress receiver. Clicks go to GameDownloadService, which is bound in
 * onStart. The button's visible label is the download state that onClick switches on, so the
 * receiver, updateDownloadButton, restoreDownloadProgress and onClick must all use the same label
 * strings.
 */
package com.fenrora.gamecenter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.HistoryDbHelper;
import com.fenrora.gamecenter.adapter.GiftListAdapter;
import com.fenrora.gamecenter.bean.GameBean;
import com.fenrora.gamecenter.bean.GiftBean;
import com.fenrora.gamecenter.view.BorderDrawable;
import com.fenrora.gamecenter.view.ColorBlockDrawable;
import com.fenrora.gamecenter.view.TextDrawable;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.DensityUtil;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class GameDetailActivity extends AbsActivity {

    private ImageView iconView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView sizeTimeView;
    private TextView descriptionText;
    private TextView expandView;
    private ListView giftList;
    private LinearLayout screenshotContainer;
    private Button downloadButton;
    private ProgressBar progressBar;
    private GiftListAdapter giftAdapter;
    private FrameLayout loadingView;

    /**
     * Stays null until loadDetail succeeds. The download button only gets its click listener
     * inside that success callback, so every download branch of onClick runs with gameBean set.
     */
    private GameBean gameBean;
    /**
     * Defaults to 0 when the intent carries no "gameId" extra. It keys the database queries, the
     * detail URL and the broadcast action.
     */
    private int gameId;
    /**
     * Starts true because loadDetail clamps a long description to 3 lines. onClick flips it each
     * time the expand link is tapped.
     */
    private boolean collapsed = true;
    /**
     * Taken before the text is clamped to 3 lines, so expanding can restore the full height.
     */
    private int fullLineCount; // 描述文字的完整行数
    private String[] imageUrls; // 游戏截图URL数组

    /**
     * Opened in onCreate and shared by every query and insert here; both are closed in onDestroy.
     */
    private HistoryDbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Built once in onCreate and reused for every state change, so the button switches between
     * these two instances.
     */
    private Drawable normalBackground; // 正常的按钮背景
    private Drawable installedBackground; // 安装和打开的按钮背景

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        gameId = intent.getIntExtra("gameId", 0);
        // 获取db对象
        dbHelper = new HistoryDbHelper(this);
        // Must be open before loadView, because restoreDownloadProgress queries it during view
        // setup.
        database = dbHelper.getWritableDatabase();

        normalBackground = new BorderDrawable(this);
        installedBackground = new ColorBlockDrawable(this);
        loadView();
        // Runs asynchronously; the views stay behind loadingView until the success callback hides
        // it.
        loadDetail();
    }

    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    private GameDownloadService downloadService;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The cast holds only if GameDownloadService returns its LocalBinder, which means the
            // service runs in this process.
            GameDownloadService.LocalBinder localBinder = (GameDownloadService.LocalBinder) binder;
            downloadService = localBinder.getService();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call made in onStart.
        unbindService(serviceConnection);
        // The receiver may already be gone, unregistered by a pause or by reaching 100, or it may
        // never have been registered if loadDetail did not succeed. The catch absorbs that case.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // 广播未注册或已注销
        }
        database.close();
        dbHelper.close();
    }

    /**
     * Listens on the per-game action "com.fenrora.gamecenter.GameDownloadService:" + gameId, so it
     * only sees this game's progress.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int progress = intent.getIntExtra("progress", 0);
            progressBar.setProgress(progress);
            // Any incoming progress means a download is running, so the label is forced to "暂停".
            // onClick reads that label to choose pause next time.
            if (!downloadButton.getText().equals("暂停")) {
                downloadButton.setText("暂停");
            }
            // A value of 100 is treated as finished: the bar is hidden and the button takes the
            // install look.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
                downloadButton.setText("安装");
                downloadButton.setTextColor(Color.WHITE);
                downloadButton.setBackground(installedBackground);
                // Unregisters itself so no later broadcast can reset the label to "暂停".
                // onDestroy's catch covers the second unregister.
                unregisterReceiver(this);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // 绑定下载服务
        Intent intent = new Intent(this, GameDownloadService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-reads the saved status when the user comes back, for example after the package
        // installer has run.
        updateDownloadButton();
    }

    /**
     * 从数据库中恢复下载进度条
     */
    private void restoreDownloadProgress() {

        Cursor cursor = database.rawQuery(
                "SELECT status,progress FROM AppDownloadHistory WHERE id =? ",
                new String[]{"" + gameId});

        // With no saved row, the bar keeps its default progress and stays visible.
        if (cursor.moveToNext()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int progress = cursor.getInt(cursor.getColumnIndex("progress"));
            // 恢复进度
            progressBar.setProgress(progress);

            if (status == GameDownloadService.STATUS_PAUSED) {
                TextDrawable text = new TextDrawable(this, "继续");
                ClipDrawable clipDrawable = new ClipDrawable(text, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
                progressBar.setProgressDrawable(clipDrawable);
                // ClipDrawable levels run from 0 to 10000, so progress 42 gives level 4200 and
                // shows the left 42% of the label drawable.
                clipDrawable.setLevel(progress * 100);
            } else if (status == GameDownloadService.STATUS_DOWNLOADING) {
                TextDrawable text = new TextDrawable(this, "暂停");
                ClipDrawable clipDrawable = new ClipDrawable(text, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
                progressBar.setProgressDrawable(clipDrawable);
                clipDrawable.setLevel(progress * 100);
            } else {
                // Any other saved status hides the bar.
                progressBar.setVisibility(View.GONE);
            }

        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so that theme changes made elsewhere show on return.
        setViewColor();
    }

    @Override
    protected void loadView() {
        setContentView(R.layout.gamecenter_detail_activity);
        setTitle("游戏详情");
        loadingView = (FrameLayout) findViewById(R.id.loading_view);
        iconView = (ImageView) findViewById(R.id.iv_game_icon);
        nameView = (TextView) findViewById(R.id.tv_game_name);
        descriptionView = (TextView) findViewById(R.id.tv_game_description);
        sizeTimeView = (TextView) findViewById(R.id.tv_game_size_time);
        descriptionText = (TextView) findViewById(R.id.tv_description);
        expandView = (TextView) findViewById(R.id.tv_description_expand);
        expandView.setOnClickListener(this);
        giftList = (ListView) findViewById(R.id.lv_gift_list);
        ThemeManager.applyDivider(giftList, this);
        ThemeManager.applyListSelector(giftList);
        screenshotContainer = (LinearLayout) findViewById(R.id.ll_game_screenshot);
        downloadButton = (Button) findViewById(R.id.btn_game_download);
        progressBar = (ProgressBar) findViewById(R.id.pb_game_download);
        // Made visible before the restore step, which may hide it again.
        progressBar.setVisibility(View.VISIBLE);

        // Runs before gameBean exists; it needs only gameId and the open database.
        restoreDownloadProgress();
        // 初始化礼包列表
        giftAdapter = new GiftListAdapter(this, R.layout.gamecenter_detail_gift_item, gameId);
        // The adapter starts empty and bound to the list. loadDetail adds the real gift packages
        // later.
        ArrayList<GiftBean> items = new ArrayList<GiftBean>();
        giftAdapter.addItems(items);
        giftAdapter.bindList(giftList);
    }

    /**
     * 根据数据库中的下载状态更新按钮
     */
    protected void updateDownloadButton() {

        // Reads only the status column and turns it into a label, text color and background.
        Cursor cursor = database.rawQuery(
                "SELECT status FROM AppDownloadHistory WHERE id =? ",
                new String[]{"" + gameId});

        if (cursor.moveToNext()) {

            // A status that matches none of the four branches, such as the STATUS_NONE written by
            // saveDownloadRecord, leaves the button as it was.
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            if (status == GameDownloadService.STATUS_DOWNLOADING) {
                downloadButton.setText("暂停");
                downloadButton.setTextColor(ThemeManager.getPrimaryColor());
                downloadButton.setBackground(normalBackground);

            } else if (status == GameDownloadService.STATUS_PAUSED) {
                downloadButton.setText("继续");
                downloadButton.setTextColor(ThemeManager.getPrimaryColor());
                downloadButton.setBackground(normalBackground);

            } else if (status == GameDownloadService.STATUS_DOWNLOADED) {
                downloadButton.setText("安装");
                downloadButton.setTextColor(Color.WHITE);
                downloadButton.setBackground(installedBackground);

            } else if (status == GameDownloadService.STATUS_INSTALLED) {
                downloadButton.setText("打开");
                downloadButton.setTextColor(Color.WHITE);
                downloadButton.setBackground(installedBackground);
            }

        } else {
            // With no row, the game has never been queued, so the button offers "下载".
            downloadButton.setText("下载");
            downloadButton.setTextColor(ThemeManager.getPrimaryColor());
            downloadButton.setBackground(normalBackground);
        }
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_game_download:

                Button button = (Button) v;
                // The label is the state machine. "下载" starts, "暂停" pauses, "继续" resumes, "安装"
                // installs and "打开" launches.
                String buttonText = button.getText().toString();

                if (buttonText.equals("下载")) {
                    StatHelper
                            .recordEvent(this, "3009", "game_downCount", 1);
                    // The row is inserted before the service starts, so later status reads find
                    // it.
                    saveDownloadRecord();

                    downloadService.startDownload(gameBean);

                    // The bar's drawable shows the label of the action the user can take next;
                    // here, pause.
                    TextDrawable text = new TextDrawable(this, "暂停");
                    ClipDrawable clipDrawable = new ClipDrawable(text, Gravity.LEFT,
                            ClipDrawable.HORIZONTAL);
                    progressBar.setProgressDrawable(clipDrawable);
                    button.setText("暂停");

                } else if (buttonText.equals("暂停")) {

                    // The label is set before pausing so the next tap goes to the resume branch.
                    button.setText("继续");
                    // 暂停下载
                    downloadService.pauseDownload(gameBean);

                    TextDrawable text = new TextDrawable(this, "继续");
                    ClipDrawable clipDrawable = new ClipDrawable(text, Gravity.LEFT,
                            ClipDrawable.HORIZONTAL);
                    progressBar.setProgressDrawable(clipDrawable);
                    // Redraws the new clip drawable at the bar's current progress, e.g. 60 becomes
                    // level 6000.
                    clipDrawable.setLevel(progressBar.getProgress()*100);
                    // Progress broadcasts are ignored while paused. The "继续" branch registers the
                    // receiver again.
                    unregisterReceiver(downloadReceiver);

                } else if (buttonText.equals("继续")) {

                    button.setText("暂停");
                    downloadService.startDownload(gameBean);

                    TextDrawable text = new TextDrawable(this, "暂停");
                    ClipDrawable clipDrawable = new ClipDrawable(text, Gravity.LEFT,
                            ClipDrawable.HORIZONTAL);
                    progressBar.setProgressDrawable(clipDrawable);
                    clipDrawable.setLevel(progressBar.getProgress()*100);

                    IntentFilter filter = new IntentFilter("com.fenrora.gamecenter.GameDownloadService:" + gameId);
                    // Registered again with the same per-game action that loadDetail uses.
                    registerReceiver(downloadReceiver, filter);

                } else if (buttonText.equals("安装")) {
                    installApk();

                } else if (buttonText.equals("打开")) {
                    openGame();
                }

                break;
            case R.id.tv_description_expand:
                // While collapsed is true, the text shows 3 lines and the link reads "展开". A click
                // shows all fullLineCount lines.
                if (collapsed == true) {

                    collapsed = false;// 收缩
                    expandView.setText("收缩");
                    descriptionText.setLines(fullLineCount);
                } else {

                    collapsed = true;
                    expandView.setText("展开");
                    descriptionText.setLines(3);
                }
                break;
        }
    }

    private void loadDetail() {
        // For gameId 57 this becomes gameItemUrl + "57/detail".
        String url = SynchroApi.gameItemUrl + gameId + "/detail";


        HttpHelper.getJson(this, url, new HttpHelper.SuccessCallback() {
            @Override
            public void onSuccess(String text) {
                // onDestroy closes the database. A response that arrives after that returns here
                // and does not touch views of a finished activity.
                if (!database.isOpen()) {
                    return;
                }
                AppLog.logDebug("mmm", text);
                // These options apply only to the screenshots; the icon below loads with
                // ImageLoader's defaults.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.gamecentre_imageloading)
                        .showImageForEmptyUri(R.drawable.gamecentre_imageloading)
                        .showImageOnFail(R.drawable.gamecentre_imageloading)
                        .cacheInMemory(true)
                        .cacheOnDisk(true).considerExifParams(true)
                        .build();
                Gson gson = new Gson();
                Type type = new TypeToken<GameBean>() {
                }.getType();
                // Replaces gameBean with the parsed response. Every later step in this callback
                // reads from it.
                gameBean = gson.fromJson(text, type);

                // 设置游戏图标
                ImageLoader.getInstance().displayImage(gameBean.getIconUrl(), iconView);
                // 设置游戏名称
                nameView.setText(gameBean.getName());
                // 设置游戏描述
                descriptionView.setText(gameBean.getShortDescription());
                // 设置游戏大小和下载次数
                sizeTimeView.setText(FileUtils.formatSize(gameBean.getSize()) + "  有" + gameBean.getDownloadCount() + "人在玩");
                // 设置游戏截图
                imageUrls = gameBean.getImagesUrl();
                // Syncs the label with the database before clicks are enabled on the next line.
                updateDownloadButton();
                downloadButton.setOnClickListener(GameDetailActivity.this);

                // One LayoutParams instance, 105 by 175 dp with a 14 dp left margin, is shared by
                // every screenshot.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        DensityUtil.dpToPx(GameDetailActivity.this, 105f),
                        DensityUtil.dpToPx(GameDetailActivity.this, 175f));
                // 设置imageView 间距
                params.setMargins(DensityUtil.dpToPx(
                        GameDetailActivity.this, 14f),
                        0, 0, 0);
                for (int i = 0; i < imageUrls.length; i++) {

                    ImageView screenshot = new ImageView(
                            GameDetailActivity.this);
                    // 设置imageView 大小
                    screenshot.setLayoutParams(params);
                    screenshot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    screenshot.setBackgroundColor(Color.parseColor("#dddddd"));
                    // Each listener keeps its own index, so a tap opens the viewer at that
                    // screenshot.
                    screenshot.setOnClickListener(new ImageClickListener(i));

                    ImageLoader.getInstance().displayImage(imageUrls[i],
                            screenshot, options);
                    ThemeManager.applyImageFilter(screenshot);
                    screenshotContainer.addView(screenshot);
                }

                // 设置描述
                descriptionText.setText(Html.fromHtml(gameBean
                        .getDescription()));


                // Recorded before clamping. A description of 5 lines keeps fullLineCount 5, shows
                // 3 lines and shows the expand link; one of 3 lines or fewer hides the link.
                fullLineCount = descriptionText.getLineCount();// 记录描述的完整行数
                if (fullLineCount > 3) {
                    descriptionText.setLines(3);
                    expandView.setVisibility(View.VISIBLE);
                } else {
                    expandView.setVisibility(View.GONE);
                }

                // With no gift packages, the two separator lines around the gift area are hidden
                // as well.
                if (gameBean.getGiftPackages().size() > 0) {
                    giftAdapter.addItems(gameBean.getGiftPackages());
                } else {
                    findViewById(R.id.detail_line2).setVisibility(View.GONE);
                    findViewById(R.id.detail_line3).setVisibility(View.GONE);
                }

                giftAdapter.notifyDataSetChanged();

                // 恢复应用下载进度更新广播
                IntentFilter filter = new IntentFilter("com.fenrora.gamecenter.GameDownloadService:" + gameId);
                // Progress updates start only here, after the views have been filled.
                registerReceiver(downloadReceiver, filter);
                loadingView.setVisibility(View.GONE);
            }
        }, new HttpHelper.FailureCallback() {
            @Override
            public void onFailure(int errcode) {
                // Any failure closes the page, because nothing on it works without gameBean.
                finish();
            }
        });

    }

    /**
     * 将游戏信息添加至数据库
     */
    private void saveDownloadRecord() {

        // Copies the server fields into a new AppDownloadHistory row keyed by the game id.
        ContentValues values = new ContentValues();
        values.put("id", gameBean.getId());
        values.put("name", gameBean.getName());
        values.put("package_name", gameBean.getPackageName());
        values.put("icon_url", gameBean.getIconUrl());
        values.put("short_description", gameBean.getShortDescription());
        values.put("size", gameBean.getSize());
        values.put("download_url", gameBean.getDownloadUrl());
        values.put("download_count", gameBean.getDownloadCount());
        // Starts at STATUS_NONE. updateDownloadButton has no branch for that value, so the label
        // set in onClick stays.
        values.put("status", GameDownloadService.STATUS_NONE);
        // The stored path is built from AppPaths.GAME_DIR and the game name; installApk rebuilds
        // the file from the same two parts.
        values.put("location", AppPaths.GAME_DIR + gameBean.getName() + ".apk");
        database.insert("AppDownloadHistory", null, values);
    }

    private void installApk() {
        Intent intent = new Intent();
        // NEW_TASK lets the installer run in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // The APK is found by game name, so it relies on the file being saved as name + ".apk" in
        // GAME_DIR.
        intent.setDataAndType(Uri.fromFile(new File(AppPaths.GAME_DIR, gameBean.getName() + ".apk")),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void openGame() {
        PackageManager pckManager = getPackageManager();
        // Returns null when no launchable activity exists for the package, which the else branch
        // reports as not installed.
        Intent intent = pckManager.getLaunchIntentForPackage(gameBean.getPackageName());
        if (null != intent) {
            startActivity(intent);
        } else {
            ToastHelper.show(GameDetailActivity.this, "游戏未安装");
        }
    }


    /**
     * 获取下载服务
     */
    public GameDownloadService getDownloadService() {
        // Returns null before the service binds and after it disconnects.
        return downloadService;
    }


    /**
     * 截图点击事件, 跳转到浏览大图
     */
    private class ImageClickListener implements View.OnClickListener {

        /**
         * Index into imageUrls. The viewer receives the whole array plus this position.
         */
        int position;

        public ImageClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(GameDetailActivity.this, ImageViewer.class);
            intent.putExtra("position", position);
            intent.putExtra("ImagesUrl", imageUrls);
            startActivity(intent);
            // Replaces the default window transition with a zoom animation.
            overridePendingTransition(R.anim.center_zoom_enter, R.anim.center_zoom_exit);
        }

    }

    @Override
    public void setViewColor() {
        // Colors the header, all three separator lines, the text views and the icon from the
        // current theme.
        ThemeManager.setBackgroundBgColor(findViewById(R.id.detail_header));

        ThemeManager.setLineBackground(findViewById(R.id.detail_line1));
        ThemeManager.setLineBackground(findViewById(R.id.detail_line2));
        ThemeManager.setLineBackground(findViewById(R.id.detail_line3));

        ThemeManager.setGrayText(nameView);
        ThemeManager.setDarkText(descriptionView);
        ThemeManager.setDarkText(sizeTimeView);
        ThemeManager.setDarkText(descriptionText);
        ThemeManager.setDarkText(expandView);
        
        ThemeManager.applyImageFilter(iconView);
    }

}
