/*
 * Keeps a list of SyncHolder records for files this download service has finished, and saves it
 * with Java serialization to a file under AppPaths.SYS_DIR. onTasksLoaded merges the saved list
 * into memory. buildCompletedTask renames each finished file and puts its holder first, and the
 * removal hooks drop holders and may delete their files; each of these changes rewrites the saved
 * list. The completed list shown to callers is built from these holders, not from the base class's
 * list. Every download request carries an Authorization token header.
 */
package com.fenrora.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.fenrora.R;
import com.fenrora.adisk.ADiskActivity;
import com.fenrora.api.TaskState;
import com.fenrora.api.core.DataTransService;
import com.fenrora.api.core.DownloadFileInfo;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.Md5Util;
import com.fenrora.library.RemoteWrapper;
import com.fenrora.synchro.SyncHolder;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;
import com.tormedex.util.AssetUtils;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class ADiskService extends DataTransService {

	final String TAG = "ADiskService";

	/**
	 * Shared state for all hooks below, matched by task id. Holders from finished downloads go at
	 * the front, and holders merged from disk go after the existing entries.
	 */
	private final ArrayList<SyncHolder> syncHolders = new ArrayList<SyncHolder>();

	/**
	 * The prefixed name plus the user id is the per-user file, read only when the shared file
	 * named syncLocalName does not exist yet; saves always write the shared file.
	 */
	private final String syncLocalPrefix = ".syncLocal_", syncLocalName = ".syncLocal";

	/**
	 * Linear scan that returns the first holder with a matching id, or null when none matches,
	 * including on an empty list.
	 */
	private SyncHolder findHolder( ArrayList<SyncHolder> holders , long id ) {
		SyncHolder holder = null;
		for( SyncHolder h : holders ) {
			if( id == h.getId() ) {
				holder = h;
				break;
			}
		}
		return holder;
	}

	/**
	 * Merges a saved list into holders and returns nothing: a missing file does nothing, an
	 * OptionalDataException deletes the file, and other read errors only print a stack trace and
	 * leave holders as it was.
	 */
	private void loadHolders( ArrayList<SyncHolder> holders , String name ) {
		File f = new File(AppPaths.SYS_DIR + name);
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				ObjectInputStream ois = new ObjectInputStream(fis);
				ArrayList<SyncHolder> loadedSyncHolders = (ArrayList<SyncHolder>) ois
						.readObject();
				fis.close();
				ois.close();
				// A null or empty saved list adds nothing.
				if (loadedSyncHolders != null
						&& loadedSyncHolders.size() > 0) {
					ArrayList<SyncHolder> medias = null;
					for (SyncHolder sh : loadedSyncHolders) {
						File file = new File(sh.getFilepath());
						// Entries whose local file no longer exists are dropped, so stale holders
						// are not shown.
						if (!file.exists()) {
							if (medias == null) {
								medias = new ArrayList<SyncHolder>();
							}
							medias.add(sh);
						} else {
							// The checksum is recomputed from the file on each load, which reads
							// every kept file in full.
							sh.setMd5(Md5Util.md5OfFile(file));
						}
					}
					if (medias != null)
						loadedSyncHolders.removeAll(medias);
					// Loaded holders not already in the list are appended after its entries.
					for (SyncHolder sh : loadedSyncHolders) {
						// An id already in memory keeps its in-memory holder, so loading twice
						// adds no duplicates.
						if (findHolder(holders, sh.getId()) == null)
							holders.add(sh);
					}
					// Logs the list's total size after the merge, not the number just added.
					AppLog.logDebug(TAG, "add count: " + holders.size());
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (OptionalDataException e) {
				if (f.exists()) {
					f.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				AssetUtils.closeQuietly(fis);
			}
		}
	}

	/**
	 * Reads the per-user file until the shared file exists, then reads the shared file instead.
	 */
	private void loadSyncHolders() {
		File file = new File(AppPaths.SYS_DIR + syncLocalName);
		if (file == null || !file.exists()) {
			loadHolders(syncHolders , syncLocalPrefix + SynchroApi.getUserId());	
		} else {
			loadHolders(syncHolders ,syncLocalName);
		}
	}

	/**
	 * Overwrites the shared file with the whole current list on every call.
	 */
	private void saveSyncHolders() {
		// An empty list is written too, so a removed last holder does not come back on the next load.
		FileOutputStream fos = null;
		try {
			File file = new File(AppPaths.SYS_DIR + syncLocalName);
			AppLog.logDebug(TAG, "save path: " + file.getAbsolutePath()
					+ "; and count: " + syncHolders.size());
			fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(syncHolders);
			fos.close();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AssetUtils.closeQuietly(fos);
		}
	}

	@Override
	public String getDownloadDirectory() {
		return AppPaths.SYNCHRO_DIR;
	}
	
	@Override
	protected Class<?> getActivityClass() {
		return ADiskActivity.class;
	}

	/**
	 * Renames the finished file to sync_<id> plus its inner extension, for example
	 * "/d/report.pdf.tmp" with id 42: cutting the last dot gives "/d/report.pdf", the remaining
	 * dot lies after the last separator, so the file becomes SYNCHRO_DIR + "sync_42.pdf";
	 * "/d/report.tmp" gives "/d/report" with no dot, so no extension.
	 */
	@Override
	public DownloadFileInfo buildCompletedTask(File file,
			DownloadTask dtask) {
		String filepath = file.getAbsolutePath();
		AppLog.logDebug("ADiskService", "file path: " + filepath);
		String path = filepath.substring(0 , filepath.lastIndexOf("."));
		int index;
		if((index = path.lastIndexOf(".")) > path.lastIndexOf(File.separator)) {
			path = path.substring(index);
		} else {
			path = "";
		}
		File localFile = new File(AppPaths.SYNCHRO_DIR + "sync_" + dtask.getId() + path);
		file.renameTo(localFile);
		DownloadFileInfo dfInfo = new DownloadFileInfo(dtask, localFile);
		SyncHolder h = new SyncHolder(dfInfo);
		h.setDownloaded(true);
		h.setType(0);
		// Index 0 puts the newest download first in the completed list.
		syncHolders.add(0, h);
		saveSyncHolders();
		return dfInfo;
	}

	/**
	 * cancelAll runs first, so any state other than downloading leaves no notification, and while
	 * downloading one ongoing notification with id 5 replaces the earlier one.
	 */
	@Override
	protected void onTaskNotification(NotificationManager mgr,
			DownloadFileInfo dfInfo) {
		mgr.cancelAll();
		if (dfInfo.getState() == TaskState.STATE_DOWNLOAD_DOWNLOADING) {
			final String title = dfInfo.getFilename();
			final Context context = getApplicationContext();
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setSmallIcon(R.drawable.stat_sys_download)
					.setContentTitle(title).setContentText("正在下载中...");
			builder.setTicker("开始下载 " + title);
			builder.setOngoing(true);
			Notification n = builder.build();
			n.flags = Notification.FLAG_NO_CLEAR;
			mgr.notify(5, n);
		}
	}

	@Override
	protected void onNewRequest() {
	}

	/**
	 * Each download request sends the current access token as "token <value>".
	 */
	@Override
	public void addRequestHeaders(DownloadTask task,
			ArrayList<BasicNameValuePair> list) {
		list.add(new BasicNameValuePair("Authorization", "token " + SynchroApi.getAccessToken()));
	}

	@Override
	public void onTasksLoaded(List<DownloadTask> list) {
		loadSyncHolders();
	}

	/**
	 * The holder is removed after the base class handles the entry, and its file is deleted only
	 * when clearFile is true. The list is saved even when no holder matches the id.
	 */
	@Override
	protected void onCompletedRemoved(List<DownloadFileInfo> completed, long id,
			boolean clearFile) {
		super.onCompletedRemoved(completed, id, clearFile);
		SyncHolder h = findHolder(syncHolders, id);
		if (h != null) {
			syncHolders.remove(h);
			if (clearFile) {
				File f = new File(h.getFilepath());
				if (f.exists()) {
					f.delete();
				}
			}
		}
		saveSyncHolders();
	}
	
	/**
	 * Unlike onCompletedRemoved, the file of every matched holder is deleted. Ids with no holder
	 * are skipped.
	 */
	@Override
	protected void onTasksRemoved(long[] ids) {
		super.onTasksRemoved(ids);
		ArrayList<SyncHolder> srcs = syncHolders;
		ArrayList<SyncHolder> removes = new ArrayList<SyncHolder>(ids.length);
		for (long id : ids) {
			SyncHolder h = findHolder(srcs, id);
			if (h != null) {
				removes.add(h);
				File f = new File(h.getFilepath());
				if (f.exists()) {
					f.delete();
				}
			}
		}
		// Removal happens once after the loop, so findHolder never scans a list that is being
		// changed.
		srcs.removeAll(removes);
		saveSyncHolders();
	}
	
	/**
	 * Keeps the holder file in step with each save of the task list.
	 */
	@Override
	public void onTasksSaved(List<DownloadTask> tasks) {
		saveSyncHolders();
	}
	
	/**
	 * Ignores the completed argument and wraps each holder in list order, so the view shows
	 * exactly what syncHolders holds.
	 */
	@Override
	public List<RemoteWrapper> toCompletedWrappers(
			List<DownloadFileInfo> completed) {
		ArrayList<SyncHolder> src = syncHolders;
		int size = src.size();
		ArrayList<RemoteWrapper> data = new ArrayList<RemoteWrapper>(size);
		for (int i = 0; i < size; i++) {
			data.add(new RemoteWrapper(src.get(i)));
		}
		return data;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Session loading follows the base onCreate.
		SynchroApi.tryLoadSession();
	}
}
