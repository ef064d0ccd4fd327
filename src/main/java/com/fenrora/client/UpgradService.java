/*
 * Downloads an update package in the background and hands it to the system package installer.
 * onHandleIntent takes the URL from the "avrec" extra, shows a notification and schedules
 * progressUpdater, which redraws the progress bar each second from the shared progress field. The
 * response body goes through a ProgressInputStream whose listener turns bytes into a percentage,
 * and saveStream writes it to a fixed temp file. Each outcome handled in onHandleIntent sets
 * finished, so the updater stops rescheduling itself and cancels the notification.
 */
package com.fenrora.client;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.fenrora.R;
import com.fenrora.core.AnyviewV2x;
import com.fenrora.core.util.AppPaths;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.ByteArrayBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * <p>
 * An {@link IntentService} subclass that downloads the new apk version
 * on a separate handler thread.
 */
public class UpgradService extends IntentService {

	public static final String TAG = "UpgradService";
	String downloadUrl;
	private NotificationManager notificationManager;
	private Notification notification;

	public UpgradService() {
		super("UpgradService");
	}

	/**
	 * 安装新版本apk
	 */
	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service, which
		// has no task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	void showDownloadNotification() {
		Intent notifyIntent=new Intent(getApplication(),AnyviewV2x.class);
		PendingIntent pendingIntent=PendingIntent.getActivity(getApplication(),0,notifyIntent,0);

		// Id 0 is shared with progressUpdater and onHandleIntent, which later update and cancel
		// this same notification by that id.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification=new Notification();
		notification.icon = R.drawable.icon;
		notification.tickerText = "Anyview新版本正在下载...";
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		notification.contentView.setTextViewText(R.id.content_view_text1,
				"Anyview新版本正在下载...");
		notification.contentIntent=pendingIntent;

		notificationManager.notify(0, notification);
	}
	/**
	 * Percentage from 0 to 100, written by the download listener and read by progressUpdater.
	 */
	int progress;
	boolean finished;
	Runnable progressUpdater=new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms until the first run after finished becomes true,
			// which cancels notification 0 and ends the chain.
			if(!finished){
				notification.contentView.setProgressBar(R.id.content_view_progress, 100, progress, false);
				notificationManager.notify(0, notification);
				handler.postDelayed(progressUpdater,1000);
			}else{
				notificationManager.cancel(0);
			}
		}
	};
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			int progress=msg.arg1;
		}
	};
	/**
	 * Copies input to file in 4 KB chunks and closes both streams in finally. Errors are shown as
	 * a toast, not thrown, and a failure after opening the file deletes the partial file. Callers
	 * therefore check the file afterwards.
	 */
	public void saveStream(File file,InputStream input){
		byte data[]=new byte[1024*4];
		int count;
		FileOutputStream output=null;
		try {

			output=new FileOutputStream(file);
			while((count=input.read(data))!=-1){

				output.write(data, 0, count);
			}
		} catch (FileNotFoundException e) {
			com.fenrora.v1.view.ToastHelper.show(getApplication(), "网络异常");
			e.printStackTrace();
		} catch (IOException e) {
			file.delete();
			com.fenrora.v1.view.ToastHelper.show(getApplication(), "网络异常");
			e.printStackTrace();
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Presizes the buffer to contentLength when that is non-negative and to 4 KB otherwise. The
	 * stream is closed even if a read throws.
	 */
	public byte[] readAll(InputStream input,int contentLength) throws IOException{
		if (input == null)
			return null;
		ByteArrayBuffer buffer;
		if (contentLength < 0) {
			buffer = new ByteArrayBuffer(4 * 1024);
		} else {
			buffer = new ByteArrayBuffer(contentLength);
		}
		int readBytes = 0;
		byte[] tmp = new byte[4 * 1024];
		try {
			while ((readBytes = input.read(tmp)) != -1) {
				buffer.append(tmp, 0, readBytes);
			}
			return buffer.toByteArray();
		} finally {
			input.close();
		}

	}
	@Override
	protected void onHandleIntent(Intent intent) {
		String downloadUrl = intent.getStringExtra("avrec");

		File updateFile =new File(AppPaths.TEMP_DIR+"anyview_new.apk");

		showDownloadNotification();
		handler.postDelayed(progressUpdater,1000);
		HttpGet httpGet = new HttpGet(downloadUrl);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response=client.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpURLConnection.HTTP_OK) {
					HttpEntity entity=response.getEntity();
				// This is -1 when the server sends no length, and the install check below then
				// skips the size comparison.
				final long contentLength = entity.getContentLength();
				ProgressListener plistener=new ProgressListener() {
					@Override
					public void onProgress(long downloaded) {
						Log.i(TAG,"downloaded:"+downloaded+",total:"+contentLength);
						// Example: 1,048,576 of 3,145,728 bytes gives p ≈ 0.333, and the floor
						// makes progress 33.
						float p=(1f*downloaded/contentLength);
						progress=(int) Math.floor(p*100);
					}
				};
				saveStream(updateFile,new ProgressInputStream(entity.getContent(),plistener));
				finished=true;
				notificationManager.cancel(0);

			    if (updateFile != null && updateFile.exists()) {
			    	// A truncated file whose size differs from the announced length is kept but
			    	// not installed.
			    	if (contentLength < 0 || updateFile.length() == contentLength) {
			    		installApk(updateFile);
				    }
	    	    }

				stopSelf();
			} else {
				// stop the progress updates, the download failed
				finished=true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			finished=true;
		} catch(IOException e){
			com.fenrora.v1.view.ToastHelper.show(getApplication(), "网络异常");
			e.printStackTrace();
			finished=true;
		}

	}

}
