/*
 * Singleton queue that holds download requests and starts them up to a fixed concurrency limit.
 * enqueue stores the listener under the request's id, appends the request and calls startNext.
 * startNext pops the oldest request, pairs it with its listener, runs it in a new DownloadWorker
 * and records the worker under the same id. The notification manager and id passed to enqueue are
 * stored on the shared instance, so it holds only the values from the most recent call.
 * createHttpClient is a separate helper that builds an HTTP client with timeouts and, when Wi-Fi
 * is off, the carrier APN proxy.
 */
package com.tormedex.download;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 下载任务队列，负责将下载任务放入队列准备执行
 */
public class DownloadQueue {
	private List waitingQueue = new ArrayList();

	private HashMap listenerMap = new HashMap();
	private HashMap taskMap = new HashMap();

	private DownloadWorker currentTask = null;
	private DownloadListener currentListener = null;
	private DownloadRequest currentRequest = null;

	private final int maxConcurrent = 3;// 下载数量上限
	int runningCount = 0;

	private static DownloadQueue instance = new DownloadQueue();

	/**
	 * Only the first getInstance call sets this; contexts passed in later calls are ignored.
	 */
	static Context appContext = null;
	NotificationManager notificationManager;
	int notificationId;

	private DownloadQueue() {

	}

	public static DownloadQueue getInstance(final Context context) {
		if (appContext == null) {
			appContext = context;
		}
		return instance;
	}

	/**
	 * If any exception occurs during setup, this falls back to a plain DefaultHttpClient without
	 * the timeouts or the proxy.
	 */
	public static HttpClient createHttpClient(Context context) {
		HttpClient httpClient;
		try {
			HttpParams params = new BasicHttpParams();
			// 设置一些基本参数
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// The thread-safe connection manager lets several threads use the one client at once.
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			// 站点下载数据超时
			HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
			HttpConnectionParams.setSoTimeout(params, 10 * 1000);
			httpClient = new DefaultHttpClient(conMgr, params);

			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// When Wi-Fi is disabled, this reads the preferred APN's proxy column and, if it is
			// not blank, routes requests through that host on port 80.
			if (!wifiManager.isWifiEnabled()) {
				Uri uri = Uri.parse("content://telephony/carriers/preferapn");
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);// 获取默认apn
				try {
					if (cursor != null && cursor.moveToFirst()) {
						String proxyStr = cursor.getString(cursor.getColumnIndex("proxy"));
						if (proxyStr != null && proxyStr.trim().length() > 0) {
							HttpHost proxy = new HttpHost(proxyStr, 80);
							httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	/**
	 * The method is synchronized so concurrent enqueue calls cannot interleave on the queue and
	 * the counter. It returns early when runningCount has reached maxConcurrent (3) or when no
	 * request is waiting.
	 */
	public synchronized void startNext() {
		if (runningCount >= maxConcurrent) {// 超过最大下载数量，不再分配资源
			return;
		}

		if (waitingQueue.size() <= 0) {// 没有需要响应处理的下载任务
			return;
		}

		try {
			currentRequest = null;
			currentRequest = (DownloadRequest) waitingQueue.remove(0);
			// remove方法不但从list中删除也有返回值
			currentListener = (DownloadListener) listenerMap.remove(currentRequest.id);
			currentTask = new DownloadWorker(this, currentListener);
			currentTask.execute(currentRequest);
			taskMap.put(currentRequest.id, currentTask);
			runningCount++;
		} catch (Throwable e) {
			currentTask = null;
			currentRequest = null;
			currentListener = null;
		}
	}

	public void enqueue(DownloadRequest requestItem, DownloadListener listener, NotificationManager manager, final int notificationId) {
		if (requestItem == null) {// 下载对象不能为空
			throw new NullPointerException("resource must not null"); //$NON-NLS-1$
		}

		this.notificationManager = manager;
		this.notificationId = notificationId;

		// The listener is keyed by requestItem.id and startNext removes it by the same id, so two
		// requests with equal ids share the listener registered later.
		listenerMap.put(requestItem.id, listener);
		waitingQueue.add(requestItem);
		startNext();
	}

}
