/*
 * Opens books and files, and queues download tasks. The read overloads check their input and then
 * call openFileBy. That method records the current Book on the application, picks a reader screen
 * from the file's FormatType and starts it. History entries whose path is not on disk are handled
 * by suffix: ".aikan" entries are fetched by id on a worker thread behind a shared static wait
 * dialog, ".origi" entries get their own history record, and others can be deleted. When the
 * preference allows, downloadCover queues a cover image fetch.
 */
package com.fenrora.api.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.Deletable;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.Book;
import com.fenrora.api.net.OnRequestStatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.AikanReaderActivity;
import com.fenrora.core.ArchiveExplorer;
import com.fenrora.core.CartoonReaderActivity;
import com.fenrora.core.ImageScanActivity;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.core.TextReaderActivity;
import com.fenrora.core.WebActivity;
import com.fenrora.core.util.PathHolder;
import com.fenrora.data.HistoryManagement;
import com.fenrora.data.SharedPreferenceHelper;
import com.fenrora.library.NetworkFileInfo;
import com.fenrora.networks.NetworkTask;
import com.fenrora.networks.NetworkTaskBuilder;
import com.fenrora.networks.TaskCache;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.CoverBuilder;
import com.fenrora.util.RandomFile;
import com.fenrora.util.Utility;
import com.fenrora.v1.view.AvToast;
import com.dravirio.ReadActivity;
import com.dravirio.util.PLog;

import java.io.File;

/**
 * 阅阅的入口
 * 
 * 
 */
public final class ViewerEntry {

	final static String TAG = "ViewerEntry";

	/**
	 * 添加一本书下载任务
	 * 
	 * @param bookInfo
	 */
	public static void download(Context context, NetworkFileInfo bookInfo) {
		// Asks a service, found by implicit action, to download the book, with the NetworkFileInfo
		// serialized under "download-bundle". The toast appears as soon as the service is asked,
		// not once the task exists.
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.fenrora.service.library.download");
		Bundle bundle = new Bundle();
		bundle.putSerializable("download-bundle", bookInfo);
		serviceIntent.putExtras(bundle);
		context.startService(serviceIntent);
		AvToast.makeText(context, context.getString(R.string.toast_has_add_task));
	}

	/**
	 * 添加一本网盘书下载任务
	 * 
	 * @param bookInfo
	 */
	public static void downloadNetdiskBook(Context context, NetworkFileInfo bookInfo) {
		// Same as download() except for the service action; both use the same extra key.
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.fenrora.service.adisk.download");
		Bundle bundle = new Bundle();
		bundle.putSerializable("download-bundle", bookInfo);
		serviceIntent.putExtras(bundle);
		context.startService(serviceIntent);
		AvToast.makeText(context, context.getString(R.string.toast_has_add_task));
	}

	/**
	 * 打开一个文件的快捷方式
	 * 
	 * @param activity
	 *            用于打开文件的Activity
	 * @param fullPath
	 *            文件绝对路径
	 */
	public static void read(Activity activity, String fullPath) {
		// An empty or null path throws here, while a path to a missing file only leads to a toast
		// further down.
		if (TextUtils.isEmpty(fullPath)) {
			throw new IllegalArgumentException("The argument full path of the file open must non-null");
		}
		read(activity, new File(fullPath));

	}

	/**
	 * 打开一个文件的快捷方式
	 * 
	 * @param activity
	 *            用于打开文件的Activity
	 * @param fullPath
	 *            文件绝对路径
	 * @param bookName
	 */
	public static void read(Activity activity, String fullPath, String bookName) {
		if (TextUtils.isEmpty(fullPath)) {
			throw new IllegalArgumentException("The argument full path of the file open must non-null");
		}
		// Always saves the opened book to the database.
		read(activity, new File(fullPath), bookName, true);
	}

	public static void read(final Activity activity, ReaderHistoryBean his,Deletable deletable) {

		// The stored path decides the route: if it exists on disk it opens like any file with the
		// stored book name, otherwise its suffix is checked.
		File file = new File(his.getFullpath());

		if (file.exists()) {
			read(activity, file, his.getBookName(), true);
		} else {
			if (his.getFullpath().endsWith(".aikan")) {
				String bookname = his.getBookName();
				AnyviewApp application = (AnyviewApp) activity.getApplication();

				// The current book is set before the network lookup, so it stays set even when the
				// lookup fails.
				application.setCurrentBook(new Book(FormatType.KUAIKAN, his.getFullpath(), bookname, true));
				String bookid = his.getFullpath();
				// Removes the six characters of ".aikan" to get the id; "12345.aikan" becomes
				// "12345".
				final String _bookid = bookid.substring(0, bookid.length() - 6);

				// The dialog is kept in a static field while shown and cleared once dismissed.
				if (waitDialog == null) {
					// A dialog that is still showing from an earlier call is reused rather than
					// replaced.
					waitDialog = new BaseDialog.Builder(activity).setWaitingMessage(activity.getString(R.string.dialog_wait)).create();
					waitDialog.setCanceledOnTouchOutside(false);
					waitDialog.setCancelable(true);
					waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
				}
				waitDialog.show();
				// The thread keeps the dialog this call showed, so it dismisses its own dialog and
				// clears the field only if the field still points to that dialog.
				final BaseDialog shownDialog = waitDialog;
				new Thread() {
					public void run() {
						
						// The book info lookup runs on this worker thread, away from the UI
						// thread.
						final AkBookInfo book = AkBookService.bookInfoGet(activity, _bookid);

						
						// Dismissing the dialog is posted to the UI thread, because dialogs are
						// only touched there.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								shownDialog.dismiss();
								if (waitDialog == shownDialog) {
									waitDialog = null;
								}
							}
						});
						
						if (book == null) {
							
							// The failure toast is also posted to the UI thread.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									AvToast.makeText(activity, "书城暂时无法访问或书已下架，请稍候再尝试打开，更多的信息请联系书城客服咨询");
									
								}
							});

						} else {
							// The reader is started straight from the worker thread, with the
							// history's saved position under "lastposition". The cover download
							// and history update follow.
							Intent i = new Intent(activity, AikanReaderActivity.class);
							i.putExtra("bookinfo", book);
							i.putExtra("lastposition", his.getLastReaderPosition());
							activity.startActivity(i);
							downloadCover(activity, book);

							HistoryManagement.update(activity, his);
						}
					}
				}.start();

			} else if(his.getFullpath().endsWith(".origi")){
				String bookname = his.getBookName();
				AnyviewApp application = (AnyviewApp) activity.getApplication();

				
				
				final String _bookid = his.getFullpath().substring(0, his.getFullpath().length() - 6);

				// Looks for a separate history record for this path. If there is none, rh copies
				// every field of his, including the position. his itself is then stored with its
				// position reset to 0, so on a first open the "lastposition" extra below carries
				// 0.
				ReaderHistoryBean rh = HistoryManagement.findOrigialHistory(activity, his.getFullpath());
				if (rh == null) {
					rh = new ReaderHistoryBean();
					rh.setBookName(his.getBookName());
					rh.setBom(his.getBom());
					rh.setFullpath(his.getFullpath());
					rh.setLastReaderPosition(his.getLastReaderPosition());
					rh.setFilesize(his.getFilesize());
					rh.setDocmentsize(his.getDocmentsize());
					rh.setAuthor(his.getAuthor());
					rh.setEncoding(his.getEncoding());
					rh.setLastReadFile(his.getLastReadFile());
					
					his.setLastReaderPosition(0);
					HistoryManagement.addHistory(activity, his);
				}

				// The Book is built from rh, including the last file it read.
				application.setCurrentBook(new Book(FormatType.ORIGINAL, rh.getFullpath(), bookname, true, rh.getLastReadFile()));

				// The separate record is saved whether it was found or just created.
				HistoryManagement.addOrigialHistory(activity, rh);

				Intent i = new Intent(activity, OriReaderActivity.class);
				i.putExtra("lastposition", his.getLastReaderPosition());
				activity.startActivity(i);

			} else {
				// Other missing entries are removed through deletable, except ".store" paths. With
				// a null deletable nothing is removed.
				if(!his.getFullpath().endsWith(".store")&&deletable!=null){
					deletable.delete(his);
				}
			}
			
		}

	}

	/**
	 * 打开一个文件的快捷方式
	 * 
	 * @param activity
	 *            用于打开文件的Activity
	 * @param file
	 */
	public static void read(Activity activity, File file) {
		// A null activity throws. A null, missing, non-file or unreadable file only shows a toast
		// and returns.
		if (activity == null) {
			throw new IllegalArgumentException("The argument Application must be non-null");
		}
		if (file == null || !file.exists() || !file.isFile() || !file.canRead()) {
			AvToast.makeText(activity, activity.getString(R.string.file_dose_not_exist));
			return;
		}

		// The empty book name makes openFileBy work the name out from the path.
		openFileBy(activity, file.getAbsolutePath(), "", true);
	}

	/**
	 * 打开一个文件的快捷方式，重载方法,可以指定是否将文件创建入库
	 * 
	 * @param activity
	 *            用于打开文件的Activity
	 * @param file
	 * @param bookName
	 * @param isSave2Database
	 */
	public static void read(Activity activity, File file, String bookName, boolean isSave2Database) {
		if (activity == null) {
			throw new IllegalArgumentException("The argument Application must be non-null");
		}
		if (file == null || !file.exists() || !file.isFile() || !file.canRead()) {
			AvToast.makeText(activity, activity.getString(R.string.file_dose_not_exist));
			return;
		}

		openFileBy(activity, file.getAbsolutePath(), bookName, isSave2Database);
	}

	/**
	 * 真实的打开文本句柄，请慎用
	 * 
	 * @param activity
	 * @param filePath
	 *            文件的路径
	 */
	static void openFileBy(Activity activity, String filePath, String bookName, boolean isSave2Database) {

		PLog.v(TAG, "The target file path is " + filePath);
		// With no name given, the name comes from the file name in the path.
		if (TextUtils.isEmpty(bookName)) {
			bookName = Utility.getFileName(filePath, false);
			PLog.v(TAG, "The target book name is " + bookName);
		}

		AnyviewApp application = (AnyviewApp) activity.getApplication();
		FormatType format = FormatFactory.type(filePath);

		// The current book is set for every format before the switch, including formats that then
		// open nothing.
		application.setCurrentBook(new Book(format, filePath, bookName, isSave2Database));

		Intent intent = null;
		switch (format) {
		// 阅阅阅读
		case KUAIKAN:

			// Like the history route, the id is the path minus ".aikan". Here the lookup runs on
			// the calling thread.
			String bookid = filePath;
			bookid = bookid.substring(0, bookid.length() - 6);

			PLog.i(TAG, "bookid:" + bookid);
			AkBookInfo book = AkBookService.bookInfoGet(activity, bookid);
			// break leaves intent null, so nothing starts.
			if (book == null) {
				AvToast.makeText(activity, "书城暂时无法访问或书已下架，请稍候再尝试打开，更多的信息请联系书城客服咨询");
				break;
			}
			intent = new Intent(activity, AikanReaderActivity.class);
			intent.putExtra("bookinfo", book);
			activity.startActivity(intent);
			downloadCover(activity, book);

			// return skips the shared start step at the end, so this intent is started without
			// FLAG_ACTIVITY_NEW_TASK.
			return;
		case TXT:
			intent = new Intent(application, TextReaderActivity.class);
			break;
		case EPUB:
			intent = new Intent(application, ReadActivity.class);
			break;
		case UMD:
			// Reads the first 10 bytes and branches on the byte at index 9. A value of 1 opens the
			// text reader and 2 opens the cartoon reader. Any other value leaves intent null, so
			// nothing opens and no toast shows.
			RandomFile raf = RandomFile.getRandomFile(filePath);
			byte[] bt = raf.read(0x0A);
			raf.close();

			if (bt[9] == 0x01) {
				intent = new Intent(application, TextReaderActivity.class);
			} else if (bt[9] == 0x02) {
				intent = new Intent(application, CartoonReaderActivity.class);
			}

			break;
		case RAR:
		case ZIP:
			intent = new Intent(application, ArchiveExplorer.class);
			break;
		case HTM:
		case HTML:
		case XHTML:
			intent = new Intent(application, WebActivity.class);
			intent.putExtra("web_url", "file://" + filePath);
			intent.putExtra("web_title", bookName);
			break;
		// Store files set the current book but open no screen.
		case AIKAN_STORE:
			break;
		case JPEG:
		case JPG:
		case PNG:
		case GIF:

			intent = new Intent(application, ImageScanActivity.class);
			break;
		// UNKNOW and every format not listed, such as PDF, only show the unsupported toast.
		default:
			Toast.makeText(application, R.string.unspport_file, Toast.LENGTH_SHORT).show();
			;
			break;
		}

		if (intent != null) {
			// Most intents here are built with the application context, and FLAG_ACTIVITY_NEW_TASK
			// is added to every intent started at this step.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}

	/**
	 * Shared by every history open of a ".aikan" entry. It is set on the calling thread and set
	 * back to null on the UI thread after dismissal.
	 */
	static BaseDialog waitDialog;

	/**
	 * Runs only when the auto-download-cover preference is on. The cover file is PathHolder.RES
	 * followed by the hash of "<bookId>.aikan"; for book id "123" the name comes from
	 * "123.aikan".hashCode(). If that file exists, no task is created.
	 */
	public static void downloadCover(final Activity activity, AkBookInfo book) {
		boolean flag = SharedPreferenceHelper.getAutoDownloadCover(activity);

		if (flag) {
			final String path = book.bookId + ".aikan";

			// 检查文件是否存在，存在则不做下载
			File checkFile = new File(PathHolder.RES + path.hashCode());
			if (!checkFile.exists()) {
				NetworkTask mTask = NetworkTaskBuilder.create(book.bookCoverUrl, new OnRequestStatusListener() {

					@Override
					public void onStatusChanged(NetworkTask task, TaskStatus status) {
						// Only WAITING_HANDLE is acted on; every other status is ignored.
						if (status == TaskStatus.WAITING_HANDLE) {

							try {
								byte[] bytes = task.getResponseBody();
								Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								// decodeByteArray gives null for bytes it cannot decode, and then
								// nothing is saved. Any exception while reading or saving is
								// caught and dropped.
								if (bitmap != null) {
									CoverBuilder.saveCover(activity, PathHolder.RES, path, bitmap);
								}
							} catch (Exception e) {
							}

						}
					}

					@Override
					public Context getContext() {
						return activity;
					}
				});
				// The task is handed to TaskCache, and the listener above runs when the task
				// reports a status.
				TaskCache.pushTask(mTask);
			}
		}
	}

}
