/*
 * Runs the splash screen's decisions and moves the user on to the next screen. It picks a
 * background image from a cached, serialized list of time-windowed logos, and can show an ad with
 * a per-second countdown. It shows upgrade or announcement dialogs built from button action
 * strings and gates entry behind a password when one is set. Navigation goes to a file passed in
 * by the launch intent, the last-read book or the main activity. The shared Handler, countdownTask
 * and flipIndex tie these steps together, and a first-run guide uses this object as its swipe
 * listener.
 */
package com.fenrora;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fenrora.adisk.net.HttpUtils2;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.BaseDialog.Builder;
import com.fenrora.api.network.BookOpener;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.client.UpgradService;
import com.fenrora.client.UpgradeUtil;
import com.fenrora.core.AnyviewV2x;
import com.fenrora.core.WebActivity;
import com.fenrora.core.message.bean.Announcement;
import com.fenrora.core.message.bean.AnnouncementButton;
import com.fenrora.core.util.AppInfo;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.library.LogoWrapper;
import com.fenrora.library.SplashAd;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SimpleOnGestureListener so that this object can be the gesture callback for the guide
 * pages created in showGuide. Everything else acts on the Splash activity passed to the
 * constructor.
 */
public final class LauncherHelper extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Log tag used by the android Log calls; the AppLog calls pass their own literal tags.
	 */
	final String tag = "LauncherHelper";

	private Splash activity;
	private ViewFlipper viewFlipper;
	private GestureDetector gestureDetector;
	/**
	 * Index of the guide page currently shown. onFling keeps it at 0 or 1, and a left swipe while
	 * on page 1 finishes the activity instead.
	 */
	private int flipIndex = 0;
	/**
	 * Holds the last announcement dialog built by showCommonDialog; the other dialogs stay in
	 * locals.
	 */
	protected BaseDialog dialog;

	/**
	 * Created when this helper is constructed, so posted runnables (countdown ticks, delayed
	 * navigation) run on that thread's looper. All scheduling and cancelling go through this one
	 * instance.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set only by startCountdown. The skip and ad-click handlers cancel whatever instance it
	 * refers to at click time.
	 */
	private CountdownTask countdownTask;

	/**
	 * Counts down on the shared handler, one step per second, then navigates. Example: with
	 * countdown 3 the view shows 3, then 2, then 1, and one second later shows 0 and calls
	 * openNextActivity. With 0 or less it shows 0 and navigates on the first run.
	 */
	private class CountdownTask implements Runnable {
		private int remaining;
		private TextView countView;

		public CountdownTask(TextView countView, int countdown) {
			this.countView = countView;
			this.remaining = countdown;
		}

		@Override
		public void run() {
			if (remaining > 0) {
				countView.setText(String.valueOf(remaining));
				remaining--;
				// Reposting this same instance is what lets handler.removeCallbacks(countdownTask)
				// break the chain from the skip and click handlers.
				handler.postDelayed(this, 1000);
			} else {
				countView.setText(String.valueOf(0));
				openNextActivity();
			}
		}
	}

	LauncherHelper(Splash splash) {
		this.activity = splash;
	}

	/**
	 * Scales uniformly by the larger of the two ratios, so the aspect ratio is kept and the result
	 * covers at least newWidth by newHeight. Example: 100x200 toward 300x300 gives ratios 3 and
	 * 1.5, so it scales by 3 to 300x600.
	 */
	public static Bitmap scaleBitmap(Bitmap in, float newWidth, float newHeight) {
		int oldWidth = in.getWidth();
		int oldHeight = in.getHeight();

		float scaleWidth = newWidth / oldWidth;
		float scaleHeight = newHeight / oldHeight;

		Matrix matrix = new Matrix();

		if (scaleWidth > scaleHeight) {
			matrix.postScale(scaleWidth, scaleWidth);
		} else {
			matrix.postScale(scaleHeight, scaleHeight);
		}

		return Bitmap.createBitmap(in, 0, 0, oldWidth, oldHeight, matrix, true);
	}

	/**
	 * Posts a JSON body with the ad id and event name to the stat path under
	 * SynchroApi.splashAdUrl. It runs on a new thread so network I/O stays off the caller's
	 * thread, and the reply is not read. Events sent here are view, click and download.
	 */
	private void sendStat(final int adId, final String action) {
		new Thread(new Runnable() {
			public void run() {
				String url = SynchroApi.splashAdUrl + "stat";
				JSONObject statJson = null;
				try {
					statJson = new JSONObject();
					statJson.put("id", adId);
					statJson.put("event", action);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				HttpUtils2.postText(url, statJson.toString());
			}

		}).start();
	}

	/**
	 * Compares the dialog's first input with the expected password exactly, so password must be
	 * non-null. On a match it clears activity.passwordPending and goes on to the ad countdown if
	 * activity.hasAd is set, or straight to navigation if not. On a mismatch it only toasts and
	 * leaves the dialog open for another try.
	 */
	private void checkPassword(final BaseDialog dialog, final String password) {
		String inputPassword = dialog.getInputOne();
		Log.v(tag, "user enter password");

		if (password.equals(inputPassword)) {
			dialog.hideSoftInput();
			dialog.dismiss();
			activity.passwordPending = false;
			if (activity.hasAd) {
				startCountdown();
			} else {
				openNextActivity();
			}
		} else {
			Toast.makeText(activity.getApplicationContext(),
					R.string.password_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes the cached image of each expired logo and removes those logos from the caller's
	 * list. It then rewrites the remaining list to the .splash file in AppPaths.SYS_DIR, which
	 * getCurrentLogo reads back. Write failures are only printed.
	 */
	private void saveLogos(ArrayList<LogoWrapper> logos,
			ArrayList<LogoWrapper> timeoutLogos) {
		if (timeoutLogos != null) {
			for (LogoWrapper logo : timeoutLogos) {
				// Cached images are named by the hash code of their URL, the same naming
				// setupSplashImage uses to load them.
				File logoFile = new File(AppPaths.RES_DIR
						+ logo.getUrl().hashCode());
				if (logoFile.exists()) {
					logoFile.delete();
				}
			}
			// removeAll matches by equals and mutates the list that getCurrentLogo has already
			// finished iterating.
			logos.removeAll(timeoutLogos);
		}

		try {
			FileOutputStream saveFileOutputStream = null;
			File logoFile = new File(AppPaths.SYS_DIR + ".splash");
			saveFileOutputStream = new FileOutputStream(logoFile);
			ObjectOutputStream objectOutputStream = null;

			objectOutputStream = new ObjectOutputStream(saveFileOutputStream);

			// Java serialization of the whole list, so every LogoWrapper in it must be
			// Serializable.
			objectOutputStream.writeObject(logos);
			saveFileOutputStream.close();
			objectOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enqueues the URL with the system DownloadManager, allowed over mobile or Wi-Fi, into the
	 * public Downloads directory. The file name is the URL text from its last slash on. The
	 * returned id is stored as ad_download_id in ad_preferences, where other code can read it.
	 */
	private void downloadAd(String url) {
		Toast.makeText(activity, "开始下载...", Toast.LENGTH_SHORT).show();

		DownloadManager downloadManager = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		request.setVisibleInDownloadsUi(true);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				url.substring(url.lastIndexOf("/")));

		long downloadId = downloadManager.enqueue(request);

		SharedPreferences sp = activity.getSharedPreferences("ad_preferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("ad_download_id", downloadId);
		editor.apply();
	}

	private boolean isTencentChannel() {
		return false;
	}

	private boolean is360Channel() {
		return false;
	}

	private boolean isWandoujiaChannel() {
		return false;
	}

	/**
	 * Returns the logo to show now, or null when the file is missing or unreadable or no entry is
	 * active. Entries whose window contains now are candidates. Entries past their end are dropped
	 * from the file through saveLogos. Entries that start in the future stay in the file but are
	 * not returned.
	 */
	private LogoWrapper getCurrentLogo() {
		File logoFile = new File(AppPaths.SYS_DIR + ".splash");
		if (!logoFile.exists()) {
			return null;
		}

		FileInputStream loadFileInputStream = null;
		ObjectInputStream objectInputStream = null;
		ArrayList<LogoWrapper> result = null;
		try {
			loadFileInputStream = new FileInputStream(logoFile);
			objectInputStream = new ObjectInputStream(loadFileInputStream);
			ArrayList<LogoWrapper> logos = (ArrayList<LogoWrapper>) objectInputStream.readObject();

			if (logos != null) {
				result = new ArrayList<LogoWrapper>();
				ArrayList<LogoWrapper> timeoutLogos = null;
				int length = logos.size();
				long currentTime = System.currentTimeMillis();
				for (int i = 0; i < length; i++) {
					LogoWrapper logoWrapper = logos.get(i);
					long end = logoWrapper.getEnd();
					// Both bounds are inclusive. Example at now=1000: start 900 with end 1000 is
					// active, end 999 is expired, and start 1001 is neither, so it waits for a
					// later launch.
					if (logoWrapper.getStart() <= currentTime
							&& end >= currentTime) {
						result.add(logoWrapper);
					} else if (end < currentTime) {
						if (timeoutLogos == null) {
							timeoutLogos = new ArrayList<LogoWrapper>();
						}

						timeoutLogos.add(logoWrapper);
					}
				}

				// 清理已过期的logo
				if (timeoutLogos != null) {
					// The full list is passed in, so future logos are written back along with the
					// active ones.
					saveLogos(logos, timeoutLogos);
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the file stream under it. The file stream is
			// closed directly only when the object stream never opened.
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				} else if (loadFileInputStream != null) {
					loadFileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (result != null) {
			switch (result.size()) {
			case 0:
				return null;
			case 1:
				return result.get(0);
			default:
				// With several active logos, picks the one whose start is closest to now. Example
				// at now=100: starts 10, 60 and 90 are 90, 40 and 10 away, so the third wins. The
				// end test here is strict, but index 0 is the default choice anyway.
				try {
					// 选取开始时间离当前最近且未过期的logo
					int currentIndex = 0;
					long currentTime = System.currentTimeMillis();
					if (result != null) {
						long dt = Math.abs(currentTime
								- result.get(0).getStart());
						for (int i = 0; i < result.size(); i++) {
							long startTime = result.get(i).getStart();
							if (result.get(i).getEnd() > currentTime) {
								long nextDt = Math.abs(startTime
										- currentTime);
								if (dt > nextDt) {
									currentIndex = i;
									dt = nextDt;
								}
							}
						}
					}
					return result.get(currentIndex);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}

		return null;
	}

	File resolveExternalFile(Context context, Intent intent) {
		// 外部文件直接打开方式
		String dataStr = intent.getDataString();
		if (!TextUtils.isEmpty(dataStr)) {
			try {
				dataStr = URLDecoder.decode(dataStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (dataStr.toLowerCase().startsWith("file://")) {
				dataStr = dataStr.substring(7);
			}
			if (dataStr.startsWith("/") == false) {
				dataStr = "/" + dataStr;
			}
			// 补全/mnt前缀
			String storage = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/";
			if (storage.indexOf("/mnt") > -1) {
				if (dataStr.indexOf("/mnt") == -1) {
					dataStr = "/mnt" + dataStr;
				}
			}
			int storageStart = dataStr.indexOf(storage);
			if (storageStart > 0) {
				dataStr = dataStr.substring(storageStart);
			}
			File file = new File(dataStr);
			if (file.exists() && file.isFile()) {
				return file;
			} else {
				ToastHelper.show(context, "The book selected not found");
			}
		}
		return null;
	}

	/**
	 * Brings up the home screen without finishing this activity, so the app stays in the
	 * background.
	 */
	void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_HOME);
		activity.startActivity(intent);
	}

	/**
	 * Keeps the splash up for at least two seconds from startTime. If 700 ms have passed it waits
	 * 1300 ms more; if 2500 ms have passed it navigates with no delay.
	 */
	void scheduleNext(long startTime) {
		long wait = System.currentTimeMillis() - startTime;
		long delay = 2000L > wait ? 2000L
				- wait : 0l;

		AppLog.logDebug("mmm", "delay:" + delay);
		handler.postDelayed(new Runnable() {
			public void run() {
				openNextActivity();
			}
		}, delay);
	}

	/**
	 * Uses the active cached logo as the background when its file decodes, and otherwise a day or
	 * night drawable. It then shows a channel-specific overlay when one was chosen.
	 */
	void setupSplashImage(ImageView iv, ImageView logo) {
		Bitmap logoBitmap = null;
		LogoWrapper currentLogo = getCurrentLogo();

		if (currentLogo != null) {
			try {
				if (!TextUtils.isEmpty(currentLogo.getUrl())) {
					File logoFile = new File(AppPaths.RES_DIR
							+ currentLogo.getUrl().hashCode());
					if (logoFile.exists()) {
						FileInputStream logoIn = new FileInputStream(logoFile);
						try {
							logoBitmap = BitmapFactory.decodeStream(logoIn);
						} finally {
							try {
								logoIn.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				AppLog.logVerbose("LauncherHelper", "logoUrl:" + currentLogo);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Only a resource id above zero makes the overlay visible. The fallback 0 leaves the logo
		// view as the layout set it. Channels are matched as exact strings from
		// AppInfo.getChannel.
		int logoResourceId = -1;
		String channel = AppInfo.getChannel(activity);
		if ("10540".equals(channel)) {
			logoResourceId = R.drawable.splash_anzhi;
		} else if (isTencentChannel() && "10070".equals(channel)) {
			logoResourceId = R.drawable.splash_tencent;
		} else if (is360Channel() && "10020".equals(channel)) {
			logoResourceId = R.drawable.splash_360;
		} else if (isWandoujiaChannel() && "20300".equals(channel)) {
			logoResourceId = R.drawable.splash_wandoujia;
		} else {
			logoResourceId = 0;
		}

		if (logoBitmap == null) {
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			// Hours 6 through 17 use the day image; hours 18 through 5 use the night image.
			if (hour < 18 && hour >= 6) {
				iv.setImageResource(R.drawable.splash_image);
			} else {
				iv.setImageResource(R.drawable.splash_image_night);
			}
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			float splashWidth = logoBitmap.getWidth();
			float splashHeight = logoBitmap.getHeight();
			AppLog.logVerbose("LauncherHelper", new StringBuilder().append(
					"splashWidth:").append(splashWidth).append(
					",splashHeight:").append(splashHeight).toString());

			// scale is the smaller of the width and height ratios to the screen, so dividing by it
			// makes one side match the screen and the other at least as large. Example: 720x1600
			// on a 1080x1920 screen gives ratios 0.667 and 0.833, so scale is 0.667 and the target
			// is about 1080x2400.
			float scale = splashHeight / CoverBuilder.screenHeight > splashWidth
					/ CoverBuilder.screenWidth ? splashWidth
					/ CoverBuilder.screenWidth : splashHeight
					/ CoverBuilder.screenHeight;
			Bitmap bitmap = scaleBitmap(logoBitmap,
					(int) (splashWidth / scale), (int) (splashHeight / scale));

			iv.setImageBitmap(bitmap);
		}

		if (logoResourceId > 0) {
			logo.setVisibility(View.VISIBLE);
			logo.setImageResource(logoResourceId);
		}
	}

	/**
	 * 添加Dialog按钮事件
	 */
	public void addDialogButtons(Builder builder,
			ArrayList<AnnouncementButton> buttons, final String password) {
		// Maps each button's action prefix, compared in lowercase, onto a dialog button: ok and
		// exit go to the positive slot, download to the neutral slot and visit to the negative
		// slot. An action with none of these prefixes adds no button.
		for (int i = 0; i < buttons.size(); i++) {
			AnnouncementButton button = buttons.get(i);
			// 按钮动作
			final String action = button.action.toLowerCase();
			final String label = button.text;
			final String rawAction = button.action;

			if (action.startsWith("ok")) {
				// 确认动作
				builder.setPositiveButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// After ok the password gate still runs when a password is set. Without
						// one it navigates at once and skips any ad countdown.
						if (TextUtils.isEmpty(password)) {
							openNextActivity();
						} else {
							showPasswordDialog(password);
						}
					}
				});
			}

			if (action.startsWith("exit")) {
				// 退出动作
				builder.setPositiveButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
						((AnyviewApp) activity.getApplication()).quit();
					}
				});
			}

			if (action.startsWith("download")) {
				// 下载动作
				builder.setNeutralButton(button.text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Takes the text after the first colon of the lowercased action. Example:
						// download:abc gives abc. With no colon, indexOf returns -1 and the whole
						// action is passed to UpgradService as avrec.
						String avrec = action.substring(action.indexOf(":") + 1,
								action.length());
						// While an upgrade is running this only toasts and leaves the dialog open,
						// so a repeat tap does not start another service.
						if (UpgradeUtil.isUpgradeRunning(activity)) {
							ToastHelper.show(activity, "正在下载...");
						} else {
							Intent i = new Intent(activity, UpgradService.class);
							i.putExtra("avrec", avrec);
							activity.startService(i);
							dialog.dismiss();
							if (TextUtils.isEmpty(password)) {
								activity.finish();
								openNextActivity();
							} else {
								showPasswordDialog(password);
							}
						}
					}
				});

			}

			if (action.startsWith("visit")) {
				// 浏览器动作
				builder.setNegativeButton(button.text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(activity, WebActivity.class);
						// Cut from the original-case action so the URL keeps its case. The dialog
						// is dismissed, but the splash flow does not continue from this button.
						String url = rawAction.substring(rawAction.indexOf(":") + 1,
								rawAction.length());
						i.putExtra("web_url", url);
						i.putExtra("web_title", "通知");
						activity.startActivity(i);
						dialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * 显示Dialog对话框
	 * 
	 */
	public void showCommonDialog(Announcement ann, final String password) {
		// The dialog is made non-cancelable, so the user can leave it only through one of the
		// buttons added by addDialogButtons.
		Builder builder = new Builder(activity);

		builder.setTitle(ann.title);

		ArrayList<AnnouncementButton> buttons = ann.buttons;
		builder.setMessage(ann.content);
		addDialogButtons(builder, buttons, password);

		dialog = builder.getDialog();
		dialog.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		AppLog
				.logVerbose("BaseActivity",
						"============================>showCommonDialog 被调用了一次");
	}

	/**
	 * Reveals the ad layout and loads the image with memory and disk caching, reporting a view
	 * only when an image URL exists. It shows the starting countdown number, wires the image to
	 * the ad's action and the skip area to navigation. It does not start the countdown itself;
	 * startCountdown does.
	 */
	void showAd(final SplashAd ad) {
		RelativeLayout layout = (RelativeLayout) activity
				.findViewById(R.id.ad_layout);
		layout.setVisibility(View.VISIBLE);
		final TextView countdownView = (TextView) activity
				.findViewById(R.id.ad_pass_delay);
		ImageView adImage = (ImageView) activity.findViewById(R.id.ad_image);
		RelativeLayout adPassLayout = (RelativeLayout) activity
				.findViewById(R.id.ad_pass_layout);
		final int adId = ad.getId();

		String adImageUrl = ad.getImage();
		if (!TextUtils.isEmpty(adImageUrl)) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).build();
			ImageLoader.getInstance().displayImage(adImageUrl, adImage,
					options);
			sendStat(adId, "view");
		}

		countdownView.setText(String.valueOf(ad.getCountdown().getDuration()));
		String action = ad.getAction();
		if (!TextUtils.isEmpty(action)) {
			// Splits on the first colon only, so download:a:b gives type download and value a:b.
			// An action without a colon gets an empty value.
			String[] actions = action.split(":", 2);
			final String type = actions[0];
			final String value = actions.length > 1 ? actions[1] : "";

			adImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendStat(adId, "click");
					// Stops the countdown so it cannot navigate while the click is being handled.
					handler.removeCallbacks(countdownTask);
					if ("visit".equals(type)) {
						// The visit target is handed to the main activity as the ad_action extra
						// instead of being opened here.
						openMain("ad_action", value);
					} else if ("download".equals(type)) {
						// On a mobile connection the user confirms first. Every way out of that
						// dialog, including cancel by touching outside, ends in openMainActivity,
						// which skips the external-file and last-book checks.
						if (NetworkUtil.getNetworkType(activity).equals(
								"mobile")) {
							Builder builder = new Builder(activity);
							builder.setMessage("是否使用移动网络下载？");
							builder.setPositiveButton("仍然下载",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendStat(adId, "download");
											downloadAd(value.trim());
											dialog.dismiss();
											openMainActivity();
										}
									});
							builder.setNegativeButton("不下载",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											openMainActivity();
										}
									});
							BaseDialog dialog = builder.getDialog();
							dialog.setCanceledOnTouchOutside(true);
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									openMainActivity();
								}
							});
							builder.show();
						} else {
							sendStat(adId, "download");
							downloadAd(value.trim());
							openMainActivity();
						}
					}
				}
			});
		}

		// A non-skippable ad hides the skip area, so navigation waits for the countdown or an ad
		// click.
		if (ad.getCountdown().isSkippable()) {
			adPassLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.removeCallbacks(countdownTask);
					// Navigation is posted to the handler instead of running inside the click
					// callback.
					postOpenNext();
				}
			});
		} else {
			adPassLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * A forced upgrade always shows update and exit buttons. A non-forced one shows update and
	 * later only when at least 24 hours (86,400,000 ms) have passed since the stored last check
	 * time. Otherwise the normal flow goes on: the password dialog if one is set, else the ad
	 * countdown or the two-second minimum. Example: not forced, last check 20 hours ago, so no
	 * dialog appears.
	 */
	void handleUpgrade(UpgradeBean upgradBean, final String password,
			long start) {
		long last = AppPreferences.getLastCheckUpgradeTime(activity);
		boolean notify = System.currentTimeMillis() - last >= 24 * 60 * 60 * 1000;
		// 如果不是最新版本并且强制升级
		if (!upgradBean.isLatest && upgradBean.isForce) {
			Announcement ann = new Announcement();
			ann.title = "新版本提醒";
			ann.content = upgradBean.notes;

			AnnouncementButton upgradButton = new AnnouncementButton();
			upgradButton.text = "立即更新";
			upgradButton.action = upgradBean.action;

			AnnouncementButton exitButton = new AnnouncementButton();
			exitButton.text = "退出程序";
			exitButton.action = "exit";

			ArrayList<AnnouncementButton> buttons = new ArrayList<AnnouncementButton>();
			buttons.add(upgradButton);
			buttons.add(exitButton);
			ann.buttons = buttons;

			showCommonDialog(ann, password);
		} else if (!upgradBean.isLatest && notify) {
			Announcement ann = new Announcement();
			ann.title = "新版本提醒";
			ann.content = upgradBean.notes;

			AnnouncementButton upgradButton = new AnnouncementButton();
			upgradButton.text = "立即更新";
			upgradButton.action = upgradBean.action;

			AnnouncementButton laterButton = new AnnouncementButton();
			laterButton.text = "下次更新";
			laterButton.action = "ok";

			ArrayList<AnnouncementButton> buttons = new ArrayList<AnnouncementButton>();
			buttons.add(upgradButton);
			buttons.add(laterButton);

			ann.buttons = buttons;
			showCommonDialog(ann, password);
		} else {
			if (TextUtils.isEmpty(password)) {
				if (activity.hasAd) {
					startCountdown();
				} else {
					scheduleNext(start);
				}
			} else {
				showPasswordDialog(password);
			}
		}
	}

	/**
	 * Builds a non-cancelable dialog with one masked text input. The keyboard action and the
	 * R.string.ok button both run checkPassword. The R.string.cancel button finishes the activity
	 * and quits the app.
	 */
	void showPasswordDialog(final String password) {
		Log.v(tag, "show app password dialog");
		final Splash activity = this.activity;
		Builder builder = new Builder(activity);
		final BaseDialog dialog = builder.getDialog();
		dialog.setEditActionListener(new BaseDialog.EditActionListener() {
			@Override
			public void onEditAction(TextView v1, TextView v2) {
				checkPassword(dialog, password);
			}
		});
		dialog.setCancelable(false);
		builder.setTitle(R.string.input_password).setPositiveButton(
				R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						activity.finish();
						((AnyviewApp) activity.getApplication()).quit();
					}
				}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				checkPassword(dialog, password);
			}
		}).setItem(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
		dialog.show();
		dialog.showSoftInput();
	}

	/**
	 * Every path to the main screen goes through openMain, which takes its target class from here.
	 */
	Class<?> getNextActivityClass() {
		return AnyviewV2x.class;
	}

	/**
	 * Adds the extra only when both key and value are non-empty, then finishes the splash so Back
	 * does not return to it.
	 */
	void openMain(String extralKey, String extralValue) {
		Log.v(tag, "It open anyview...");
		final Splash activity = this.activity;
		Intent i = new Intent(activity.getApplicationContext(),
				getNextActivityClass());
		if (!TextUtils.isEmpty(extralKey) && (!TextUtils.isEmpty(extralValue))) {
			i.putExtra(extralKey, extralValue);
		}
		activity.startActivity(i);
		activity.finish();
	}

	void openMainActivity() {
		openMain(null, null);
	}

	/**
	 * Picks the destination in priority order. First comes a file passed in by the launch intent,
	 * then the last-read book when auto-open is on and its file still exists, and otherwise the
	 * main activity. Each branch finishes the splash activity.
	 */
	void openNextActivity() {
		Log.v(tag, "close Launcher and open next activity...");
		final Splash activity = this.activity;
		Context ctx = activity.getApplicationContext();

		// 由外部文件管理器打开的书籍
		File eFile = resolveExternalFile(ctx, activity.getIntent());
		if (eFile != null) {
			Log.v(tag, "open ReaderActivity by external file explorer...");
			BookOpener.openFile(activity, eFile);
			activity.finish();
			return;
		}

		// auto read last book
		boolean autoRead = AppPreferences.isAutoOpenLastBook(activity
				.getApplicationContext());
		if (autoRead) {
			ReaderHistoryBean bookBean = HistoryManager.getLastRecord(ctx);
			if (bookBean != null) {
				File file = new File(bookBean.getFullpath());
				if (file.exists() && file.isFile()) {
					Log.v(tag, "open ReaderActivity by auto read...");
					BookOpener.openFile(activity, file);
					activity.finish();
					return;
				} else {
					openMainActivity();
				}
			} else {
				openMainActivity();
			}
		} else {
			openMainActivity();
		}
	}

	/**
	 * Defers openNextActivity to the handler's queue instead of running it in the current
	 * callback.
	 */
	void postOpenNext() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				openNextActivity();
			}
		});
	}

	/**
	 * Returns false until showGuide has set the flipper and detector together, so touches are
	 * consumed only on the guide screen.
	 */
	boolean dispatchTouch(MotionEvent event) {
		return viewFlipper == null ? false : gestureDetector.onTouchEvent(event);
	}

	/**
	 * Replaces the content with the guide layout and makes this object the gesture listener. The
	 * activity must forward touches through dispatchTouch for swipes to reach onFling.
	 */
	void showGuide() {
		final Splash activity = this.activity;
		activity.setContentView(R.layout.imageguider);
		viewFlipper = (ViewFlipper) activity.findViewById(R.id.view_flipper1);
		gestureDetector = new GestureDetector(activity.getApplicationContext(),
				this);
	}

	/**
	 * A non-cancelable error dialog. The positive button only moves the app to the background
	 * through goHome; the negative one finishes the activity and ends the process.
	 */
	void showInitError() {
		final Splash activity = this.activity;
		Builder builder = new Builder(activity);
		builder.setTitle(R.string.app_init_fail).setMessage(
				R.string.sdcard_unmounted).setPositiveButton(
				R.string.quit_to_backstage, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goHome();
					}
				}).setNegativeButton(R.string.quit_force, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		BaseDialog dialog = builder.getDialog();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Reads the tick count stored as duration in ad_preferences, with a default of 0. With 0 the
	 * first tick shows 0 and navigates at once. Each call replaces countdownTask with a new
	 * instance.
	 */
	void startCountdown() {
		SharedPreferences sp = activity.getSharedPreferences("ad_preferences",
				Context.MODE_PRIVATE);
		int countdown = sp.getInt("duration", 0);
		TextView countdownView = (TextView) activity.findViewById(R.id.ad_pass_delay);
		countdownTask = new CountdownTask(countdownView, countdown);
		handler.post(countdownTask);
	}

	/**
	 * A horizontal move of more than 10 px counts as a swipe; velocity is ignored. Example: e1.x
	 * 300 and e2.x 150 differ by 150, so the next page shows, or the activity finishes when on
	 * page 1. A move to the right goes back from page 1. Moves within 10 px return false and leave
	 * the event unconsumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = true;
		if (e1.getX() - e2.getX() > 10) {
			if (flipIndex < 1) {
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						activity, R.anim.right_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						activity, R.anim.left_out));
				viewFlipper.showNext();
				flipIndex++;
			} else {
				activity.finish();
			}
		} else if (e1.getX() - e2.getX() < -10) {
			if (flipIndex > 0) {
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						activity, R.anim.left_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						activity, R.anim.right_out));
				viewFlipper.showPrevious();
				flipIndex--;
			}
		} else {
			result = false;
		}
		return result;
	}
}
