/*
 * Drives the ApkDownloader's notification from download events. Progress updates redraw its text
 * and bar, and a text message becomes a short toast. Completion opens the downloaded file with an
 * ACTION_VIEW intent, cancels the notification and stops DownService. The listener reads and
 * writes the owner's fields directly, so the owner's notification must already exist before
 * progress arrives.
 */
package com.tormedex.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.melroro.R;

import java.io.File;

/**
 * 使用通知的下载监听器
 */
class NotifyDownloadListener implements DownloadListener {
	final ApkDownloader owner;

	NotifyDownloadListener(ApkDownloader owner) {
		this.owner = owner;
	}

	/* 打开文件方法 */
	private void openFile(File file) {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that may
		// not be an Activity, such as the service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMimeType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		/* 调用startActivity打开对应的文件(Open the corresponding document file call startActivity) */
		owner.context.startActivity(intent);
	}

	/* 判断文件MimeType的方法 */
	private String getMimeType(File file) {
		String type = "*";
		/* Get the complete name of the file */
		String fName = file.getName();
		/* Get the extension after the last dot, lower-cased. For example, cn.txt gives txt */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		}
		if (!end.equals("apk")) {
			type += "/*";
		}
		return type;
	}

	@Override
	public void onDownloadComplete(DownloadRequest task) {
		// ApkDownloader.start sets directory with a trailing "/", so plain concatenation forms the
		// full path.
		File apkFile = new File(task.directory + task.fileName);
		openFile(apkFile);
		owner.notificationManager.cancel(owner.notificationId);

		Intent intent = new Intent(owner.context, DownService.class);
		owner.context.stopService(intent);
	}

	@Override
	public void onDownloadMessage(String msg) {
		Context appContext = owner.context.getApplicationContext();
		Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDownloadProgress(DownloadRequest task, int progress) {
		// The view repaints only when progress rises: if the last value was 40, a new 40 is
		// skipped. lastProgress is still updated on every call.
		if (progress > owner.lastProgress) {
			owner.notification.contentView.setTextViewText(R.id.notice_view_text, owner.appName + "已下载" + progress + "%");
			owner.notification.contentView.setProgressBar(R.id.notice_view_progress, 100, progress, false);
			owner.notificationManager.notify(owner.notificationId, owner.notification);
		}
		owner.lastProgress = progress;
	}

}
