/*
 * Application object that, at startup, sets up image loading, speech, the WeChat API, the channel
 * value and the device id, and holds static app-wide state. It also tracks the book being read:
 * setCurrentBook saves it in the background when the file path changes, and getCurrentBook
 * restores it from a serialized file or else from reading history. quit saves history and ends the
 * process unless lockExit has blocked it, while low memory only releases caches and tasks.
 */
package com.fenrora;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import cn.tormedex.sdk.AkBookStore;

import com.fenrora.adisk.net.DeviceIdProvider;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.Book;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.core.util.AppInfo;
import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.ServerConfig;
import com.fenrora.data.BackupStore;
import com.fenrora.data.HistoryManager;
import com.fenrora.networks.TaskPool;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.dravirio.log.AppLog;
import com.iflytek.cloud.SpeechUtility;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class AnyviewApp extends MultiDexApplication {

	public static ArrayList<Integer> recentIds = new ArrayList<Integer>(10);
	static private int pendingCount = 0;
	public static String channel = "";
	public static String deviceId = "";
	public static boolean debugMode;

	public class StateFlags {
		public static final int FLAG_FIRST = 1;
		public static final int FLAG_SECOND = 2;
		public static final int FLAG_THIRD = 3;
	}

	public static int displayMode = StateFlags.FLAG_FIRST;
	private Book currentBook;
	private static Context appContext;
	public static IWXAPI wxApi;
	private String wxAppId = "YOUR_WX_APP_ID";
	private boolean exitBlocked = false;

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Only URLs that ServerConfig counts as the app's own get parameters. Example: "/book" has no
	 * '?' and no '=', so it becomes "/book?" plus params; "/book?id=1" already has both, so it
	 * becomes "/book?id=1&" plus params.
	 */
	public static String appendUrlParams(Context context, String url) {
		if (ServerConfig.isOwnServerUrl(url)) {
			String params = ServerConfig.getRequestParams(context);
			if (url.indexOf("?") < 0) {
				url += "?";
			}
			if (url.indexOf('=') > 0) {
				url += "&";
			}
			url += params;
		}
		return url;
	}

	public static void setPendingCount(int count) {
		pendingCount = count;
	}

	public static void initImageLoader(Context context) {
		// Sets up the global ImageLoader: a disk cache in AppPaths.TEMP_DIR whose files expire
		// after 7200 seconds (two hours) with a 50 MB cap, a 10 MB LRU memory cache, and LIFO
		// order so the most recently requested images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCache(new LimitedAgeDiskCache(new File(AppPaths.TEMP_DIR), 60 * 60 * 2))
				.diskCacheSize(50 * 1024 * 1024).memoryCache(new LruMemoryCache(10 * 1024 * 1024))
				.memoryCacheSize(10 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Read-and-reset: after setPendingCount(3), the first call returns 3 and the next returns 0.
	 */
	public static int takePendingCount() {
		int count = pendingCount;
		pendingCount = 0;
		return count;
	}

	private void initWxApi() {
		wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
		wxApi.registerApp(wxAppId);
	}

	/**
	 * Uses the in-memory book first; if there is none, it deserializes a Book from ".lastbook" in
	 * AppPaths.SYS_DIR, and if that file is absent or unreadable it builds one from the last
	 * history record. Read errors are only printed, and a successful load is cached in
	 * currentBook; the result is null when every source fails.
	 */
	private Book loadLastBook() {
		Book book = currentBook;
		if (book == null) {
			AppLog.logWarn("AnyviewApp", "readBook: need read book from saved file");
			String fullpath = AppPaths.SYS_DIR + ".lastbook";
			File file = new File(fullpath);
			if (file.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					ObjectInputStream ois = new ObjectInputStream(fis);
					book = (Book) ois.readObject();
					currentBook = book;
					ois.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		if (book == null) {
			ReaderHistoryBean history = HistoryManager.getLastRecord(getApplicationContext());
			if (history != null) {
				String fullpath = history.getFullpath();
				FormatType type = FormatDetector.getFormat(fullpath);
				book = new Book(type, fullpath, history.getBookName());
				currentBook = book;
			}
		}

		return book;

	}

	private void releaseResources() {
		CoverBuilder.clearCache();
		TaskPool.clearAll();
	}

	private void exitApp() {
		releaseResources();
		FileIndexCache.getInstance().clearAll();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		System.gc();
		System.gc();
	}

	public void setCurrentBook(Book book) {
		// A save is scheduled only for the first book or a different file path, so reopening the
		// same file writes nothing; with a current book already set, book must be non-null because
		// its path is read.
		boolean isChanged = currentBook == null;
		if (!isChanged) {
			isChanged = !book.getFilePath().equals(currentBook.getFilePath());
		}
		currentBook = book;
		if (isChanged) {
			SaveLastBookTask bookTask = new SaveLastBookTask();
			bookTask.execute(new Book[] { book });
		}
	}

	public Book getCurrentBook() {
		return loadLastBook();
	}

	public void lockExit() {
		exitBlocked = true;
	}

	public void unlockExit() {
		exitBlocked = false;
	}

	public void quit() {
		BackupStore.saveHistory(this);
		// History is saved on every call; the process ends only when exitBlocked is false, that
		// is, before any lockExit or after unlockExit.
		if (!exitBlocked) {
			exitApp();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initImageLoader(getApplicationContext());
		AkBookStore.initImagerLoader(getApplicationContext());
		SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");

		channel = AppInfo.getVersionName(this);

		deviceId = DeviceIdProvider.getDeviceId(this);
		appContext = this;
		initWxApi();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		releaseResources();
	}
}
