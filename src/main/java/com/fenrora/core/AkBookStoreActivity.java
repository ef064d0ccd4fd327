/*
 * Bookstore screen with four tabs in a ViewPager, a radio-button title row and a sliding triangle
 * under the selected title. initViews registers a global AkBookStore listener that saves chosen
 * books to reading history and opens them in AikanReaderActivity, and onDestroy clears it.
 * onCreate calls loadView, which sets the layout, runs initViews, then fills titleButtons and
 * queues the first triangle move. Taps on titles and page swipes both end with the matching button
 * checked, and swipes also move the triangle.
 */
package com.fenrora.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.tormedex.sdk.AkBookInfo;
import cn.tormedex.sdk.AkBookStore;
import cn.tormedex.sdk.AkListenerBookStore;

import com.fenrora.AnyviewApp;
import com.fenrora.R;
import com.fenrora.api.BaseConstants;
import com.fenrora.api.FormatType;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.Book;
import com.fenrora.api.network.BookOpener;
import com.fenrora.data.HistoryManager;
import com.fenrora.mine.BookSyncTask;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.res.ThemeManager;
import com.dravirio.log.AppLog;

public class AkBookStoreActivity extends AbsActivity{

	private ViewPager viewPager;
	private RadioGroup titleGroup;
	private View selectedTriangle;
	private RadioButton[] titleButtons;
	/**
	 * X offset the triangle currently rests at, used as the start of the next animation.
	 */
	private int triangleOffset = 0;

	private void initViews(){
		AkBookStore.setListenerStore(new AkListenerBookStore() {
			
			@Override
			public void onSetBook(int action, AkBookInfo bookinfo) {
				// action is a bit set. Bit 1 saves the book to history, and bit 2 opens it in the
				// reader. When both are set, history is saved first.
				if((action&1) != 0) {
					// Same bookId+".aikan" form the reader uses for its book path and chapter list
					// key.
					String path = bookinfo.bookId+".aikan";
					AppLog.logVerbose("AbsActivity", "bookid:"+bookinfo.bookId);
					ReaderHistoryBean readerHistory = HistoryManager.getRecordByPath(AkBookStoreActivity.this, path);
					// Only a book with no existing record gets a new one and starts a
					// BookSyncTask.
					if(readerHistory == null){
						readerHistory = new ReaderHistoryBean(path, 100* 1024, BaseConstants.ENCODE_UTF8);
						readerHistory.setBookName(bookinfo.bookName);
						readerHistory.tempId = "kuaikan:"+bookinfo.bookId;
						new BookSyncTask(readerHistory).start();
					}
					// A failed save is caught so the open step below still runs.
					try{
						HistoryManager.saveRecord(AkBookStoreActivity.this, readerHistory);
					}catch(Exception e ){
						e.printStackTrace();
					}
				}
				
				if(( action & 2 ) !=0 ){
					String path = bookinfo.bookId+".aikan";
					((AnyviewApp)AkBookStoreActivity.this.getApplication()).setCurrentBook(new Book(FormatType.KUAIKAN, path, bookinfo.bookName, true));
					// The "bookinfo" extra is what AikanReaderActivity.onCreate reads; no
					// "lastposition" is sent, so it starts at 0.
					Intent intent = new Intent(AkBookStoreActivity.this,AikanReaderActivity.class);
					intent.putExtra("bookinfo",bookinfo);
					startActivity(intent);
					BookOpener.cacheCover(AkBookStoreActivity.this, bookinfo);
				}
			}
			
			@Override
			public int getBookStatus(String bookid) {
				// Reports status 0 for every book id.
				return 0;
			}
		});
		// 这个参数跟缓存有关系
		viewPager = (ViewPager) this.findViewById(R.id.book_store_pager);
		// With four pages, keeping 3 on each side of the current page keeps every page alive.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(new BookStorePagerAdapter(getSupportFragmentManager()));

		titleGroup = (RadioGroup) this.findViewById(R.id.rg_book_store_title);
		ThemeManager.setBackgroundPrimary(titleGroup);

		// Index in this array equals the pager page, which onPageSelected relies on.
		final RadioButton[] buttons = {
				(RadioButton) this.findViewById(R.id.rb_futured),
				(RadioButton) this.findViewById(R.id.rb_top),
				(RadioButton) this.findViewById(R.id.rb_classify),
				(RadioButton) this.findViewById(R.id.rb_search) };
		titleGroup.check(R.id.rb_futured);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rb_futured:
					// Jumps without a scroll animation and checks the button explicitly.
					viewPager.setCurrentItem(0, false);
					titleGroup.check(R.id.rb_futured);
					break;
				case R.id.rb_top:
					viewPager.setCurrentItem(1, false);
					titleGroup.check(R.id.rb_top);
					break;
				case R.id.rb_classify:
					viewPager.setCurrentItem(2, false);
					titleGroup.check(R.id.rb_classify);
					break;
				case R.id.rb_search:
					viewPager.setCurrentItem(3, false);
					titleGroup.check(R.id.rb_search);
					break;
				}
			}
		};
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setOnClickListener(listener);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the title row and triangle in step when the page changes by swiping.
				titleGroup.check(buttons[position].getId());
				moveTriangleTo(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void moveTriangleTo(int position ) {//移动三角位置
		// Centres the triangle under the button: left 200, width 180, triangle 20 gives 200 + (180
		// - 20) / 2 = 280.
		int dstOffset = titleButtons[position].getLeft() + (titleButtons[position].getWidth() - selectedTriangle.getWidth()) / 2 ;
		TranslateAnimation anim = new TranslateAnimation(triangleOffset,dstOffset, 0, 0);
		anim.setDuration(200);
		// fillAfter keeps the triangle at the end point; triangleOffset then records it for the
		// next move.
		anim.setFillAfter(true);
		selectedTriangle.startAnimation(anim);
		triangleOffset = dstOffset;
	}

	@Override
	public void setViewColor() {

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.loadView();
	}

	protected void onPause() {
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Drops the global listener so the store no longer calls back into this finished activity.
		AkBookStore.setListenerStore(null);
		super.onDestroy();
	}
	
    @Override
    protected void loadView(){
    	this.setShowTitleShadow(false);
    	setContentView(R.layout.home_book_store);
    	setTitle("书城");
    	this.initViews();
    	((RelativeLayout) findViewById(R.id.rl_triangle_layout)).setVisibility(View.VISIBLE);
		findViewById(R.id.filler_view_left).setVisibility(View.GONE);
		findViewById(R.id.filler_view_right).setVisibility(View.GONE);

		titleButtons = new RadioButton[] {
				(RadioButton) this.findViewById(R.id.rb_futured),
				(RadioButton) this.findViewById(R.id.rb_top),
				(RadioButton) this.findViewById(R.id.rb_classify),
				(RadioButton) this.findViewById(R.id.rb_search) };
		selectedTriangle = findViewById(R.id.selected_triangle);
		// Queued on the view so it runs once layout has given the buttons positions and widths.
		selectedTriangle.post(new Runnable() {
			public void run() {
				moveTriangleTo(0);
			}
		});
    }

}
