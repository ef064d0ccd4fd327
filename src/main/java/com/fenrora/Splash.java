/*
 * Launch screen: it picks an ad theme or a time-of-day theme, goes full screen, installs a crash
 * handler, starts AppLauncherTask and stores the screen size for CoverBuilder. LauncherHelper
 * shows either the ad or the splash images and handles moving on, while appInitialized,
 * passwordPending and password decide what Back and a return to this activity do. It also
 * configures Baidu statistics, the optional monitoring SDK and AkBookStore.
 */
package com.fenrora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.tormedex.sdk.AkBookStore;

import com.fenrora.api.ContextHolder;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.core.util.CrashHandler;
import com.fenrora.data.AppPreferences;
import com.fenrora.library.SplashAd;
import com.fenrora.res.CoverBuilder;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.usage.mmsdk.SDKMonitoringApi;

import java.util.Calendar;

public final class Splash extends BaseActivity {

	final LauncherHelper splashController = new LauncherHelper(this);
	/**
	 * State read by onKeyDown and onRestart to choose between moving on, showing the password
	 * dialog and running the launcher again.
	 */
	boolean appInitialized = false;
	boolean passwordPending = false;
	boolean hasAd = false;
	String password = "";

	private void hideSystemUi() {
		View decor = this.getWindow().getDecorView();
		if (decor != null) {
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	public void onClick(View v) {
		splashController.openNextActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final long startTime = System.currentTimeMillis();
		SplashAd splashAd = null;
		SharedPreferences sp = getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);
		int adId = sp.getInt("id", 0);

		// An ad needs a positive saved ad id and an available network; SplashAd then reads its
		// data from the same preferences.
		if (adId > 0 && NetworkUtil.isNetworkAvailable(this)) {
			hasAd = true;
			splashAd = new SplashAd(sp);
		}

		// The theme is chosen before setContentView so the layout is inflated with it.
		if (hasAd) {
			setTheme(R.style.Theme_Start_Ad);
		} else {
			Calendar nowTime = Calendar.getInstance();
			int hourOfDay = nowTime.get(Calendar.HOUR_OF_DAY);
			// Hours 6 to 17 use the light theme: 17:59 is light, while 18:00 and 05:59 are night.
			if (hourOfDay < 18 && hourOfDay >= 6) {
				setTheme(R.style.Theme_Start_Light);
			} else {
				setTheme(R.style.Theme_Start_Night);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			hideSystemUi();
		}
		// The handler gets contextHolder, whose release finishes this activity and kills the
		// process.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(contextHolder));
		setContentView(R.layout.splash);

		AppLauncherTask appLauncher = new AppLauncherTask();
		appLauncher.execute(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		CoverBuilder.screenWidth = dm.widthPixels;
		CoverBuilder.screenHeight = dm.heightPixels;
		DisplayConfig.initDimensions(this);
		if (hasAd) {
			splashController.showAd(splashAd);
		} else {

			ImageView splash = (ImageView) findViewById(R.id.splash);
			ImageView third_logo = (ImageView) findViewById(R.id.third_logo);
			splashController.setupSplashImage(splash, third_logo);
		}

		StatService.setSessionTimeOut(60);
		StatService.setLogSenderDelayed(10);
		// Baidu statistics logs are sent on app start.
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 1, false);

		if (AppPreferences.isVisibleSimilarWeb(this)) {
			SDKMonitoringApi.Start(this);
		}
		AkBookStore.init(this, true);

	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every activity started from here uses the right-in, left-out transition.
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Back opens the next activity only once the launcher task has initialised the app. Otherwise
	 * it returns false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (appInitialized) {
				splashController.openNextActivity();
				status = true;
			} else {
				status = false;
			}
			break;
		default:
			status = super.onKeyDown(keyCode, event);
			break;
		}
		return status;
	}

	/**
	 * Once the app is initialised, a return here shows the password dialog if the password is
	 * still to be entered, or else opens the main activity. Before that, the launcher task runs
	 * again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (appInitialized) {
			if (passwordPending) {
				splashController.showPasswordDialog(password);
			} else {
				splashController.openMainActivity();
			}
		} else {
			AppLauncherTask appLauncher = new AppLauncherTask();
			appLauncher.execute(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both must return true to consume the touch, and the default handler runs only when the
		// helper returns true.
		return splashController.dispatchTouch(event) && super.onTouchEvent(event);
	}

	@Override
	public void setViewColor() {

	}

	private final ContextHolder contextHolder = new ContextHolder() {
		@Override
		public Context getContext() {
			return getApplicationContext();
		}

		@Override
		public void release() {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
}
