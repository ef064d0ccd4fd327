/*
 * Callback for a list-loading task: the result code, items and next-page URL on success, or the
 * status and next URL on error.
 */
package com.fenrora.api.net;

import java.util.ArrayList;

public interface OnTaskReady<T> {

	public void onTaskFinished(int code, ArrayList<T> bookStoreItemInfos, String nextUrl);

	public void onTaskError(TaskStatus status, String nextUrl);
}
