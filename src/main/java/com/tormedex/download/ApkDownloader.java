/*
 * Downloads a file from a URL into an external directory while showing a progress notification.
 * start posts the initial notification first, because the queue and the listener reuse this
 * object's notificationManager, notification and notificationId fields. It then builds a
 * DownloadRequest and enqueues it on the shared DownloadQueue. The NotifyDownloadListener created
 * with this instance reads those fields back to update or cancel the notification.
 */
package com.tormedex.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.tormedex.util.AssetUtils;
import com.melroro.R;

public class ApkDownloader {
	private String url;
	private int icon;
	String appName;
	Context context = null;
	/**
	 * This id is fixed, so every instance posts to and cancels the same notification slot.
	 */
	int notificationId = 123456;
	NotificationManager notificationManager = null;
	Notification notification = null;

	/**
	 * Last progress value the listener received; the listener repaints only when a new value is
	 * larger than this.
	 */
	int lastProgress = 0;
	DownloadListener listener = new NotifyDownloadListener(this);

	public ApkDownloader(Context context, String url, int icon, String appName) {
		this.url = url;
		this.icon = icon;
		this.appName = appName;
		this.context = context;
	}

	private void showStartNotification() {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.notice_view);
		if (icon != 0) {
			notification.icon = icon;
		}
		notification.tickerText = appName + "开始下载更新";

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;

		notificationManager.notify(notificationId, notification);
	}

	public void start() {
		showStartNotification();
		DownloadQueue queue = DownloadQueue.getInstance(context);

		DownloadRequest requestItem = new DownloadRequest();
		requestItem.directory = AssetUtils.getExternalDir(".melroro/").getAbsolutePath() + "/";

		requestItem.url = url;
		requestItem.fileName = url.substring(url.lastIndexOf("/") + 1);

		queue.enqueue(requestItem, listener, notificationManager, notificationId);
	}

}
