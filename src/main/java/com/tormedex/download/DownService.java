/*
 * A bound and started service that begins one download per start command: it reads the "strApkUrl"
 * extra, builds an ApkDownloader with the app's icon and name, and starts it.
 */
package com.tormedex.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melroro.R;

public class DownService extends Service {

	private IBinder binder = null;

	public DownService() {
		binder = new DownBinder(DownService.this);
	}

	@Override
	public IBinder onBind(android.content.Intent intent) {
		return binder;
	};

	@Override
	public void onCreate() {
		Log.i("DownService", "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i("DownService", "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String strApkUrl = intent.getExtras().getString("strApkUrl");
		ApkDownloader downloader = new ApkDownloader(DownService.this, strApkUrl, R.drawable.push, getString(R.string.app_name));
		downloader.start();
		Log.i("DownService", "onStartCommand");
		// START_REDELIVER_INTENT asks the system to redeliver the last intent if the process is
		// killed, so the download is started again.
		return Service.START_REDELIVER_INTENT;
	}

}
