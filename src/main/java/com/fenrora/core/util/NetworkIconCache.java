package com.fenrora.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.fenrora.networks.TaskPool;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.ArchiveEntryReader;
import com.dravirio.log.AppLog;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Vector;

public class NetworkIconCache {
	static final String TAG = "NetworkIconProvider";
	private final String defaultDir = AppPaths.TEMP_DIR;
	private final Vector<Integer> recentKeys = new Vector<Integer>();
	private final SparseArray<byte[]> byteCache = new SparseArray<byte[]>();
	private final HashMap<String, String> dirByKey = new HashMap<String, String>();
	private final SparseArray<SoftReference<Bitmap>> bitmapCache = new SparseArray<SoftReference<Bitmap>>();
	private static final int MAX_KEYS = 100;
	private static final int MAX_BITMAPS = 30;
	private static NetworkIconCache instance;

	public static synchronized NetworkIconCache getInstance() {
		return instance == null ? instance = new NetworkIconCache() : instance;
	}

	// moves the key to the front, evicting the oldest key when full
	private void touchKey(Integer code) {
		if (recentKeys.contains(code)) {
			recentKeys.remove(code);
			recentKeys.insertElementAt(code, 0);
		} else {
			if (recentKeys.size() >= MAX_KEYS) {
				Integer key = recentKeys.get(recentKeys.size() - 1);
				byteCache.remove(key);
				bitmapCache.remove(key);
				recentKeys.remove(key);
			}
			recentKeys.insertElementAt(code, 0);
		}
	}

	private void putBitmap(Integer hashCode, Bitmap bitmap) {
		touchKey(hashCode);
		if (bitmapCache.size() >= MAX_BITMAPS && bitmapCache.indexOfKey(hashCode) < 0)
			for (int i = recentKeys.size() - 1; i >= 0; i--)
				if (bitmapCache.indexOfKey(recentKeys.get(i)) >= 0) {
					bitmapCache.remove(recentKeys.get(i));
					break;
				}
		bitmapCache.put(hashCode, new SoftReference<Bitmap>(bitmap));
	}

	private synchronized void fetchAsync(BitmapTaskListener receiver, String url) {
		TaskPool.enqueue(TaskFactory.obtain(url, new IconCallback(receiver)));
	}

	public Bitmap getBitmap(BitmapTaskListener receiver, String url) {
		return getBitmap(receiver, null, url);
	}
	
	public Bitmap getBitmap(BitmapTaskListener receiver, String dir, String url) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(url)) {
			if (!TextUtils.isEmpty(dir))
				dirByKey.put(url, dir);
			else
				dir = defaultDir;
			Integer key = url.hashCode();
			if (bitmapCache.get(key) != null) {
				touchKey(key);
				SoftReference<Bitmap> ref = bitmapCache.get(key);
				if (ref != null) {
					bitmap = ref.get();
					if (bitmap != null && !bitmap.isRecycled()) {
						return bitmap;
					}
				}
			}
			byte[] data = byteCache.get(key);
			if(data == null) {
				data = ArchiveEntryReader.readFileBytes(dir + key + ".data");
				if (data != null)
					byteCache.put(key, data);
			}
			if (data != null) {
				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
						this.putBitmap(key, bitmap);
						return bitmap;
					}
					byteCache.remove(key);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
				}
			}
			fetchAsync(receiver, url);
			bitmap = null;
		}
		return bitmap;
	}

	public void clearCache() {
		byteCache.clear();
		bitmapCache.clear();
		recentKeys.clear();
		System.gc();
	}

	class IconCallback implements StatusListener {
		BitmapTaskListener receiver;

		IconCallback(BitmapTaskListener receiver) {
			this.receiver = receiver;
		}

		@Override
		public Context getContext() {
			return receiver.getContext();
		}

		@Override
		public void onStatusChanged(NetworkTask task, TaskStatus status) {
			Bitmap bitmap;
			byte[] data;
			switch (status) {
			case CANCELED:
			case TIMEOUT:
			case FAILURE:
			case CODE_404:
			case CODE_503:
			case INVALID_HTTP_URL:
			case NETWORK_UNAVAILABLE:
				receiver.onStatus(status);
				break;
			case WAITING_HANDLE:
				Integer key = task.toString().hashCode();
				touchKey(key);
				data = task.getResponseBody();
				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null)
						byteCache.put(key, data);
					String dir = dirByKey.remove(task.toString());
					if(TextUtils.isEmpty(dir))
						dir = defaultDir;
					File directory = new File(dir);
					if(!directory.exists())
						directory.mkdir();
					CoverBuilder.saveCover(receiver.getContext(), dir, task.toString(), bitmap);
					if (bitmap != null) {
						putBitmap(key, bitmap);
						receiver.onBitmapLoaded(task.toString(), bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.logInfo(NetworkIconCache.TAG, task.toString() + ": " + e.toString());
					receiver.onStatus(TaskStatus.FAILURE);
				} catch (OutOfMemoryError error) {
					error.printStackTrace();
					AppLog.logInfo(NetworkIconCache.TAG, task.toString() + ": " + error.toString());
					receiver.onStatus(TaskStatus.FAILURE);
				}
				break;
			default:
				break;
			}
		}
	}
}
