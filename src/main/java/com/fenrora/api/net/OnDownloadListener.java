package com.fenrora.api.net;

import com.fenrora.networks.NetworkTask;

import cz.msebera.android.httpclient.HttpResponse;

/**
 * 下载回调接口
 * 
 */
public interface OnDownloadListener {

	/**
	 * 反馈下载的状态信息
	 * 
	 * @param downloadTask
	 * @param response
	 * @param redirectUrl
	 */
	public void onDownloading(NetworkTask downloadTask, HttpResponse response, String redirectUrl);

	/**
	 * 连接超时
	 * 
	 * @param status
	 */
	public void onConnectTimeOut(TaskStatus status);
}
