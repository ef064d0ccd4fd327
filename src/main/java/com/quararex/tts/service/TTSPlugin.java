/*
 * Client for an external text-to-speech service: registerReceiver binds the service and listens
 * for its broadcasts, and unregisterReceiver undoes both, so the two must be paired. The binder
 * arrives asynchronously in onServiceConnected; until then startSpeak only shows a toast and
 * activate does nothing. Speak requests go through the binder, and playback progress comes back as
 * broadcasts routed to the ReaderAction callbacks. Activation runs on a background thread and
 * reports its status through TTSHandler, which shows a toast on the handler's thread.
 */
package com.quararex.tts.service;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.v1.view.AvToast;
import com.dravirio.util.PLog;

public class TTSPlugin {

	/**
	 * Used both as the caller tag on each task and as the broadcast action this class listens on
	 * for task progress.
	 */
	private static final String TTS_TASK_CALLER = "com.fenrora.caller";
	public static final String TTSSERVICE_PACKAGENAME = "com.quararex.tts.service";
	private ITtsService mServiceBinder = null;
	
	public boolean isReading = false;
	private ActiveTask activeTask = null;
	/**
	 * Created in a field initializer, so it binds to the Looper of the thread constructing
	 * TTSPlugin; a thread without a Looper makes construction throw.
	 */
	private Handler handler = new TTSHandler(this);
	private Context mContext;
	private ReaderAction readerAction;

	public TTSPlugin(Context context,ReaderAction readerAction) {
		super();
		mContext = context;
		this.readerAction = readerAction;
	}
	
	public void registerReceiver(){
		IntentFilter filter = new IntentFilter(TTS_TASK_CALLER);
		filter.addAction(SndaTts.STATUS_INIT_SUCCEEDED);
		filter.addAction(SndaTts.STATUS_INIT_FAILED);
		
		Intent intent = new Intent();
		// Action plus explicit package target only that app's service; BIND_AUTO_CREATE starts it
		// if it is not running.
		intent.setAction("com.quararex.tts.service.TtsService");
		intent.setPackage(TTSPlugin.TTSSERVICE_PACKAGENAME);
		
		mContext.bindService(intent, mSConnection, Context.BIND_AUTO_CREATE);
		mContext.registerReceiver(mBR, filter);
	}

	public void unregisterReceiver(){
		mContext.unregisterReceiver(mBR);
		mContext.unbindService(mSConnection);
	}
	
	/**
	 * Reports whether the service app is installed, by whether the package manager can find its
	 * info.
	 */
	public static boolean checkTTSInstall(Context context) {
		final String packagename = TTSPlugin.TTSSERVICE_PACKAGENAME;
		boolean status = true;
		try {
			// With no flags, only a package that is currently installed is found.
			context.getPackageManager().getApplicationInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			status = false;
		}
		return status;
	}
	
	public void activate() {
		// The activeTask check allows at most one activation thread at a time; the task clears the
		// field itself when done.
		if (mServiceBinder != null && activeTask == null) {
			activeTask = new ActiveTask();
			Thread t = new Thread(activeTask);
			t.start();
		}
	}
	
	/**
	 * Maps activation statuses to toasts: −1, −2 and −3 are failures, 0 is success, and any other
	 * status is ignored.
	 */
	void handleMessage(Message msg) {
		switch (msg.what) {
		case -2:
			Toast.makeText(mContext, mContext.getString(R.string.tts_tingting_fail_no_permission), Toast.LENGTH_LONG).show();
			break;
		case -3:
			Toast.makeText(mContext, mContext.getString(R.string.tts_tingting_fail_unknow), Toast.LENGTH_LONG).show();
			break;
		case -1:
			Toast.makeText(mContext, mContext.getString(R.string.tts_tingting_fail_no_network),
					Toast.LENGTH_LONG).show();
			break;
		case 0:
			Toast.makeText(mContext, mContext.getString(R.string.tts_tingting_get_list_success), Toast.LENGTH_LONG)
					.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when the service accepts the task with status 0, which also sets
	 * isReading. Status −1 starts a background activation, −2 and −3 show toasts, and any other
	 * status, a RemoteException or a missing binder returns false.
	 */
	public boolean startSpeak(String content, long number) {
		PLog.i("temp", "content:" + content);
		TtsTask task = new TtsTask();
		task.id = number;
		task.content = content;
		task.caller = TTS_TASK_CALLER;
		if (mServiceBinder != null) {
			try {
				int status = mServiceBinder.speak(task);
				if (status == 0) {
					isReading = true;
					return true;
				} else if (status == -1) {
					Toast.makeText(mContext, mContext.getString(R.string.tts_tingting_get_list),
							Toast.LENGTH_LONG).show();
					// 激活
					activate();
				} else if (status == -2) {
					Toast.makeText(mContext, mContext.getString(R.string.tts_tingting_can_not_used), Toast.LENGTH_LONG)
							.show();
				} else if (status == -3) {
					Toast.makeText(mContext, mContext.getString(R.string.tts_tingting_fail), Toast.LENGTH_LONG).show();
				}
			} catch (RemoteException e) {
				Toast.makeText(mContext, mContext.getString(R.string.tts_tingting_fail_unknow), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else {
			Toast.makeText(mContext, mContext.getString(R.string.tts_anyview_unconnect_tingting), Toast.LENGTH_LONG)
					.show();
		}
		return false;
	}

	public boolean stopSpeak() {
		if (mServiceBinder != null && isReading) {
			try {
				// Cleared before the remote call, so the flag is false even if stopping fails; the
				// method returns false in every case.
				isReading = false;
				// 停止调用者所有任务
				mServiceBinder.stopCallerAll(TTS_TASK_CALLER);
				AvToast.makeText(mContext, mContext.getString(R.string.tts_read_stop));
			} catch (RemoteException e) {
				e.printStackTrace();
				AvToast.makeText(mContext, mContext.getString(R.string.tts_tingting_fail_unknow));
			}
		}
		return false;
	}
	
	public static void openTTSSetting(Context context) {
		try {
			// 通过组件名称显式启动听听中心的设置界面
			Intent it = new Intent();
			// A missing settings activity is caught and only logged.
			it.setClassName("com.quararex.tts.service", "com.quararex.tts.config.TtsConfig");
			context.startActivity(it);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	ServiceConnection mSConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			PLog.i("temp", "重写服务连接上时的回调函数");
			// Wraps the raw binder as an ITtsService proxy; from here on startSpeak and activate
			// can reach the service.
			mServiceBinder = ITtsService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			PLog.i("temp", "重写服务断开时的回调函数");
			// Nulls the binder so later calls take the not-connected paths.
			mServiceBinder = null;
		}
	};

	private class ActiveTask implements Runnable {
		@Override
		public void run() {
			try {
				// 暂停300毫秒后再激活
				Thread.sleep(300);
				// The blocking remote call runs on this thread; its status is posted to the
				// handler so the toast is shown on the handler's thread.
				int status = mServiceBinder.activate();
				handler.sendEmptyMessage(status);
			} catch (RemoteException e) {
				handler.sendEmptyMessage(-3);
				e.printStackTrace();
			} catch (InterruptedException e) {
				handler.sendEmptyMessage(-3);
				e.printStackTrace();
			} finally {
				// Cleared in every outcome so activate can start a new thread later.
				activeTask = null;
			}
		}
	}
	
	private BroadcastReceiver mBR = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(TTS_TASK_CALLER)) {
				// 通过action来 识别是哪个调用者传过来的消息
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				// 从bundle中获取状态、任务id、附加信息
				String type = extras.getString("type");
				if (type == null) {
					return;
				}
				// Bundle.getLong yields 0 when the id key is absent.
				Long id = extras.getLong("id");
				PLog.i("temp", "id：" + id);
				PLog.i("temp", "附加内容：" + extras.getString("extra"));
				// A type matching none of the four status strings is ignored.
				if (type.equals(SndaTts.STATUS_STOPPED_MANUALLY)) {
					PLog.i("temp", "用户停止了听听中心的播放");
					TTSPlugin.this.readerAction.spead_stopped_manually(id);
					// 用户停止了听听中心的播放
				} else if (type.equals(SndaTts.STATUS_STOPPED_BY_PHONE)) {
					PLog.i("temp", "用户来电停止了听听中心的播放");
					TTSPlugin.this.readerAction.spead_stopped_by_phone(id);
					// 用户来电停止了听听中心的播放
				} else if (type.equals(SndaTts.STATUS_SPEAK_BEGIN)) {
					PLog.i("temp", "调用者的任务(id)开始播放");
					TTSPlugin.this.readerAction.speak_begin(id);
					// 开始播放
				} else if (type.equals(SndaTts.STATUS_SPEAK_FINISH)) {
					PLog.i("temp", "调用者的任务(id)播放完毕");
					TTSPlugin.this.readerAction.speak_finish(id);
					// 本次请求播放结束
				}
			} else if (action.equals(SndaTts.STATUS_INIT_SUCCEEDED)) {
				PLog.i("temp", "听听中心服务被启动或重启，并且初始化成功");
				// 听听中心服务被启动或重启，并且初始化成功
			} else if (action.equals(SndaTts.STATUS_INIT_FAILED)) {
				// 听听中心服务被启动或重启，但初始化失败
				Toast.makeText(mContext, context.getString(R.string.tts_tingting_fail), Toast.LENGTH_LONG)
				.show();
			}
		}
	};
	
	/**
	 * Callbacks for playback events of a task, each receiving the id read from the broadcast.
	 */
	public static interface ReaderAction{
		void speak_finish(long number);

		void speak_begin(long number);

		void spead_stopped_by_phone(long number);

		void spead_stopped_manually(long number);
	}
	
	/**
	 * Static nested handler forwarding every message to TTSPlugin.handleMessage.
	 */
	static class TTSHandler extends Handler {
		final TTSPlugin tts;

		public TTSHandler(TTSPlugin tts) {
			this.tts = tts;
		}

		@Override
		public void handleMessage(Message msg) {
			tts.handleMessage(msg);
		}

	}
}
