/*
 * Callbacks through which a download reports completion, progress and text messages.
 */
package com.tormedex.download;

public interface DownloadListener {
	public void onDownloadComplete(DownloadRequest task);

	public void onDownloadProgress(DownloadRequest task, int progress);

	// 下载中的文件消息
	public void onDownloadMessage(String message);
}
