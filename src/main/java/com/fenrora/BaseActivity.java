/*
 * Base for the app's activities: it applies the saved night-mode theme on creation, keeps the
 * resumed activity in a static reference and reports resume and pause to StatHelper. Login
 * launchers start LoginActivity from the UI thread, and announcement dialogs get their buttons
 * from each action's prefix. Back always finishes the activity, and subclasses must implement
 * setViewColor.
 */
package com.fenrora;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.fenrora.adisk.LoginActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.network.StatHelper;
import com.fenrora.core.WebActivity;
import com.fenrora.core.message.bean.Announcement;
import com.fenrora.core.message.bean.AnnouncementButton;
import com.fenrora.data.AppPreferences;
import com.fenrora.res.ThemeManager;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Set in onResume and cleared in onDestroy only while it still points at this activity, so an
	 * older activity's destroy does not clear a newer resumed one.
	 */
	public static BaseActivity mCurrentReference;

	private final static int VIBRATE_DURATION = 20;

	protected BaseDialog mDialog;
	public static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Runs on the UI thread so it can be called from any thread; the result comes back with
	 * request code 10, and the overload below lets callers choose the code.
	 */
	public void requsetLogin() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
				BaseActivity.this.startActivityForResult(intent, 10);
			}
		});
	}

	/**
	 * @param requestCode
	 *            传进来的需要区分的请求码
	 */

	public void requsetLogin(final int requestCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
				BaseActivity.this.startActivityForResult(intent, requestCode);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The night flag is read before initTheme so the theme matches the saved setting.
		ThemeManager.nightMode = AppPreferences.isNight(this);
		ThemeManager.initTheme(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mCurrentReference = this;
		AppLog.logVerbose("=============================是夜间模式" + (ThemeManager.nightMode ? "是的" : "不是的"));
		StatHelper.recordResume(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatHelper.recordPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mCurrentReference == this) {
			mCurrentReference = null;
		}
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	public abstract void setViewColor();

	/**
	 * Each action prefix picks a slot: "ok" only dismisses, "download" opens the text after the
	 * first ':' with ACTION_VIEW, and "visit" opens it in WebActivity; other actions add no
	 * button. Example: "visit:abc" passes "abc", while an action without ':' passes the whole
	 * string, since indexOf gives -1 and the substring starts at 0.
	 */
	protected void addButtons(BaseDialog.Builder builder, ArrayList<AnnouncementButton> buttons) {

		for (int i = 0; i < buttons.size(); i++) {
			AnnouncementButton button = buttons.get(i);
			final String action = button.action;
			final String label = button.text;
			if (action.startsWith("ok")) {
				builder.setPositiveButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			} else if (action.startsWith("download")) {
				builder.setNeutralButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(action.substring(action.indexOf(":") + 1, action.length()))); // 跳转到下载地址
						startActivity(intent);
						dialog.dismiss();
					}
				});
			} else if (action.startsWith("visit")) {
				builder.setNegativeButton(label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BaseActivity.this, WebActivity.class);
						intent.putExtra("web_url", action.substring(action.indexOf(":") + 1, action.length())); // 跳转到指定地址
						intent.putExtra("web_title", "网页内容");
						startActivity(intent);
						dialog.dismiss();
					}
				});
			}
		}
	}

	public void showCommonDialog(Announcement announcement) {
		BaseDialog.Builder builder = new BaseDialog.Builder(this);
		builder.setTitle(announcement.title);
		ArrayList<AnnouncementButton> buttons = announcement.buttons;

		builder.setMessage(announcement.content);

		// With no buttons a single confirm button is added so the dialog can still be dismissed
		// with a tap.
		if (buttons != null && buttons.size() != 0) {
			addButtons(builder, buttons);
		} else {
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		mDialog = builder.getDialog();

		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		// 只能按返回键关闭

		AppLog.logVerbose(BaseActivity.class.getSimpleName(), "============================>showCommonDialog 被调用了一次");
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
