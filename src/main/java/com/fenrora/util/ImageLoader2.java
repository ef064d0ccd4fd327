/*
 * Loads network images into views through the shared NetworkIconCache. Each method expands the URL
 * as a UriTemplate with size set to ADisk.IMAGE_SIZE, then asks the cache for the bitmap together
 * with a listener. A bitmap returned at once is shown right away. Otherwise the listener's
 * callbacks move to the UI thread with runOnUiThread: onStatus shows the default avatar drawable,
 * and onBitmapLoaded shows the bitmap. The callback variants also store the bitmap in a
 * BookClubPostsDetailActivity.ImageSlot. The avatar variants hand it to IconImageView.bind
 * instead.
 */
package com.fenrora.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fenrora.DisplayConfig;
import com.fenrora.R;
import com.fenrora.adisk.UriTemplate;
import com.fenrora.adisk.bean.ADisk;
import com.fenrora.adisk.bean.User;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.bookclub.core.BookClubPostsDetailActivity;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.v1.view.IconImageView;

import java.util.HashMap;
import java.util.Map;

public class ImageLoader2 {


	/**
	 * 相对地址网络图片载入
	 *
	 * @param url
	 * @param imgView
	 * @param activity
	 */
	public static void loadImage(final String url,
								 final ImageView imgView, final Activity activity) {
		// Caches under AppPaths.REC_DIR.
		loadImageInto(url, imgView, activity, AppPaths.REC_DIR,DisplayConfig.bannerHeight);
	}

	/**
	 * 相对地址网络图片载入，指定默认图片参数
	 *
	 * @param url
	 * @param imgView
	 * @param activity
	 */

	public static void loadImageWithPlaceholder(final String url,
												final ImageView imgView, final Activity activity, final int defaultImg) {
		loadImageInto(url, imgView, activity, AppPaths.REC_DIR,defaultImg);

	}

	/**
	 * 相对地址网络图片载入，并把图片交给回调
	 *
	 * @param url
	 * @param view
	 * @param activity
     *
     */
	public static void loadImageWithCallback(final String url,
                                             final ImageView view, final Activity activity,final BookClubPostsDetailActivity.ImageSlot s){

        loadImageIntoWithCallback(url, view, activity, AppPaths.REC_DIR, DisplayConfig.bannerHeight, s);
    }

	/**
	 * 加载相应网络图片到指定区域
	 *
	 * @param url
	 * @param imgView
	 * @param activity
	 */
	public static void loadImageInto(final String url, final ImageView imgView, final Activity activity,
									 final String dir, final int defImgId) {

		// getBitmap may return a cached bitmap immediately. It may also return null and report
		// later through the listener, which keeps the activity and view captured until then.
		final NetworkIconCache notifyCache = NetworkIconCache.getInstance();
		UriTemplate t = new UriTemplate(url);
		Map<String, String> imageSize = new HashMap<String, String>();
		imageSize.put("size", "" + ADisk.IMAGE_SIZE);
		String uri = t.expand(imageSize);// 绝对地址
		Bitmap bitmap = notifyCache.getBitmap(new BitmapTaskListener() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public void onStatus(TaskStatus status) {
				// Every status report, whatever its value, resets the view to the default avatar.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != imgView) {
							imgView.setImageResource(R.drawable.icon_defultavatar);
						}
					}
				});
			}

			@Override
			public void onBitmapLoaded(String id, final Bitmap bmp) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != imgView) {
							imgView.setImageBitmap(bmp);
						}
					}
				});
			}
		}, dir, uri);
		if (null != bitmap) {
			imgView.setImageBitmap(bitmap);
		}
	}

	public static void loadImageIntoWithCallback(final String url, final ImageView imgView, final Activity activity,
												 final String dir, final int defImgId,final BookClubPostsDetailActivity.ImageSlot s) {

		final NetworkIconCache notifyCache = NetworkIconCache.getInstance();
		UriTemplate t = new UriTemplate(url);
		Map<String, String> imageSize = new HashMap<String, String>();
		imageSize.put("size", "" + ADisk.IMAGE_SIZE);
		String uri = t.expand(imageSize);// 绝对地址
		Bitmap bitmap = notifyCache.getBitmap(new BitmapTaskListener() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public void onStatus(TaskStatus status) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != imgView) {
							imgView.setImageResource(R.drawable.icon_defultavatar);
						}
					}
				});
			}

			@Override
			public void onBitmapLoaded(String id, final Bitmap bmp) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (null != imgView) {

                            // The slot's bitmap field and its setBitmap method are both updated,
                            // on the UI thread.
                            s.bitmap =bmp;
                        }
                        s.setBitmap(bmp);

						imgView.setImageBitmap(bmp);
					}
				});
			}
		}, dir, uri);
		// On an immediate cache hit, the slot is filled here on the calling thread, not through
		// runOnUiThread.
		if (null != bitmap) {
			imgView.setImageBitmap(bitmap);

            s.bitmap =bitmap;
            s.setBitmap(bitmap);
		}
	}

	/**
	 * 加载用户头像
	 *
	 * @param url
	 * @param imgView
	 * @param activity
	 * @param imagePath
	 * @param defImgId
	 */
	public static void loadUserAvatar(final String url, final IconImageView imgView, final Activity activity,
									  final String imagePath, final int defImgId, final User user) {

		final NetworkIconCache notifyCache = NetworkIconCache.getInstance();
		UriTemplate t = new UriTemplate(url);
		Map<String, String> imageSize = new HashMap<String, String>();
		imageSize.put("size", "" + ADisk.IMAGE_SIZE);
		String uri = t.expand(imageSize);// 绝对地址
		Bitmap bitmap = notifyCache.getBitmap(new BitmapTaskListener() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public void onStatus(TaskStatus status) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imgView.setImageResource(R.drawable.icon_defultavatar);
					}
				});
			}

			@Override
			public void onBitmapLoaded(String id, final Bitmap bmp) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On an async load, bind receives the user and activity along with the
						// bitmap. On an immediate hit, only setImageBitmap is used.
						imgView.bind(bmp,user,activity);

					}
				});
			}
		}, imagePath, uri);
		if (null != bitmap) {
			imgView.setImageBitmap(bitmap);
		}
	}

	public static void loadUserAvatarWithCallback(final String url, final IconImageView imgView, final Activity activity,
												  final String imagePath, final int defImgId, final User user,final BookClubPostsDetailActivity.ImageSlot s) {

		final NetworkIconCache notifyCache = NetworkIconCache.getInstance();
		UriTemplate t = new UriTemplate(url);
		Map<String, String> imageSize = new HashMap<String, String>();
		imageSize.put("size", "" + ADisk.IMAGE_SIZE);
		String uri = t.expand(imageSize);// 绝对地址
		Bitmap bitmap = notifyCache.getBitmap(new BitmapTaskListener() {
			@Override
			public Context getContext() {
				return activity;
			}

			@Override
			public void onStatus(TaskStatus status) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imgView.setImageResource(R.drawable.icon_defultavatar);
					}
				});
			}

			@Override
			public void onBitmapLoaded(String id, final Bitmap bmp) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						s.bitmap=bmp;
						s.setBitmap(bmp);
						imgView.bind(bmp, user, activity);

					}
				});
			}
		}, imagePath, uri);
		if (null != bitmap) {
			imgView.setImageBitmap(bitmap);

            s.bitmap=bitmap;
            s.setBitmap(bitmap);
		}
	}


	/**
	 * 处理网络图片
	 *
	 * @param url
	 * @param imgView
	 * @param activity
	 */
	public static void loadAltImage(final String url, final ImageView imgView, final Activity activity) {

		// Same as loadImage but caches under AppPaths.USER_ICON_DIR.
		loadImageInto(url, imgView, activity, AppPaths.USER_ICON_DIR,DisplayConfig.bannerHeight);
	}

}
