/*
 * Holds one download's metadata behind the DownloadInfo interface: id, task id, type, URL, target
 * file name and path, size, state, user agent and token. An instance can also be built from
 * another DownloadInfo. getHadSize measures the target file on disk rather than reading a stored
 * counter.
 */
package com.fenrora.library;

import android.text.TextUtils;

import com.fenrora.api.core.DownloadFileInfo;
import com.fenrora.api.DownloadInfo;
import com.fenrora.synchro.SyncHolder;
import com.fenrora.synchro.SynchroApi;

import java.io.File;
import java.io.Serializable;

public class NetworkFileInfo implements com.fenrora.api.DownloadInfo,
		Serializable {
	/**
	 * Fixed so that instances serialized earlier keep deserializing after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 20120222143443L;
	private int state;

	public NetworkFileInfo(int id, int type, String href) {
		this.id = id;
		this.href = href;
		this.type = type;
	}

	public NetworkFileInfo(int id, String href) {
		this.id = id;
		this.href = href;
	}

	/**
	 * Copies task id, URL, size, path and name from any DownloadInfo. The user agent and token
	 * come only from a DownloadFileInfo or NetworkFileInfo. A SyncHolder supplies the id, and its
	 * token is taken from SynchroApi. The state is never copied, and the id only in the SyncHolder
	 * case.
	 */
	public NetworkFileInfo(DownloadInfo info) {
		this.taskId = info.getTaskId();
		this.href = info.getHref();
		this.fileSize = info.getFileSize();
		this.path = info.getFilepath();
		this.fileName = info.getFilename();
		if (info instanceof DownloadFileInfo) {
			DownloadFileInfo fileInfo = (DownloadFileInfo) info;
			this.userAgent = fileInfo.getUserAgent();
			this.mToken = fileInfo.getToken();
		} else if (info instanceof NetworkFileInfo) {
			NetworkFileInfo networkInfo = (NetworkFileInfo) info;
			this.userAgent = networkInfo.getUserAgent();
			this.mToken = networkInfo.getToken();
		}else if(info instanceof SyncHolder){
			SyncHolder sh = (SyncHolder)info;
			id = sh.getId();
			mToken = SynchroApi.getAccessToken();
		}
	}

	public NetworkFileInfo(String href) {
		this.href = href;
	}

	public NetworkFileInfo(String href, String fileName, String userAgent) {
		this.href = href;
		this.fileName = fileName;
		this.userAgent = userAgent;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public String getFilename() {
		return fileName;
	}

	@Override
	public String getFilepath() {
		return path;
	}

	/**
	 * Size in bytes of the file at path, or 0 when path is empty or names no regular file.
	 */
	public long getHadSize() {
		long ret = 0;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file != null && file.exists() && file.isFile()) {
				ret = file.length();
			}
		}
		return ret;
	}

	@Override
	public String getHref() {
		return href;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public long getTaskId() {
		return taskId;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public int getType() {
		return type;
	}

	public String getUserAgent() {
		// An empty user agent is replaced by a fixed mobile browser string and stored, so later
		// calls return the same value.
		if (TextUtils.isEmpty(userAgent)) {
			userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
		}
		return userAgent;
	}

	/**
	 * Stores the cookie in the same field that getToken returns.
	 */
	public void setCookie(String cookie) {
		this.mToken = cookie;
	}

	public void setFileSize(long fileSize) {
		// Negative sizes are stored as 0, so the initial -1 cannot be set again through this
		// method.
		if (fileSize < 0) {
			fileSize = 0;
		}
		this.fileSize = fileSize;
	}

	@Override
	public void setFilename(String filename) {
		this.fileName = filename;
	}

	@Override
	public void setFilepath(String path) {
		this.path = path;
	}

	public void setHref(String href) {
		// Null or empty URLs are ignored, and the current URL is kept.
		if (TextUtils.isEmpty(href)) {
			return;
		} else if (!href.equals(this.href)) {
			this.href = href;
		}
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	private long id;
	private long taskId;
	private int type;
	private String fileName = "";
	private long fileSize = -1;
	private String path = "";
	private String href = "";
	private String userAgent = "";
	private String mToken = "";
}
