/*
 * Callback for an HTTP request that receives status changes, then the task, its HttpResponse and a
 * result string.
 */
package com.fenrora.api.net;

import com.fenrora.networks.NetworkTask;

import cz.msebera.android.httpclient.HttpResponse;

public interface TaskResultListener {

	public void onStatus(TaskStatus status);

	public void onResponse(NetworkTask task, HttpResponse response, String result);
}
