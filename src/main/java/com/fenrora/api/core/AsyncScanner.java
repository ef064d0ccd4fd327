/*
 * Base for a background scan that runs on its own thread and reports to a Handler. The constructor
 * fixes the target path and filter. start() spawns a thread whose run() hands the shared result
 * list, target, filter and addition flag to the subclass's execute(). The subclass fills that
 * list, checks isQuit() to stop early, and calls onScanned() with a BaseConstants code to post the
 * outcome to the handler.
 */
package com.fenrora.api.core;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.fenrora.api.BaseConstants;
import com.fenrora.core.util.SuffixFilter;
import com.dravirio.util.PLog;

import java.util.ArrayList;

/**
 * <p>基类
 */
public abstract class AsyncScanner<T> implements Runnable{
	
	final String TAG = "AvAsyncScanner";
	
	private Handler mHandler;
	
	private String mTarget;
	
	private SuffixFilter mFilter;
	
	/**
	 * Volatile because quit() is called from another thread while the scan thread polls isQuit().
	 */
	private volatile boolean quit = false;
	
	private boolean mAddition = false;
	
	private boolean limitSize = true;
	
	/**
	 * Filled by execute() on the scan thread; RECEIVED_RESULT posts this same list object, not a
	 * copy.
	 */
	private final ArrayList<T> mDataHolders = new ArrayList<T>();
	
	public AsyncScanner(Handler handler, String target, SuffixFilter filter) {
		if (handler == null) {
			throw new IllegalArgumentException("The argument Handler must be non-null");
		}
		this.mHandler = handler;
		
		// With no target, the scan starts one level above external storage, so /mnt/sdcard becomes
		// /mnt. A parent shorter than four characters keeps the storage path itself, as for
		// /sdcard, whose parent is empty.
		if (TextUtils.isEmpty(target)) {
			//default target is the parent of the sdcard root directory
			mTarget = Environment.getExternalStorageDirectory().getAbsolutePath();
			String parent = mTarget.substring(0, mTarget.lastIndexOf("/"));
			if (parent.length() >= "/mnt".length()) {
				mTarget = parent;
			}
		} else {
			mTarget = target;
		}
		
		this.mFilter = filter;
	}

	public AsyncScanner(Handler handler) {
		this(handler, null, null);
	}
	
	public AsyncScanner(Handler handler, String target) {
		this(handler, target, null);
	}
	
	/**
	 * isTmp sets the addition flag that run() passes on to execute().
	 */
	public AsyncScanner(Handler handler, boolean isTmp) {
		this(handler, null, null);
		this.mAddition = isTmp;
	}
	
	public void setFilter(SuffixFilter filter) {
		this.mFilter = filter;
	}
	
	public void setAddition(boolean addition) {
		this.mAddition = addition;
	}

	public void setLimitSize(boolean limitSize) {
		this.limitSize = limitSize;
	}
	
	
	public boolean isLimitSize() {
		return limitSize;
	}

	public void run() {
		execute(mDataHolders, mTarget, mFilter, mAddition);
	}
	
	/**
	 * Begin scan task
	 */
	public void start() {
		new Thread(this).start();
	}
	
	public void sleep(long time) throws InterruptedException {
		Thread.sleep(time);
	}
	
	/**
	 * A brutal way to quit current task
	 */
	public  void quit() {
		quit = true;
	}
	
	public boolean isQuit() {
		return quit;
	}
	
	/**
	 * Invoked to send msg to the handler when scan ended
	 * @param what
	 * @param text
	 */
	public void onScanned(int what, String text) {
		PLog.i(TAG, "The scanner scanned");
		// Codes outside the six listed post nothing.
		switch (what) {
		case BaseConstants.RECEIVED_RESULT:
			mHandler.sendMessage(mHandler.obtainMessage(BaseConstants.RECEIVED_RESULT, mDataHolders));
			break;
			
		case BaseConstants.RECEIVED_RESULT_NO_DATA:
			mHandler.sendEmptyMessage(BaseConstants.RECEIVED_RESULT_NO_DATA);
			break;
			
		case BaseConstants.RECEIVED_RESULT_FOR_STRING:
			mHandler.sendMessage(mHandler.obtainMessage(BaseConstants.RECEIVED_RESULT_FOR_STRING, text));
			break;
			
		case BaseConstants.ERROR_RESULT:
			mHandler.sendMessage(mHandler.obtainMessage(BaseConstants.ERROR_RESULT, text));
			break;
			
		case BaseConstants.ERROR_RESULT_NO_DATA:
			mHandler.sendEmptyMessage(BaseConstants.ERROR_RESULT_NO_DATA);
			break;
			
		case BaseConstants.ERROR_RESULT_ANOTHER_NO_DATA:
			mHandler.sendEmptyMessage(BaseConstants.ERROR_RESULT_ANOTHER_NO_DATA);
			break;
		}
		
	}
	
	//implement this method to execute scan task
	protected abstract void execute(ArrayList<T> dataholders, String target, SuffixFilter filter, boolean addition);
}
