/*
 * Lists the chapters of a published book for a reader, marks each as read or unread, and opens the
 * chosen chapter in the reader. Opening records the chapter in the ReadRecord table, then loads or
 * creates the book's reading history, keyed by the book id. The reader therefore resumes at the
 * saved position when the same chapter is reopened, and at 0 when a different one is chosen. The
 * book is handed to the reader through the application object before the reader activity starts.
 */
package com.fenrora.creation.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.Book;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.data.CreationDataHelper;
import com.fenrora.data.HistoryManagement;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.SkinBuilder;

public class CatalogueStateAdapter extends AbsBaseAdapter<ChapterBean> {

	private Activity mActivity;
	private int resid;
	private int bookId;
	private int[] chaptersId;
	private long serverTime;
	private String bookTitle;
	/**
	 * When true, rows are numbered from the end of the list downward.
	 */
	private boolean isSubList = false;

	public CatalogueStateAdapter(HandlerActivity c, int resourceId, int bookId, int[] chaptersId, boolean from,
			String bookTitle) {
		super(c, resourceId);
		this.resid = resourceId;
		this.mActivity = c;
		this.bookId = bookId;
		this.chaptersId = chaptersId;
		this.bookTitle = bookTitle;
		isSubList = from;
		// One helper is kept for the adapter's lifetime; each open call opens and closes its own
		// database.
		mHelper = new CreationDataHelper(mActivity);
	}

	public void setServerTime(long time) {
		this.serverTime = time;
	}

	public CatalogueStateAdapter(HandlerActivity c, int resourceId, int bookId, String bookTitle) {
		this(c, resourceId, bookId, null, false, bookTitle);
	}

	public CatalogueStateAdapter(HandlerActivity c, int resourceId, int bookId, boolean isSubList, String bookTitle) {
		this(c, resourceId, bookId, null, isSubList, bookTitle);
	}

	public CatalogueStateAdapter(HandlerActivity c, int resourceId, int bookId, int[] chaptersId, String bookTitle) {
		this(c, resourceId, bookId, chaptersId, false, bookTitle);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(resid, null);
			holder = new ViewHolder();
			holder.catalogueTitle = (TextView) convertView.findViewById(R.id.catalogue_title);
			holder.catalogueState = (TextView) convertView.findViewById(R.id.catalogue_state);
			SkinBuilder.setTextViewLightColor(holder.catalogueTitle);
			SkinBuilder.setTextViewLightColor(holder.catalogueState);
			SkinBuilder.setViewSelector(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Sub-list numbering counts down: with 5 chapters, position 0 shows "5." and position 4
		// shows "1."; otherwise position 0 shows "1.".
		if (isSubList)
			holder.catalogueTitle.setText(mDataHolders.size() - position + ". " + mDataHolders.get(position).getTitle());
		else
			holder.catalogueTitle.setText(position + 1 + ". " + mDataHolders.get(position).getTitle());
		if(mDataHolders.get(position).isReaded()) 
			holder.catalogueState.setText("已读");
		else
			holder.catalogueState.setText("未读");
		return convertView;
	}

	private CreationDataHelper mHelper;

	@Override
	public void open(int position) {
		// Click positions are one higher than data indexes. A chapter is recorded as read only
		// once, because the in-memory flag stops repeat inserts while the list lives.
		if (!mDataHolders.get(position - 1).isReaded()) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("book_id", bookId);
			cv.put("chapter_id", mDataHolders.get(position - 1).getId());

			db.insert("ReadRecord", null, cv);
			db.close();
			mDataHolders.get(position - 1).setReaded(true);
			this.notifyDataSetChanged();
		}
		ChapterBean chapterBean = mDataHolders.get(position - 1);
		
		AnyviewApp application = (AnyviewApp) mActivity.getApplication();
		// History is keyed by the book id plus this suffix, so book 42 gives 42.origi.
		String filePath = bookId+".origi";
		ReaderHistoryBean rh = HistoryManagement.findOrigialHistory(mActivity, filePath);
		String cid = null;
		// A first visit builds a new history that names this chapter as the last one read.
		if (rh == null) {
			rh = new ReaderHistoryBean(filePath, 100 * 1024L, 3);
			rh.setBookName(bookTitle);
			rh.setLastReadFile(String.valueOf(chapterBean.getId()));
			rh.setUpdatetime(-1L);
		} else if (rh.getLastReadFile() == null || !rh.getLastReadFile().equalsIgnoreCase(""+chapterBean.getId())) { // 非上一次读取的目录
			// Switching to a chapter other than the last one read restarts at position 0;
			// reopening the same chapter keeps the saved position.
			rh.setLastReaderPosition(0);
			rh.setLastReadFile(""+chapterBean.getId());
		}
		try {
			HistoryManagement.addOrigialHistory(mActivity,rh);
			// cid stays null if saving the history throws, and the book is then opened without a
			// chapter id.
			cid = rh.getLastReadFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		application.setBook(new Book(FormatType.ORIGINAL, filePath, bookTitle, true, cid));
		Intent intent = new Intent(mActivity, OriReaderActivity.class);
		intent.putExtra("lastposition", rh.getLastReaderPosition());
		mActivity.startActivity(intent);
	}

	public class ViewHolder {
		public TextView catalogueTitle;
		public TextView catalogueState;
	}
}
