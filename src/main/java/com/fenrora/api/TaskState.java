/*
 * Integer states of a download task, from 0 for no task to 9 for cache loaded, covering waiting,
 * downloading, pause, fail, completed, begin, push and all-completed.
 */
package com.fenrora.api;

public interface TaskState {
	public static final int STATE_DOWNLOAD_NO_TASK = 0;
	public static final int STATE_DOWNLOAD_WAITING = 1;
	public static final int STATE_DOWNLOAD_DOWNLOADING = 2;
	public static final int STATE_DOWNLOAD_PAUSE = 3;
	public static final int STATE_DOWNLOAD_FAIL = 4;
	public static final int STATE_DOWNLOAD_COMPLETED = 5;
	public static final int STATE_DOWNLOAD_BEGIN = 6;
	public static final int STATE_DOWNLOAD_PUSH_TASK = 7;
	public static final int STATE_DOWNLOAD_COMPLETED_ALL = 8;
	public static final int STATE_DOWNLOAD_LOADED_CACHE = 9;
}
