package com.fenrora.reader.booknote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseListActivity;
import com.fenrora.reader.booknote.bean.UserBookNote;
import com.fenrora.util.FileUtils;

import java.util.ArrayList;

/**
 * 我的笔记: the books the user has notes on, with their note counts. A tap opens the book's notes in
 * BookNoteDetailActivity: notes saved offline are read locally, uploaded ones from the server.
 */
public class MyBookNoteActivity extends BaseListActivity<UserBookNote> {

	/** Where a book's notes are: Local = saved offline, waiting to upload; Online = on the server. */
	public enum BookNoteType {
		Local, Online
	}

	private final ArrayList<BookNoteType> types = new ArrayList<BookNoteType>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setFooterEnabled(false);
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("all_posts_activity_title");
		setTitle(TextUtils.isEmpty(title) ? getString(R.string.booknote_e_my_notes) : title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		execute();
	}

	@Override
	protected void setItemLayout(int layoutId) {
		adapter = new BookAdapter(this, layoutId);
	}

	@Override
	protected void execute() {
		types.clear();
		ArrayList<UserBookNote> books = BookNoteDao.queryNoteCountsByBook(this, true);
		for (int i = 0; i < books.size(); i++) {
			types.add(BookNoteType.Local);
		}
		ArrayList<UserBookNote> online = BookNoteDao.queryNoteCountsByBook(this, false);
		for (int i = 0; i < online.size(); i++) {
			types.add(BookNoteType.Online);
		}
		books.addAll(online);
		adapter.setItems(books, true);
		adapter.notifyDataSetChanged();
		hideProgressBar();
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	@Override
	public void setViewColor() {
	}

	class BookAdapter extends AbsBaseAdapter<UserBookNote> {

		public BookAdapter(AbsActivity activity, int layoutId) {
			super(activity, layoutId);
		}

		@Override
		public void handleItemClick(int position) {
			UserBookNote book = items.get(position);
			Intent intent = new Intent(MyBookNoteActivity.this, BookNoteDetailActivity.class);
			intent.putExtra("bookname", book.bookName);
			intent.putExtra("bookid", book.bookId);
			intent.putExtra("count", book.count);
			intent.putExtra("mType", types.get(position).name());
			startActivity(intent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(layoutId, null);
				((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.bookmark_quantity);
			}
			UserBookNote book = items.get(position);
			((TextView) view.findViewById(R.id.title)).setText(
					FileUtils.getFileName(book.bookName, false) + " (" + book.count + ")");
			return view;
		}
	}
}
