/*
 * Shows the chapter list of one book, passed in the Production extra, with an add-chapter header
 * and a top-bar action that opens the book's edit screen. onCreate reads the book and bookId,
 * loadView builds the list and shows the loading overlay, then loadChapters fills it. loadChapters
 * fetches chapters from the server, sorts them by order value descending and puts local Chapter
 * rows for the same book in front. Child screens report back by result code: 101 reloads, 102
 * replaces the held book, 204 closes this screen, and each sets result 100.
 */
package com.fenrora.creation;

import android.content.Intent;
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
import com.fenrora.creation.adapter.ChapterAdapter;
import com.fenrora.creation.bean.BookBean;
import com.fenrora.creation.bean.ChapterBean;
import com.fenrora.creation.database.CreationDbHelper;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.v1.view.ToastHelper;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ManageProductionActivity extends AbsActivity {
	
	// 作品
	private BookBean book;

	// 作品ID
	private int bookId;
	
	// ListView
	private PullRefreshListView listView;
	
	// 适配器
	private ChapterAdapter chapterAdapter;
	
	// Loading布局
	private RelativeLayout loadingLayout;
	
	// Loading动画
	private AnimationDrawable loadingAnimation;
	
	// 添加章节按钮
	private View addButton;
	
	/**
	 * 获取所有该作品的文章
	 */
	private void loadChapters() {
		// The URL is writeBookUrl followed by the id and /chapters; for example, id 42 gives
		// writeBookUrl + "42/chapters".
		HttpHelper.getJson(this, SynchroApi.writeBookUrl + bookId + "/chapters", new HttpHelper.SuccessCallback() {
			
			@Override
			public void onSuccess(String responseContent) {
				JsonParser parser = new JsonParser();
				// 将json转换为JsonElement对象
				JsonElement json = parser.parse(responseContent);
				
				// 解析json数据，获取json对象
				JsonObject jo = json.getAsJsonObject();
				JsonElement chaptersObj = jo.get("chapters");
				
				Gson gson = new Gson();
				
				//把json转换为列表
				ArrayList<ChapterBean> chapters = gson.fromJson(chaptersObj.toString(), new TypeToken<ArrayList<ChapterBean>>(){}.getType());
				// Descending order: for order values 3 and 5, compare returns 5 - 3 = 2, so the
				// chapter with 5 is placed first.
				Collections.sort(chapters, new Comparator() {
					
					@Override
					public int compare(Object lhs, Object rhs) {
						// 按order_value降序比较
						return  compareByOrderValueDesc((ChapterBean) lhs, (ChapterBean) rhs);
					}
					
					public int compareByOrderValueDesc(ChapterBean a, ChapterBean b) {
						return b.getOrderValue() - a.getOrderValue();
					}
				});
				//把数据库中关于此作品的章节查询出来，并加到从网络上获取的章节的前面，得到新的完整的该作品的章节列表
				CreationDbHelper dbHelper = new CreationDbHelper(ManageProductionActivity.this);
				// Rows for this book_id are read only after the network list arrives, with bookId
				// passed as a bound argument.
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				String[] selectionArgs = new String[]{bookId + ""};
				Cursor cursor = db.rawQuery("select * from " + "Chapter" + " where " + "book_id" + "=?", selectionArgs);
				ArrayList<ChapterBean> chaptersFromDb = new ArrayList<>();
				//从最后一行往前读取，使最新的章节排在最上面
				for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor.moveToPrevious()) {
					ChapterBean chapter = new ChapterBean();
					chapter.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
					chapter.setBelongBookId(cursor.getInt(cursor.getColumnIndex("book_id")));
					chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					chapter.setContent(cursor.getString(cursor.getColumnIndex("content")));
					chaptersFromDb.add(chapter);
				}
				
				// The cursor, database and helper are closed before merging; only the in-memory
				// chaptersFromDb is used afterwards.
				cursor.close();
				db.close();
				dbHelper.close();
				//关闭数据之后开始做添加动作
				chapters.addAll(0, chaptersFromDb);
				
				// An empty combined list leaves the adapter's current items unchanged.
				if(chapters != null && chapters.size() > 0) {
					chapterAdapter.setItems(chapters, true);
					chapterAdapter.notifyDataSetChanged();
				}
				
				//隐藏进度条
				if (loadingLayout.getVisibility() == View.VISIBLE) {
					// The visibility check lets later calls, such as the reload after result 101,
					// skip hideLoading once the overlay is gone.
					hideLoading();
				}
			
			
			}
		}, new HttpHelper.FailureCallback() {
			
			@Override
			public void onFailure(int statusCode) {
				//隐藏进度条
				if (loadingLayout.getVisibility() == View.VISIBLE) {
					hideLoading();
				}
				ToastHelper.show(ManageProductionActivity.this, "内容加载失败，请重新尝试");
			}
		});
	}

	/**
	 * 显示Loading
	 */
	private void showLoading() {
		loadingLayout = (RelativeLayout) findViewById(R.id.pullrefresh_loading);
		// 显示
		loadingLayout.setVisibility(View.VISIBLE);
		
		// 加载动画
		ImageView icon = (ImageView) findViewById(R.id.loading_drawable);

		// 根据主题设置动画背景
		ThemeManager.setBackgroundBgColor(loadingLayout);

		loadingAnimation = (AnimationDrawable) icon.getDrawable();
		loadingAnimation.start();
	}
	
	/**
	 * 隐藏正在加载的显示
	 * 
	 */
	private void hideLoading() {
		// 停止动画
		loadingAnimation.stop();
		
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	protected void loadView() {
		// Uses the shared pull-to-refresh layout with refresh and load-more both off, since the
		// whole chapter list arrives in one request.
		setContentView(R.layout.pullrefresh_listview_single);
		setTitle("作品详情");
		setThreeTopBarTitle("作品管理");
		
		
		listView =  (PullRefreshListView) findViewById(R.id.pullrefresh_listview);
		// 禁止下拉更新
		listView.setPullRefreshEnable(false);
		
		listView.setPullLoadEnable(false);
		
		//隐藏
		listView.hideFooter();
		
		// setViewColor adds the add-chapter header before the adapter is bound; the overlay is
		// shown last and stays until loadChapters ends.
		setViewColor();
		
		// 初始化适配器
		chapterAdapter = new ChapterAdapter(this, R.layout.creation_manage_item, bookId);
		
		// 绑定适配器
		chapterAdapter.bindList(listView);
		
		// 显示加载中
		showLoading();
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches test resultCode only, not requestCode, and each path sets result 100 for the
		// calling screen.
		if ( 101 == resultCode) {
			loadChapters();
			setResult(100);
		} else if ( 102 == resultCode) {
			// A Book extra replaces the held book, which the next top-bar click passes to
			// ProductionActivity.
			BookBean book = data.getParcelableExtra("Book");
			if (book != null) {
				this.book = book;
			}
			setResult(100);
		} else if ( 204 == resultCode) {
			setResult(100);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// 接收传递的book对象
		book = intent.getParcelableExtra("Production");
		
		//获取id
		bookId = book.getId();
		
		AppLog.logDebug("mmm", "" + bookId);
		
		// loadView runs after bookId is read because it needs it, and loadChapters follows so its
		// callbacks hide the overlay loadView shows.
		loadView();
		
		loadChapters();
		
		
	}
	
	/**
	 *  点击头部右上角
	 */
	@Override
	protected void onTopThreeBarClick(View v) {
		super.onTopThreeBarClick(v);
		Intent intent = new Intent(ManageProductionActivity.this, ProductionActivity.class);
		intent.putExtra("Production", book);
		intent.putExtra("isNewProduction", false);
		startActivityForResult(intent, 102);
	}

	@Override
	public void setViewColor() {
		// A click on the header opens AddChapterActivity with this bookId; a result code of 101
		// then makes onActivityResult reload the chapters.
		addButton = getLayoutInflater().inflate(R.layout.creation_manage_addbtn, null);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManageProductionActivity.this, AddChapterActivity.class);
				intent.putExtra("BookId", bookId);
				startActivityForResult(intent, 101);
			}
		});
		
		listView.addHeaderView(addButton);
		
		// 根据主题设置背景色
		ThemeManager.setBackgroundBgColor(listView);
		ThemeManager.applyDivider(listView, this);
		ThemeManager.applyListSelector(listView);
		
		ThemeManager.applyItemBackground(this, addButton);
		
	}	
	
}
