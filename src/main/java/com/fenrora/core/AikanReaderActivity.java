/*
 * Shows one chapter at a time of a book served by the tormedex bookstore service, caching each
 * chapter's text on disk before the base text reader opens it. onCreate binds the service, and
 * only a successful bind triggers the first chapter fetch and a background build of the chapter
 * bookmark list. fetchChapterBody writes the returned text to TEMP_DIR/bookId/cId and then calls
 * reopenBook, which opens only when that file exists and the chapter differs from loadedChapterId.
 * Service callbacks reach the views through the main-thread handler, and the shared waiting dialog
 * is shown at each fetch and hidden when a chapter opens or fails.
 */
package com.fenrora.core;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookService;
import cn.tormedex.sdk.AkChapterInfo;
import cn.tormedex.sdk.AkListenerCall;

import com.fenrora.R;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.ChapterPointStore;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.util.ArchiveEntryReader;
import com.fenrora.v1.view.ToastHelper;
import com.dravirio.log.AppLog;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AikanReaderActivity extends TextReaderActivity{

	//当前加载的那个章节的ID
	private String loadedChapterId="";
	//阅读记录
	public ReaderHistoryBean readerHistory;
	//上一次阅读的位置
	int lastPosition ;
	
	/**
	 * Created in onCreate and recreated lazily by showWaitingDialog; hidden rather than dismissed
	 * between loads, and dismissed and nulled only in onDestroy.
	 */
	ProgressDialog progressDialog ;
	/**
	 * Adds bookmark and search buttons to the base buttons; the auto-read button is added only
	 * when the reader view has auto-read enabled.
	 */
	@Override
	protected void initBackButton() {
		super.initBackButton();
		initAddBookmarkButton();
		initSearchButton();
		if(readerView.isAutoReadEnabled()){
			initAutoReadButton();	
		}
	}
	
	/**
	 * Resets lastPosition to 0 so a newly fetched chapter opens at its start; reopenBook calls
	 * this with mode 1 when a chapter file is missing.
	 */
	public void loadChapter(int fetchMode) {
		lastPosition = 0;
		fetchChapterBody(bookInfo,fetchMode);
	}
	
	/**
	 * Created while the activity is constructed, so it posts to the main thread; every service
	 * callback goes through it before touching views.
	 */
	private Handler handler=new Handler(); ;
	/**
	 * Calls handleMessage on the handler directly, bypassing its queue.
	 */
	public void dispatchMessage(Message msg) {
		handler.handleMessage(msg);
	}
	
	/**
	 * Three threads for the chapter-list work started in onCreate; onDestroy's cast to
	 * ExecutorService holds because newFixedThreadPool returns one.
	 */
	Executor executor = Executors.newFixedThreadPool(3);
	/**
	 * 加载章节内容
	 * cParam为3时加载的是上一章节
	 */
	final void fetchChapterBody(final AkBookInfo bookInfo,final int cParam){
		showWaitingDialog();
		if(bookService == null || null==bookInfo)return;
		AppLog.logVerbose("ReaderAcivity","请求的bookid:"+bookInfo.bookId+",cId:"+bookInfo.cId);
		// The listener may run off the main thread, which is why each branch below posts to the
		// handler.
		bookService.bookBodyGet(bookInfo.bookId, bookInfo.cId,cParam,new AkListenerCall() {
			@Override
			public void onFail(int requestId, String msg) {
				final String errmsg = TextUtils.isEmpty(msg)?"加载数据出错，请重试":msg;
				handler.post(new Runnable() {
					public void run(){
						// Puts cId back to the chapter last opened, so a failed request leaves
						// bookInfo describing the text on screen.
						AikanReaderActivity.this.bookInfo.cId = loadedChapterId;
						hideWaitingDialog();
						ToastHelper.show(AikanReaderActivity.this, errmsg);
					}
				});
			}

			@Override
			public void onComplete(int requestId, int result, Object object) {
				if(1 == result){
					if(object != null){
						// The whole bookInfo is replaced, so cId now names the chapter the service
						// actually delivered.
						AikanReaderActivity.this.bookInfo = (AkBookInfo)object;
						if(AikanReaderActivity.this.bookInfo != null){
							if(!TextUtils.isEmpty(AikanReaderActivity.this.bookInfo.cContent)){
								if(cParam==3){
									AppLog.logInfo("ReaderAcivity", "========================================>当前加载的是上一章节");
								}
								handler.post(new Runnable() {
									public void run() {
										// Mode 1 is passed to bookBodyPrepare as 2; other modes
										// pass unchanged, e.g. 3 stays 3.
										int toCParam = cParam;
										if(1 == cParam){
											toCParam = 2;
										}
										bookService.bookBodyPrepare(AikanReaderActivity.this.bookInfo.bookId, AikanReaderActivity.this.bookInfo.cId, toCParam);
										try {
											// Same path that reopenBook checks, so the reopenBook
											// call below finds the file and accepts the new
											// chapter.
											ArchiveEntryReader.writeBytes(AppPaths.TEMP_DIR
													+ AikanReaderActivity.this.bookInfo.bookId +"/"+ AikanReaderActivity.this.bookInfo.cId,	
													AikanReaderActivity.this.bookInfo.cContent.getBytes("UTF-8"));
											AppLog.logVerbose("ReaderAcivity", "===========================>cId:"+AikanReaderActivity.this.bookInfo.cId);
											// A previous-chapter load (mode 3) passes -1 instead
											// of the saved position.
											reopenBook(AppPaths.TEMP_DIR + AikanReaderActivity.this.bookInfo.bookId + ".aikan",cParam==3?-1:lastPosition);
										} catch (Exception e) {
											e.printStackTrace();
											hideWaitingDialog();
											ToastHelper.show(AikanReaderActivity.this, "加载数据出错，请重试");
										}
									}
								});
							}
						}
					}else{
						// No body returned: retries with the current bookInfo; if its file is
						// missing, reopenBook starts a mode-1 fetch.
						handler.post(new Runnable() {
							public void run() {
								reopenBook(AppPaths.TEMP_DIR + AikanReaderActivity.this.bookInfo.bookId + ".aikan",lastPosition);
							}
						});
						AppLog.logVerbose("ReaderAcivity", "当前的status:返回的数据为空");
					}
				}else{
					// Any other result is only logged.
					AppLog.logVerbose("ReaderAcivity", "当前的status:"+result);
				}
			}
		});
	}


	/**
	 * Moves within the text already loaded to the saved offset; no chapter is fetched.
	 */
	@Override
	protected void openBookmark(MarkPointBean mp){
		reader.setPosition(mp.offset);
		reader.prefetch();
		refreshReaderView();
	}
	
	/**
	 * bookPath is the book-level .aikan path handed to the base class, while the check uses the
	 * per-chapter file TEMP_DIR/bookId/cId. A missing file leads to loadChapter(1), whose success
	 * writes the file and returns here.
	 */
	@Override
	protected void reopenBook(String bookPath, int lastPosition) {
		if(loadedChapterId.equals(bookInfo.cId)){
			hideWaitingDialog();
			return;
		}
		String filePath = AppPaths.TEMP_DIR +bookInfo.bookId + "/" + bookInfo.cId;
		File file = new File(filePath);
		if(file.exists()&&file.canRead()){
			loadedChapterId = bookInfo.cId ;
			// Records the now-open chapter with the service.
			AkBookService.bookInfoSet(AikanReaderActivity.this, bookInfo.bookId, bookInfo.cId);
			super.reopenBook(bookPath, lastPosition);
			hideWaitingDialog();
		}else{//重新加载
			showWaitingDialog();
			loadChapter(1);
		}
	}

	@Override
	protected void openFile(String bookPath, int offset) {
		// A chapter picked in the catalogue (bookInfo.cId) reopens at the offset when its file is
		// there; otherwise the bookstore service fetches it.
		reopenBook(bookPath, offset);
	}

	@Override
	protected void initViews() {
		super.initViews();
	}
	
	/**
	 * False while the service or bookInfo is missing.
	 */
	public boolean isLastChapter() {
		AppLog.logVerbose("ReaderAcivity", "=========================bookInfo:"+bookInfo);
		if(bookService != null && null!= bookInfo){
			return bookService.catelogIsLast(bookInfo.bookId,bookInfo.cId);
		}else{
			return false;
		}
	}
	
	public boolean isFirstChapter() {
		if(bookService != null && null!=bookInfo)
			return bookService.catelogIsFirst(bookInfo.bookId,bookInfo.cId);
		else
			return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// A missing extra throws here and is swallowed, leaving bookInfo null so the branch
			// below finishes the activity.
			bookInfo = (AkBookInfo)getIntent().getExtras().get("bookinfo");
			lastPosition = this.getIntent().getIntExtra("lastposition",0);
			AppLog.logVerbose("ReaderAcivity","==================================>获取到的lastPosition:"+lastPosition);
		} catch (Exception e) {
			
		}
		if(bookInfo==null){
			super.onCreate(savedInstanceState);
			Toast.makeText(this, R.string.file_dose_not_exist, Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// Assigns the chapter list from a pool thread.
			executor.execute(new Runnable() {
				public void run() {
					AikanReaderActivity.this.chapters = AkBookService.chapterListGet(AikanReaderActivity.this, bookInfo.bookId, 1);
				}
			});
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在加载...");
			progressDialog.setCancelable(true);
			AppLog.logInfo("ReaderAcivity", "bookInfo:"+bookInfo);
			String filePath = AppPaths.TEMP_DIR + bookInfo.bookId + "/" + bookInfo.cId;
			File file = new File(filePath);
			// A non-empty cached file marks the chapter as loaded, so reopenBook skips reloading
			// it.
			if(file.exists()&&file.canRead()&&file.length()>0){
				loadedChapterId = bookInfo.cId ;
				AkBookService.bookInfoSet(AikanReaderActivity.this, bookInfo.bookId, bookInfo.cId);
			}
			bookService = new AkBookService(this);
			bookService.bind(new AkListenerCall() {

						@Override
						public void onFail(int requestId, String msg) {
							Toast.makeText(AikanReaderActivity.this, "绑定服务出错！",
									Toast.LENGTH_LONG).show();
							finish();
						}

						@Override
						public void onComplete(int requestId, int result,
								Object object) {
							if (1 == result) {
								fetchChapterBody(bookInfo,
										1);
								executor.execute(new Runnable() {
									public void run() {
										// The list is keyed by bookId+".aikan" and built from the
										// service only when no saved list exists.
										MarkPointBean [] cs = ChapterPointStore.loadChapters(bookInfo.bookId+".aikan");
										//原来不存在，现在添加
										if(cs == null){
											AkChapterInfo [] acs =	AkBookService.chapterListGet(AikanReaderActivity.this, bookInfo.bookId, 3);
											if(acs!=null && acs.length>0)
											{
												cs = new MarkPointBean[acs.length]; 
												for(int i = 0 ; i<cs.length;i++){
													cs[i] = new MarkPointBean(0, acs[i].payStatus,0, acs[i].chapterName);
													// Keeps the chapter id in createTime; parseLong
													// throws on a non-numeric id.
													cs[i].createTime = Long.parseLong(acs[i].chapterId);
												}
											}
											ChapterPointStore.saveChapters(bookInfo.bookId+".aikan",cs);
										}
									}
								});
							}
						}

					});
			// The base setup runs after the bind request has started.
			super.onCreate(savedInstanceState);
			showWaitingDialog();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed and nulled so a later showWaitingDialog builds a new dialog.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(bookService != null)
			bookService.unBind();
		((ExecutorService) executor).shutdown();
		super.onDestroy();
	}
	
	/**
	 * Runs on the UI thread so service callback threads can call it.
	 */
	void showWaitingDialog() {
    	runOnUiThread(new Runnable() {
			public void run() {
				if(progressDialog==null){
					progressDialog = new ProgressDialog(AikanReaderActivity.this);
				}
				progressDialog.show();
			}
		});
	}
	
    /**
     * hide keeps the dialog for reuse by the next load.
     */
    void hideWaitingDialog() {
    	runOnUiThread(new Runnable() {
			public void run() {
				if(progressDialog!=null){
					progressDialog.hide();
				}
			}
		});
	}
    
	@Override
	protected void onStart() {
		super.onStart();
	}
}
