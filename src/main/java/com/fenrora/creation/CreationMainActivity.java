/*
 * Hosts three pull-to-refresh book lists in a ViewPager, at positions 0 (关注), 1 (推荐) and 2 (最新).
 * Each list has its own page view and BookListAdapter, all built in loadView. onRefresh and
 * onLoadMore pick the list from the pager's current item and post loadFirstPage or loadPage. Those
 * methods fetch JSON holding a books array and a has_more flag through HttpHelper, then fill the
 * adapter. Each list keeps its own next-page counter: a successful loadFirstPage resets it to 2,
 * onLoadMore advances it, and a failed loadPage puts it back. The care page also has an empty
 * hint, shared through the emptyView field, that switches between a login prompt and an add-follow
 * prompt.
 */
package com.fenrora.creation;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.creation.adapter.BookListAdapter;
import com.fenrora.creation.bean.BookBean;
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

/**
 * "原创"主界面，包含"关注"、"推荐"、"最新"三个标签页
 */

public class CreationMainActivity extends AbsActivity implements ViewPager.OnPageChangeListener, PullRefreshListView.PullRefreshListener {
	
	private ViewPager viewPager;
	
	// 三种标签栏线
	private final View[] tabLines = new View[3];
	
	// 三种标签栏标题
	private final TextView[] tabTitles = new TextView[3];
	
	// 标签总数
	private final static int TAB_COUNT = 3;
	
	// 当前标签
	private int currentTab;
	
	// "推荐"的页面
	private View hotPageView;
	
	// "最新"的页面
	private View newestPageView;
	
	// "关注"的页面
	private View carePageView;
	
	// 空View
	private RelativeLayout emptyView;
	
	// 数组存放三种标签对应的ListView
	private PullRefreshListView[] pageLists;
	
	// "推荐"对应的listView
	private PullRefreshListView hotList;
	
	// "最新"对应的ListView
	private PullRefreshListView newestList;
	
	// "关注"对应的ListView
	private PullRefreshListView careList;
	
	// ListView对应的适配器
	private BookListAdapter hotAdapter;
	private BookListAdapter newestAdapter;
	private BookListAdapter careAdapter;
	
	// 进度条布局
	private RelativeLayout loadingLayout;
	
	// 进度条动画
	private AnimationDrawable loadingAnimation;
	
	// "推荐"列表分页
	private int hotPage =2;   //初始化为2，因为首次加载的是第一页，加载更多从第二页开始
	
	// "最新"列表分页
	private int newestPage = 2;
	
	// "关注"列表分页
	private int carePage = 2;
	
	/**
	 * 高亮选中标签的文字
	 * @param index 选中标签的索引
	 */
	private void highlightTab(final int index) {
		// Only the title at index gets the accent colour; every other title, including a
		// previously selected one, is reset to the dark colour on each call.
		for(int i=0; i< tabTitles.length; i++) {
			if(index == i) {
				ThemeManager.setAccentText(tabTitles[i]);
			} else {
				ThemeManager.setDarkText(tabTitles[i]);
			}
		}
	}
	
	/**
	 * 显示进度条
	 */
	private void showLoading(View layout) {
		// Looks up the overlay inside the given page and stores it and its animation in the shared
		// loadingLayout and loadingAnimation fields, so each call replaces what the last call
		// stored.
		loadingLayout = (RelativeLayout) layout.findViewById(R.id.pullrefresh_loading);
		loadingLayout.setVisibility(View.VISIBLE);
		
		ImageView icon = (ImageView) layout.findViewById(R.id.loading_drawable);

		ThemeManager.setBackgroundBgColor(loadingLayout);

		loadingAnimation = (AnimationDrawable) icon.getDrawable();
		loadingAnimation.start();
	}
	
	/**
	 * 加载首页列表数据
	 */
	private void loadFirstPage(final PullRefreshListView listView, final BookListAdapter adapter, final String sort) {
		// The care list is fetched with no page parameter; other sorts ask for page 1, e.g. sort
		// "hot" gives writeBooksUrl + "?sort=hot&p=1".
		String url = "care".equals(sort) ? SynchroApi.starredBooksUrl : SynchroApi.writeBooksUrl + "?sort=" + sort + "&p=1";
		// Selects the page whose overlay is hidden when the request ends: hot and newest map to
		// their own pages, and any other sort, care included, maps to the care page.
		final View pageView = "hot".equals(sort) ? hotPageView : "newest".equals(sort) ? newestPageView : carePageView;
		HttpHelper.getJson(this, url, new HttpHelper.SuccessCallback() {
			
			@Override
			public void onSuccess(String responseContent) {
				JsonParser parser = new JsonParser();
				// 将json转换为JsonElement对象
				JsonElement json = parser.parse(responseContent);
				
				// 解析json数据，获取json对象
				JsonObject jo = json.getAsJsonObject();
				// books holds the item array; has_more decides whether load-more stays enabled on
				// this list.
				JsonElement booksElement = jo.get("books");
				JsonElement hasMore = jo.get("has_more");
				
				Gson gson = new Gson();
				
				ArrayList<BookBean> books = gson.fromJson(booksElement.toString(), new TypeToken<ArrayList<BookBean>>(){}.getType());
				boolean canLoadMore = gson.fromJson(hasMore, boolean.class);
				
				//是否还可加载更多
				listView.setPullLoadEnable(canLoadMore);
				
				// A non-empty result replaces the adapter's items and an empty one clears them, so
				// a refresh never keeps stale books; only the care list also switches its empty
				// hint.
				if(books != null && books.size() > 0) {
					//关注界面隐藏空界面
					if("care".equals(sort)) {
						hideEmptyViewOnLoad();
					}
					adapter.setItems(books, true);
					adapter.notifyDataSetChanged();
				} else {
					if ("care".equals(sort)) {
						showEmptyShelfView();
					}
					adapter.clearItems();
					adapter.notifyDataSetChanged();
				}
				
				//隐藏进度条
				hidePageLoading(pageView);
				
				// Page 1 has just been loaded, so the next load-more for this sort asks for page
				// 2, however many pages were loaded before the refresh.
				if("hot".equals(sort)) {
					hotPage = 2;
				}
				if("newest".equals(sort)) {
					newestPage = 2;
				}
				if("care".equals(sort)) {
					carePage = 2;
				}
				
				// 隐藏下拉更新
				listView.stopRefresh();
			
			}
		}, new HttpHelper.FailureCallback() {
			
			// On failure the adapter keeps its current items; only the overlay and the refresh
			// header are cleared, so the user can pull again.
			@Override
			public void onFailure(int statusCode) {
				//隐藏进度条
				hidePageLoading(pageView);
				// 隐藏下拉更新
				listView.stopRefresh();
			}
		});
		
	}
	
	/**
	 * 加载之后几页数据
	 */
	private void loadPage(final PullRefreshListView listView, final BookListAdapter adapter, final String sort, final int page) {
		// Example: care with page 3 asks starredBooksUrl + "?p=3"; newest with page 3 asks
		// writeBooksUrl + "?sort=newest&p=3".
		String url = "care".equals(sort) ? SynchroApi.starredBooksUrl + "?p="+ page : SynchroApi.writeBooksUrl + "?sort=" + sort + "&p=" + page;
		HttpHelper.getJson(this, url, new HttpHelper.SuccessCallback() {
			
			@Override
			public void onSuccess(String responseContent) {
				JsonParser parser = new JsonParser();
				// 将json转换为JsonElement对象
				JsonElement json = parser.parse(responseContent);
				
				// 解析json数据，获取json对象
				JsonObject jo = json.getAsJsonObject();
				JsonElement booksElement = jo.get("books");
				JsonElement hasMore = jo.get("has_more");
				
				Gson gson = new Gson();
				
				ArrayList<BookBean> books = gson.fromJson(booksElement.toString(), new TypeToken<ArrayList<BookBean>>(){}.getType());
				boolean canLoadMore = gson.fromJson(hasMore, boolean.class);
				
				//是否还可加载更多
				listView.setPullLoadEnable(canLoadMore);
				
				// New books are appended after the existing ones; an empty page adds nothing, but
				// has_more has already been applied and can turn load-more off.
				if(books != null && books.size() > 0) {
					adapter.addItems(books);
					adapter.notifyDataSetChanged();
				}

				// 隐藏加载更多
				listView.stopLoadMore();
			}
		}, new HttpHelper.FailureCallback() {
			
			@Override
			public void onFailure(int statusCode) {
				// 失败的页下次重新加载
				if("hot".equals(sort)) {
					// Example: with hotPage at 2, onLoadMore requests page 2 and hotPage becomes
					// 3; if that request fails, hotPage is set back to 2, so the next load-more
					// retries page 2.
					hotPage = page;
				}
				if("newest".equals(sort)) {
					newestPage = page;
				}
				if("care".equals(sort)) {
					carePage = page;
				}
				// 隐藏加载更多
				listView.stopLoadMore();
			}
		});
	}
	
	/**
	 * 显示"去登陆"的空提示
	 * 
	 */
	private void showLoginEmptyView() {
		// Stores the care page's empty container in the shared emptyView field, which
		// hideEmptyView, hideEmptyViewOnLoad and onPageSelected read later.
		emptyView = (RelativeLayout) carePageView.findViewById(R.id.emptyView);
		emptyView.setVisibility(View.VISIBLE);
		ImageView iconImageView = (ImageView) carePageView.findViewById(R.id.iv_empty_icon);
		iconImageView.setImageResource(R.drawable.empty_login);
		ThemeManager.applyImageFilter(iconImageView);
		TextView descTextView = (TextView) carePageView.findViewById(R.id.tv_empty_text);
		TextView button1TextView = (TextView) carePageView.findViewById(R.id.tv_button1);

		// Text, colour and visibility are set on every call because showEmptyShelfView reuses the
		// same container and hides this button.
		button1TextView.setText("去登录");
		button1TextView.setBackgroundColor(ThemeManager.primaryColor);
		
		if (button1TextView.getVisibility() != View.VISIBLE) {
			button1TextView.setVisibility(View.VISIBLE);
		}

		descTextView.setText("您还未登录");
		if (button1TextView.getVisibility() != View.VISIBLE) {
			button1TextView.setVisibility(View.VISIBLE);
		}
		// Each call attaches a new listener that replaces the previous one; a click calls
		// requsetLogin.
		button1TextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requsetLogin();
			}
		});
		
	}
	
	/**
	 * 显示"添加关注"的空提示
	 * 
	 */
	private void showEmptyShelfView() {
		// The icon and text change, and the button set up by showLoginEmptyView is hidden.
		emptyView = (RelativeLayout) carePageView.findViewById(R.id.emptyView);
		emptyView.setVisibility(View.VISIBLE);
		ImageView iconImageView = (ImageView) carePageView.findViewById(R.id.iv_empty_icon);
		iconImageView.setImageResource(R.drawable.empty_shelf);
		ThemeManager.applyImageFilter(iconImageView);
		TextView descTextView = (TextView) carePageView.findViewById(R.id.tv_empty_text);
		descTextView.setText("快添加关注，收藏你喜爱的作品吧");
		TextView button1TextView = (TextView) carePageView.findViewById(R.id.tv_button1);
		button1TextView.setVisibility(View.GONE);
	}
	
	/**
	 * 隐藏进度条
	 */
	private void hideLoading() {
		loadingAnimation.stop();
		loadingLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 隐藏指定页面的进度条
	 */
	private void hidePageLoading(View layout) {
		// Looks up the overlay within the given page instead of using loadingLayout, so hiding
		// works even after another page's showLoading has replaced the shared fields; an overlay
		// that is already hidden is left alone.
		View pageLoading = layout.findViewById(R.id.pullrefresh_loading);
		if (pageLoading.getVisibility() == View.VISIBLE) {
			((AnimationDrawable) ((ImageView) layout.findViewById(R.id.loading_drawable)).getDrawable()).stop();
			pageLoading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 隐藏空View
	 */
	public void hideEmptyView() {
		// Does nothing until showLoginEmptyView or showEmptyShelfView has stored emptyView, or
		// when the hint is already hidden.
		if(emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
			emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 当加载数据时候隐藏空View
	 */
	public void hideEmptyViewOnLoad() {
		// Same check as hideEmptyView; loadFirstPage and onPageSelected call this one when care
		// data arrives or a care reload starts.
		if(emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
			emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 创建视图
	 */
	@Override
	protected void loadView() {
		// The view lookups below come from creation_main_activity, so they must follow
		// setContentView.
		super.loadView();
		setContentView(R.layout.creation_main_activity);
		
		// 设置标题
		setTitle("原创");
		setThreeTopBarTitle("我的作品");
		
		// The pager reports page changes to this activity, so onPageSelected drives the tab line
		// and the first load of each page. An offscreen limit of 2 keeps all three pages alive
		// while swiping.
		viewPager = (ViewPager) findViewById(R.id.creation_content);
		
		// 获取三种标签对应的线
		tabLines[0] = findViewById(R.id.label_one_line);
		tabLines[1] = findViewById(R.id.label_two_line);
		tabLines[2] = findViewById(R.id.label_three_line);
	
		// 页适配器
		PageAdapter adapter = new PageAdapter(TAB_COUNT);
		
		//设置页面改变监听器
		viewPager.setOnPageChangeListener(this);
		
		//设置预加载页面
		viewPager.setOffscreenPageLimit(2);
		
		// 把适配器添加给ViewPager
		viewPager.setAdapter(adapter);
		
		// 第一个标签
		TextView labelOne = (TextView) findViewById(R.id.title_bar_label_one);
		labelOne.setText("关注");
		labelOne.setOnClickListener(this);
		
		// 第二个标签
		TextView labelTwo = (TextView) findViewById(R.id.title_bar_label_two);
		labelTwo.setText("推荐");
		labelTwo.setOnClickListener(this);
		
		// 第三个标签
		TextView labelThree = (TextView) findViewById(R.id.title_bar_label_three);
		labelThree.setOnClickListener(this);
		labelThree.setText("最新");
		
		// tabTitles is filled in pager order, which highlightTab and setTabLine index by position.
		tabTitles[0] = labelOne;
		tabTitles[1] = labelTwo;
		tabTitles[2] = labelThree;
		
		pageLists = new PullRefreshListView[3];

		LayoutInflater inflater = getLayoutInflater();
		
		// "关注"页面添加到适配器
		carePageView = inflater.inflate(R.layout.pullrefresh_listview_single, null);
		// The order of the addPage calls fixes the pager positions: care page 0, hot 1, newest 2.
		// onRefresh, onLoadMore and onPageSelected depend on this order.
		careList = (PullRefreshListView) carePageView.findViewById(R.id.pullrefresh_listview);
		pageLists[2] = careList;
		careList.setSelector(R.drawable.list_selector_white);
		// Refresh is on and load-more is off until loadFirstPage reads has_more from the server.
		careList.setDividerHeight(10);
		// 允许下拉更新
		careList.setPullRefreshEnable(true);
		// 禁止加载更多
		careList.setPullLoadEnable(false);
		// 设置刷新监听器
		careList.setPullRefreshListViewListener(this);
		// 停止刷新状态
		careList.stopRefresh();
		// 初始化适配器
		careAdapter = new BookListAdapter(this, R.layout.creation_info_item);
		// 绑定适配器
		careAdapter.bindList(careList);
		// 添加到页面
		adapter.addPage(carePageView);
		
		// "推荐"页面添加到适配器
		hotPageView = inflater.inflate(R.layout.pullrefresh_listview_single, null);
		hotList = (PullRefreshListView) hotPageView.findViewById(R.id.pullrefresh_listview);
		pageLists[0] = hotList;
		hotList.setSelector(R.drawable.list_selector_white);
		// 允许下拉更新
		hotList.setPullRefreshEnable(true);
		// 禁止加载更多
		hotList.setPullLoadEnable(false);
		// 设置刷新监听器
		hotList.setPullRefreshListViewListener(this);
		hotList.setDividerHeight(10);
		// 停止刷新状态
		hotList.stopRefresh();
		// 初始化适配器
		hotAdapter = new BookListAdapter(this, R.layout.creation_info_item);
		// 绑定适配器
		hotAdapter.bindList(hotList);
		// 添加到页面
		adapter.addPage(hotPageView);

		// "最新"页面添加到适配器
		newestPageView = inflater.inflate(R.layout.pullrefresh_listview_single, null);
		
		newestList = (PullRefreshListView) newestPageView.findViewById(R.id.pullrefresh_listview);
		pageLists[1] = newestList;
		newestList.setSelector(R.drawable.list_selector_white);
		newestList.setDividerHeight(10);
		// 允许下拉更新
		newestList.setPullRefreshEnable(true);
		// 禁止加载更多
		newestList.setPullLoadEnable(false);
		// 设置刷新监听器
		newestList.setPullRefreshListViewListener(this);
		// 停止刷新状态
		newestList.stopRefresh();
		// 初始化适配器
		newestAdapter = new BookListAdapter(this, R.layout.creation_info_item);
		// 绑定适配器
		newestAdapter.bindList(newestList);
		// 添加到页面
		adapter.addPage(newestPageView);
		
		// The pager is notified once, after all three pages are added.
		adapter.notifyDataSetChanged();
		
		// 默认显示第0页
	    viewPager.setCurrentItem(0);

	    // 显示当前第0页的标签线
	    setTabLine(0);

	    
	}

	/**
	 * 下拉刷新操作
	 */
	@Override
	public void onRefresh() {
		// 当前页面的索引
		int currentIndex = viewPager.getCurrentItem();
		// The pager position picks the list to refresh, and the load is posted to mHandler instead
		// of running inside the list's callback.
		if (currentIndex == 1) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					loadFirstPage(hotList, hotAdapter, "hot");   //推荐下拉刷新
				}
			});
		} else if (currentIndex == 2) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					loadFirstPage(newestList, newestAdapter, "newest");  //最新下拉刷新
				}
			});
		} else if(currentIndex == 0){
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					loadFirstPage(careList, careAdapter, "care");   //关注下拉刷新
				}
			});
		}
		
	}

	/**
	 * 加载更多操作
	 */
	@Override
	public void onLoadMore() {
		// 当前页面的索引
		int currentIndex = viewPager.getCurrentItem();
		// Uses the same position mapping as onRefresh: 1 is hot, 2 is newest and 0 is care.
		if (currentIndex == 1) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					loadPage(hotList, hotAdapter, "hot", hotPage);   //"推荐"加载更多
					// The counter advances as soon as the request is issued and is set back to
					// the failed page if it fails.
					hotPage++;
				}
			});
		} else if (currentIndex == 2) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					loadPage(newestList, newestAdapter, "newest", newestPage);   //"最新"加载更多
					newestPage++;
				}
			});
		} else if (currentIndex == 0) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					loadPage(careList, careAdapter, "care", carePage);   //"关注"加载更多
					carePage++;
				}
			});
		}
		
	}
	
	/**
	 * 登录成功返回后，重新加载关注列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 10 with RESULT_OK reloads. Pull-to-refresh, which onCreate turned off
		// when it showed the login hint, is turned back on before the care list loads.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10:
				hideEmptyView();
				careList.setPullRefreshEnable(true);
				loadFirstPage(careList, careAdapter, "care");
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 创建窗体时加载视图，未登录时显示登录提示，否则加载关注列表
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// loadView must run first because it creates careList, careAdapter and carePageView, which
		// are used below.
		loadView();
		
		// When tryLoadSession returns true, the login hint is shown and care refresh is disabled;
		// otherwise the care list loads with its overlay. Hot and newest load only when first
		// selected in onPageSelected.
		if (SynchroApi.tryLoadSession()) {
			showLoginEmptyView();
			//禁止下拉刷新
			careList.setPullRefreshEnable(false);
		} else {
			showLoading(carePageView);
		    loadFirstPage(careList, careAdapter, "care");    //默认加载关注界面
		}
		
		// setViewColor highlights the first tab, which matches the care page shown at start.
		setViewColor();
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * 当界面改变的时候显示当前界面对应的标签线，判断当前界面的数据是否为空，若为空则重新加载
	 */
	@Override
	public void onPageSelected(int position) {
		// setTabLine runs before currentTab is updated, so it can still hide the line of the
		// previously selected tab.
		setTabLine(position);
		currentTab = position;
		if (viewPager.getCurrentItem() == 1) {
			// Hot and newest load only while their adapter is empty, so swiping back keeps loaded
			// items; showLoading shows the overlay until loadFirstPage's callbacks hide it.
			if(hotAdapter.isEmpty()) {
				loadFirstPage(hotList, hotAdapter, "hot");    //推荐界面若为空的时候则重新加载
				showLoading(hotPageView);
			}
		} else if (viewPager.getCurrentItem() == 2) {
			if(newestAdapter.isEmpty()) {
				loadFirstPage(newestList, newestAdapter, "newest");    //最新界面若为空的时候则重新加载
				showLoading(newestPageView);
			}
		} else if (viewPager.getCurrentItem() == 0){
			// The care list reloads only when tryLoadSession returns false, its adapter is empty,
			// and no emptyView is showing; while the login or add-follow hint is
			// showing, no reload happens.
			if (!SynchroApi.tryLoadSession() && careAdapter.isEmpty() && (emptyView == null || emptyView.getVisibility() != View.VISIBLE)) {
				loadFirstPage(careList, careAdapter, "care");    //"关注"界面若为空的时候则重新加载
				showLoading(carePageView);
				hideEmptyViewOnLoad();    //隐藏空提示view
			}
		}
		
	}

	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 标签点击事件处理
	 */
	@Override
	protected void onTabClick(int tabIndex) {
		
		// 改变标签选中的颜色
		highlightTab(tabIndex);
		// highlightTab runs for any index, but the pager moves only for 0 to 2 (with smooth
		// scrolling), after which onPageSelected updates the tab line.
		if (tabIndex < TAB_COUNT && tabIndex > -1) {
		    viewPager.setCurrentItem(tabIndex, true);    //设置当前显示的页面索引
		}
	}
	
	/**
	 * 点击右上角：未登录时提示并跳转登录，否则进入"我的作品"
	 */
	@Override
	protected void onTopThreeBarClick(View v) {
		// Same session check as onCreate: true shows a toast and starts login, and false opens
		// MyProductionActivity.
		if (SynchroApi.tryLoadSession()) {    //如果未登陆，则跳转到登陆界面登陆
			ToastHelper.show(this, "发布作品要先登陆哦~");
			requsetLogin();
		} else {
			Intent intent = new Intent(this, MyProductionActivity.class);
			startActivity(intent);
		}
		
	}

	
	/**
	 * 显示对应的标签线
	 */
	@Override
	protected void setTabLine(int tabIndex) {
		tabLines[tabIndex].setVisibility(View.VISIBLE);
		if (currentTab != tabIndex) {
			tabLines[currentTab].setVisibility(View.INVISIBLE);
		}
		highlightTab(tabIndex);
		
	}

	@Override
	public void setViewColor() {
		 // Colours all three lines; setTabLine manages their visibility separately, and tab 0 is
		 // highlighted whichever page is current.
		 for (int i=0; i < tabLines.length; i++) {
	         ThemeManager.setBackgroundPrimary(tabLines[i]);
	      }
	     highlightTab(0);
	     ThemeManager.setLineBackground(findViewById(R.id.top_line));
	     ThemeManager.setBackgroundBg(findViewById(R.id.title_bar_four_label));
	}
	

}
