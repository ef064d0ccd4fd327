/*
 * Loads resource thumbnails and covers for an online resource screen through three layers: a
 * soft-reference map keyed by URL, PNG files under the resource directory named by the MD5 of the
 * URL, and network downloads queued on the task pool. loadIcon returns at once with a cached or
 * disk bitmap, or returns null after queuing a download. For that download, CacheIconCallback
 * saves the file, fills the map and hands the bitmap to the listener stored in pendingCallbacks.
 * loadCachedBitmap follows the same lookup for the cover path, but its download callback streams
 * the body, reports progress and delivers the result to the owning activity instead. Both paths
 * share the activity, the map and the decode options.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenrora.R;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskResultListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.OnlineResActivity;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.Md5Util;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.TaskFactory;
import com.fenrora.networks.TaskPool;
import com.fenrora.util.Bitmaps;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class OnlineIconLoader {
	/**
	 * 显示先前已经加载过的图片，若其中没有，则返回null，并在网络上加载
	 * 
	 * @return 缓存中存在，返回已经缓存的；地址为空，返回默认图片；否则返回null，并在网络上加载
	 */
	public Bitmap loadIcon(int type, ResHolder holder, BitmapTaskListener callback) {
		// Lookup order is soft cache, then the file on disk, then the network; only the network
		// case leaves the result null and answers later through the callback.
		Bitmap bitmap = null;
		final String url = holder.getThumbPath();
		// With no thumbnail URL the bundled placeholder is decoded; for types other than cover and
		// skin the result stays null and nothing is downloaded.
		if (TextUtils.isEmpty(url)) {
			switch (type) {
			case ResManager.TYPE_COVER:
				bitmap = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.cover_thumb);
				break;
			case ResManager.TYPE_SKIN:
				bitmap = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.skin_thumb);
				break;
			}
		} else {
			SoftReference<Bitmap> ref = bitmapCache.get(url);
			// A reference whose bitmap was already reclaimed falls through to the disk lookup
			// below.
			if (ref != null) {
				bitmap = ref.get();
				if (bitmap != null)
					return bitmap;
			}

			// Same file name that CacheIconCallback writes, so a finished download is found here
			// on the next call.
			bitmap = BitmapFactory.decodeFile(AppPaths.RES_DIR
					+ Md5Util.md5OfString(url), decodeOptions);
			if (bitmap != null) {
				ref = new SoftReference<Bitmap>(bitmap);
				bitmapCache.put(url, ref);
			} else {
				// Stored before queuing so the response handler can find it; a second request for
				// the same URL before the first finishes replaces the earlier listener.
				if (callback != null) {
					pendingCallbacks.put(url, callback);
				}
				NetworkTask task = TaskFactory.obtain(url,
						new CacheIconCallback());
				task.setStatusListener(new ContextListener());
				TaskPool.enqueue(task);
			}
		}
		return bitmap;
	}

	public Bitmap loadCachedBitmap(ResHolder holder) {
		// Uses the cover path rather than the thumbnail path, and decodes without the density
		// options used for thumbnails.
		String url = holder.getCoverPath();
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		SoftReference<Bitmap> ref = bitmapCache.get(url);

		if (ref != null) {
			Bitmap bitmap = ref.get();
			if (bitmap != null)
				return bitmap;
		}

		final String key = Md5Util.md5OfString(url);
		Bitmap bitmap = BitmapFactory.decodeFile(AppPaths.RES_DIR + key);

		if (bitmap != null) {
			bitmapCache.put(url, new SoftReference<Bitmap>(bitmap));
			return bitmap;
		} else {
			// Downloaded covers go to the activity preview and are not put in the map; a later
			// call picks them up from disk.
			NetworkTask task = TaskFactory.obtain(url,
					new IconDownloadCallback());
			task.setStatusListener(new ContextListener());
			TaskPool.enqueue(task);
		}
		return null;
	}

	/**
	 * Handles a full cover download: it buffers the body, reports progress, saves it as PNG and
	 * shows it, and any error is reported to the activity as FAILURE.
	 */
	class IconDownloadCallback implements TaskResultListener {

		@Override
		public void onStatus(TaskStatus stat) {
			// Every status reaching this listener is reported to the activity as TIMEOUT.
			activity.onTaskFinished(TaskStatus.TIMEOUT);
		}

		@Override
		public void onResponse(NetworkTask task, HttpResponse response,
				String result) {
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				if (is != null) {
					// When the server gives no length, getContentLength is -1 and no progress is
					// reported.
					final double fullLength = response.getEntity()
							.getContentLength();
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int received = 0;
					int r = 0;
					while ((r = is.read(buffer)) != -1) {
						received += r;
						baos.write(buffer, 0, r);
						// Dividing in double gives a fraction, e.g. 2048 of 8192 bytes received
						// yields 0.25.
						if (fullLength > 0) {
							activity.setProgress((double) received / fullLength);
						}
					}

					// The whole body is held in memory before decoding.
					final int totalLength = baos.size();
					final Bitmap bitmap = BitmapFactory.decodeByteArray(
							baos.toByteArray(), 0, totalLength);
					is.close();
					// Named by the MD5 of task.toString(); loadCachedBitmap finds this file only
					// when that string equals the requested URL.
					Bitmaps.saveAsPng(
							AppPaths.RES_DIR + Md5Util.md5OfString(task.toString()), bitmap);
					activity.showPreview(bitmap);
				} else {
					activity.onTaskFinished(TaskStatus.FAILURE);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				activity.onTaskFinished(TaskStatus.FAILURE);
			} catch (IOException e) {
				e.printStackTrace();
				activity.onTaskFinished(TaskStatus.FAILURE);
			} catch (Exception e) {
				e.printStackTrace();
				activity.onTaskFinished(TaskStatus.FAILURE);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	final String iconTag = "ResIcons";

	OnlineResActivity activity;

	/**
	 * Used by every thumbnail decode from disk, so cached and freshly downloaded thumbnails come
	 * out alike.
	 */
	private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	public OnlineIconLoader(OnlineResActivity ctx) {
		activity = ctx;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Except on xhdpi screens, decoded bitmaps are tagged with xhdpi density, so drawing
		// scales them as xhdpi artwork.
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_XHIGH:
			break;
		default:
			decodeOptions.inDensity = DisplayMetrics.DENSITY_XHIGH;
			break;
		}
	}

	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure; the file on
	 * disk is the fallback.
	 */
	HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Listeners waiting on a thumbnail download, keyed by URL.
	 */
	HashMap<String, BitmapTaskListener> pendingCallbacks = new HashMap<String, BitmapTaskListener>();

	/**
	 * 下载缩略图
	 */
	class CacheIconCallback implements TaskResultListener {

		@Override
		public void onResponse(NetworkTask task, HttpResponse response,
				String result) {
			// The task's string form is used as the URL key for both the file name and the pending
			// listener.
			final String url = task.toString();
			try {
				InputStream is = response.getEntity().getContent();
				if (is != null) {
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					String key = AppPaths.RES_DIR
							+ Md5Util.md5OfString(url);
					Bitmaps.saveAsPng(key, bitmap);
					is.close();
					if (bitmap != null && !bitmap.isRecycled()) {
						// The full-size decode is recycled once saved; the thumbnail is then
						// re-read from the file with the shared density options, matching what
						// loadIcon returns from disk.
						bitmap.recycle();
					}
					Bitmap thumbBitmap = BitmapFactory.decodeFile(key,
							decodeOptions);
					// Removing before notifying makes each listener fire at most once per
					// download.
					BitmapTaskListener callback = pendingCallbacks.remove(url);
					if (callback != null) {
						callback.onBitmapLoaded(url, thumbBitmap);
					}
					bitmapCache.put(url, new SoftReference<Bitmap>(thumbBitmap));
				} else {
					BitmapTaskListener callback = pendingCallbacks.remove(url);
					if (callback != null) {
						callback.onStatus(TaskStatus.FAILURE);
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				notifyFailure(url);
			} catch (IOException e) {
				e.printStackTrace();
				notifyFailure(url);
			} catch (Exception e) {
				e.printStackTrace();
				notifyFailure(url);
			}
		}

		/**
		 * Status changes are not forwarded; waiting listeners hear only from onResponse.
		 */
		@Override
		public void onStatus(TaskStatus stat) {
		}

		private void notifyFailure(String url) {
			BitmapTaskListener callback = pendingCallbacks.remove(url);
			if (callback != null) {
				callback.onStatus(TaskStatus.FAILURE);
			}
		}

	}

	/**
	 * Gives network tasks the application context and ignores their status changes.
	 */
	class ContextListener implements StatusListener {

		@Override
		public Context getContext() {
			return activity.getApplicationContext();
		}

		@Override
		public void onStatusChanged(NetworkTask task, TaskStatus status) {
		}

	}
}
