/*
 * Manages persistence for the download service's book files, keeping pending tasks and completed
 * downloads across restarts. Each unfinished task is serialized to its own ".info" file in the
 * books directory, and completed tasks are serialized together as one list into a history record
 * file. On load, info files are read back as waiting tasks and the history is appended to the
 * completed list. On save, the info files are rewritten and the history is replaced through a
 * temporary file. Removals and finished downloads update the completed list and then rewrite the
 * history, so it follows every change to that list.
 */
package com.fenrora.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenrora.R;
import com.fenrora.api.TaskState;
import com.fenrora.api.core.DataTransService;
import com.fenrora.api.core.DownloadFileInfo;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.library.NetworkFileInfo;
import com.fenrora.library.RemoteWrapper;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryService extends DataTransService implements FileFilter {

	String logTag = "LibraryService";
	private final String historyFileSuffix = ".history.record";
	private final String infoFileSuffix = ".info";

	/**
	 * Turns one serialized info file into a waiting task and appends it to the list; any read or
	 * class error is printed and the file is skipped without adding anything.
	 */
	private void readInfoFile(List<DownloadTask> list,
			File localFile) {

		try {
			FileInputStream fis = new FileInputStream(localFile);
			NetworkFileInfo fileInfo;
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);

				fileInfo = (NetworkFileInfo) ois.readObject();
				ois.close();
			} finally {
				fis.close();
			}
			String filepath = fileInfo.getFilepath();
			// Only absolute paths are checked; if the downloaded file exists and the stub check
			// deletes it, the task is dropped instead of being resumed.
			if (!TextUtils.isEmpty(filepath) && filepath.startsWith("/")) {
				File realFile = new File(filepath);
				if (realFile.exists() && realFile.isFile()) {
					if (!checkAndDeleteStub(realFile)) {
						return;
					}
				}
			}
			// A task without a href cannot be requested again, so it is not queued; queued tasks
			// restart in the waiting state whatever state was saved.
			if (!TextUtils.isEmpty(fileInfo.getHref())) {
				fileInfo.setState(TaskState.STATE_DOWNLOAD_WAITING);
				DownloadTask task = new DownloadTask(fileInfo);
				// Remembering the info file path lets buildCompletedTask delete this file once the
				// download finishes.
				task.setInfoFilePath(localFile.getAbsolutePath());
				list.add(task);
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

	// Files of 70 to 80 bytes that parse as JSON are deleted and reported as invalid.
	private boolean checkAndDeleteStub(File realFile) {
		// Read or open failures count as not intact and return false, while content that fails to
		// parse as JSON keeps the file and returns true.
		boolean intact = true;
		long len = realFile.length();
		if (len > 70 && len < 80) {
			try {
				FileInputStream fis = new FileInputStream(realFile);
				// available() sizes the buffer for a local file this small (71 to 79 bytes), so
				// one read is expected to fill it.
				byte[] buf = new byte[fis.available()];
				fis.read(buf);
				fis.close();
				String testStr = new String(buf, "utf-8");
				JSONObject obj = new JSONObject(testStr);
				if (obj != null) {
					realFile.delete();
					return false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				intact = false;
			} catch (IOException e) {
				e.printStackTrace();
				intact = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return intact;
	}

	/**
	 * Builds the wrappers in reverse order, so a list [a, b, c] becomes [c, b, a], putting the
	 * last-added entry first.
	 */
	private List<RemoteWrapper> toTaskWrappers(List<DownloadFileInfo> dfis) {
		List<RemoteWrapper> wrappers = new ArrayList<RemoteWrapper>(
				dfis.size());
		for (int i = dfis.size() - 1; i > -1; i--) {
			wrappers.add(new RemoteWrapper(dfis.get(i)));
		}
		return wrappers;
	}

	@Override
	public void onTasksLoaded(List<DownloadTask> list) {
		// The listFiles call uses this class as its FileFilter, so only paths ending in ".info"
		// are read; a null result (unreadable directory) loads no tasks but still loads the
		// history.
		File rootFile = new File(getDownloadDirectory());
		File[] infoFiles = rootFile.listFiles(this);
		if (infoFiles != null) {
			for (File localFile : infoFiles) {
				readInfoFile(list, localFile);
			}
		}
		loadHistoryRecord();
	}

	@Override
	public void onTasksSaved(List<DownloadTask> list) {
		// Each task's info file is rewritten first, then the completed list is stored as a whole.
		for (DownloadTask dt : list) {
			addTask(dt);
		}
		saveHistoryRecord();
	}

	private void addTask(DownloadTask dt) {
		NetworkFileInfo info = new NetworkFileInfo(dt);
		// The info file is named after the task's filename plus ".info", which is the suffix
		// accept() uses to find it again on load.
		File file = new File(AppPaths.BOOKS_DIR + dt.getFilename() + infoFileSuffix);
		dt.setInfoFilePath(file.getAbsolutePath());
		
		// Any old info file is removed first, so a task that has completed ends up with no info
		// file and is not resumed on the next load.
		if (file.exists()) {
			file.delete();
		}
		if (dt.getState() != TaskState.STATE_DOWNLOAD_COMPLETED) {
			try {
				FileOutputStream fio = new FileOutputStream(file);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(fio);
					oos.writeObject(info);
					oos.close();
				} finally {
					fio.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Reads the history record file and appends its entries to the completed tasks.
	private void loadHistoryRecord() {
		// Entries here get their state forced to completed, whatever state was serialized.
		File hisRecord = new File(getDownloadDirectory(), historyFileSuffix);
		if (hisRecord.exists()) {
			try {
				FileInputStream fis = new FileInputStream(hisRecord);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					ArrayList<NetworkFileInfo> al = (ArrayList<NetworkFileInfo>) ois
							.readObject();
					// Entries are appended to the live completed list, so calling this twice
					// without clearing the list duplicates them.
					List<DownloadFileInfo> completeList = getCompletedTasks();
					for (NetworkFileInfo info : al) {
						info.setState(TaskState.STATE_DOWNLOAD_COMPLETED);
						completeList.add(new DownloadFileInfo(info));
					}
					ois.close();
				} finally {
					fis.close();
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
	}

	// Writes the completed tasks to the history record file.
	private void saveHistoryRecord() {
		// The copy is made while holding the list's lock, so writing to disk happens outside the
		// lock on a snapshot.
		List<DownloadFileInfo> completeList = getCompletedTasks();
		ArrayList<NetworkFileInfo> infos = new ArrayList<NetworkFileInfo>(
				completeList.size());
		synchronized (completeList) {
			for (DownloadFileInfo dfi : completeList) {
				infos.add(new NetworkFileInfo(dfi));
			}
		}
		try {
			File hisRecord = new File(AppPaths.BOOKS_DIR + historyFileSuffix);
			// Writing to a temporary file first means a failed write leaves the previous record in
			// place; only after a full write is the old file deleted and the temporary one renamed
			// over it.
			File tmpRecord = new File(AppPaths.BOOKS_DIR + historyFileSuffix + ".tmp");
			FileOutputStream fos = new FileOutputStream(tmpRecord);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(infos);
				oos.close();
			} finally {
				fos.close();
			}
			if (hisRecord.exists()) {
				hisRecord.delete();
			}
			tmpRecord.renameTo(hisRecord);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getDownloadDirectory() {
		return AppPaths.BOOKS_DIR;
	}

	@Override
	protected Class<?> getActivityClass() {
		return DownloaderActivity.class;
	}

	@Override
	public boolean accept(File pathname) {
		return pathname.getAbsolutePath().endsWith(infoFileSuffix);
	}

	@Override
	public List<RemoteWrapper> toCompletedWrappers(List<DownloadFileInfo> dfis) {
		return toTaskWrappers(dfis);
	}

	@Override
	protected void onCompletedRemoved(List<DownloadFileInfo> dfis, long tag, boolean withFile) {
		// Only the first entry whose task id equals the tag is removed; the history is rewritten
		// even when nothing matched.
		DownloadFileInfo found = null;
		for (DownloadFileInfo info : dfis) {
			if (info.getTaskId() == tag) {
				found = info;
				break;
			}
		}
		if (found != null) {
			dfis.remove(found);
			if (withFile) {
				String filepath = found.getFilepath();
				if (filepath != null && filepath.length() > 0) {
					File file = new File(filepath);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
		saveHistoryRecord();
	}

	@Override
	public void onTasksRemoved(long[] ids) {
		// An empty id array returns before the history is touched.
		if (ids.length == 0) {
			return;
		}
		List<DownloadFileInfo> completeList = getCompletedTasks();
		ArrayList<DownloadFileInfo> dfis = new ArrayList<DownloadFileInfo>(
				ids.length);
		DownloadFileInfo found;
		// Ids with no matching completed task are ignored, so the rest are still removed in a
		// single removeAll.
		for (long id : ids) {
			found = findCompletedById(id);
			if (found != null) {
				dfis.add(found);
			}
		}
		completeList.removeAll(dfis);
		saveHistoryRecord();
	}

	@Override
	public DownloadFileInfo buildCompletedTask(File unit, DownloadTask task) {
		DownloadFileInfo result = null;
		String unitPath = unit.getAbsolutePath();
		// Strips the last extension from the finished file, so "/books/a.txt.tmp" becomes
		// "/books/a.txt"; the path must contain a dot, since an index of -1 would make substring
		// throw.
		int dotIndex = unitPath.lastIndexOf(".");
		File newFile = new File(unitPath.substring(0, dotIndex));
		unit.renameTo(newFile);
		// The task's info file is deleted whether or not the finished file passes the stub check,
		// so the task will not be reloaded either way.
		String filepath = task.getInfoFilePath();
		if (!TextUtils.isEmpty(filepath)) {
			File infoFile = new File(filepath);
			if (infoFile != null && infoFile.exists()) {
				infoFile.delete();
			}
		}
		// A file that the stub check deletes yields null; otherwise the file is added to the
		// shared file index and wrapped as a completed entry.
		if (checkAndDeleteStub(newFile)) {
			FileIndexCache.getInstance().addFile(newFile, true);
			result = new DownloadFileInfo(task, newFile);
		}
		return result;
	}

	@Override
	protected void addRequestHeaders(DownloadTask task,
			ArrayList<BasicNameValuePair> headers) {
		// Base headers go first, then a header of the form "Authorization: token <token>" is added
		// only for tasks that carry a token.
		super.addRequestHeaders(task, headers);
		String token = task.getToken();
		if (!TextUtils.isEmpty(token)) {
			headers.add(new BasicNameValuePair("Authorization", "token " + token));
		}
	}

	@Override
	protected void onNewRequest() {
		super.onNewRequest();
	}

	@Override
	public void onTaskNotification(NotificationManager nm, DownloadFileInfo dfi) {
		// Cancelling all notifications first leaves only this task's notification showing.
		nm.cancelAll();

		Context ctx = getApplicationContext();
		Intent intent = new Intent(ctx, getActivityClass());
		// FLAG_UPDATE_CURRENT reuses the request-code-0 pending intent, so every notification
		// opens the same activity.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		String content;
		String filename = dfi.getFilename();
		int state = dfi.getState();
		// The notification id comes from the task state through mapStatus, so tasks in the same
		// state replace one another's notification.
		int stubId = mapStatus(state);

		Notification notification;
		// A completed download gets an auto-cancelling notification with the done icon; any other
		// state stays until replaced or cancelled and uses the downloading icon.
		if(state == TaskState.STATE_DOWNLOAD_COMPLETED){
			content = filename + " 已下载完成";
			notification = new Notification.Builder(ctx)
            .setAutoCancel(true)
            .setTicker(content)
            .setContentTitle(content)
            .setContentText("")
            .setContentIntent(pi)
            .setSmallIcon(R.drawable.stat_sys_download_ok).setWhen(System.currentTimeMillis()).build();
		}else{
			content = filename + " 下载中...";
			notification = new Notification.Builder(ctx)
            .setAutoCancel(false)
            .setTicker(content)
            .setContentTitle(content)
            .setContentText("")
            .setContentIntent(pi)
            .setSmallIcon(R.drawable.stat_sys_download).setWhen(System.currentTimeMillis()).build();
		}
		nm.notify(stubId, notification);
	}
}
