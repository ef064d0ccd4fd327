/*
 * Keeps a per-user list of SyncHolder records for files that finished uploading, and saves that
 * list with Java serialization to a file under AppPaths.SYS_DIR. The list is rebuilt from that
 * file when the base service reports tasks added, but only if SynchroApi.tryLoadSession() returns
 * false. importFile moves each finished file into AppPaths.SYNCHRO_DIR and puts its holder at the
 * front of the list. Removal callbacks drop holders and their files, and every change to the list
 * is written straight back to disk.
 */
package com.fenrora.api.core.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenrora.R;
import com.fenrora.api.core.DownloadFileInfo;
import com.fenrora.core.FileExplorer;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.Md5Util;
import com.fenrora.library.RemoteWrapper;
import com.fenrora.synchro.PendingSyncLoader;
import com.fenrora.synchro.SyncHolder;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class LocalService extends UploadService {

	/**
	 * Joined with SynchroApi.getUserId(), this names the per-user file that loadHolders and
	 * saveHolders both use.
	 */
	private final String syncFilePrefix = ".syncLocal_";

	@SuppressWarnings("unchecked")
	private final ArrayList<SyncHolder> holders = new ArrayList<SyncHolder>();

	/**
	 * Returns the first holder whose getId() equals id, or null if none does; a linear scan.
	 */
	private SyncHolder findHolderById(ArrayList<SyncHolder> holders, long id) {
		for (SyncHolder holder : holders) {
			if (id == holder.getId()) {
				return holder;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void loadHolders(ArrayList<SyncHolder> holders, String fileName) {
		File file = new File(AppPaths.SYS_DIR + fileName);
		if (!file.exists()) {
			return;
		}

		try {
			FileInputStream in = new FileInputStream(file);
			ObjectInputStream objectIn = null;
			ArrayList<SyncHolder> loadedHolders;
			try {
				objectIn = new ObjectInputStream(in);
				loadedHolders = (ArrayList<SyncHolder>) objectIn.readObject();
			} finally {
				if (objectIn != null)
					objectIn.close();
				in.close();
			}

			if (loadedHolders != null && loadedHolders.size() > 0) {
				File holderFile;
				// Missing files are collected here and removed after the loop, because removing
				// them inside the for-each would throw ConcurrentModificationException.
				List<SyncHolder> invalids = null;
				for (SyncHolder holder : loadedHolders) {
					holderFile = new File(holder.getFilepath());
					holder.setMd5(Md5Util.md5OfFile(holderFile));
					if (!holderFile.exists()) {
						if (invalids == null)
							invalids = new ArrayList<SyncHolder>();
						invalids.add(holder);
					}
				}

				if (invalids != null) {
					loadedHolders.removeAll(invalids);
				}
				// Existing entries are kept; loaded ones not already present are appended after them.
				for (SyncHolder holder : loadedHolders) {
					if (findHolderById(holders, holder.getId()) == null)
						holders.add(holder);
				}
				AppLog.logWarn("ADiskService", "add count: " + holders.size());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void restoreHolders() {
		// The list is restored only when tryLoadSession() returns false. The count is taken after
		// loading the file, so the list is saved again only when loadPendingFiles adds entries.
		if (!SynchroApi.tryLoadSession()) {
			loadHolders(holders, syncFilePrefix + SynchroApi.getUserId());
			int count = holders.size();
			PendingSyncLoader psLoader = new PendingSyncLoader();
			psLoader.loadPendingFiles(holders);

			if (count < holders.size()) {
				saveHolders();
			}
		}
	}

	@Override
	public DownloadFileInfo importFile(File srcFile, UploadTask info) {
		String srcFilepath = srcFile.getAbsolutePath();
		AppLog.logWarn("ADiskService", "file path: " + srcFilepath);
		// Builds a suffix that keeps the second-to-last extension when there is one. For
		// "/d/book.txt.tmp", the part before ".tmp" is "/d/book.txt", which gives ".txt". For
		// "/d/book.tmp", "/d/book" has no dot, so the suffix is ".tmp". With no dot at all, the
		// suffix is "".
		int lastExsIndex = srcFilepath.lastIndexOf(".");
		String surfix = lastExsIndex >= 0 ? srcFilepath.substring(0, lastExsIndex) : "";

		int typeIndex = surfix.lastIndexOf(".");
		if (typeIndex > 0)
			surfix = surfix.substring(typeIndex);
		else
			surfix = lastExsIndex >= 0 ? srcFilepath.substring(lastExsIndex) : "";

		// The destination name depends only on the task id, for example "sync_42.txt", and the
		// file is moved rather than copied.
		File destFile = new File(AppPaths.SYNCHRO_DIR + "sync_" + info.getId()
				+ surfix);
		srcFile.renameTo(destFile);

		DownloadFileInfo holder = new DownloadFileInfo(info, destFile);
		SyncHolder syncHolder = new SyncHolder(holder);
		syncHolder.setLocal(true);
		syncHolder.setType(0);
		// Newest holders go first, and the list is saved right away.
		holders.add(0, syncHolder);

		saveHolders();
		return holder;
	}

	@Override
	protected Class<?> getExplorerClass() {
		return FileExplorer.class;
	}

	@Override
	public String getSavePath() {
		return AppPaths.SYNCHRO_DIR;
	}

	@Override
	protected void updateNotification(NotificationManager notificationManager,
			DownloadFileInfo info) {
		// All notifications are cleared first, and only state 2 posts a new one, always under id
		// 5, so an upload has at most one notification showing.
		notificationManager.cancelAll();
		int state = info.getState();
		if (state == 2) { // uploading
			Context context = getApplicationContext();
			Intent intent = new Intent(context, getExplorerClass());
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			String name = info.getFilename();
			Notification n = new Notification.Builder(context)
					.setAutoCancel(false).setTicker(name)
					.setContentTitle(name + " 上传中...").setContentText("")
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.stat_sys_download)
					.setWhen(System.currentTimeMillis()).build();
			notificationManager.notify(5, n);
		}
	}

	@Override
	public List<RemoteWrapper> toRemoteWrappers(List<DownloadFileInfo> list) {
		ArrayList<SyncHolder> holders = this.holders;
		final int size = holders.size();
		ArrayList<RemoteWrapper> wrappers = new ArrayList<RemoteWrapper>(size);
		for (int i = 0; i < size; i++) {
			wrappers.add(new RemoteWrapper(holders.get(i)));
		}
		return wrappers;
	}

	private void saveHolders() {
		File file = null;
		try {
			// The old file is deleted and the whole list is written again. If writing fails, the
			// error is only printed.
			file = new File(AppPaths.SYS_DIR + syncFilePrefix
					+ SynchroApi.getUserId());
			if (file.exists()) {
				file.delete();
			}
			AppLog.logWarn("ADiskService", "save path: " + file.getAbsolutePath()
					+ "; and count: " + holders.size());
			FileOutputStream out = new FileOutputStream(file);
			ObjectOutputStream objectOut = null;
			try {
				objectOut = new ObjectOutputStream(out);
				objectOut.writeObject(holders);
			} finally {
				if (objectOut != null)
					objectOut.close();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTasksAdded(List<UploadTask> list) {
		restoreHolders();

	}

	@Override
	protected void onTaskRemoved(List<DownloadFileInfo> completedList,
			long taskId, boolean deletedb) {
		super.onTaskRemoved(completedList, taskId, deletedb);

		// The holder's file is deleted only when deletedb is true, but the list is saved even if
		// no holder matched.
		SyncHolder holder = findHolderById(holders, taskId);
		if (holder != null) {
			holders.remove(holder);
			if (deletedb) {
				File f = new File(holder.getFilepath());
				if (f.exists()) {
					f.delete();
				}
			}
		}
		saveHolders();
	}

	@Override
	protected void onTasksRemoved(long[] ids) {
		super.onTasksRemoved(ids);

		ArrayList<SyncHolder> holders = this.holders;
		SyncHolder holder;
		ArrayList<SyncHolder> removed = new ArrayList<SyncHolder>(ids.length);
		for (long id : ids) {
			holder = findHolderById(holders, id);
			if (holder != null) {
				removed.add(holder);
				File f = new File(holder.getFilepath());
				if (f.exists()) {
					f.delete();
				}
			}
		}
		holders.removeAll(removed);
		saveHolders();
	}

	@Override
	public void onTasksUpdated(List<UploadTask> tasks) {
		saveHolders();
	}

	@Override
	public void onCreate() {
		// super.onCreate() already calls onTasksAdded, which runs restoreHolders; tryLoadSession
		// is then called once more.
		super.onCreate();

		SynchroApi.tryLoadSession();
	}

}
