/*
 * Keeps three in-memory lists of SyncHolder entries for the activity and keeps their downloaded,
 * progress and state flags in step with each other. Index 0 holds entries built from RemoteWrapper
 * records, all marked downloaded; index 1 holds the user's remote file list; index 2 holds a
 * channel list. Remote lists are fetched by enqueueing NetworkTasks whose FileListCallback or
 * ChannelListCallback parses the JSON on the calling thread, then changes a list and notifies the
 * activity inside runOnUiThread. The remote list is saved to a per-user serialized file, capped at
 * 20 entries, and read back by loadCache, which then calls startSync: a full reset when nothing
 * was cached, otherwise an update request keyed on lastSyncTime. Batch delete and save-to-me run
 * on plain threads through BatchRequestTask, which records one TaskResult per id in pendingItems
 * and maps the server's per-file results back onto them.
 */
package com.fenrora.synchro;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.fenrora.R;
import com.fenrora.adisk.ADiskActivity;
import com.fenrora.adisk.bean.ADisk;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.library.RemoteWrapper;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.fenrora.networks.TaskPool;
import com.fenrora.util.FileUtils;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Relies on members it does not declare, such as currentUserId, apanUserUrl, followingUrl,
 * pendingItems, getAccessToken and fetchResponseBody. It is also a StatusListener itself, so that
 * it can react to UNAUTHORIZED.
 */
public final class SyncProvider extends SynchroApi implements StatusListener {
	static final String TAG = "SyncProvider";

	public static final int PAGE_SIZE = 50;
	/**
	 * Joined with currentUserId to name the per-user cache file under AppPaths.SYS_DIR; for user
	 * 42 the path is SYS_DIR + ".syncCloud_42".
	 */
	private static final String cacheFilePrefix = ".syncCloud_";
	SyncParser holderParser;
	/**
	 * Sent as the direction query value for full-list and load-more requests; the update request
	 * in startSync sends "backward" instead.
	 */
	private final String direction = "forward";
	private final ADiskActivity activity;// 该类的"上下文"环境
	/**
	 * Server time from the last list response; it is read per user from preferences, and a value
	 * above 0 makes startSync take the incremental update path.
	 */
	private long lastSyncTime;
	/**
	 * Returned by getHolderList(0); findHolder and removeHolder read and change it while holding
	 * the lock on this provider.
	 */
	private final ArrayList<SyncHolder> holders = new ArrayList<SyncHolder>();// 本地文件列表缓存
	private final ArrayList<SyncHolder> cachedHolders = new ArrayList<SyncHolder>();// 网络文件列表缓存
	private final ArrayList<SyncHolder> channelHolders = new ArrayList<SyncHolder>(5);// 网络专辑列表缓存
	/**
	 * Set true when startSync discards the cache; cleared once a response for list 1 has been
	 * applied.
	 */
	public boolean resetPending = false;
	/**
	 * Read with get() by loadRandom(2), so it must hold a valid position in channelHolders before
	 * that call.
	 */
	private int selectedIndex = -1;// 专辑列表中选择的
	/**
	 * Replaced by each BatchRequestTask constructor with a copy of that batch, then handed to
	 * handleResponse.
	 */
	public List<SyncHolder> selectedHolders = new ArrayList<SyncHolder>();

	/**
	 * loadLastSyncTime depends on currentUserId being set by the super constructor; when it is 0,
	 * lastSyncTime stays 0.
	 */
	public SyncProvider(ADiskActivity activity) {
		super(activity);
		this.activity = activity;
		loadLastSyncTime();
		holderParser = new SyncParser(1, holders);
	}

	/**
	 * Returns the live list, not a copy, so callers change the provider's state directly. Any
	 * index other than 0, 1 or 2 throws NullPointerException instead of returning null.
	 */
	public ArrayList<SyncHolder> getHolderList(int which) {
		ArrayList<SyncHolder> list;
		switch (which) {
		case 0:
			list = holders;
			break;
		case 1:
			list = cachedHolders;
			break;
		case 2:
			list = channelHolders;
			break;
		default:
			throw new NullPointerException(TAG + ": no holder with " + which);
		}
		return list;
	}

	public SyncHolder getHolderAt(int which, int position) {
		return getHolderList(which).get(position);
	}

	/**
	 * 获取audio/video列表的总数量
	 * 
	 * @return
	 */
	public int getListSize(int which) {
		return getHolderList(which).size();
	}

	/**
	 * 根据ID来查找文件
	 * 
	 * @param fileId
	 * @return
	 */
	public SyncHolder findHolder(long fileId) {
		// Searches only the index-0 list, under the lock on this; the first entry with the id
		// wins, and null means there was no match.
		SyncHolder holder = null;
		synchronized (this) {
			for (SyncHolder h : holders) {
				if (h.getId() == fileId) {
					holder = h;
					break;
				}
			}
		}
		return holder;
	}

	/** Whether the current user's cloud list was saved by an earlier visit. */
	public static boolean hasCache() {
		// Only checks that the file exists; it does not check whether the file can be read.
		return new File(AppPaths.SYS_DIR + cacheFilePrefix + currentUserId).exists();
	}

	/** Marks the entries of list that are among the downloaded holders as downloaded. */
	public void mergeHolders(List<SyncHolder> downloaded, List<SyncHolder> list) {
		// Quadratic scan: each entry copies the downloaded flag and path from the first downloaded
		// entry with the same id, so a match whose flag is false clears the flag. Entries with no
		// match are left unchanged.
		for (SyncHolder h : list) {
			for (SyncHolder d : downloaded) {
				if (d.getId() == h.getId()) {
					h.setDownloaded(d.isDownloaded());
					h.setFilepath(d.getFilepath());
					break;
				}
			}
		}
	}

	/** Drops a cancelled download and resets the entry of the cloud (or friend's) list. */
	public void removeHolder(long fileId, boolean ownDisk) {
		synchronized (this) {
			// Walks backwards so that removing an element does not skip the next one; every entry
			// with a matching id is removed.
			for (int i = holders.size() - 1; i >= 0; i--) {
				if (holders.get(i).getId() == fileId) {
					holders.remove(i);
				}
			}
		}
		// Unlike the loop above, this one does not stop at the first match: every entry with the
		// id is reset to not downloaded, state 0 and progress 0.
		List<SyncHolder> list = ownDisk ? cachedHolders : activity.friendsFragment.syncHolders;
		for (SyncHolder h : list) {
			if (h.getId() == fileId) {
				h.setDownloaded(false);
				h.setDownloading(false);
				h.setState(0);
				h.setProgress(0);
			}
		}
	}

	/**
	 * Rebuilds the index-0 list from the wrappers and sets the downloaded flag on matching cached
	 * entries. It never clears the flag on cached entries that have no wrapper; unmarkSynchronized
	 * does that.
	 */
	public void replaceHolders(List<RemoteWrapper> wrappers) {
		ArrayList<SyncHolder> temps = cachedHolders;
		SyncHolder holder;
		holders.clear();
		for (RemoteWrapper wrapper : wrappers) {
			holder = new SyncHolder(wrapper);//因为同步上获得的holder是远程holder,所以需要进行下面步骤
			holder.setDownloaded(true);
			holders.add(holder);
			for (SyncHolder h : temps) {
				if (h.getId() == wrapper.getId()) {
					h.setDownloaded(true);// 缓存中的下载状态改为true
					break;
				}
			}
		}
		// Sorts newest first: Long.compare(second, first) puts a create time of 300 before 100.
		Collections.sort(holders, new Comparator<SyncHolder>() {
			@Override
			public int compare(SyncHolder holder1, SyncHolder holder2) {
				return Long.compare(holder2.getCreateTime(), holder1.getCreateTime());
			}
		});
		// Touches the UI only for the user's own disk, and refreshes adapter 0 only when the list
		// is not empty.
		if (activity.ownDisk) {
			if (holders.size() == 0) {
				activity.showDownloadedEmpty();
			} else {
				activity.hideDownloadedEmpty();
				ADiskActivity.adapters[0].notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same rebuild as replaceHolders, but it marks entries of the given list, which shadows the
	 * field, and does no sorting or UI work.
	 */
	public void markSynchronized(List<RemoteWrapper> wrappers, ArrayList<SyncHolder> holders) {

		SyncHolder holder;
		this.holders.clear();
		for (RemoteWrapper wrapper : wrappers) {
			holder = new SyncHolder(wrapper);
			holder.setDownloaded(true);
			this.holders.add(holder);
			for (SyncHolder h : holders) {
				if (h.getId() == wrapper.getId()) {
					h.setDownloaded(true);// 缓存中的下载状态改为true
					AppLog.logVerbose("holder..................." + h.getFilename() + "is synchornous");
					break;
				}
			}
		}
	}

	/**
	 * Clears the downloaded flag on the first cached entry (index 1) that matches each given id.
	 */
	public void unmarkSynchronized(List<SyncHolder> list) {
		ArrayList<SyncHolder> temps = getHolderList(1);
		for (SyncHolder wrapper : list) {
			for (SyncHolder holder : temps) {
				if (holder.getId() == wrapper.getId()) {
					holder.setDownloaded(false);// 不下载
					break;
				}
			}
		}
	}

	private void loadLastSyncTime() {
		if (currentUserId != 0) {
			lastSyncTime = AppPreferences.getLastSyncTime(activity, currentUserId + "");
		}
	}

	/**
	 * Removes the current user's cache file so that a full reset does not reload stale entries.
	 */
	private void deleteCacheFile() {
		File file = new File(AppPaths.SYS_DIR + cacheFilePrefix + currentUserId);
		if (file.exists()) {
			file.delete();
		}
	}

	private void saveCache() {
		try {
			// An empty list writes nothing, so any older cache file is left on disk.
			if (cachedHolders.size() > 0) {
				File file = new File(AppPaths.SYS_DIR + cacheFilePrefix + currentUserId);
				if (file.exists()) {
					file.delete();
				}

				// 最多缓存前20项
				ArrayList<SyncHolder> toSaveList = cachedHolders;
				// Only the first 20 entries, the newest once sorted, are written; a list of 35
				// saves 20. Write errors are printed and otherwise ignored.
				if (cachedHolders.size() > 20) {
					toSaveList = new ArrayList<SyncHolder>(20);
					toSaveList.addAll(cachedHolders.subList(0, 20));
				}
				FileOutputStream os = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(os);
				oos.writeObject(toSaveList);
				os.close();
				oos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 载入缓存数据中的视频及音频
	 */
	@SuppressWarnings("unchecked")
	private void loadCache() {
		// Reads the file on a background thread and applies it on the UI thread; when no network
		// is available it returns null and nothing is added.
		new AsyncTask<Void, Void, ArrayList<SyncHolder>>() {
			@Override
			protected ArrayList<SyncHolder> doInBackground(Void... params) {
				if (NetworkUtil.isNetworkAvailable(activity)) {
					String fileName = cacheFilePrefix + currentUserId;
					File file = new File(AppPaths.SYS_DIR + fileName);
					if (file.exists()) {
						try {
							FileInputStream fis = new FileInputStream(file);
							ObjectInputStream ois = null;
							ArrayList<SyncHolder> list;
							try {
								ois = new ObjectInputStream(fis);
								list = (ArrayList<SyncHolder>) ois.readObject();
							} finally {
								// Closing the object stream also closes the file stream; if the
								// object stream's constructor failed, the file stream is closed
								// directly.
								if (ois != null) {
									ois.close();
								} else {
									fis.close();
								}
							}
							// An empty list falls through to return null, just like a missing or
							// unreadable file.
							if (list != null && list.size() > 0) {
								for (SyncHolder holder : list) {
									// A downloaded entry whose recorded file is gone is checked
									// under a second name in the same folder. For "/d/a.mp3" with
									// id 7, that name is "/d/sync_7.mp3". If neither file exists,
									// or the path has no dot after its first character, the entry
									// is marked not downloaded.
									if (holder.isDownloaded()) {
										File localFile;
										localFile = new File(holder
												.getFilepath());
										if (!localFile.exists()) {
											String path = holder.getFilepath();
											int ext = path.lastIndexOf(".");
											if (ext > 0) {
												String extstr = path
														.substring(ext);
												localFile = new File(
														localFile
																.getParentFile(),
														"sync_"
																+ holder.getId()
																+ extstr);
												if (!localFile
														.exists()) {
													holder.setDownloaded(false);// 未下载
												}
											} else {
												holder.setDownloaded(false);// 未下载
											}
										}
									} else {// 重新修正下载状态
										// Entries that were not downloaded get state and progress
										// reset to 0, so in-progress markers saved by an earlier
										// run are not shown.
										holder.setState(0);
										holder.setProgress(0);
									}
								}
								return list;
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (StreamCorruptedException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<SyncHolder> list) {
				if (list != null) {
					// Appends to the cached list rather than replacing it.
					cachedHolders.addAll(list);
				}
				if (holders.size() == 0) {
					activity.showDownloadedEmpty();
				}
				ADiskActivity.adapters[1].notifyDataSetChanged();

				// start synchronizing...
				if (cachedHolders.size() == 0) {
					startSync(true);
				} else {
					startSync(false);
				}
			}
		}.execute();
	}

	public void refresh() {
		// Reads the cache only when tryLoadSession returns false; otherwise only the empty state
		// is reset.
		if (!tryLoadSession()) {
			loadCache();
		} else {
			activity.resetEmptyState();
		}
	}

	public void reloadAll() {
		loadSession();
		loadLastSyncTime();
		// loadCache is asynchronous, so the size checks below see the lists as they were before
		// the cache read finishes.
		loadCache();
		if (holders.size() > 0) { // first: cache data
			activity.hideDownloadedEmpty();
		} else {
			activity.showDownloadedEmpty();
		}

		// then: network data
		if (cachedHolders.size() == 0) {
			activity.showEmptyState(true);
			FileListCallback listener = new FileListCallback(1, false);
			// Requests the full list using the saved lastSyncTime as the timestamp, and applies
			// the result as a replacement.
			sendRequest(currentUserId, "/files/all", lastSyncTime, direction, listener);
		}
	}

	/**
	 * 根据前缀和用户Id组装请求的URL并发送HTTP请求
	 * 
	 * @param userId
	 * @param timestamp
	 * @param listener
	 */
	private void sendRequest(int userId, String repos, long timestamp, String direction, StatusListener listener) {
		// Builds, for example, apanUserUrl + "42/files/all?timestamp=1000&direction=forward" for
		// user 42. The result reaches the listener through onStatusChanged.
		StringBuffer urlbuf = new StringBuffer();
		urlbuf.append(apanUserUrl).append(userId).append(repos).append("?").append("timestamp=").append(timestamp)
				.append("&").append("direction=").append(direction);
		NetworkTask task = TaskFactory.obtain(urlbuf.toString(), listener);
		task.addHeaders(buildAuthHeaders());
		TaskPool.enqueue(task);
	}

	private ArrayList<BasicNameValuePair> buildAuthHeaders() {
		ArrayList<BasicNameValuePair> headerList = new ArrayList<BasicNameValuePair>();
		// Every request from this class uses the same "token <access token>" Authorization scheme.
		headerList.add(new BasicNameValuePair("Authorization", "token " + getAccessToken()));
		return headerList;
	}

	public void startSync(boolean resetCached) {
		// Does nothing without a session; a user id that is not positive is taken from the current
		// user first.
		if (hasSession()) {
			if (currentUserId <= 0) {
				currentUserId = SynchroApi.currentUser.id;
			}
			if (!resetCached) {
				// With a saved sync time, fetches /files/updates since that time and appends the
				// results. Without one, it fetches the full list up to now and replaces the list.
				if (lastSyncTime > 0) {
					FileListCallback fetcher = new FileListCallback(1, true);
					sendRequest(currentUserId, "/files/updates", lastSyncTime, "backward", fetcher);
				} else {
					FileListCallback listener = new FileListCallback(1, false);
					sendRequest(currentUserId, "/files/all", System.currentTimeMillis(), direction, listener);
				}
			} else {
				FileListCallback fetcher = new FileListCallback(1, false);
				// A reset deletes the saved cache file, and the full-list response then clears and
				// refills list 1.
				deleteCacheFile();
				resetPending = true;
				sendRequest(currentUserId, "/files/all", System.currentTimeMillis(), direction, fetcher);
			}
		}
	}

	public void loadMore(int which) {
		int userId = currentUserId;
		long timestamp = System.currentTimeMillis();
		ArrayList<SyncHolder> list = cachedHolders;
		if (list.size() > 0) {
			// Uses the create time of the last entry as the timestamp; that is the oldest entry
			// once the list is sorted newest first. An empty list uses the current time.
			timestamp = list.get(list.size() - 1).getCreateTime();
		}

		// Incremental, so the page that comes back is appended to the list.
		FileListCallback fetcher = new FileListCallback(which, true);
		sendRequest(userId, "/files/all", timestamp, direction, fetcher);
	}

	/**
	 * 加载首页列表数据
	 * 
	 * @param which
	 */
	public void loadRandom(int which) {
		// Requests 20 random files, and the response is handled with list type 4. Only when which
		// is 2 does the URL carry the id of the selected channel.
		FileListCallback fetcher = new FileListCallback(4, false);
		String channelId = null;
		if (2 == which) {
			channelId = channelHolders.get(selectedIndex).getId() + "";
		}
		StringBuffer urlbuf = new StringBuffer();
		urlbuf.append(apanUserUrl).append(channelId).append("/files/random").append("?size=20");
		NetworkTask task = TaskFactory.obtain(urlbuf.toString(), fetcher);
		task.addHeaders(buildAuthHeaders());
		TaskPool.enqueue(task);
	}

	/**
	 * 批量删除文件
	 * 
	 * @param holderList
	 */
	public void deleteHolders(List<SyncHolder> holderList) {
		// The task's constructor runs on the calling thread, resetting pendingItems and
		// selectedHolders, before the request runs on the new thread.
		DeleteTask task = new DeleteTask("/files/", "-", holderList);
		new Thread(task).start();
	}

	/**
	 * 批量转存到我的磁盘
	 * 
	 * @param holderList
	 */
	public void saveToMe(List<SyncHolder> holderList) {
		// When tryLoadSession returns true, the activity is asked to log in and no request is
		// sent.
		if (tryLoadSession()) {
			activity.requsetLogin();
		} else {
			new Thread(new SaveToMeTask("/files/save-to-me", ",", holderList)).start();
		}
	}

	@Override
	public void onStatusChanged(NetworkTask task, TaskStatus status) {
		// Only UNAUTHORIZED is handled: the task is cancelled and login is requested. All other
		// statuses are ignored.
		if (status == TaskStatus.UNAUTHORIZED) {
			task.cancel();
			activity.requsetLogin();
		}
	}

	@Override
	public Context getContext() {
		return activity.getApplicationContext();
	}

	/*************************************************************************************************** 
	 *********************************************** 网络请求返回类 **************************** 
	 ***************************************************************************************************/
	class FileListCallback implements StatusListener {

		/**
		 * True appends results; false makes a list-1 response clear the list first. The negated
		 * value is passed to activity.onListUpdated.
		 */
		boolean incremental = true;// 是否采用的是增量的方式

		/**
		 * Selects the target list through getHolderList, and is also the type given to each parsed
		 * SyncHolder.
		 */
		int listType = 0;

		public FileListCallback(int type) {
			listType = type;
		}

		public FileListCallback(int type, boolean incremental) {
			this(type);
			this.incremental = incremental;
		}

		/**
		 * Builds one holder per array element, reusing a single buffer for the size text.
		 */
		ArrayList<SyncHolder> parseFileList(JSONArray array) {
			ArrayList<SyncHolder> list = new ArrayList<SyncHolder>();
			StringBuffer buffer = new StringBuffer();
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = array.optJSONObject(i);
				SyncHolder holder = new SyncHolder(listType);
				parseFileItem(json, holder, buffer);
				list.add(holder);
			}
			return list;
		}

		// 已下载的文件沿用本地的路径
		void applyLocalFilePath(SyncHolder remoteHolder) {
			long id = remoteHolder.getId();
			for (SyncHolder holder : SyncProvider.this.holders) {
				if (id == holder.getId()) {
					remoteHolder.setDownloaded(true);
					remoteHolder.setFilepath(holder.getFilepath());
					break;
				}
			}
		}

		/**
		 * Defaults: a missing is_public makes the entry private, type defaults to "channel" and
		 * source_type to 2. url prefers a non-empty origin_url. A size of 0 leaves no size text.
		 */
		void parseFileItem(JSONObject json, SyncHolder holder, StringBuffer buffer) {
			holder.setFilename(json.optString("name", ""));
			holder.setPrivate(!json.optBoolean("is_public", false));
			holder.setDescription(json.optString("description", ""));
			long size = json.optLong("size", 0L);
			if (size > 0L) {
				FileUtils.appendSize(buffer, size);
				holder.setSizeText(buffer.toString());
				// The buffer is emptied after each use, so the next item's size text starts clean.
				buffer.delete(0, buffer.length());
			}
			holder.setType(json.optString("type", "channel"));
			holder.setId(json.optInt("id", 0));
			holder.setCreateTime(json.optLong("create_time", 0L));
			holder.setFileUrl(json.optString("file_url", ""));
			String originUrl = json.optString("origin_url", "");
			holder.setMd5(json.optString("md5", ""));
			holder.setUrl(TextUtils.isEmpty(originUrl) ? json.optString("url", "") : originUrl);
			holder.setIcon(json.optString("icon", ""));
			holder.setSourceType(json.optInt("source_type", 2));
			applyLocalFilePath(holder);
		}

		@Override
		public Context getContext() {
			return activity.getApplicationContext();
		}

		//发送完网络请求之后onStatusChanged就会返回结果，实现网络的异步请求
		@Override
		public void onStatusChanged(NetworkTask task, TaskStatus status) {
			// The body is parsed on the calling thread and the lists change only inside
			// runOnUiThread. Statuses other than WAITING_HANDLE are passed straight to
			// activity.onRequestStatus.
			if (status == TaskStatus.WAITING_HANDLE) {
				try {
					String data = new String(task.getResponseBody(), "utf-8");
					final JSONTokener tokener = new JSONTokener(data);
					Log.v("tokener","tokener==="+tokener);
					final JSONObject json = new JSONObject(tokener);
					// Stored in the outer fields that the getters at the end of the class return;
					// a missing key gives 0.
					totalCount = json.optInt("total_count");
					requestSize = json.optInt("request_size");
					responseSize = json.optInt("response_size");
					// Fails with JSONException if file_list is missing, which is reported as
					// FAILURE.
					final JSONArray fileList = json.getJSONArray("file_list");
					final ArrayList<SyncHolder> holders = new SyncParser(listType,
							SyncProvider.this.holders)
							.parseHolders(fileList);
					AppLog.logVerbose("==========================:"
							+ holders);
					//将网络和反序列化得到的内容显示到屏幕上
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// server_time becomes lastSyncTime even when it is 0. An incremental
							// response saves it to preferences only if it is above 0, while a full
							// response always saves it.
							long serverTime = json.optLong("server_time", 0);
							ArrayList<SyncHolder> vector = getHolderList(listType);
							Log.v("getListBy(which)","getListBy(which)==="+listType);
							long timestamp = serverTime;
							lastSyncTime = timestamp;
							if (listType == 1) {
								if (incremental) {// 增量拉取
									vector.addAll(holders);
									if (timestamp > 0) {
										AppPreferences.setLastSyncTime(activity.getApplicationContext(), currentUserId
												+ "", timestamp);
									}
								} else {
									AppPreferences.setLastSyncTime(activity.getApplicationContext(), currentUserId
											+ "", timestamp);
									// A full response replaces the list and ends the pending
									// reset.
									vector.clear();
									resetPending = false;
									if (holders.size() > 0) {
										vector.addAll(0, holders);
									}
								}
								// The cache file is rewritten after each list-1 response that
								// leaves the list non-empty.
								if (vector.size() > 0) {
									saveCache();
								}
								Log.v("tokener","which == 1 ||which == 4111");
							} else if (listType == 2) {
								//具体到这个地方的时候，会将holders里面的内容装入到vector里面
								vector.addAll(holders);
								Log.v("tokener","which == 1 ||which == 43333");
							}
							if (vector.size() > 0) {
								// Sorting newest first keeps the last entry as the oldest, which
								// is what loadMore relies on for paging.
								Collections.sort(vector, new Comparator<SyncHolder>() {
									@Override
									public int compare(SyncHolder holder1, SyncHolder holder2) {
										return Long.compare(holder2.getCreateTime(), holder1.getCreateTime());
									}
								});
							}
							resetPending = false;
							// Passes the list type, whether the list was replaced, the new list
							// size, the number of items received and the server time.
							activity.onListUpdated(listType, !incremental, vector.size(),
									fileList.length(), serverTime);
						}
					});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					activity.onRequestStatus(listType, TaskStatus.FAILURE);
				} catch (JSONException e) {
					e.printStackTrace();
					activity.onRequestStatus(listType, TaskStatus.FAILURE);
				}
			} else {
				activity.onRequestStatus(listType, status);
			}
		}

	}

	/**
	 * Parses a user_channels array into channel entries for list 2 only. incremental keeps its
	 * default of true, so onListUpdated gets false for the replaced flag.
	 */
	class ChannelListCallback extends FileListCallback {

		public ChannelListCallback(int which) {
			super(which);
		}

		@Override
		public void onStatusChanged(NetworkTask task, TaskStatus status) {

			if (status == TaskStatus.WAITING_HANDLE) {
				try {
					String data = new String(task.getResponseBody(), "utf-8");
					final JSONObject json = new JSONObject(new JSONTokener(data));
					final ArrayList<SyncHolder> holders = new ArrayList<SyncHolder>();
					if (2 == listType) {
						// Any exception while parsing is printed by the catch-all below, and then
						// no list update follows.
						final JSONArray channels = json.optJSONArray("user_channels");
						int size = channels.length();
						AppLog.logWarn(TAG, "user_channels count: " + size);
						if (size > 0) {
							for (int i = 0; i < size; i++) {
								parseChannel(holders, channels.optJSONObject(i));
							}
						}
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (2 == listType) {
								ArrayList<SyncHolder> vector = channelHolders;
								// Each response replaces the channel list entirely.
								vector.clear();
								vector.addAll(holders);
								activity.onListUpdated(listType, !incremental, vector.size(), holders.size(),
										0L/* serverTime */);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// On terminal statuses the activity is told about the current list size with 0 new
				// items, so the UI can stop waiting. Any other status is ignored.
				switch (status) {
				case CODE_404:
				case CODE_503:
				case TIMEOUT:
				case FAILURE:
				case INVALID_HTTP_URL:
				case UNAUTHORIZED:
				case CANCELED:
				case HANDLE_FINISHED:
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (2 == listType) {
								ArrayList<SyncHolder> vector = channelHolders;
								activity.onListUpdated(listType, false, vector.size(), 0, 0L/* serverTime */);
							}
						}
					});
					break;
				default:
				}
			}
		}

		void parseChannel(ArrayList<SyncHolder> container, JSONObject json) {
			// nickname is stored as the file name and avatar as the icon.
			SyncHolder holder = new SyncHolder(listType);//这个只是在专辑列表的所用
			holder.setId(json.optInt("id", 0));
			holder.setFilename(json.optString("nickname", ""));
			holder.setDescription(json.optString("description", ""));
			holder.setIcon(json.optString("avatar", ""));
			container.add(holder);
		}

		@Override
		void applyLocalFilePath(SyncHolder remoteHolder) {}
	}

	/**
	 * Always returns true; the result arrives later through ChannelListCallback.
	 */
	public boolean requestRecommendations() {
		fetchRecommendations();
		return true;
	}

	private void fetchRecommendations() {
		// Asks for avatars at ADisk.IMAGE_SIZE; the response fills list 2.
		String url = followingUrl + "?" + "avatar_size=" + ADisk.IMAGE_SIZE;
		AppLog.logWarn(TAG, "rec url: " + url);
		NetworkTask task = TaskFactory.obtain(url, new ChannelListCallback(2));
		task.addHeaders(buildAuthHeaders());
		TaskPool.enqueue(task);
	}

	/*************************************************************************************************** 
	 *********************************************** 网络请求入列表 **************************** 
	 ***************************************************************************************************/
	@Deprecated
	public void shareFile(int id) {
		ShareLinkTask task = new ShareLinkTask(id);
		new Thread(task).start();
	}

	class ShareLinkTask implements Runnable {
		String fileId;

		public ShareLinkTask(int id) {
			fileId = String.valueOf(id);
		}

		@Override
		public void run() {
			// Posts file_id as a form field. An empty body shows a failure; otherwise link and
			// valid_time, defaulting to "" and 0, are passed to the activity.
			String url = apanUserUrl + currentUserId + "/files/share";
			HttpPost request = new HttpPost(url);
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("file_id", fileId));
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request.setHeader("Authorization", "token " + getAccessToken());
				String res = fetchResponseBody(request);
				if (TextUtils.isEmpty(res)) {
					activity.showShareFailure();
				} else {
					JSONObject json = new JSONObject(res);
					String shareLink = json.optString("link", "");
					long validTime = json.optLong("valid_time", 0);
					activity.showPendingRequest(shareLink, validTime);
				}
			} catch (Exception e) {
				e.printStackTrace();
				activity.showShareFailure();
			}
		}

	}

	/**
	 * Runs one batch request for several files. Subclasses supply the request, the success message
	 * and what happens once it ends.
	 */
	abstract class BatchRequestTask implements Runnable {
		String url;
		String params;
		String successMessage;

		/**
		 * Constructor
		 * 
		 * @param repos
		 *            function interface path seperated right by context for
		 *            example: /files/, /files/save-to-me
		 * @param seperator
		 *            request fields separator
		 * @param holders
		 *            batch of selected file refs
		 */
		BatchRequestTask(String repos, String seperator, List<SyncHolder> holders) {
			// pendingItems and selectedHolders are shared outer state, so they hold only the most
			// recently constructed batch.
			pendingItems.clear();
			selectedHolders = new ArrayList<SyncHolder>();
			int size = holders.size();
			for (int i = 0; i < size; i++) {
				selectedHolders.add(holders.get(i));
			}
			StringBuffer buf = new StringBuffer();
			buf.append(apanUserUrl).append(currentUserId).append(repos);
			url = buf.toString();
			buf.delete(0, buf.length());
			for (SyncHolder holder : selectedHolders) {
				pendingItems.add(new TaskResult(holder.getId(), holder.getFilename()));
				buf.append(seperator).append(holder.getId());
			}
			params = buf.toString();
			// The ids are joined with a leading separator that is then stripped. Ids 3 and 5 with
			// "-" give "-3-5" and then "3-5"; a single id 7 gives "7"; an empty batch gives "".
			if (params.length() > 1) {
				params = params.substring(1);
			}
		}

		/**
		 * create request for url api
		 * 
		 * @return one request instance
		 */
		abstract HttpUriRequest createRequest();

		/**
		 * handle response when request finished.
		 * 
		 * @param array
		 *            response each item which corresponding to file's batch
		 *            request
		 * @param holders
		 *            requested holders coming from pending list for each
		 *            request
		 */
		void handleResponse(JSONArray array, List<SyncHolder> holders) {
			// Each result is matched to a pending entry by request_file_id, and ids not in the
			// batch are ignored. On success, the upload status of every held file with that id is
			// set to 0 and the success message is stored. On failure, the server's message, or "",
			// is stored. onFinished runs once at the end.
			JSONObject json;
			int size = array.length();
			int fileId;
			TaskResult result;
			int holdersSize = holders.size();
			for (int i = 0; i < size; i++) {
				json = array.optJSONObject(i);
				fileId = json.optInt("request_file_id", 0);
				result = findRequestItem(fileId);
				if (null != result) {
					boolean success = json.optBoolean("success", false);
					if (success) {
						for (int j = 0; j < holdersSize; j++) {
							SyncHolder holder = holders.get(j);
							if (fileId == holder.getId()) {
								HistoryManager.updateUploadStatusById(activity, holder.getLocalId(), 0);
							}
						}
					}
					if (success) {// success == true
						result.setMsg(successMessage);
					} else {
						result.setMsg(json.optString("message", ""));
					}
				}
			}
			onFinished();
		}

		@Override
		public void run() {
            // Every path ends in onFinished: no request, an empty body, a JSON error, or through
            // handleResponse.
            AppLog.logInfo(selectedHolders+"--"+pendingItems);
			HttpUriRequest request = createRequest();
			if(null == request) {
				onFinished();
			} else {
				request.setHeader("Authorization", "token " + getAccessToken());
				String res = fetchResponseBody(request);
				if (TextUtils.isEmpty(res)) {
					onFinished();
				} else {
					final JSONArray jsonArray;
					final JSONTokener tokener = new JSONTokener(res);
					try {
						jsonArray = new JSONArray(tokener);
						handleResponse(jsonArray, selectedHolders);
					} catch (JSONException e) {
						e.printStackTrace();
						onFinished();
					}
				}
			
			}
		
		}

		/**
		 * called after handling the response whatever it is success or failure;
		 * maybe empty
		 * 
		 * @see handleResponse
		 */
		abstract void onFinished();

		/**
		 * Returns the first pending entry with the id, or null when there is none.
		 */
		private TaskResult findRequestItem(long fileId) {
			TaskResult result = null;
			for (TaskResult item : pendingItems) {
				if (item.getId() == fileId) {
					result = item;
					break;
				}
			}
			return result;
		}

	}

	class DeleteTask extends BatchRequestTask {

		DeleteTask(String repos, String seperator, List<SyncHolder> holders) {
			super(repos, seperator, holders);
			successMessage = activity.getString(R.string.sync_delete_success);
		}

		@Override
		HttpUriRequest createRequest() {
			// Sends the ids in the path, for example apanUserUrl + "42/files/3-5" for user 42.
			HttpDelete request = new HttpDelete(url + params);
			return request;
		}

		@Override
		void handleResponse(JSONArray array, List<SyncHolder> holders) {
			// super already calls onFinished; after that, a full reset fetch reloads the remote
			// list without the deleted files.
			super.handleResponse(array, holders);
			startSync(true);
		}

		@Override
		void onFinished() {
			// Hands the per-file results in pendingItems to the activity.
			activity.applyNewHolders(pendingItems);
		}

	}

	class SaveToMeTask extends BatchRequestTask {

		SaveToMeTask(String repos, String seperator, List<SyncHolder> holders) {
			super(repos, seperator, holders);
			successMessage = activity.getString(R.string.sync_dump_success);
		}

		@Override
		HttpUriRequest createRequest() {
			HttpPost request = new HttpPost(url);
			ArrayList<BasicNameValuePair> fieldList = new ArrayList<BasicNameValuePair>();
			// Sends the comma-joined ids as one file_id field, for example "3,5". An encoding
			// failure returns null, so run goes straight to onFinished.
			fieldList.add(new BasicNameValuePair("file_id", params));
			try {
				request.setEntity(new UrlEncodedFormEntity(fieldList, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				request = null;
				e.printStackTrace();
			}
			return request;
		}
		
		@Override
		void onFinished() {
		}

	}
	/*************************************************************************************************** 
	 *********************************************** 状态提取返回 **************************** 
	 ***************************************************************************************************/
	public int getTotalCount() {
		return totalCount;
	}

	public int getRequestSize() {
		return requestSize;
	}

	public int getResponseSize() {
		return responseSize;
	}

	/**
	 * Set by the latest FileListCallback response; each stays 0 until a response arrives.
	 */
	int totalCount;
	int requestSize;
	int responseSize;

	/**
	 * Clears only the remote and channel lists; the index-0 list is kept.
	 */
	public void reset() {
		clearLists();
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	public void clearLists() {
		cachedHolders.clear();
		channelHolders.clear();
	}

	/**
	 * 激活首页列表的某项
	 * 
	 * @param which
	 * @param fileId
	 * @param progress
	 */
	public void updateHolderInList(int which, long fileId, int progress) {
		// Locks the list object itself and marks the first matching entry with state 2 and the
		// given progress.
		ArrayList<SyncHolder> list = getHolderList(which);
		synchronized (list) {
			for (SyncHolder holder : list) {
				if (holder.getId() == fileId) {
					holder.setProgress(progress);
					holder.setState(2);
					break;
				}
			}
		}
	}

	/**
	 * 激活某项后的文件数据（比如播放）
	 * 
	 * @param fileId
	 * @param progress
	 */
	public void updateHolderInActivity(long fileId, int progress) {
		// Same update as updateHolderInList, applied to the friends fragment's list.
		ArrayList<SyncHolder> list = activity.friendsFragment.syncHolders;
		synchronized (list) {
			for (SyncHolder holder : list) {
				if (holder.getId() == fileId) {
					holder.setProgress(progress);
					holder.setState(2);
					break;
				}
			}
		}
	}

	/**
	 * 根据FileID清除文件
	 * 
	 * @param fileId
	 * @param isHead
	 */
	public void clearHolderSelection(long fileId, boolean isHead) {
		// Picks the remote list or the friends list. It resets every matching entry to not
		// downloaded with state 0 and leaves progress unchanged.
		ArrayList<SyncHolder> list = null;
		if (isHead) {
			list = cachedHolders;
		} else {
			list = activity.friendsFragment.syncHolders;
		}
		for (SyncHolder holder : list) {
			if (holder.getId() == fileId) {
				holder.setDownloaded(false);// 清除选项，改为不下载
				holder.setState(0);
				AppLog.logVerbose("已经修改为无任务状态了");
			}
		}
	}

	public void applyRemoteWrapper(RemoteWrapper wrapper) {
		// The wrapper's type selects the list, so a type outside 0 to 2 throws. The first match
		// becomes downloaded at the wrapper's path, with progress 0 and state 5.
		ArrayList<SyncHolder> temps = getHolderList(wrapper.getType());
		for (SyncHolder holder : temps) {
			if (holder.getId() == wrapper.getId()) {
				holder.setDownloaded(true);
				holder.setFilepath(wrapper.getFilepath());
				holder.setProgress(0);
				holder.setState(5);
				break;
			}
		}
	}

	/**
	 * 修改缓存目录：当下载完成后，文件从缓存中移到/sdcard/anyview/download下
	 * 
	 * @param wrapper
	 * 
	 */
	public void applyRemoteWrapperToCache(RemoteWrapper wrapper) {
		// Same update as applyRemoteWrapper, always applied to the friends fragment's list.
		List<SyncHolder> list = activity.friendsFragment.syncHolders;

		for (SyncHolder holder : list) {
			if (holder.getId() == wrapper.getId()) {
				holder.setDownloaded(true);
				holder.setFilepath(wrapper.getFilepath());
				holder.setProgress(0);
				holder.setState(5);
				break;
			}
		}
	}

}
