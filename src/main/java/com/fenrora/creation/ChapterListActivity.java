/*
 * Shows the chapter list of one book and marks the chapters the user has already read. onCreate
 * reads the book id and title from the intent, loads the read chapter ids from the local
 * ReadRecord table, builds the pull-to-refresh list with a loading overlay, and starts a fetch.
 * Every fetch, whether the first or one from a pull, goes through loadChapters. It sends the last
 * server time it received and replaces the adapter items only when the server reports a different
 * time. Both network callbacks stop the refresh indicator and hide the overlay if it is still
 * visible.
 */
package com.fenrora.creation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.creation.adapter.ReadChapterAdapter;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.database.CreationDbHelper;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ChapterListActivity extends AbsActivity implements PullRefreshListView.PullRefreshListener {
	/**
	 * Taken from the "BookId" extra, or 0 when the extra is absent; it is used in the request URL,
	 * the ReadRecord query and the adapter.
	 */
	public int bookId;
	public String bookTitle;
	private PullRefreshListView listView;
	private ReadChapterAdapter chapterAdapter;
	// server time of the last successful load, 0 before the first one
	public long lastGot = 0;
	/**
	 * Chapter ids found in ReadRecord for this book, read once in onCreate; the value is null when
	 * there are none, so no chapter gets marked as read.
	 */
	private int[] readChapterIds;
	private RelativeLayout loadingLayout;
	private AnimationDrawable loadingAnimation;
	private void loadChapters() {
		String url = "";
		// With lastGot at 0 the URL ends in "/chapters"; after a load that returned server_time
		// 1500 it ends in "/chapters?last_got=1500".
		if (lastGot == 0) {
			url = SynchroApi.writeBookUrl + bookId + "/chapters";
		} else {
			url = SynchroApi.writeBookUrl + bookId + "/chapters?last_got="
					+ lastGot;
		}
		HttpHelper.getJson(this, url,
				new HttpHelper.SuccessCallback() {
					@Override
					public void onSuccess(String result) {
						JsonParser parser = new JsonParser();
						JsonObject object = parser.parse(result).getAsJsonObject();
						JsonElement chaptersElement = object.get("chapters");
						JsonElement time = object.get("server_time");
						Gson gson = new Gson();
						ArrayList<ChapterBean> chapterBeans = gson.fromJson(
								chaptersElement.toString(), new TypeToken<ArrayList<ChapterBean>>() {
								}.getType());
						// Each fetched chapter is compared with every read id, so the work grows
						// as chapters times read ids; a match flags the bean as read before it
						// reaches the adapter.
						if (readChapterIds != null) {
							for (int i = 0; i < chapterBeans.size(); i++) {
								for (int j = 0; j < readChapterIds.length; j++) {
									if (chapterBeans.get(i).getId() == readChapterIds[j]) {
										chapterBeans.get(i).setReaded(true);
									}
								}
							}
						}
						long serverTime = gson.fromJson(time, long.class);
						chapterAdapter.setReadTime(serverTime);

						// An unchanged server time keeps both the current items and lastGot, and
						// only ends the pull.
						if (serverTime == lastGot) {
							listView.stopRefresh();
						} else {
							lastGot = serverTime;
							// An empty chapter list still advances lastGot but keeps the items
							// already shown.
							if (chapterBeans!=null
									&& chapterBeans.size()>0) {
								chapterAdapter.setItems(chapterBeans,true);
								chapterAdapter.notifyDataSetChanged();
							}
							listView.stopRefresh();
							if (loadingLayout.getVisibility() == View.VISIBLE) {
								hideLoading();
							}
						}
					}
				}, new HttpHelper.FailureCallback() {
					@Override
					public void onFailure(int statusCode) {
						listView.stopRefresh();
						if (loadingLayout.getVisibility() == View.VISIBLE) {
							hideLoading();
						}
						// Status 304 gets its own message; every other status shows the generic
						// load-failure text.
						if (statusCode == 304) {
							ToastHelper.show(ChapterListActivity.this, "作者这家伙又偷懒了~");
						}else {
							ToastHelper.show(ChapterListActivity.this, "内容加载失败，请重新尝试");
						}
					}
				});
	}
	private void showLoading(){
		// loadingLayout and loadingAnimation are assigned only here. hideLoading and both callbacks rely on this
		// having run first.
		loadingLayout = (RelativeLayout)findViewById(R.id.pullrefresh_loading);
		loadingLayout.setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) findViewById(R.id.loading_drawable);
		ThemeManager.setBackgroundBgColor(loadingLayout);
		loadingAnimation =(AnimationDrawable) imageView.getDrawable();
		loadingAnimation.start();
	}
	private void hideLoading(){
		loadingAnimation.stop();
		loadingLayout.setVisibility(View.GONE);
	}
	/**
	 * Returns the chapter_id of each ReadRecord row for bookId, in cursor order, or null rather
	 * than an empty array when no row matches.
	 */
	protected int[] loadReadChapterIds() {
		int[] chapterIds = null;
		CreationDbHelper dbHelper = new CreationDbHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from ReadRecord where book_id=?",
				new String[] { bookId + "" });
		int count = cursor.getCount();
		if (count > 0) {
			chapterIds = new int[count];
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				int id = cursor.getInt(cursor.getColumnIndex("chapter_id"));
				chapterIds[i] = id;
				cursor.moveToNext();
			}
		}
		// The helper is created on each call, so the cursor, the database and the helper are all
		// closed before returning.
		cursor.close();
		db.close();
		dbHelper.close();

		return chapterIds;
	}

	@Override
	protected void loadView() {
		setContentView(R.layout.pullrefresh_listview_single);
		setTitle("章节列表");
		listView = (PullRefreshListView) findViewById(R.id.pullrefresh_listview);
		listView.setPullRefreshEnable(true);
		// Load-more is off, which is why onLoadMore does nothing; only pull-to-refresh triggers
		// loadChapters.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshListViewListener(this);
		setViewColor();

		chapterAdapter = new ReadChapterAdapter(this,
				R.layout.creation_manage_item, bookId, bookTitle);
		chapterAdapter.bindList(listView);
		// This runs before onCreate calls loadChapters, so the overlay fields exist when a
		// callback fires.
		showLoading();
	}

	@Override
	public void onRefresh() {
		loadChapters();
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookId = getIntent().getIntExtra("BookId", 0);
		// bookId must already be set here, because both the query and the adapter built in
		// loadView use it.
		readChapterIds = loadReadChapterIds();
		bookTitle = getIntent().getStringExtra("BookTitle");
		loadView();

		loadChapters();
	}

	@Override
	public void setViewColor() {
		ThemeManager.applyDivider(listView, this);
		ThemeManager.applyListSelector(listView);
	}

}
