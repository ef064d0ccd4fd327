package com.fenrora.networks;

import com.fenrora.api.net.OnDownloadListener;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskResultListener;
import com.fenrora.api.net.TaskStatus;

import cz.msebera.android.httpclient.HttpResponse;

/**
 * Hands out NetworkTask instances, reusing pooled ones first (see NetworkTaskBuilder).
 */
public final class TaskFactory {

	public static NetworkTask obtain(String url, StatusListener listener) {
		NetworkTask task = TaskCache.getCache();
		if (null != task) {
			task.setHref(url);
			task.setStatusListener(listener);
		} else {
			task = new NetworkTask(url, listener);
		}
		return task;
	}

	/**
	 * The result listener consumes the response stream itself; every failure reaches onStatus.
	 */
	public static NetworkTask obtain(String url, final TaskResultListener listener) {
		return NetworkTaskBuilder.create(url, new OnDownloadListener() {
			@Override
			public void onDownloading(NetworkTask task, HttpResponse response, String redirectUrl) {
				listener.onResponse(task, response, redirectUrl);
			}

			@Override
			public void onConnectTimeOut(TaskStatus status) {
				listener.onStatus(status);
			}
		});
	}
}
