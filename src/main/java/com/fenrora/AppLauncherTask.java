/*
 * Runs the splash screen's start-up work on an AsyncTask worker thread, then hands control back to
 * the splash UI. initAppEnv, reached from doInBackground, keeps the application context, checks
 * external storage, removes files left by older version codes, restores or imports reading history
 * and loads resources. It then starts detached threads that write remote feature flags and splash
 * ad data into preferences, prunes the temp directory weekly and may start a background task. Its
 * last step posts a runnable to the UI thread that picks the next screen from stored preferences;
 * a storage failure posts an error instead.
 */
package com.fenrora;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;
import cn.tormedex.sdk.AkListenerProgress;

import com.fenrora.api.BaseConstants;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.util.FileUtils;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.FileStorage;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.ReadArgs;
import com.fenrora.core.util.ServerConfig;
import com.fenrora.core.util.AppInfo;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.BackgroundTask;
import com.fenrora.data.HistoryManager;
import com.fenrora.library.SplashAd;
import com.fenrora.mine.UserExperienceStore;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.UpgradeBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.res.ResManager;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppLauncherTask extends AsyncTask<Splash, Integer, Void>{
	final String logTag = "LauncherAsyncTask";
	/**
	 * Set at the start of initAppEnv and read later by the detached threads and UI runnables, so
	 * it is null before that step.
	 */
	Context appContext;
	
	/**
	 * Called only on the first run after an upgrade from version codes 26 to 29. The old covers
	 * folder is renamed to RES_DIR and FileStorage.delete is then called on the old path. Only
	 * files directly inside BOOKS_DIR are checked for the .info and .av endings; subfolders are
	 * not walked.
	 */
	private void deleteOldVersionFiles(){//删处旧版本引起的文件
		Log.v(logTag, "It start delete files based version");
		File dir = new File(AppPaths.ANYVIEW_DIR + "covers/");
		if(dir.exists()){
			dir.renameTo(new File(AppPaths.RES_DIR));
			FileStorage.delete(dir);
		}
		dir = new File(AppPaths.RES_DIR + "front covers/");
		if(dir.exists()){
			FileStorage.delete(dir);
		}
		File file = new File(AppPaths.RES_DIR + "res_config.xml");
		if(file.exists()){
			file.delete();
		}
		//删除旧版记录文件
		file = new File(AppPaths.BOOKS_DIR + ".history.record");
		if(file.exists()){
			file.delete();
		}
		//删除旧版缓存文件
		dir = new File(AppPaths.BOOKS_DIR);
		if(dir.exists()){
			File[] names = dir.listFiles();
			if(names!=null && names.length>0){
				String name;
				for(final File f: names){
					name = f.getAbsolutePath();
					if(name.endsWith(".info") || name.endsWith(".av")){
						f.delete();
					}
				}
			}
		}
	}
	
	private void copyAssetToFile(Activity activity, String assetName, String targetPath){
		try {
			InputStream is;
			FileOutputStream fos = new FileOutputStream(targetPath);   
			is = activity.getAssets().open(assetName);   
			byte[] buffer = new byte[is.available()];   
			is.read(buffer);   
			is.close();   
			fos.write(buffer);   
			fos.close();   
		} catch (Exception e) {   
			e.printStackTrace();
		}  
	}
	
	private void noop(Context context) {
    }
	
	private void addHistoryRecord(Context context, String savePath, String bookPath){
		File book = new File(savePath);
		if(book.exists() || savePath.endsWith(".store")){
			ReaderHistoryBean record = HistoryManager.getRecordByPath(context, savePath);
			if(record!=null){
				HistoryManager.deleteRecord(context, record);
			}
			try {
				record = new ReaderHistoryBean(savePath, book.length(), BaseConstants.ENCODE_UNICODE);
				record.setBookName(FileUtils.getFileName(bookPath, false));
				HistoryManager.saveRecord(context, record);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showStorageError(final Splash splash){
		// Posted to the UI thread because Android views may only be changed there; used both when
		// folders cannot be created and when storage is not mounted.
		splash.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				splash.splashController.showInitError();
			}
		});
	}
	
	/**
	 * Runs on the UI thread and checks the cases in a fixed order: guide, then a stored upgrade
	 * notice, then a saved password, otherwise the ad countdown or scheduleNext timed from
	 * startTime. appInitialized is set before any branch is taken.
	 */
	private void launchNextScreen(final Splash splash, final long startTime, final boolean needGuide){
		splash.runOnUiThread(new Runnable(){
			public void run() {
				Log.v(logTag, "initialized and launch next activity...");
				splash.appInitialized = true;
				LauncherHelper launchHelper = splash.splashController;
				if(needGuide){
					Log.v(logTag, "launch by guide...");
					launchHelper.showGuide();
				} else{
					String upgradeData = AppPreferences.getUpgradeBean(splash);
					UpgradeBean upgradeBean = null;
					// The stored upgrade JSON is read once, because it is cleared below whether or
					// not parsing worked. Missing keys fall back to the opt defaults; for example,
					// with no latest_version object only isLatest is filled.
					if(!TextUtils.isEmpty(upgradeData)){
						try {
							// Malformed data discards the bean, so the normal launch follows.
							upgradeBean = new UpgradeBean();
							JSONObject json = new JSONObject(upgradeData);
							upgradeBean.isLatest = json.optBoolean("latest");
							json = json.optJSONObject("latest_version");
							if(json != null){
								upgradeBean.versionName = json.optString("version");
								upgradeBean.fileSize = json.optString("size");
								upgradeBean.notes = json.optString("notes");
								upgradeBean.action = json.optString("action");
								upgradeBean.isForce = json.optBoolean("forced");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							upgradeBean = null;
						}
						AppPreferences.setUpgradeBean(appContext, "");
					}
					String password = AppPreferences.getPassword(splash.getApplicationContext());
					
					if(upgradeBean != null){
						Log.v(logTag, "launch by update...");
						launchHelper.handleUpgrade(upgradeBean, password, startTime);
					} else if(TextUtils.isEmpty(password)){
						Log.i(logTag, "launch common..." + (System.currentTimeMillis() - startTime));
						if(splash.hasAd){
							launchHelper.startCountdown();
						} else{
							launchHelper.scheduleNext(startTime);
						}
					} else{
						Log.v(logTag, "launch by enter password...");
						// The password is stored on the splash and the pending flag is raised
						// before the dialog opens.
						splash.password = password;
						splash.passwordPending = true;
						launchHelper.showPasswordDialog(password);
					}
				}
			}});
	}
	
	/**
	 * Always returns false, so launchNextScreen never takes the guide branch, whatever the version
	 * flag says.
	 */
	private boolean isGuideNeeded(boolean isFirstRunNewVersion){
		return false;
	}
	
	private void loadRemoteConfig(){
		// The fetch runs on its own thread and is not awaited, so the launch can go ahead before
		// these flags are written.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					String surl = com.fenrora.adisk.net.HttpUtils2.getText(SynchroApi.configUrl);
					JSONArray jsonArray = new JSONArray(surl);
					// Each entry needs both id and visible. A missing key throws JSONException,
					// which ends the loop and keeps any flags already written. Unknown ids are
					// skipped.
					for(int i=0; i<jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String id = jsonObject.getString("id");
						boolean visible = jsonObject.getBoolean("visible");
						if(id.equals("similarweb")){
							AppPreferences.setVisibleSimilarWeb(appContext, visible);
						} else if(id.equals("book_shop")){
							AppPreferences.setVisibleAkBookstore(appContext, visible);
						}else if(id.equals("game_center")) {
							AppPreferences.setVisibleGameCenter(appContext, visible);
						}
					}
					AppLog.logVerbose("配置文件读取完成");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}}).start();
	}

	/**
	 * Used when no history backup was restored. The callback turns every book the service has
	 * inserted so far into a reading-history record.
	 */
	private void importBooks(final Context context) {
		AkBookService.initInsertBook(context, new AkListenerProgress() {
			@Override
			public void progress(int currentBook, int max) {
				// Acts on odd counts and on the last book. For example, with max 4 it runs at 1, 3
				// and 4, and each pass re-reads all books, including those saved before.
				if (1 == currentBook % 2
						|| currentBook == max) {//每隔两本操作一次
					ArrayList<AkBookInfo> bookInfos = AkBookService.bookInfoGetAll(context);
					for (int i = 0; null != bookInfos && i < bookInfos.size(); i++) {
						AkBookInfo akBookInfo = bookInfos.get(i);
						String path = akBookInfo.bookId + ".aikan";
						// Each record's path is the book id plus ".aikan", with a fixed size of
						// 102400 and UTF-8 encoding. A failed save is ignored so the remaining
						// books are still recorded.
						ReaderHistoryBean history = new ReaderHistoryBean(path, 102400L, BaseConstants.ENCODE_UTF8);
						history.setBookName(akBookInfo.bookName);
						try {
							HistoryManager.saveRecordQuietly(context, history);
						} catch (Exception e) {
						}
					}
				}

			}
		});
	}
	
	private void runBackgroundTaskIfDue(Splash splash){
		//距上次执行超过两小时才再次执行后台任务
		long last = AppPreferences.getLastBackgroundRequestTime(splash);
		// 2*3600*1000 is 7,200,000 ms. On the first launch the stored time is 0, so the task runs.
		// The time is updated before the task is built, so the next run waits two hours even if
		// the task fails.
		if(System.currentTimeMillis() - last> 2*3600*1000){
			AppPreferences.updateLastBackgroundRequestTime(splash);
			new BackgroundTask(splash);
		}
	}
	
	private void clearTempFiles(Context context){
		//删除一周以上的临时文件
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int now = cal.get(Calendar.DAY_OF_YEAR);
		
		boolean doClear = false;
		long last = AppPreferences.getLastClearTempTime(context);
		// A stored time of 0 means the temp directory was never cleared, so the clear goes ahead.
		if(last>0){
			cal.setTimeInMillis(last);
			int past = cal.get(Calendar.DAY_OF_YEAR);
			// Compares days of the year. For example, day 100 against a last day of 93 gives 7,
			// which clears; a last day of 94 gives 6, which does not.
			if(Math.abs(now-past)>6){
				doClear = true;
			}
		} else{
			doClear = true;
		}
		if(doClear){
			Log.v(logTag, "start clear temp files");
			// The clear time is saved before any file is deleted.
			AppPreferences.setLastClearTempTime(context, System.currentTimeMillis());
			//执行清除
			File tempDir = new File(AppPaths.TEMP_DIR);
			File[] files = tempDir.listFiles();
			if(files!=null && files.length>0){
				for(File f: files){
					if(f.isFile()){
						cal.setTimeInMillis(f.lastModified());
						// Removes files older than 604,800,000 ms, which is seven days.
						if(System.currentTimeMillis() - f.lastModified() > 7*24*3600*1000L){
							f.delete();
						}
					} else{
						// Only the direct children of each subfolder are checked. Deeper levels
						// and the subfolders themselves stay.
						File[] childFiles = f.listFiles();
						if(childFiles!=null && childFiles.length>0){
							for(File child: childFiles){
								cal.setTimeInMillis(child.lastModified());
								if(System.currentTimeMillis() - child.lastModified() > 7*24*3600*1000L){
									child.delete();
								}
							}
						}
					}
				}
			}
		}
	}
    
   	private void fetchSplashAds(Splash splash){
   		// Nothing is fetched offline, so any saved ad stays as it was.
   		if(NetworkUtil.isNetworkAvailable(splash)){
   			new Thread(new Runnable(){
   				@Override
   				public void run() {
   					// For example, a 1080 by 1920 screen at 480 dpi asks for splashAdUrl +
   					// "1080*1920?density=480".
   					String url = SynchroApi.splashAdUrl + CoverBuilder.screenWidth + "*" + CoverBuilder.screenHeight + "?density=" + CoverBuilder.screenDensityDpi;
   					String result = com.fenrora.adisk.net.HttpUtils2.getText(url);	
					try {
					// An empty reply leaves the saved ad untouched.
					if(!TextUtils.isEmpty(result)){
						SharedPreferences sharedPreferences = appContext.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);
			            SharedPreferences.Editor editor = sharedPreferences.edit();
						Gson gson = new Gson();
						ArrayList<SplashAd> array = gson.fromJson(result, new TypeToken<ArrayList<SplashAd>>(){}.getType());
						//进行简单判断与处理
						if(array.size()>=1){
							//获取数据
							for(SplashAd ad: array){
								// The server times are in seconds, so they are multiplied by 1000
								// for Date. The raw seconds are what gets stored.
								long time_start = ad.getTimeStart() * 1000L;
								long time_end = ad.getTimeEnd() * 1000L;
								Date start = new Date(time_start);
								Date end = new Date(time_end);
								Date now = new Date(System.currentTimeMillis());

								// Only the first ad whose window contains the current time is
								// saved, and break stops the loop. If no ad matches, apply is
								// never called and the preferences keep the old ad.
								if (start.before(now) && end.after(now)) {
									//将广告信息存到SharedPreference里
									//字段包括：id、time_start、time_end、image、action、countdown（其中包括duration、skippable）
									editor.putInt("id", ad.getId());
									editor.putLong("time_start", ad.getTimeStart());
									editor.putLong("time_end", ad.getTimeEnd());
									editor.putString("image", ad.getImage());
									editor.putString("action", ad.getAction());
									editor.putInt("duration", ad.getCountdown().getDuration());
									editor.putBoolean("skippable", ad.getCountdown().isSkippable());

									editor.apply();
									break;
								}
							}
						}else{
							//没有广告时清空已保存的广告信息
							editor.putInt("id", 0);
							editor.putLong("time_start", 0l);
							editor.putLong("time_end", 0l);
							editor.putString("image", "");
							editor.putString("action", "");
							editor.putInt("duration", 0);
							editor.putBoolean("skippable", false);

							editor.apply();
						}
					}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
   				}
   			}).start();
   		}
   	}

	/**
	 * Runs on the AsyncTask worker thread. Only target[0] is used, and every exit ends in a
	 * runnable posted to the splash UI.
	 */
	protected Void initAppEnv(Splash... target) {//异步线程
		Log.v(logTag, "start init app env...");
		long startTime = System.currentTimeMillis();
		final Splash splash = target[0];
		// Assigned first, because the threads and runnables started below read this field.
		appContext = splash.getApplicationContext();
		UserExperienceStore.loadExperience();
        // The stored version code is read before checkVersionChanged runs, and the cleanup
        // thresholds below compare against it.
        int lastVersionCode = AppPreferences.getVersionCode(appContext);
        Log.v(logTag, "last version code: " + lastVersionCode);
		boolean isFirstRunNewVersion = AppInfo.checkVersionChanged(appContext);
		// All file work needs mounted external storage; otherwise the error screen is shown and
		// nothing else runs.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			if(isFirstRunNewVersion &&
					lastVersionCode>25&&lastVersionCode<30){
				deleteOldVersionFiles();
			}
			//创建应用所需文件夹
			if(!AppPaths.allDirsExist()){
				//文件目录创建失败，提示不能创建文件夹
				Log.v(logTag, "It can't created save dir...isFirstRunNewVersion:" + isFirstRunNewVersion);
				showStorageError(splash);
				// Returns without launching the next screen, so the splash stays on the error
				// view.
				return null;
			}
			if(isFirstRunNewVersion) {
				// Upgrades from codes below 57 lose the default covers archive and the env config.
				if (lastVersionCode < 57) {
					File defaultCoversFile = new File(AppPaths.FRONT_COVERS_DIR + "covers_default.zip.res");
					if (defaultCoversFile.exists()) {
						defaultCoversFile.delete();
					}
					File envConfigFile = new File(AppPaths.XMLS_DIR + "Env_Config.xml");
					if (envConfigFile.exists()) {
						envConfigFile.delete();
					}
				}
			}
			boolean hasRestore = HistoryManager.restoreFromBackupIfEmpty(appContext);//还原阅读记录
			// On the first run of a new version, a restored backup drops the default record;
			// otherwise the books are imported into the history.
			if (isFirstRunNewVersion && !hasRestore) {//没有还原阅读记录时导入书籍
				importBooks(appContext);
			}
			AppLog.logVerbose("LauncherAsyncTask", "isFirstRunNewVersion:" + isFirstRunNewVersion);
			if(hasRestore && isFirstRunNewVersion) {
				HistoryManager.removeDefaultRecord(splash);
			} else if(isFirstRunNewVersion){
				Log.v(logTag, "Read history record is nothing and add help...");
			}
			//初始化文字等资源文件
			ReadArgs.initTextSizes(appContext);
			ResManager.initResources(appContext);
			ServerConfig.registerDefaultHosts();
			FileIndexCache.getInstance();
			//读取在线配置
			loadRemoteConfig();
			//获取启动页广告
			fetchSplashAds(splash);
			//每周清除一次临时目录
			clearTempFiles(appContext);
			runBackgroundTaskIfDue(splash);
			//初始化完毕，启动下一个Activity
			launchNextScreen(splash, startTime, isGuideNeeded(isFirstRunNewVersion));
		} else{
			Log.v(logTag, "The sdcard is unmounted...");
			showStorageError(splash);
		}
		return null;
	}

	@Override
	protected Void doInBackground(Splash... target) {
		return initAppEnv(target);
	}
}
