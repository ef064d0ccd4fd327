package com.tormedex.download;

import java.io.File;

/**
 * DownloadTask 的下载进度回调
 */
public interface DownloadListener2 {
	public void onStart();

	public void onProgressDl(String downloadmsg, int downLoadState, int statusCode, long totalSize, long downloadedSize);

	// 下载的大小与期望的不一致
	public void downLoadSizeNoServerSize(long totalSize, long downloadedSize);

	public void onFinish(File tmpFile, long totalSize, long downloadedSize);

	public void onFaileDl(String downloadmsg, long totalSize, long downloadedSize, int statusCode, String mess);
}
