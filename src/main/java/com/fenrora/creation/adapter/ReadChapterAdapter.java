/*
 * Lists a book's chapters for reading, marks each as read or unread, and opens the reader on a
 * tap. The first tap on a chapter records it in the local ReadRecord table. Each tap updates or
 * creates the book's reading-history entry under the name "<bookId>.origi", sets that book as the
 * app's current book, and starts OriReaderActivity at the saved position. Titles are numbered from
 * the top or, when reversed, from the bottom.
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
import com.fenrora.api.BaseConstants;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.Book;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.core.OriReaderActivity;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.database.CreationDbHelper;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.ThemeManager;

public class ReadChapterAdapter extends AbsBaseAdapter<ChapterBean> {
	private int layoutId;
	private Activity activity;
	private int bookId;
	/**
	 * Created once in the constructor and reused for each ReadRecord insert.
	 */
	private CreationDbHelper dbHelper;
	private String bookName;
	private boolean reversed = false;
	private long readTime;
	private int[] chapterIds;
	

	public ReadChapterAdapter(HandlerActivity context, int layoutId,
			int bookId, String bookName) {
		this(context, layoutId, bookId, null, false, bookName);
	}
	
	public ReadChapterAdapter(HandlerActivity context, int layoutId,
			int bookId, boolean reversed, String bookName) {
		this(context, layoutId, bookId, null, reversed, bookName);
	}
	
	public ReadChapterAdapter(HandlerActivity context, int layoutId,
			int bookId, int[] chapterIds, String bookName) {
		this(context, layoutId, bookId, chapterIds, false, bookName);
	}

	/**
	 * The other three constructors pass chapterIds as null and reversed as false when these are
	 * not given.
	 */
	public ReadChapterAdapter(HandlerActivity context, int layoutId,
			int bookId, int[] chapterIds, boolean reversed, String bookName) {
		super(context, layoutId);
		this.layoutId = layoutId;
		activity = context;
		this.bookId = bookId;
		this.chapterIds = chapterIds;
		this.bookName = bookName;
		this.reversed = reversed;
		dbHelper = new CreationDbHelper(context);
	}
	
	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

	/**
	 * The position is one past the item index, so it reads items.get(position-1). The ReadRecord
	 * row is inserted only for an unread chapter. The flag is set on the shared bean so the row
	 * redraws as read.
	 */
	@Override
	public void handleItemClick(int position) {
		String lastReadFile = null;
		if (!items.get(position-1).isReaded()) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("book_id",bookId);
			values.put("chapter_id",items.get(position-1).getId());
			db.insert("ReadRecord",null,values);
			db.close();
			//items.get(position-1).改变该方法中的内容, 会自动改变items列表中的内容
			items.get(position-1).setReaded(true);
			notifyDataSetChanged();
		}
		ChapterBean bean = items.get(position-1);
		String fileName = bookId+".origi";
		ReaderHistoryBean record = HistoryManager.getOriginalRecordByPath(activity, fileName);
		// A new history record starts at the tapped chapter. An existing record keeps its reader
		// position only when the tapped chapter is the one it last read; otherwise the position
		// resets to 0.
		if (record==null) {
			record = new ReaderHistoryBean(fileName, 100 * 1024L, BaseConstants.ENCODE_UTF8);
			record.setBookName(bookName);
			record.setLastReadFile(bean.getId()+"");
			record.setUpdatetime(-1L);
		}else {
			if (record.getLastReadFile()==null||
					!record.getLastReadFile().equalsIgnoreCase(bean.getId()+"")) {
				record.setLastReaderPosition(0);
				record.setLastReadFile(bean.getId()+"");
			}
		}
		// If saving throws, lastReadFile stays null and the Book below is built with null.
		try {
			HistoryManager.saveOriginalRecord(activity, record);
			lastReadFile = record.getLastReadFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		((AnyviewApp) activity.getApplication()).setCurrentBook(
    			new Book(FormatType.ORIGINAL, fileName, bookName, true, lastReadFile));
        Intent intent = new Intent(activity, OriReaderActivity.class);
        // The reader starts at the record's position, which is 0 when a different chapter was
        // chosen.
        intent.putExtra("lastposition", record.getLastReaderPosition());
        activity.startActivity(intent);
	}
	
	public class ReadChapterViewHolder {
		public TextView titleView;
		public TextView stateView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReadChapterViewHolder viewHolder = null;
		if (convertView==null) {
			convertView = LayoutInflater.from(activity).inflate(layoutId, null);
			viewHolder = new ReadChapterViewHolder();
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.catalogue_title);
			viewHolder.stateView = (TextView)convertView.findViewById(R.id.catalogue_state);
			
			ThemeManager.setDarkText(viewHolder.titleView);
			ThemeManager.setDarkText(viewHolder.stateView);
			ThemeManager.applyItemBackground(convertView);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ReadChapterViewHolder)convertView.getTag();
		}
		
		if (reversed) {
			// Reversed numbering counts down: with 10 items, position 0 is shown as "10." and
			// position 9 as "1.".
			viewHolder.titleView.setText((items.size()-position)+". "+items.get(position).getTitle());
		}else {
			viewHolder.titleView.setText((position+1)+". "+items.get(position).getTitle());
		}
		
		if (items.get(position).isReaded()) {
			viewHolder.stateView.setText("已读");
		}else {
			viewHolder.stateView.setText("未读");
		}
		return convertView;
	}
}
