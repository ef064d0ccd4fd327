/*
 * Binds a list of games to rows with one action button whose label follows each game's download
 * state, as stored in the AppDownloadHistory table. getView recycles rows through a view holder,
 * and bindView reads the table for the row's game id, sets the label, progress bar and clip
 * drawable, and records which button and bar now show that game. Clicks go to GameClickListener,
 * which branches on the label text itself, updates the table and the download service, and
 * registers one broadcast receiver per game so progress broadcasts reach the row. The three
 * SparseArrays keyed by game id are the state shared by bindView, the receivers and the click
 * handlers. setDownloadService must be called before any "下载", "暂停" or "继续" click, since those
 * branches call the service directly.
 */
package com.fenrora.gamecenter.adapter;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.HistoryDbHelper;
import com.fenrora.gamecenter.GameDetailActivity;
import com.fenrora.gamecenter.GameDownloadService;
import com.fenrora.gamecenter.bean.GameBean;
import com.fenrora.gamecenter.view.BorderDrawable;
import com.fenrora.gamecenter.view.ColorBlockDrawable;
import com.fenrora.gamecenter.view.TextDrawable;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 游戏列表界面适配器
 */

public class GameListAdapter extends AbsBaseAdapter<GameBean>
{

    /**
     * Set only through setDownloadService and null until then.
     */
    private GameDownloadService downloadService;
    private HistoryDbHelper dbHelper;
    /**
     * One writable handle is opened in the constructor and used for every query, insert and delete
     * in this adapter.
     */
    private SQLiteDatabase database;
    /**
     * Maps a game id to the Button that currently shows that game. bindView keeps each Button
     * under at most one id, so a recycled row stops getting updates for the game it showed before.
     */
    private SparseArray<Button> buttons;
    private SparseArray<ProgressBar> progressBars;
    /**
     * Holds at most one receiver per game id, because registerProgressReceiver replaces any
     * existing entry.
     */
    private SparseArray<BroadcastReceiver> receivers;
    private DisplayImageOptions displayOptions;
    /**
     * Used for the "打开" and "安装" labels, and defaultBackground for all other labels. Each drawable
     * is a single instance shared by every button.
     */
    private Drawable installedBackground;
    private Drawable defaultBackground;

    public GameListAdapter(final HandlerActivity activity, int layoutId)
    {
        super(activity, layoutId);
        this.dbHelper = new HistoryDbHelper(this.activity);
        this.database = this.dbHelper.getWritableDatabase();
        this.buttons = new SparseArray<Button>();
        this.progressBars = new SparseArray<ProgressBar>();
        this.receivers = new SparseArray<BroadcastReceiver>();
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_icon)
                .showImageForEmptyUri(R.drawable.default_icon)
                .showImageOnFail(R.drawable.default_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        this.defaultBackground = new BorderDrawable(this.activity);
        this.installedBackground = new ColorBlockDrawable(this.activity);
    }

    /**
     * Stores flag in viewType, which is a field inherited from AbsBaseAdapter.
     */
    public GameListAdapter(HandlerActivity activity, int layoutId, int flag)
    {
        this(activity, layoutId);
        this.viewType = flag;
    }



    public void setDownloadService(GameDownloadService service)
    {
        this.downloadService = service;
    }

    /**
     * Removes the game's history row, so its next bind finds no row and shows "下载" with the bar
     * reset to 0.
     */
    private void deleteHistory(int gameId){
        this.database.delete("AppDownloadHistory","id=?",new String[]{gameId+""});
    }

    /**
     * The action carries the game id, so each receiver hears only its own game's broadcasts. Views
     * are looked up by id on every broadcast, so updates reach whichever row currently shows that
     * game. At 100 the bar hides, the button turns to "安装" and the receiver removes itself.
     */
    private void registerProgressReceiver(final int gameId, final String packageName)
    {
        IntentFilter filter = new IntentFilter("com.fenrora.gamecenter.GameDownloadService:"
                + gameId);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int progress = intent.getIntExtra("progress", 0);
                ProgressBar progressBar = GameListAdapter.this.progressBars.get(gameId);
                if (progressBar != null)
                    progressBar.setProgress(progress);
                if (progress == 100)
                {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);

                    Button button = GameListAdapter.this.buttons.get(gameId);
                    if (button != null)
                        setButtonState(button, "安装");
                    // Removing the map entry together with the unregister keeps the map in step
                    // with what is registered. Without it, a later unregisterProgressReceiver for
                    // this game would pass an already unregistered receiver, which Android rejects
                    // with an IllegalArgumentException.
                    activity.unregisterReceiver(this);
                    GameListAdapter.this.receivers.remove(gameId);
                }
            }
        };
        // Drops the old receiver before adding the new one, so a game never has two receivers
        // updating its row. bindView calls this on every bind of a downloading row, so each scroll
        // past that row would otherwise add another receiver.
        if (this.receivers.get(gameId) != null)
            unregisterProgressReceiver(gameId);
        this.activity.registerReceiver(receiver, filter);
        this.receivers.put(gameId, receiver);
    }


    /**
     * The label decides the colours: "打开" and "安装" get white text on installedBackground, and
     * every other label gets the theme primary colour on defaultBackground. Because
     * GameClickListener branches on this text, setting the label here also sets the row's state.
     */
    private void setButtonState(Button button,String text){
        int textcolor = 0;
        Drawable background = null;
        if(text.equals("打开") || text.equals("安装")){
            textcolor = Color.WHITE;
            background = installedBackground;
        }else{
            textcolor = ThemeManager.getPrimaryColor();
            background = defaultBackground;
        }
        button.setText(text);
        button.setTextColor(textcolor);
        button.setBackground(background);
    }

    /**
     * Expects a receiver to be registered for gameId. Both callers reach it only after a
     * registration for that id: the "暂停" label is set only where a receiver is registered.
     */
    private void unregisterProgressReceiver(int gameId)
    {
        BroadcastReceiver receiver = this.receivers.get(gameId);
        this.activity.unregisterReceiver(receiver);
        this.receivers.remove(gameId);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        GameViewHolder holder = null;
        // A row is inflated and themed only when no recycled view is given, and the theme filters
        // are applied only at that point. A recycled row reuses the holder stored in its tag, and
        // bindView then rewrites its content for the new position.
        if(convertView == null)
        {
            holder = new GameViewHolder();
            convertView = this.inflater.inflate(this.layoutId,null);
            holder.icon = (ImageView)convertView.findViewById(R.id.iv_game_icon);
            holder.name = (TextView)convertView.findViewById(R.id.tv_game_name);
            holder.description = (TextView)convertView.findViewById(R.id.tv_game_description);
            holder.sizeAndTime = (TextView)convertView.findViewById(R.id.tv_game_size_time);
            holder.button = (Button)convertView.findViewById(R.id.btn_game_download);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_game_download);

            ThemeManager.applyImageFilter(holder.icon);
            ThemeManager.setGrayText(holder.name);

            convertView.setTag(holder);
        }
        else
        {
            holder = (GameViewHolder)convertView.getTag();
        }
        this.bindView(holder,position);
        return convertView;
    }

    /**
     * Restores the row from AppDownloadHistory. A paused or downloaded game whose APK is gone
     * loses its history row and falls back to "下载". A row with any other status, such as
     * STATUS_NONE, shows "下载" with the bar hidden.
     */
    private void bindView(GameViewHolder holder, int position)
    {
        ImageLoader.getInstance().displayImage(this.items.get(position).getIconUrl(), holder.icon, displayOptions);
        holder.name.setText(this.items.get(position).getName());
        holder.description.setText(this.items.get(position).getShortDescription());
        // The line reads as the formatted size, two spaces, then "有", the download count and
        // "人在玩". For example, a count of 120 puts "有120人在玩" after the size.
        holder.sizeAndTime.setText(FileUtils.formatSize(this.items.get(position).getSize()) + "  有"
                + this.items.get(position).getDownloadCount() + "人在玩");
        // A new listener is made on each bind and captures this position, so a recycled button
        // never keeps the index of the game it showed before.
        holder.button.setOnClickListener(new GameClickListener(position));
        //以下代码根据下载历史对游戏状态进行初始化
        String sql = "SELECT status,location,progress FROM AppDownloadHistory WHERE id =? ";
        // Only the first matching history row is read; if there is none, the row falls through to
        // the plain "下载" state.
        String selectionArgs[] = { this.items.get(position).getId() +"" };
        Cursor cursor = this.database.rawQuery(sql, selectionArgs);
        if (cursor.moveToNext()){
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int progress = cursor.getInt(cursor.getColumnIndex("progress"));
            String apklocation = cursor.getString(cursor.getColumnIndex("location"));
            if (status == GameDownloadService.STATUS_DOWNLOADING) {
                setButtonState(holder.button,"暂停");
                holder.progressBar.setVisibility(View.VISIBLE);
                TextDrawable progressDrawable = new TextDrawable(this.activity, "暂停");
                ClipDrawable clipDrawable = new ClipDrawable(progressDrawable,
                        Gravity.LEFT, ClipDrawable.HORIZONTAL);
                holder.progressBar.setProgressDrawable(clipDrawable);
                holder.progressBar.setProgress(progress);
                // ClipDrawable levels run from 0 to 10000, so multiplying the percentage by 100
                // maps progress 0–100 onto the full width. For example, progress 37 gives level
                // 3700, and 37% of the text drawable is drawn.
                clipDrawable.setLevel(progress * 100);
                // Rebinding a row whose download is still running attaches a fresh receiver, so
                // live progress keeps reaching whichever row now shows this game.
                registerProgressReceiver(this.items.get(position).getId(), this.items.get(position).getPackageName());
            }else if(status == GameDownloadService.STATUS_PAUSED) {
                if(new File(apklocation).exists()){
                    setButtonState(holder.button,"继续");
                    holder.progressBar.setVisibility(View.VISIBLE);
                    TextDrawable progressDrawable = new TextDrawable(this.activity, "继续");
                    ClipDrawable clipDrawable = new ClipDrawable(progressDrawable,
                            Gravity.LEFT, ClipDrawable.HORIZONTAL);
                    holder.progressBar.setProgressDrawable(clipDrawable);
                    holder.progressBar.setProgress(progress);
                    clipDrawable.setLevel(progress * 100);
                }else{
                    setButtonState(holder.button,"下载");
                    holder.progressBar.setVisibility(View.GONE);
                    deleteHistory(this.items.get(position).getId());
                }
            }else if(status == GameDownloadService.STATUS_DOWNLOADED){
                holder.progressBar.setVisibility(View.GONE);
                if(new File(apklocation).exists()){
                    setButtonState(holder.button,"安装");
                }else{
                    setButtonState(holder.button,"下载");
                    deleteHistory(this.items.get(position).getId());
                }
            }else if(status == GameDownloadService.STATUS_INSTALLED){
                holder.progressBar.setVisibility(View.GONE);
                setButtonState(holder.button,"打开");
            }else{
                setButtonState(holder.button,"下载");
                holder.progressBar.setVisibility(View.GONE);
            }
        }else {
            // With no history row, progress is also reset to 0, because a recycled bar may still
            // hold another game's value.
            setButtonState(holder.button,"下载");
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.setProgress(0);
        }
        cursor.close();
        // Detaches this row's button and bar from whatever game id they were stored under before.
        // For example, a row that showed game 7 and now shows game 12 is removed from key 7, so a
        // broadcast for game 7 no longer changes it, and it is then put under key 12.
        int oldIndex = this.buttons.indexOfValue(holder.button);
        if (oldIndex >= 0)
            this.buttons.removeAt(oldIndex);
        oldIndex = this.progressBars.indexOfValue(holder.progressBar);
        if (oldIndex >= 0)
            this.progressBars.removeAt(oldIndex);
        // put replaces any earlier view under this id, so the row bound most recently is the one
        // that receives updates.
        this.buttons.put(this.items.get(position).getId(), holder.button);
        this.progressBars.put(this.items.get(position).getId(), holder.progressBar);

    }

    @Override
    public void handleItemClick(int pos)
    {
        // Opens item pos - 1, so position 1 maps to the first game, and passes that game's id as
        // the "gameId" extra.
        Intent intent = new Intent(this.activity,GameDetailActivity.class);
        intent.putExtra("gameId", this.items.get(pos-1).getId());
        this.activity.startActivity(intent);
    }



    /**
     * Stored as the row's tag, so a recycled row reaches its child views without another
     * findViewById call.
     */
    public class GameViewHolder
    {
        public ImageView icon;
        public TextView name;
        public TextView description;
        public TextView sizeAndTime;
        public Button button;
        public ProgressBar progressBar;
    }

    /**
     * The button's label text decides what a click does, and position is the items index captured
     * when the row was bound.
     */
    public class GameClickListener implements View.OnClickListener
    {
        private int position;

        public GameClickListener(int position)
        {
            this.position = position;
        }

        /**
         * Starts the game if the package manager returns a launch intent for its package.
         * Otherwise it opens GAME_DIR/<name>.apk with the package archive MIME type and
         * FLAG_ACTIVITY_NEW_TASK, so the system installer handles the file.
         */
        private void launchOrInstall(){
            Intent intent = GameListAdapter.this.activity.getPackageManager().getLaunchIntentForPackage(items.get(position).getPackageName());
            if (intent != null)
                GameListAdapter.this.activity.startActivity(intent);
            else{
                intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(AppPaths.GAME_DIR, items.get(position).getName()+".apk")),
                        "application/vnd.android.package-archive");
                GameListAdapter.this.activity.startActivity(intent);
            }
        }
        /**
         * Inserts the game's details with status STATUS_NONE. The location is GAME_DIR
         * concatenated directly with the name and ".apk".
         */
        private void addToHistory(int position)
        {
            GameBean game = GameListAdapter.this.items.get(position);
            ContentValues values = new ContentValues();
            values.put("id", game.getId());
            values.put("name", game.getName());
            values.put("package_name",game.getPackageName());
            values.put("icon_url", game.getIconUrl());
            values.put("short_description", game.getShortDescription());
            values.put("size", game.getSize());
            values.put("download_url", game.getDownloadUrl());
            values.put("download_count", game.getDownloadCount());
            values.put("status", GameDownloadService.STATUS_NONE);
            values.put("location", AppPaths.GAME_DIR + game.getName()+".apk");
            GameListAdapter.this.database.insert("AppDownloadHistory", null, values);

        }
        /**
         * Starts the game's launch intent; when the package manager returns none, it only shows
         * the toast "游戏未安装".
         */
        private void launchIfInstalled(){
            Intent intent = GameListAdapter.this.activity.getPackageManager().getLaunchIntentForPackage(items.get(position).getPackageName());
            if (intent != null)
                GameListAdapter.this.activity.startActivity(intent);
            else
                ToastHelper.show(GameListAdapter.this.activity,"游戏未安装");
        }

        @Override
        public void onClick(View v)
        {
            Button button = (Button)v;
            GameBean game = GameListAdapter.this.items.get(position);
            int gameId = game.getId();
            String buttonText = button.getText().toString();
            // "下载": records the statistics event, inserts the history row, switches the label to
            // "暂停", shows the bar with a "暂停" clip drawable, then starts the download and listens
            // for progress. progressBars.get(gameId) relies on bindView having stored this game's
            // bar.
            if(buttonText.equals("下载")){
                StatHelper.recordEvent(activity,"3009","game_downCount",1);
                this.addToHistory(position);
                GameListAdapter.this.setButtonState(button,"暂停");
                ProgressBar progressBar = progressBars.get(gameId);
                TextDrawable progressDrawable = new TextDrawable(activity, "暂停");
                ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(clipDrawable);
                downloadService.startDownload(game);
                registerProgressReceiver(gameId, game.getPackageName());
            }else if(buttonText.equals("暂停")){
                GameListAdapter.this.setButtonState(button,"继续");
                downloadService.pauseDownload(game);
                unregisterProgressReceiver(gameId);
                ProgressBar progressBar = progressBars.get(gameId);
                int progress = progressBar.getProgress();
                TextDrawable progressDrawable = new TextDrawable(activity, "继续");
                ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                progressBar.setProgressDrawable(clipDrawable);
                clipDrawable.setLevel(progress * 100);
            }else if(buttonText.equals("继续")){
                GameListAdapter.this.setButtonState(button, "暂停");
                downloadService.startDownload(game);
                registerProgressReceiver(gameId, game.getPackageName());
                ProgressBar progressBar = progressBars.get(gameId);
                progressBar.setVisibility(View.VISIBLE);
                int progress = progressBar.getProgress();
                TextDrawable progressDrawable = new TextDrawable(activity, "暂停");
                ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                progressBar.setProgressDrawable(clipDrawable);
                clipDrawable.setLevel(progress * 100);
            }else if(buttonText.equals("安装")){
                this.launchOrInstall();
            }else if(buttonText.equals("打开")){
                this.launchIfInstalled();
            }

        }
    }
}
