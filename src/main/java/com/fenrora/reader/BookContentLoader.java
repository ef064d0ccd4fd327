/*
 * Fetches one chapter body from AkBookService and makes the caller wait for the outcome. The
 * constructor binds the service and creates a Handler on the constructing thread. loadAndWait
 * starts a thread running fetchBody, then waits on lock until notified is true. On success, the
 * callbacks write the chapter under the temp directory, call bookBodyPrepare and set loaded before
 * notifying. An empty result, a write error or a failure only notifies.
 */
package com.fenrora.reader;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;
import cn.tormedex.sdk.AkListenerCall;

import com.fenrora.core.util.AppPaths;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.v1.view.ToastHelper;
import com.tormedex.bean.CatelogInfo;

import java.util.ArrayList;

public class BookContentLoader {
    private Context context;
    private AkBookService bookService;
	private AkBookInfo currentBook = null;
	private AkBookInfo bookInfo;
	private ArrayList<CatelogInfo> catalogs = null;
	private Object lock = new Object();
	// Set under lock before each notify, so a notify that comes before the wait is not lost.
	private boolean notified = false;
	/**
	 * Bound to the thread that creates this loader. The success and failure callbacks post here
	 * before notifying, so loadAndWait must not block that same thread.
	 */
	private Handler handler;
	
	public BookContentLoader(Context c, AkBookInfo bkInfo) {
		this.context = c;
		bookService = new AkBookService(context);
		this.bookInfo = bkInfo;
		handler = new Handler();
		bookService.bind(new AkListenerCall() {
			@Override
			public void onComplete(int requestTag, int resultTag, Object entity) {
			}
			@Override
			public void onFail(int mType, String mMessage) {
				Toast.makeText(context, "绑定服务出错！",Toast.LENGTH_LONG).show();
			}
		});		
	}
	
	// Fetches the chapter body on a worker thread and blocks until it is notified.
	public boolean loadAndWait(AkBookInfo sfile, int action) {
		// Cleared before the worker starts, so a notify left over from an earlier load cannot end
		// this wait.
		notified = false;
		Thread bkThread = new Thread(new Runnable() {	
		@Override
		public void run() {
				fetchBody(sfile, action);
		}
	});
		bkThread.start();
		synchronized(lock) {
			try {
				
				while (!notified) {
					lock.wait();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is true whatever happened; loaded tells whether the chapter was written
			// and prepared.
			return true;
		}
	}
	/**
	 * Set to true only on the full success path; every other outcome leaves the false value from
	 * the reset in fetchBody.
	 */
	boolean loaded = false;
	final void fetchBody(AkBookInfo sfile, final int action) {
		loaded = false;
		bookService.bookBodyGet(sfile.bookId, sfile.cId, action, new AkListenerCall() {
			@Override
			public void onComplete(int requestTag, int resultTag, Object entity) {
				// Any other result, a null entity or empty content posts nothing and only
				// notifies lock.
				AkBookInfo got = (1 == resultTag) ? (AkBookInfo)entity : null;
				if(got == null || TextUtils.isEmpty(got.cContent)) {
					synchronized (lock) {
						notified = true;
						lock.notify();
					}
					return;
				}
				if(1 == resultTag) {
					AkBookInfo info = (AkBookInfo)entity;
					if(info != null) {
						if(!TextUtils.isEmpty(info.cContent)) {
							bookInfo = info;
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										// The content is stored as UTF-8 bytes. A write failure is
										// printed, and the chapter does not count as loaded.
										ArchiveEntryReader.writeBytes(AppPaths.TEMP_DIR+info.bookId+"/"+info.cId, info.cContent.getBytes("UTF-8"));
									} catch (Exception e) {
										e.printStackTrace();
										synchronized (lock) {
											notified = true;
											lock.notify();
										}
										return;
									}
									// An action of 1 is passed to bookBodyPrepare as 2; any other
									// action is passed unchanged.
									int typeNext = action;
									if (1 == action) {
										typeNext = 2;
									}
									System.out.println(bookService+", "+bookInfo);
									bookService.bookBodyPrepare(bookInfo.bookId, bookInfo.cId, typeNext);
									loaded = true;
									synchronized (lock) {
										notified = true;
										lock.notify();
									}
								}
							});
						}
					}
				}
			}
			
			@Override
			public void onFail(int mType, final String mMessage) {
				// The failure message is shown on the handler's thread, and only then is the
				// waiting caller released.
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastHelper.show(context, mMessage);
						synchronized (lock) {
							notified = true;
							lock.notify();
						}
					}
				});
			}
		});
	}
}
