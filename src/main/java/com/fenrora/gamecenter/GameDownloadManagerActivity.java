/*
 * Shows the games recorded in the AppDownloadHistory table as an expandable list with an
 * in-progress group and a finished group, and lets the user pause, resume, install, open, delete
 * or view each one. onCreate opens the database and binds GameDownloadService. onResume reloads
 * the groups from the table and builds the list, and the adapter reads the shared groups field on
 * every call. Row buttons reach the bound service through the downloadService field. Live progress
 * arrives as broadcasts whose action ends in the game id, handled by one receiver per game. A
 * button's label doubles as the row's state, so updateButton and DownloadButtonListener.onClick
 * must use the same strings.
 */
package com.fenrora.gamecenter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.HistoryDbHelper;
import com.fenrora.gamecenter.bean.GameBean;
import com.fenrora.gamecenter.bean.GameManagerBean;
import com.fenrora.gamecenter.view.BorderDrawable;
import com.fenrora.gamecenter.view.ColorBlockDrawable;
import com.fenrora.res.ThemeManager;
import com.fenrora.util.FileUtils;
import com.fenrora.v1.view.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GameDownloadManagerActivity extends AbsActivity implements ServiceConnection {

	private ExpandableListView listView;
	private DownloadManagerAdapter adapter;
	/**
	 * Replaced on each onResume. Holds zero, one or two groups, and the in-progress group comes
	 * first only when some game is downloading or paused.
	 */
	private ArrayList<GameManagerBean> groups;

	/**
	 * Opened in onCreate and shared with the adapter's progress queries.
	 */
	private SQLiteDatabase database;
	private HistoryDbHelper databaseHelper;
	
	/**
	 * Built once in onCreate and shared by every row's button. updateButton picks the accent
	 * drawable for the install and open labels and this one for pause and resume.
	 */
	private Drawable defaultButtonDrawable;
	private Drawable accentButtonDrawable;
	
	/**
	 * The caller must already have moved the cursor onto a row. Each column is looked up by name,
	 * so the query must return all of them; both loaders use SELECT *.
	 */
	private GameBean readGameBean(Cursor cursor) {
		GameBean game = new GameBean();
		int index = cursor.getColumnIndex("id");
		game.setId(cursor.getInt(index));
		index = cursor.getColumnIndex("name");
		game.setName(cursor.getString(index));
		index = cursor.getColumnIndex("package_name");
		game.setPackageName(cursor.getString(index));
		index = cursor.getColumnIndex("icon_url");
		game.setIconUrl(cursor.getString(index));
		index = cursor.getColumnIndex("short_description");
		game.setShortDescription(cursor.getString(index));
		index = cursor.getColumnIndex("size");
		game.setSize(cursor.getLong(index));
		index = cursor.getColumnIndex("download_url");
		game.setDownloadUrl(cursor.getString(index));
		index = cursor.getColumnIndex("download_count");
		game.setDownloadCount(cursor.getInt(index));
		index = cursor.getColumnIndex("status");
		game.setStatus(cursor.getInt(index));
		
		return game;
	}
	
	/**
	 * Both paths go through getCanonicalPath, so ".." segments and links are resolved before
	 * comparing. The trailing separator stops a sibling directory from passing just because its
	 * name starts the same way: with base /a/games/, the file /a/games/x.apk passes but
	 * /a/games2/x.apk does not. Any IOException counts as outside.
	 */
	private static boolean isInGameDir(File file) {
		try {
			String base = new File(AppPaths.GAME_DIR).getCanonicalPath();
			if(!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. downloadService stays null until
	 * onServiceConnected runs.
	 */
	private void bindDownloadService() {
		Intent service = new Intent(this, GameDownloadService.class);
		bindService(service, this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Loads the downloading and downloaded groups; returns true when both are empty.
	 */
	private boolean loadDownloadGroups() {

		boolean ret = true;
		
		// A fresh list on each call, so rows removed from the table since the last resume
		// disappear.
		groups = new ArrayList<GameManagerBean>();

		ArrayList<GameBean> games = new ArrayList<GameBean>();
		// Selection arguments must be strings, so the int status codes are turned into text with
		// "" + value.
		Cursor cursor = database.rawQuery(
				"SELECT * FROM AppDownloadHistory WHERE status in(?,?)",
				new String[] { "" + GameDownloadService.STATUS_DOWNLOADING, "" + GameDownloadService.STATUS_PAUSED });
		while(cursor.moveToNext()) {
			GameBean game = readGameBean(cursor);
			games.add(game);
		}
		// A group is added only when its query returned rows, so no empty header is shown.
		if(!games.isEmpty()) {
			GameManagerBean groupBean = new GameManagerBean("下载中", games);
			groups.add(groupBean);
		}
		cursor.close();

		ArrayList<GameBean> downloadedGames = new ArrayList<GameBean>();
		cursor = database.rawQuery(
				"SELECT * FROM AppDownloadHistory WHERE status in(?,?) ",
				new String[] { "" + GameDownloadService.STATUS_DOWNLOADED, "" + GameDownloadService.STATUS_INSTALLED });
		while(cursor.moveToNext()) {
			GameBean game = readGameBean(cursor);
			downloadedGames.add(game);
		}
		if(!downloadedGames.isEmpty()) {
			GameManagerBean groupBean = new GameManagerBean("已下载", downloadedGames);
			groups.add(groupBean);
		}
		cursor.close();
		
		// The result is true only when neither query found a row.
		if(!games.isEmpty() || !downloadedGames.isEmpty()) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Called from onResume whenever there are rows. It reattaches the adapter and expands every
	 * group so all rows are visible at first.
	 */
	private void setupListView() {
		listView.setAdapter(adapter);
		
		int num = adapter.getGroupCount();
		for(int i=0; i<num; i++) {
			listView.expandGroup(i);
		}
		listView.setDividerHeight(2);
		ThemeManager.applyDivider(listView, this);
		
		if(ThemeManager.nightMode) {
			listView.setChildDivider(getResources().getDrawable(R.drawable.divide_line_night));
		}
		else {
			listView.setChildDivider(getResources().getDrawable(R.drawable.divide_line));
		}

		// Returning true marks the click as handled, so the toggle written here takes the place of
		// the list's default expand or collapse.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				if(listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroup(groupPosition);
				}
				else {
					listView.expandGroup(groupPosition);
				}
				return true;
			}
		});

		// Child clicks are consumed here. Each row's own click listener, set in getChildView,
		// opens the details screen instead.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				return true;
			}
		});
	}

	/**
	 * Only inflates the layout and creates the adapter. The adapter is attached to the list later,
	 * in setupListView.
	 */
	@Override
	protected void loadView() {
		super.loadView();

		setContentView(R.layout.gamecenter_download_manager);
		setTitle("下载管理");
		
		listView = (ExpandableListView)this.findViewById(R.id.listview);
		adapter = new DownloadManagerAdapter();
	}

	/**
	 * The database and the shared button drawables must exist before onResume loads rows and binds
	 * them. The service is bound early so it is usually connected by the time a button is pressed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		databaseHelper = new HistoryDbHelper(this);
		database = databaseHelper.getWritableDatabase();
		
		defaultButtonDrawable = new BorderDrawable(this);
		accentButtonDrawable = new ColorBlockDrawable(this);
		
		bindDownloadService();
		
		loadView();
	}

	/**
	 * Reloads on every return to the foreground so status changes made elsewhere show up. When the
	 * table has no matching rows, only the empty-state text is set.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(loadDownloadGroups()) {
			TextView emptyView = (TextView)findViewById(R.id.tv_empty_text);
			emptyView.setText("目前没有正在下载的内容");
		}
		else {
			setupListView();
		}
	}

	@Override
	public void setViewColor() {
	}

	/**
	 * GameDownloadService.onBind returns its LocalBinder, so the cast gives direct access to the
	 * service instance.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		GameDownloadService.LocalBinder binder = (GameDownloadService.LocalBinder)service;
		downloadService = binder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		downloadService = null;
	}
	
	/**
	 * Reads the activity's groups list directly. It also keeps one progress receiver per
	 * downloading game.
	 */
	private class DownloadManagerAdapter extends BaseExpandableListAdapter {

		/**
		 * Keyed by game id, so each game has at most one registered receiver.
		 */
		private SparseArray<BroadcastReceiver> progressReceivers = new SparseArray<BroadcastReceiver>();
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			GameManagerBean group = groups.get(groupPosition);
			ArrayList<GameBean> children = group.getGames();
			GameBean child = children.get(childPosition);
			return child;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			GameManagerBean group = groups.get(groupPosition);
			ArrayList<GameBean> children = group.getGames();
			GameBean child = children.get(childPosition);
			return child.getId();
		}

		/**
		 * A recycled row keeps its ViewHolder in the view tag, so the theme is applied only when a
		 * row is first inflated. The game's status picks the button label: downloading shows pause
		 * and a progress bar, paused shows resume, downloaded shows install, and installed shows
		 * open.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(GameDownloadManagerActivity.this)
						.inflate(R.layout.gamecenter_download_manager_item, null);

				viewHolder.icon = (ImageView)convertView.findViewById(R.id.iv_game_icon);
				viewHolder.nameView =  (TextView)convertView.findViewById(R.id.tv_game_name);
				viewHolder.sizeView = (TextView)convertView.findViewById(R.id.tv_game_size);
				viewHolder.actionButton = (Button)convertView.findViewById(R.id.btn_game_download);
				viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_game_download);

				ThemeManager.applyImageFilter(viewHolder.icon);
				ThemeManager.setGrayText(viewHolder.nameView);
				ThemeManager.setDarkText(viewHolder.sizeView);
				
				ThemeManager.setBackgroundBgColor(convertView);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			GameManagerBean groupBean = groups.get(groupPosition);
			ArrayList<GameBean> children = groupBean.getGames();
			GameBean game = children.get(childPosition);
			
			String iconUrl = game.getIconUrl();
			int id = game.getId();
			String name = game.getName();
			long size = game.getSize();
			int status = game.getStatus();
			String packageName = game.getPackageName();
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(iconUrl, viewHolder.icon);

			viewHolder.nameView.setText(name);
			viewHolder.sizeView.setText(FileUtils.formatSize(size));
			
			if(status == GameDownloadService.STATUS_DOWNLOADING) {
				updateButton(viewHolder.actionButton, "暂停");
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				// Starts the bar at the progress saved in the table, so it does not sit at zero
				// until the next broadcast.
				int progress = queryProgress(id);
				viewHolder.progressBar.setProgress(progress);
				registerProgressReceiver(game, viewHolder.progressBar);
			}
			else if(status == GameDownloadService.STATUS_PAUSED) {
				updateButton(viewHolder.actionButton, "继续");
				viewHolder.progressBar.setVisibility(View.GONE);
			}
			else if(status == GameDownloadService.STATUS_DOWNLOADED){
				updateButton(viewHolder.actionButton, "安装");
				viewHolder.progressBar.setVisibility(View.GONE);
			}
			else if(status == GameDownloadService.STATUS_INSTALLED){
				updateButton(viewHolder.actionButton, "打开");
				viewHolder.progressBar.setVisibility(View.GONE);
			}

			// Listeners are rebuilt on every bind because a recycled row may now show a different
			// game or position.
			viewHolder.actionButton.setOnClickListener(new DownloadButtonListener(game, viewHolder.progressBar));
			convertView.setOnClickListener(new ItemClickListener(groupPosition, childPosition));
			convertView.setOnLongClickListener(new ItemLongClickListener(groupPosition, childPosition));

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			GameManagerBean group = groups.get(groupPosition);
			ArrayList<GameBean> children = group.getGames();
			return children == null ? 0 : children.size();
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {

			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// A new header view is inflated on every call, and convertView is not reused.
			TextView view = (TextView)LayoutInflater.from(GameDownloadManagerActivity.this)
					.inflate(R.layout.bookclub_group_title, null);

			GameManagerBean group = groups.get(groupPosition);
			view.setText(group.getName());
			
			ThemeManager.setBackgroundAppBg(view);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean isEmpty() {

			return groups.size() == 0;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {

		}

		@Override
		public void onGroupExpanded(int groupPosition) {
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		/**
		 * Returns the stored percentage, or 0 when no row has this id. The cursor is closed on
		 * both branches.
		 */
		private int queryProgress(int gameId) {
			int progress = 0;
			
			Cursor cursor = database.rawQuery("SELECT progress FROM AppDownloadHistory WHERE id =? ", new String[]{""+gameId});
			if(cursor.moveToNext()) {
				int index = cursor.getColumnIndex("progress");
				progress = cursor.getInt(index);
				cursor.close();
			}
			else {
				cursor.close();
			}
			
			return progress;
		}
		
		/**
		 * The label sets the style: install and open get white text on the accent drawable, and
		 * pause and resume get the theme's primary color on the bordered drawable.
		 */
		private void updateButton(Button button, String text) {
			int titleColor;
			Drawable drawable;
			if(text.equals("打开") || text.equals("安装")) {
				titleColor = Color.WHITE;
				drawable = accentButtonDrawable;
			}
			else {
				titleColor = ThemeManager.getPrimaryColor();
				drawable = defaultButtonDrawable;
			}

			button.setText(text);
			button.setTextColor(titleColor);
			button.setBackground(drawable);
		}
		
		/**
		 * Listens for the action the service broadcasts for this one game; for id 7 that is
		 * "com.fenrora.gamecenter.GameDownloadService:7". Any earlier receiver for the same id is
		 * removed first, so binding a row again does not stack receivers. When the download
		 * reaches 100 the bar hides and the receiver unregisters and forgets itself.
		 */
		private void registerProgressReceiver(GameBean game, final ProgressBar progressBar) {
			IntentFilter filter = new IntentFilter("com.fenrora.gamecenter.GameDownloadService:"+game.getId());
			BroadcastReceiver receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					int progress = intent.getIntExtra("progress", 0);
					progressBar.setProgress(progress);
					if(progress == 100) {
						progressBar.setVisibility(View.GONE);
						unregisterReceiver(this);
						progressReceivers.remove(game.getId());
					}
				}
			};
			unregisterProgressReceiver(game.getId());
			registerReceiver(receiver, filter);
			progressReceivers.put(game.getId(), receiver);
		}
		
		/**
		 * Does nothing when no receiver is registered for the id.
		 */
		private void unregisterProgressReceiver(int gameId) {
			BroadcastReceiver receiver = progressReceivers.get(gameId);
			if(receiver != null) {
				unregisterReceiver(receiver);
				progressReceivers.remove(gameId);
			}
		}

		/**
		 * Caches the row's child views so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder {
			ImageView icon;
			TextView nameView;
			TextView sizeView;
			Button actionButton;
			ProgressBar progressBar;
		}
		
		/**
		 * Chooses its action from the button's current label rather than from the game's stored
		 * status.
		 */
		public class DownloadButtonListener implements View.OnClickListener {

			GameBean game;
			ProgressBar progressBar;
			
			public DownloadButtonListener(GameBean game, ProgressBar progressBar) {
				this.game = game;
				this.progressBar = progressBar;
			}
			
			/**
			 * getLaunchIntentForPackage returns null when the package is not installed or has no
			 * launcher entry; in that case a toast is shown instead.
			 */
			private void launchGame() {
				PackageManager packageManager = getPackageManager();
				Intent launchIntent = packageManager.getLaunchIntentForPackage(game.getPackageName());
				if(launchIntent != null) {
					startActivity(launchIntent);
				}
				else {
					ToastHelper.show(GameDownloadManagerActivity.this, "游戏未安装");
				}
			}
			
			/**
			 * Builds the APK path from the game's name under the game directory. It quietly
			 * returns if the canonical path leaves that directory, for example when the name
			 * contains "..".
			 */
			private void installApk() {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				File apkFile = new File(AppPaths.GAME_DIR, game.getName() + ".apk");
				if(!isInGameDir(apkFile)) {
					return;
				}
				Uri uri = Uri.fromFile(apkFile);
				String type = "application/vnd.android.package-archive";
				intent.setDataAndType(uri, type);
				startActivity(intent);
			}
			
			/**
			 * Pause swaps the label, asks the service to cancel, drops the progress receiver and
			 * hides the bar. Resume restarts the download, which continues a partial file when the
			 * server allows it, and re-registers the receiver. Both paths also update the
			 * in-memory status, so the row shows the same state if it is bound again.
			 */
			@Override
			public void onClick(View v) {
				Button button = (Button)v;
				int gameId = game.getId();
				String action = button.getText().toString();
				if(action.equals("暂停")) {
					updateButton(button, "继续");
					downloadService.pauseDownload(game); // cancel httpHander
					unregisterProgressReceiver(gameId);
					progressBar.setVisibility(View.GONE);
					game.setStatus(GameDownloadService.STATUS_PAUSED);
				}
				else if(action.equals("继续")) {
					updateButton(button, "暂停");
					downloadService.startDownload(game);
					registerProgressReceiver(game, progressBar);
					progressBar.setVisibility(View.VISIBLE);
					game.setStatus(GameDownloadService.STATUS_DOWNLOADING);
				}
				else if(action.equals("安装")) {
					installApk();
				}
				else if(action.equals("打开")) {
					launchGame();
				}
			}
		}
		
		/**
		 * The dialog's title and message depend on whether the row sits in the first group.
		 * Confirming removes the game from the in-memory group, then has the service cancel its
		 * transfer, delete its package file and delete its table row.
		 */
		private class ItemLongClickListener implements View.OnLongClickListener {
			private int groupIndex;
			private int childIndex;
			
			public ItemLongClickListener(int groupIndex, int childIndex) {
				this.groupIndex = groupIndex;
				this.childIndex = childIndex;
			}
			
			@Override
			public boolean onLongClick(View v) {
				final GameBean game = groups.get(groupIndex).getGames().get(childIndex);
				
				BaseDialog.Builder builder = new BaseDialog.Builder(GameDownloadManagerActivity.this);
				if(groupIndex == 0) {
					builder.setTitle("取消下载");
					builder.setMessage("确定取消下载《"+game.getName()+"》吗？");
				}
				else {
					builder.setTitle("删除游戏");
					builder.setMessage("确定删除《"+game.getName()+"》的安装包吗？");
				}
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						groups.get(groupIndex).getGames().remove(childIndex);
						downloadService.deleteDownload(game);
						// Collapsing and then expanding the group makes the list redraw that
						// group's rows from the shortened list.
						listView.collapseGroup(groupIndex);
						listView.expandGroup(groupIndex);
						dialog.dismiss();
					}
				});
				
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				Dialog dialog = builder.getDialog();
				dialog.show();

				return true;
			}
		}
		
		/**
		 * Opens GameDetailActivity and passes the game id as the "gameId" extra.
		 */
		private class ItemClickListener implements View.OnClickListener {
			private int groupIndex;
			private int childIndex;
			
			public ItemClickListener(int groupIndex, int childIndex) {
				this.groupIndex = groupIndex;
				this.childIndex = childIndex;
			}
			
			@Override
			public void onClick(View v) {
				GameBean game = groups.get(groupIndex).getGames().get(childIndex);
				Intent intent = new Intent(GameDownloadManagerActivity.this, GameDetailActivity.class);
				intent.putExtra("gameId", game.getId());
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. The button and dialog
	 * handlers call through it.
	 */
	private GameDownloadService downloadService;

}
