package com.fenrora.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenrora.api.SdcardListener;

/**
 * Watches the sdcard mount state and tells the registered listeners: the foreground activity
 * (register) and a background service (registerSecondListener).
 */
public class SdcardStatusMonitor extends BroadcastReceiver {

	private static SdcardStatusMonitor instance;

	private SdcardListener listener;
	private SdcardListener secondListener;
	/** The application the receiver is registered with, null while it is not. */
	private Context registered;

	public static synchronized SdcardStatusMonitor getInstance() {
		if (instance == null) {
			instance = new SdcardStatusMonitor();
		}
		return instance;
	}

	public synchronized void register(Context context, SdcardListener listener) {
		this.listener = listener;
		registerReceiver(context);
	}

	public synchronized void registerSecondListener(Context context, SdcardListener listener) {
		secondListener = listener;
		registerReceiver(context);
	}

	/**
	 * Removes the foreground listener; the receiver stays while a second listener remains.
	 */
	public synchronized void unregister(Context context) {
		listener = null;
		if (secondListener == null && registered == context.getApplicationContext()) {
			registered = null;
			context.getApplicationContext().unregisterReceiver(this);
		}
	}

	/**
	 * Removes the background listener if it is still the one registered; the receiver stays while
	 * a foreground listener remains.
	 */
	public synchronized void unregisterSecondListener(Context context, SdcardListener listener) {
		if (secondListener == listener) {
			secondListener = null;
		}
		if (this.listener == null && secondListener == null && registered == context.getApplicationContext()) {
			registered = null;
			context.getApplicationContext().unregisterReceiver(this);
		}
	}

	private void registerReceiver(Context context) {
		if (registered == context.getApplicationContext()) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		context.getApplicationContext().registerReceiver(this, filter);
		registered = context.getApplicationContext();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
		SdcardListener first, second;
		synchronized (this) {
			first = listener;
			second = secondListener;
		}
		if (first != null) {
			first.onSdcardStatusChanged(mounted);
		}
		if (second != null) {
			second.onSdcardStatusChanged(mounted);
		}
	}
}
