/*
 * Reads a book whose chapters are fetched from a server and cached as one file per chapter. A
 * ChapterLoader, held in originalSession, keeps the ordered chapter list and the current chapter
 * id. It builds that list from locally stored mark points or from the server, downloads the
 * current chapter when its cache file is missing, and prefetches up to three following chapters on
 * a background thread. The activity's open, reopen and switchChapter paths check for the file
 * TEMP_DIR + bookId + "/" + chapterId. If it exists they reopen the reader; otherwise they start a
 * download whose callback reopens the reader. loadedChapterId and the waiting dialog are shared by
 * all these paths.
 */
package com.fenrora.core;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.Book;
import com.fenrora.core.util.AppPaths;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.database.CreationDbHelper;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.data.HistoryManager;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.reader.BaseReader;
import com.fenrora.reader.TextPageView;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class OriReaderActivity extends TextReaderActivity {
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				default:
					break ;
			}
		}
	};
	/**
	 * Position passed to reader.setPosition after a chapter change or a finished download.
	 * onCreate seeds it from the intent, switchChapter sets it to 0 for Next or -1 for Previous,
	 * and the stale-chapter refresh resets it to 0.
	 */
	int lastPosition;
	/**
	 * Id of the chapter whose file the reader last opened. It starts empty, so the first
	 * comparison with currentChapterId always differs and the cache check runs.
	 */
	private String loadedChapterId = "";
	Executor executor = Executors.newFixedThreadPool(3);
	@Override
	protected void initBackButton()
	{
		// The base back button is set up first, then the bookmark and search buttons; the
		// auto-read button is added only when the view allows auto reading.
		super.initBackButton();
		initAddBookmarkButton();
		initSearchButton();
		if (readerView.isAutoReadEnabled())
			initAutoReadButton();
	}

	public enum eActionEnum {
		Previous, Next
	};

	/**
	 * Moves originalSession one chapter back or forward and records the new chapter in the
	 * ReadRecord table if it is not there yet. It then shows it from cache or starts a download.
	 * If the move fails, a toast is shown and nothing is loaded or recorded.
	 */
	public void switchChapter(eActionEnum action) {
		lastPosition = 0;
		boolean isExist = false;
		int[] readIds ;
    	switch (action) {
    	case Previous:

    		if(!originalSession.prevChapter()){
    			Toast.makeText(this, "获取上一章节出错", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		// The loop leaves isExist true only when no stored id equals the new chapter id; a
    		// match breaks with false. A null result, meaning no rows for this book, also counts
    		// as not recorded. parseInt throws if the chapter id is not numeric.
    		readIds = loadReadChapterIds();
    		 if (readIds != null) {
				for (int i = 0; i < readIds.length; i++) {                 
				    if (Integer.parseInt(originalSession.currentChapterId) == readIds[i]) {
				        isExist = false;
				        break;
				    }
				    isExist = true;
				}
			 }else {
			      isExist = true;
			 }
    		  // Each call opens and closes its own database helper connection, so a row holds just
    		  // book_id and chapter_id.
    		  if (isExist == true) {
    			  CreationDbHelper dbHelper = new CreationDbHelper(this);
	              SQLiteDatabase db = dbHelper.getWritableDatabase();
	              ContentValues values = new ContentValues();
    	          values.put("book_id", originalSession.bookId);
    	          values.put("chapter_id", originalSession.currentChapterId);
    	          db.insert("ReadRecord", null, values);
    	          db.close();
    		}
    		// Previous hands -1 to the reader's setPosition, and to the download callback if the
    		// chapter is not cached; Next keeps the 0 set at the top.
    		lastPosition = -1;
    		break;
    	case Next:
    		if(!originalSession.nextChapter()){
    			Toast.makeText(this, "获取下一章节出错", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		readIds = loadReadChapterIds();
    		 if (readIds != null) {
				for (int i = 0; i < readIds.length; i++) {                 
				    if (Integer.parseInt(originalSession.currentChapterId) == readIds[i]) {
				        isExist = false;
				        break;
				    }
				    isExist = true;
				}
			 }else {
			      isExist = true;
			 }
    		  if (isExist == true) {
    			  CreationDbHelper dbHelper = new CreationDbHelper(this);
	              SQLiteDatabase db = dbHelper.getWritableDatabase();
	              ContentValues values = new ContentValues();
    	          values.put("book_id", originalSession.bookId);
    	          values.put("chapter_id", originalSession.currentChapterId);
    	          db.insert("ReadRecord", null, values);
    	          db.close();
    		}
    		break;
    	}
    	// If the reader already shows this chapter, only the waiting dialog is hidden.
    	if (loadedChapterId.equals(originalSession.currentChapterId)) {
			hideWaitingDialog();
		} else {
			String filePath = AppPaths.TEMP_DIR+ originalSession.bookId + "/" + originalSession.currentChapterId;
			File tempFile = new File(filePath);
			if (tempFile.exists() && tempFile.canRead()) {
				loadedChapterId = originalSession.currentChapterId;
				// The book file path is rebuilt as bookId plus the six-character ".origi" suffix
				// that ChapterLoader removed when deriving bookId, e.g. "/books/abc.origi" gives
				// bookId "/books/abc".
				reader.reopen(AppPaths.TEMP_DIR+ originalSession.bookId + ".origi");
				reader.setPosition(lastPosition);
				// View mode 3 is redrawn here explicitly after the position changes.
				if (readerView.viewMode == 3)readerView.invalidate();
				hideWaitingDialog();
			} else {
				originalSession.downloadCurrentChapter();
			}
			// Prefetch runs whether the chapter came from cache or is still downloading, so the
			// following chapters are fetched in parallel.
			originalSession.prefetchChapters();
		}
	}

	@Override
	protected void openBookmark(MarkPointBean markPointBean) {
		// Bookmarks store a plain offset into the opened text, so the position is set directly,
		// followed by prefetch and a view refresh.
		reader.setPosition(markPointBean.offset);
		reader.prefetch();	
		refreshReaderView();
	}

	@Override
	protected void reopenBook(String filePath, int position) {
		// When the current chapter is already loaded, the requested path and position are ignored
		// and only the dialog is hidden.
		if (loadedChapterId.equals(originalSession.currentChapterId)) {
			hideWaitingDialog();
		} else {
			
			String chapterPath = AppPaths.TEMP_DIR+ originalSession.bookId + "/" + originalSession.currentChapterId;
			File tempFile = new File(chapterPath);
			if (tempFile.exists() && tempFile.canRead()) {
				loadedChapterId = originalSession.currentChapterId;
				
				super.reopenBook(filePath, position);
				hideWaitingDialog();
			} else {
				// On a cache miss the base reopen is skipped; the download callback reopens the
				// reader at lastPosition instead of the given position.
				originalSession.downloadCurrentChapter();
			}
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
	}

	@Override
	protected void openFile(String filePath, int offset) {
		// The existence check uses the cached chapter file, while the reader opens filePath, the
		// book's own path.
		String chapterPath = AppPaths.TEMP_DIR + originalSession.bookId + "/"+ originalSession.currentChapterId;
		File tempFile = new File(chapterPath);
		if (tempFile.exists() && tempFile.canRead()) {
			loadedChapterId = originalSession.currentChapterId;
			reader.reopen(filePath);
			reader.setPosition(offset);
			reader.prefetch();
			readerView.reloadPages();
			AppLog.logVerbose("ReaderAcivity", "================================>lastReadPosition:"+offset );
			

			hideWaitingDialog();

		} else {
			originalSession.downloadCurrentChapter();
		}
	}
	/**
	 * Returns the chapter ids read so far for this book from the ReadRecord table, or null when
	 * there are none, never an empty array. Callers treat null as "chapter not yet recorded".
	 */
	protected int[] loadReadChapterIds() {
		CreationDbHelper dbHelper = new CreationDbHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String book_id = originalSession.bookId;
		Cursor cursor = db.rawQuery(
				"select * from ReadRecord where book_id=?",
				new String[] { book_id });
		int size = cursor.getCount();
		int[] readIDs = null;
		if (size > 0) {
			readIDs = new int[size];
			cursor.moveToFirst();
			for (int i = 0; i < size; i++) {
				// The chapter_id column is read as an int, which switchChapter compares against
				// the parsed current chapter id.
				int id = cursor.getInt(cursor.getColumnIndex("chapter_id"));			
				readIDs[i] = id;
				cursor.moveToNext();
			}
		}
		cursor.close();		
		db.close();
		dbHelper.close();
		return readIDs;
	}
 
    BaseDialog progressDialog;  
	/**
	 * Can be called from any thread because the work is posted to the UI thread; the download and
	 * stale-chapter refresh threads rely on this. The dialog is built once and reused.
	 */
	void showWaitingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 防止activity在UI未初始化之前已经finish
				if (isFinishing()) {
					return;
				}
				if (progressDialog == null) {
					progressDialog = new BaseDialog.Builder(
							OriReaderActivity.this)
							.setWaitingMessage(
									getString(R.string.dialog_wait)).getDialog();
					progressDialog.setCanceledOnTouchOutside(false);
					// The dialog can be cancelled with back but not by touching outside;
					// cancelling closes the whole reader, not just the wait.
					progressDialog.setCancelable(true);
					// 取消等待时退出阅读器
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							OriReaderActivity.this.finish();
						}
					});
				}
				progressDialog.show();
			}
		});
	}

	/**
	 * Uses hide rather than dismiss so the same dialog instance can be shown again; onDestroy
	 * dismisses it.
	 */
	void hideWaitingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.hide();
				}
			}
		});
	}

	/** A book id and chapter id, naming the cached chapter file TEMP + id + "/" + cid. */
	public static class OriginalBookInfo {
		public String id;
		public String cid;
	}

	/**
	 * Holds the chapter list in server order and the current chapter id for the open book, and
	 * does all network and cache-file work. The activity reads its fields directly through
	 * originalSession.
	 */
	public class ChapterLoader {
		ArrayList<ChapterBean> chapters = new ArrayList<ChapterBean>();
		/**
		 * Chapter ids are kept as strings and parsed with Long.parseLong by the navigation and
		 * prefetch loops.
		 */
		public String currentChapterId = null;
		public String bookId = null;
		/**
		 * Last server_time returned by the chapter list request; -1 until a response arrives.
		 */
		public long serverTime = -1;
		public ChapterLoader() {
			if(book==null)
			{
				AnyviewApp anyviewApp=(AnyviewApp)getApplication();
				book=anyviewApp.getCurrentBook();
			}
			// Drops the last six characters of the file path, the length of ".origi", so bookId is
			// the path without that suffix.
			bookId = book.getFilePath().substring(0,book.getFilePath().length()-6);
			MarkPointBean[] markPoints = ChapterPointStore.loadChapters(book.getFilePath());
			
			if(markPoints==null)
			{
				// With no stored mark points, the chapter list comes only from the server, and the
				// chapter load happens in that response.
				fetchChapterList(null);
			}
			else{
				int i = 0;
				for (i = 0; i < markPoints.length; i++) {
					ChapterBean chapterBean = new ChapterBean();
					// Stored mark points reuse createTime for the chapter id, describe for the
					// title and updateTime for the chapter's update time; the id is narrowed to
					// int here.
					chapterBean.setId((int) markPoints[i].createTime);
					chapterBean.setTitle(markPoints[i].describe);
					chapterBean.setUpdateTime(markPoints[i].updateTime);
					chapters.add(chapterBean);
					
				}
				// The book's extra value, when present, names the chapter to resume at; otherwise
				// the first stored chapter is used.
				currentChapterId = book.getExtra() == null ? chapters.get(0).getId() + "" : book.getExtra();
				ReaderHistoryBean history = HistoryManager.getOriginalRecordByPath(OriReaderActivity.this, book.getFilePath());
				if(history!=null)
				{
					long timeStamp=history.getUpdatetime();
					// A history record's update time is sent as last_got so the server can compare
					// against it; without history the cached list is trusted and only the current
					// chapter is ensured.
					fetchChapterList(timeStamp+"");
				}
				else
				{
					ensureChapterLoaded();
				}
				prefetchChapters();
			}
		}
		
		/**
		 * Requests the chapter list asynchronously and, on success, rebuilds the stored mark
		 * points from the sorted server list. It also deletes cached chapter files whose update
		 * time changed. Any failure falls back to loading the current chapter from cache or
		 * network.
		 */
		private void fetchChapterList(String lastGot) {	
			String  urlStr = SynchroApi.writeBookUrl + bookId+ "/chapters?last_got=" + lastGot;

			HttpHelper.SuccessCallback success = new HttpHelper.SuccessCallback() {
				@Override
				public void onSuccess(String result) {
					JsonParser parser = new JsonParser();
					JsonObject o = parser.parse(result).getAsJsonObject();
					JsonElement serverTimeElement = o.get("server_time");
					JsonElement e = o.get("chapters");
									
					serverTime = serverTimeElement.getAsLong();
					
	
					// save archive record
					ReaderHistoryBean rh = HistoryManager.getOriginalRecordByPath(OriReaderActivity.this, book.getFilePath());
					// The history record's update time only moves forward to the newer server
					// time.
					if (rh != null && rh.getUpdatetime() < serverTime) {
						rh.setUpdatetime(serverTime);
						HistoryManager.saveOriginalRecord(OriReaderActivity.this, rh);
					}
					
					Gson gson = new Gson();
					chapters = gson.fromJson(e.toString(), new TypeToken<ArrayList<ChapterBean>>() {}.getType());
					if (chapters != null && chapters.size() >0) {
						Comparator comparator = new Comparator() {
							public int compareByOrder(ChapterBean bean1, ChapterBean bean2) {  
							    // Chapters are ordered by ascending order value; subtraction works
							    // while the values stay far from the int limits.
							    return bean1.getOrderValue() - bean2.getOrderValue();  
							}  

							@Override  
							public int compare(Object object1, Object object2) {  
								ChapterBean bean1 = (ChapterBean) object1;  
								ChapterBean bean2 = (ChapterBean) object2;  
							    return compareByOrder(bean1, bean2);  
							} 
						};
						Collections.sort(chapters, comparator);
						
						// refresh archive file
						MarkPointBean[] markPoints = ChapterPointStore.loadChapters(book.getFilePath());
				
						// First run: mark points are built from the server list, saved, and the
						// starting chapter is chosen and loaded here, because the constructor
						// skipped that step.
						if (markPoints==null) {
							markPoints = new MarkPointBean[originalSession.chapters.size()];
							for (int i = 0; i < markPoints.length; i ++) {
								markPoints[i] = new MarkPointBean(0, chapters.get(i).getId(), 0, originalSession.chapters.get(i).getTitle());
								markPoints[i].createTime = chapters.get(i).getId();
								markPoints[i].updateTime =chapters.get(i).getUpdateTime();
							}
							ChapterPointStore.saveChapters(book.getFilePath(), markPoints);
							currentChapterId = book.getExtra() == null ? chapters.get(0).getId() + "" : book.getExtra();
							ensureChapterLoaded();
						} else if (rh != null) {
							// repair archive and refresh data
							boolean switchFile = false;
							for (MarkPointBean markPoint : markPoints) {
								long markPointCreateTime = markPoint.createTime;
								for (ChapterBean chapter : chapters) {
									// find current chapter
									if (markPointCreateTime != chapter.getId()) continue;

									// Only the first server chapter with a matching id is checked,
									// then the inner loop breaks.
									boolean needUpdate = markPoint.updateTime != chapter.getUpdateTime();
									markPoint.updateTime = needUpdate ? chapter.getUpdateTime() : markPoint.updateTime;

									// remove old archive file
									if (needUpdate) {
										final String chapterPath = AppPaths.TEMP_DIR + bookId + "/" + markPointCreateTime;
										final File tempFile = new File(chapterPath);
										if (tempFile.exists() && tempFile.canRead()) {
											// If the stale file is the chapter last read, deletion
											// and reload run off the UI thread behind the waiting
											// dialog, with a 500 ms pause. ensureChapterLoaded
											// then runs back on the UI thread and downloads it
											// again from position 0.
											if (Integer.valueOf(rh.getLastReadFile()) == markPointCreateTime) {
												switchFile = true;
												// switch new chapter and clean cache chapter
												new Thread(new Runnable() {
													@Override
													public void run() {
														showWaitingDialog();
														try {
															Thread.sleep(500);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
														tempFile.delete();
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																lastPosition = 0;
																ensureChapterLoaded();
															}
														});
													}
												}).start();
											} else {
												tempFile.delete();
											}
										}
									}
									break;
								}

							}
							
							// switchFile stops a second load of the current chapter when the
							// refresh thread above will already reload it.
							if (!switchFile) {
								ensureChapterLoaded();
							}
							
							// The whole store is replaced from the server list, so chapters added
							// or removed on the server are reflected after this write.
							MarkPointBean[] refreshedMarkPoints = new MarkPointBean[chapters.size()];
							for (int i = 0; i < refreshedMarkPoints.length; i ++) {
								refreshedMarkPoints[i] = new MarkPointBean(0, chapters.get(i).getId(), 0, originalSession.chapters.get(i).getTitle());
								refreshedMarkPoints[i].createTime = chapters.get(i).getId();
								refreshedMarkPoints[i].updateTime =chapters.get(i).getUpdateTime();
							}
							ChapterPointStore.saveChapters(book.getFilePath(), refreshedMarkPoints);
						}
					}
										
				}
			};
			HttpHelper.FailureCallback failure = new HttpHelper.FailureCallback() {
				@Override
				public void onFailure(int status) {
					ensureChapterLoaded();
				}
			};
			HttpHelper.getJson(OriReaderActivity.this, urlStr, success, failure);
			
			
		}

		/**
		 * Writes chapter text as UTF-8, replacing any earlier content, and creates parent
		 * directories first. Returns true on success. On any exception it shows a toast through
		 * the UI thread, which lets the prefetch thread call it, and returns false.
		 */
		private boolean saveChapterFile(String content, String chapterId) {
			String fileName = null;
			// 判断有没有SD卡
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			// Without mounted external storage, every chapter is written to one fixed file in the
			// download cache directory instead of the per-chapter path.
			if (sdCardExist) {
				fileName = AppPaths.TEMP_DIR +  bookId + "/"
						+ chapterId;
			} else {
				// 无SD卡时写入下载缓存目录
				fileName = Environment.getDownloadCacheDirectory().toString()
						+ File.separator + "hello.txt";
			}
			try {
				// 新建一个文件，是一个空文件
				File curFile = new File(fileName);
				if (!curFile.exists()) {
					File parentFile = new File(curFile.getParent());
					parentFile.mkdirs();
					curFile.createNewFile();
				}
				// 输出FileOutputStream流
				FileOutputStream out = new FileOutputStream(curFile);
				try {
					out.write(content.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(OriReaderActivity.this, "存文件失败",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			return false;
		}

		/**
		 * Fetches the current chapter behind the waiting dialog, saves it, and reopens the reader
		 * at lastPosition. It does not update loadedChapterId.
		 */
		private void downloadCurrentChapter() {
			// The id is captured now so that the response is saved under the chapter requested,
			// even if currentChapterId changes before it arrives.
			final String requestedChapterId = currentChapterId;
			String urlStr = SynchroApi.writeChaptersUrl + requestedChapterId;
			showWaitingDialog();
			HttpHelper.SuccessCallback success = new HttpHelper.SuccessCallback() {
				@Override
				public void onSuccess(String result) {
					Gson gson = new Gson();
					ChapterBean chapterBean = gson.fromJson(result, new TypeToken<ChapterBean>() {}.getType());
					if (saveChapterFile(chapterBean.getContent(), requestedChapterId)) {
						   reader.reopen(AppPaths.TEMP_DIR+ originalSession.bookId + ".origi");
						   reader.setPosition(lastPosition);
						   reader.prefetch();
						   readerView.reloadPages();
						hideWaitingDialog();
					} else {
						Toast.makeText(OriReaderActivity.this, "向sd卡写入新章节失败,请退出软件重试", Toast.LENGTH_SHORT).show();
					}
				}
			};
			HttpHelper.FailureCallback failure = new HttpHelper.FailureCallback() {
				@Override
				public void onFailure(int status) {
					// On failure only the dialog is hidden; the reader keeps whatever it had open.
					hideWaitingDialog();
				}
			};
			HttpHelper.getJson(OriReaderActivity.this, urlStr, success, failure);
		}
	
		public ArrayList<ChapterBean> getChapters() { return chapters; }
	
	
		/**
		 * Stores the reading position in the book's history record, creating the record and
		 * starting a BookSyncTask when none exists. If the current line resolves, its offset and
		 * the current chapter id are saved for ".origi" books; otherwise the position is reset to
		 * 0.
		 */
		public void saveReadingProgress(BaseReader reader) {

			Book book = ((AnyviewApp) getApplication()).getCurrentBook();
			// The reader passed in must be a TextPageView, or the cast throws.
			TextPageView readerView = (TextPageView) reader;

			int linePosition = readerView.getCurrentLine();
			TextLineBean p = readerView.loader.getLine(linePosition);
			if (null != p) {
				ReaderHistoryBean rh = HistoryManager.getOriginalRecordByPath(OriReaderActivity.this, book.getFilePath());
				AppLog.logVerbose("ReaderAcivity", "rh:"+rh);
				if (null == rh) {
					// 记录中不包含此书籍记录, 则创建新的记录
					AppLog.logVerbose("--------------------------------创建了新的读书记录");
					rh = new ReaderHistoryBean(book.getFilePath(), readerView.loader.textLength, readerView.loader.encoding);
					AppLog.logVerbose("info", " null == rh   savestatus line:"+readerView.loader.encoding);
					rh.setBom(readerView.loader.source.bom);
					if (!TextUtils.isEmpty(book.getBookName())) {
						rh.setBookName(book.getBookName());
					}
					BookSyncTask task = new BookSyncTask(rh);
					task.start();
				}

				if (book.getFilePath().endsWith(".origi")) {
					ChapterLoader loader = originalSession;
					try {
						String fullpath = rh.getFullpath();
						String archiveId = fullpath.substring(0, fullpath.length() - 6);
						// Any exception here is swallowed, so the chapter id below is still saved
						// even if setting the position fails.
						rh.setLastReaderPosition(p.offset);
					} catch (Exception e) {
					}
					rh.setLastReadFile(loader.currentChapterId);
				}
				HistoryManager.saveOriginalRecord(OriReaderActivity.this, rh);
			} else {
				ReaderHistoryBean rh = HistoryManager.getOriginalRecordByPath(OriReaderActivity.this, book.getFilePath());
				if (null == rh) {
					// 记录中不包含此书籍记录, 则创建新的记录
					rh = new ReaderHistoryBean(book.getFilePath(), readerView.loader.textLength, readerView.loader.encoding);
					rh.setBom(readerView.loader.source.bom);
					if (!TextUtils.isEmpty(book.getBookName())) {
						rh.setBookName(book.getBookName());
					}
					AppLog.logVerbose("info", " null == rh   savestatus line:"+readerView.loader.encoding);
					BookSyncTask task = new BookSyncTask(rh);
					task.start();
				}
				try {
					rh.setLastReaderPosition(0);
					HistoryManager.saveOriginalRecord(OriReaderActivity.this, rh);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	
		}
		/**
		 * Returns true when the current chapter is the last in the list, and also when its id is
		 * not in the list.
		 */
		public boolean isLastChapter() {
			for (ChapterBean chapter : chapters) {
				if (chapter.getId() == Long.parseLong(currentChapterId)) {
					return chapters.indexOf(chapter) == chapters.size() - 1;
				}
			}
			return true;
		}
		public boolean nextChapter() { // don't download in this function
			for (ChapterBean chapter : chapters) {
				if (chapter.getId() == Long.parseLong(currentChapterId)) {
					int index = chapters.indexOf(chapter);
					// At the last chapter the loop moves on; unless another entry shares the id,
					// the method returns false, which switchChapter reports with a toast.
					if (index == chapters.size() - 1) continue;
					currentChapterId = chapters.get(index+1).getId() + "";
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns true for the first chapter and also when the current id is not found.
		 */
		public boolean isFirstChapter() {
			for (ChapterBean chapter : chapters) {
				if (chapter.getId() == Long.parseLong(currentChapterId)) {
					return chapters.indexOf(chapter) ==0;
				}
			}
			return true;
		}

		public boolean prevChapter() { // don't download in this function
			for (ChapterBean chapter : chapters) {
				if (chapter.getId() == Long.parseLong(currentChapterId)) {
					int index = chapters.indexOf(chapter);
					// At the first chapter the loop moves on and normally ends returning false,
					// leaving currentChapterId unchanged.
					if (index == 0) continue;
					currentChapterId = chapters.get(index-1).getId() + "";
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns true when the current chapter's cache file exists. Otherwise it starts an
		 * asynchronous download and returns false; only existence is checked, not readability.
		 */
		boolean ensureChapterLoaded() {
			String filePath = AppPaths.TEMP_DIR + bookId+ "/" + currentChapterId;
			File tempFile = new File(filePath);
			if (!tempFile.exists()) {
				downloadCurrentChapter();
				return false;
			}
			return true;
		}

		/**
		 * On a new thread, walks forward up to three chapters from the current one and downloads
		 * each with a blocking request. It stops at the end of the list or at the first chapter
		 * already cached, so chapters after a cached one are not fetched in that run.
		 */
		void prefetchChapters() {

			new Thread(new Runnable() {
				@Override
				public void run() {
					// The starting id is read once, so a chapter switch during the run does not
					// change which chapters are fetched.
					String prefetchChapterId = currentChapterId ;
					for (int i = 1; i <= 3 ; i++) {
						for (ChapterBean chapter : chapters) {
							if (chapter.getId() == Long.parseLong(prefetchChapterId)) {
								// find current chapter
								int index = chapters.indexOf(chapter);
								if (index == chapters.size() - 1) {
									prefetchChapterId = null;
									break;
								}
								prefetchChapterId = chapters.get(index+1).getId() + "";
								break;
							}
						}
						if (null == prefetchChapterId) break;
						final String filePath = AppPaths.TEMP_DIR + originalSession.bookId + "/" + prefetchChapterId;
						final File tempFile = new File(filePath);
						if (tempFile.exists()) break;
						BufferedReader in = null;

						try {

							String urlStr = SynchroApi.writeChaptersUrl+ prefetchChapterId;
							URL url = new URL(urlStr);
							URLConnection connection = url.openConnection();
							connection.connect();
							// 定义输入流来读取URL的响应
							in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
							String line;
							String result = "";
							while ((line = in.readLine()) != null) {
								// Each line is prefixed with a newline before parsing, so the JSON
								// text gains whitespace but keeps its content.
								result += "\n" + line;
							}
							Gson gson = new Gson();
							ChapterBean chapterBean = gson.fromJson(result, new TypeToken<ChapterBean>() {}.getType());
							// The save result is ignored; a failed write only shows the toast from
							// saveChapterFile.
							saveChapterFile(chapterBean.getContent(), prefetchChapterId);
						} catch (Exception e) {
							System.out.println("发送GET请求出现异常！" + e);
							e.printStackTrace();
						} finally {
							try {
								if (in != null) {
									in.close();
								}
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
		public void refreshLayout()
		{
			// Re-attaches the same reader to the view.
			readerView.setReader(reader);
		}


	}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			try{
				// Resume offset passed by the caller; 0 when the extra is absent.
				lastPosition = getIntent().getIntExtra("lastposition", 0);
				AppLog.logVerbose("ReaderAcivity", "==================================>获取到的lastPosition:"+lastPosition );
			} catch (Exception e) {
			}
			// The loader is built before super.onCreate; its constructor loads the current book
			// from the application when book is still null, which the history lookup below depends
			// on.
			originalSession = new ChapterLoader();
			ReaderHistoryBean rh=HistoryManager.getRecordByPath(this,book.getFilePath());
			if(rh!=null)
			{
				// An existing plain history record for this path marks the book as already on the
				// shelf.
				shelfConfirmed=true;
			}
			super.onCreate(savedInstanceState);
			
		}
		
		@Override
	     protected void onDestroy() {
	        // The dialog is dismissed and cleared before the base teardown so its window does not
	        // outlive the activity.
	        if (progressDialog != null) {
	            progressDialog.dismiss();
	            progressDialog = null;
	        }
	        super.onDestroy();
	    }
			
	
	
}
