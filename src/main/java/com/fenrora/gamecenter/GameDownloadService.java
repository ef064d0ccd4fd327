/*
 * Runs game APK downloads for bound clients and keeps each game's status and progress in the
 * AppDownloadHistory table. startDownload creates one xUtils HttpHandler per game and stores it by
 * id. Its callbacks move the row's status between downloading, paused and downloaded, broadcast
 * progress on a per-game action, and launch the installer when the download succeeds.
 * pauseDownload and deleteDownload cancel the stored handler. The service stops itself once a
 * successful download leaves no others running.
 */
package com.fenrora.gamecenter;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.HistoryDbHelper;
import com.fenrora.gamecenter.bean.GameBean;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDownloadService extends Service {

	/**
	 * The codes are stored in the status column, and the manager screen groups its rows by them.
	 */
	public static int STATUS_NONE = 0;
	public static int STATUS_DOWNLOADING = 1;
	public static int STATUS_PAUSED = 2;
	public static int STATUS_DOWNLOADED = 3;
	public static int STATUS_INSTALLED = 4;
	
	private HistoryDbHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * Keyed by game id. Starting a download again for the same id replaces the stored handler.
	 */
	private SparseArray<HttpHandler<File>> downloadHandlers;
	/**
	 * Holds games whose download has started and has not yet finished, failed or been cancelled.
	 */
	private ArrayList<GameBean> downloadingGames;
	
	private final IBinder binder = new LocalBinder();

	/**
	 * The open check lets a callback that arrives after onDestroy has closed the helper return
	 * without touching the database.
	 */
	private void updateStatus(int gameId, int status) {
		if(!database.isOpen()) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", status);
		database.update("AppDownloadHistory", values, "id=?", new String[]{""+gameId});
	}
	
	/**
	 * Posts a JSON body with game_id and type on a new thread, so the caller is not blocked by the
	 * request. A JSON error is only logged. The callers pass "download" and "download_complete".
	 */
	public static void reportDownloadAction(final int gameId, final String type) {
		final String url = SynchroApi.gameStatUrl;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject object = new JSONObject();
					object.put("game_id", gameId);
					object.put("type", type);
					String reqStr = object.toString();
					HttpUtils2.postText(url, reqStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Broadcasts first, on the per-game action the manager screen registers for, and then saves
	 * the percentage to the row.
	 */
	private void updateProgress(int gameId, String packageName, int progress) {
		if(!database.isOpen()) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction("com.fenrora.gamecenter.GameDownloadService:" + gameId);
		intent.putExtra("progress", progress);
		sendBroadcast(intent);

		ContentValues values = new ContentValues();
		values.put("progress", progress);
		database.update("AppDownloadHistory", values, "id=?", new String[]{""+gameId});
	}
	
	/**
	 * Returns STATUS_NONE when no row exists. onStart uses this to tell a first download apart
	 * from a resumed one.
	 */
	private int queryStatus(int gameId) {
		
		int status = GameDownloadService.STATUS_NONE;
		
		Cursor cursor = database.rawQuery("SELECT status FROM AppDownloadHistory WHERE id =? ", new String[]{""+gameId});
		if(cursor.moveToNext()) {
			int index = cursor.getColumnIndex("status");
			status = cursor.getInt(index);
			cursor.close();
		}
		else {
			cursor.close();
		}
		
		return status;
	}
	
	public HttpHandler<File> getDownloadHandler(int gameId) {
		return downloadHandlers.get(gameId);
	}
	
	public ArrayList<GameBean> getDownloadingGames() {
		return downloadingGames;
	}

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

	public void startDownload(final GameBean game) {

		HttpUtils httpUtils = new HttpUtils();
		final int gameId = game.getId();
		final String gameName = game.getName();
		final String packageName = game.getPackageName();
		final String target = AppPaths.GAME_DIR + game.getName() + ".apk";
		// The target must resolve inside the game directory. If it does not, the failure toast is
		// shown and no handler is created.
		if(!isInGameDir(new File(target))) {
			ToastHelper.show(getApplicationContext(), "下载失败");
			return;
		}
		httpUtils.configRequestThreadPoolSize(100);
		HttpHandler<File> handler = httpUtils.download(
				game.getDownloadUrl(),
				target,
				true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
				false, // 下载完成后不根据请求返回信息中的文件名重命名。
				new RequestCallBack<File>() {

					@Override
					public void onStart() {

						// Only a game whose status is STATUS_NONE gets the "added" toast and the
						// download report, so a resumed download does not count again.
						if(queryStatus(gameId) == GameDownloadService.STATUS_NONE) {
							ToastHelper.show(getApplicationContext(), gameName + " 已添加到下载管理");
							reportDownloadAction(gameId, "download");
						}
						updateStatus(gameId, GameDownloadService.STATUS_DOWNLOADING);
						downloadingGames.add(game);
					}

					@Override
					public void onCancelled() {
						updateStatus(gameId, GameDownloadService.STATUS_PAUSED);
						downloadingGames.remove(game);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						ToastHelper.show(getApplicationContext(), "下载失败");
						updateStatus(gameId, GameDownloadService.STATUS_PAUSED);
						downloadingGames.remove(game);
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						// A non-positive total means the size is unknown, so the division is
						// skipped. The percentage is computed in long arithmetic before the cast:
						// current 512 of total 2048 gives 51200 / 2048 = 25.
						if(total <= 0) {
							return;
						}
						float progress = (float) (100 * current / total);
						updateProgress(gameId, packageName, (int)progress);
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						ToastHelper.show(getApplicationContext(), gameName + " 下载完成");
						reportDownloadAction(gameId, "download_complete");
						updateStatus(gameId, GameDownloadService.STATUS_DOWNLOADED);
						installApk(gameName);
						downloadingGames.remove(game);
						if(downloadingGames.isEmpty()) {
					        stopSelf();
						}
					}
				});

		// Stored so that pauseDownload, deleteDownload and onDestroy can cancel it later.
		downloadHandlers.put(game.getId(), handler);
	}

	public void installApk(String gameName) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File apkFile = new File(AppPaths.GAME_DIR, gameName + ".apk");
		if(!isInGameDir(apkFile)) {
			return;
		}
		Uri uri = Uri.fromFile(apkFile);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(uri, type);
		startActivity(intent);
	}
	
	/**
	 * Only cancels the transfer; the status update is left to the callbacks registered in
	 * startDownload.
	 */
	public void pauseDownload(GameBean game) {
		HttpHandler<File> handler = downloadHandlers.get(game.getId());
		if(handler != null) {
			handler.cancel();
		}
	}
	
	/**
	 * Cancels the transfer, deletes the package only if it is a regular file inside the game
	 * directory, and removes the table row so the game leaves both groups.
	 */
	public void deleteDownload(GameBean game) {
		HttpHandler<File> handler = downloadHandlers.get(game.getId());
		if(handler != null) {
			handler.cancel();
		}

		File apkFile = new File(AppPaths.GAME_DIR+game.getName()+".apk");
		if(isInGameDir(apkFile) && apkFile.isFile()) {
			apkFile.delete();
		}
		
		database.delete("AppDownloadHistory", "id=?", new String[]{""+game.getId()});
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Creates the collections and opens the database before any bound client can call
	 * startDownload.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		downloadingGames = new ArrayList<GameBean>();
		downloadHandlers = new SparseArray<HttpHandler<File>>();

		dbHelper = new HistoryDbHelper(getApplicationContext());
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Cancels every stored transfer before closing the database helper.
	 */
	@Override
	public void onDestroy() {
		for(int i = 0; i < downloadHandlers.size(); i++) {
			HttpHandler<File> handler = downloadHandlers.valueAt(i);
			if(handler != null) {
				handler.cancel();
			}
		}
		dbHelper.close();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the service instance itself, so clients in the same process call its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public GameDownloadService getService() {
			return GameDownloadService.this;
		}
	}
}
