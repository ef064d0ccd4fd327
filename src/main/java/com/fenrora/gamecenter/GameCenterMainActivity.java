/*
 * Game-center screen with four swipeable pages (recommended, newest and ranked games, then gift
 * packages), each a pull-refresh list bound to its own adapter. onCreate builds the views in
 * loadView, then fires one JSON request per page; each callback either fills its adapter or writes
 * an empty or network-error message into that page's empty-state text views. onStart starts and
 * binds GameDownloadService and, once connected, hands it to the three game adapters; onDestroy
 * unbinds and stops the service when nothing is downloading. Tab clicks and page swipes recolor
 * the tab labels, and page changes slide a triangle marker under the selected tab.
 */
package com.fenrora.gamecenter;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.PageAdapter;
import com.fenrora.api.network.NetworkUtil;
import com.fenrora.gamecenter.adapter.GameListAdapter;
import com.fenrora.gamecenter.adapter.GiftListAdapter2;
import com.fenrora.gamecenter.bean.GameBean;
import com.fenrora.gamecenter.bean.GiftBean;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.view.PullRefreshListView;
import com.dravirio.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class GameCenterMainActivity extends AbsActivity implements
		ViewPager.OnPageChangeListener {

	private View recommendPage, newestPage, rankPage, giftPage;
	private PullRefreshListView recommendList, newestList, rankList, giftList;
	private GiftListAdapter2 giftAdapter;
	private GameListAdapter recommendAdapter, newestAdapter, rankAdapter;
	private ViewPager viewPager;
	private PageAdapter pagerAdapter;
	private Button[] tabButtons;
	/**
	 * X position the triangle was last animated to; moveTriangle starts the next slide from it, so
	 * it must be updated after each animation.
	 */
	private int triangleOffset = 0;
	private View selectedTriangle;
	/**
	 * Null until the binding connects and again after a disconnect, which is why onDestroy checks
	 * it first.
	 */
	private GameDownloadService downloadService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to GameDownloadService.LocalBinder, so this relies on the
			// in-process binding made in onStart; the gift adapter is never given the service.
			downloadService = ((GameDownloadService.LocalBinder) service).getService();
			recommendAdapter.setDownloadService(downloadService);
			newestAdapter.setDownloadService(downloadService);
			rankAdapter.setDownloadService(downloadService);
		}
	};

	/**
	 * 流量提示框
	 */
	private void showMobileDataWarning() {
		// The dialog appears only when NetworkUtil reports "mobile"; any other network type shows
		// nothing.
		String netType = NetworkUtil.getNetworkType(this);
		if (netType.equals("mobile")) {
			BaseDialog.Builder builder = new BaseDialog.Builder(this);
			builder.setTitle("确定下载");
			builder.setMessage("\\(≧▽≦)/壕，您现在使用的是手机流量！");
			builder.setPositiveButton("知道啦",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							dialog.dismiss();
						}
					});
			builder.getDialog().setCanceledOnTouchOutside(true);
			builder.show();
		}
	}

	/**
	 * 颜色head处理
	 * 
	 * @param index 选中的标签序号
	 */
	private void updateTabColors(int index) {
		// The bound 4 matches the four tabButtons: the selected tab gets an opaque color and the
		// others the same color at alpha 0x88, gray-based in night mode and white otherwise.
		for (int i = 0; i < 4; i++) {
			if (i == index) {
				if (ThemeManager.nightMode) {
					tabButtons[i].setTextColor(Color.parseColor("#FF909090"));
				} else {
					tabButtons[i].setTextColor(Color.parseColor("#FFFFFFFF"));
				}
			} else {
				if (ThemeManager.nightMode) {
					tabButtons[i].setTextColor(Color.parseColor("#88909090"));
				} else {
					tabButtons[i].setTextColor(Color.parseColor("#88FFFFFF"));
				}
			}
		}
	}

	/**
	 * 加载游戏
	 * 
	 * @param sort
	 *            排序策略，可为 recommend, newest, rank
	 */
	private void loadGames(final PullRefreshListView listView,
			final GameListAdapter adapter, final String sort) {
		// sort is appended as is, e.g. "rank" gives gameCenterGamesUrl?sort=rank.
		String url = SynchroApi.gameCenterGamesUrl + "?" + "sort=" + sort;
		HttpHelper.getJsonWithContext(this, url,
				new HttpHelper.SuccessCallback() {

					@Override
					public void onSuccess(String result) {
						JsonParser parser = new JsonParser();
						JsonObject jsonObject = null;
						// A body that is not JSON, or not a JSON object, throws from parse or
						// getAsJsonObject; it is shown as a network error and the refresh is
						// stopped before returning.
						try {
							jsonObject = parser.parse(result).getAsJsonObject();
						} catch (RuntimeException e) {
							showEmptyState(sort, false);
							listView.stopRefresh();
							return;
						}
						// The list must sit under the "games" key as an array; a missing key or
						// any other type counts as an error, not as an empty list.
						JsonElement array = jsonObject.get("games");
						if (array == null || !array.isJsonArray()) {
							showEmptyState(sort, false);
							listView.stopRefresh();
							return;
						}
						ArrayList<GameBean> games = new Gson().fromJson(
								array.toString(),
								new TypeToken<ArrayList<GameBean>>() {
								}.getType());
						// An empty array shows the no-content message; otherwise games are
						// appended with addItems, so nothing already in the adapter is cleared
						// here.
						if (games.isEmpty()) {
							showEmptyState(sort, true);
						} else {
							adapter.addItems(games);
							adapter.notifyDataSetChanged();
						}
						listView.stopRefresh();
					}
				}, new HttpHelper.FailureCallback() {

					@Override
					public void onFailure(int statusCode) {
						// An HTTP failure writes the error text only when the adapter holds
						// nothing, so games already loaded stay on screen.
						if (adapter.isEmpty()) {
							showEmptyState(sort, false);
						}
						listView.stopRefresh();
					}
				});
	}

	/**
	 * 空状态显示
	 * 
	 * @param type 页面类型：recommend, newest, rank, gift
	 * @param isEmpty true 表示没有内容，false 表示网络错误
	 */
	private void showEmptyState(String type, boolean isEmpty) {
		// Only the four known type strings pick a page; any other value leaves both views null,
		// and the setText calls below would throw NullPointerException.
		TextView state = null, description = null;
		if (type.equals("recommend")) {
			state = (TextView) recommendPage.findViewById(R.id.tv_empty_text);
			description = (TextView) recommendPage
					.findViewById(R.id.tv_empty_text1);
		} else if (type.equals("newest")) {
			state = (TextView) newestPage.findViewById(R.id.tv_empty_text);
			description = (TextView) newestPage.findViewById(R.id.tv_empty_text1);
		} else if (type.equals("rank")) {
			state = (TextView) rankPage.findViewById(R.id.tv_empty_text);
			description = (TextView) rankPage.findViewById(R.id.tv_empty_text1);
		} else if (type.equals("gift")) {
			state = (TextView) giftPage.findViewById(R.id.tv_empty_text);
			description = (TextView) giftPage.findViewById(R.id.tv_empty_text1);
		}
		// true means the server returned an empty list; false means the request or the parsing
		// failed.
		if (isEmpty) {
			state.setText("暂时没有内容哦(＞﹏＜)~");
			description.setText("先到处逛逛，说不定一会就有了呢");
		} else {
			state.setText("网络开小差中+_+~");
			description.setText("请正确连接网络后重试");
		}

	}

	/**
	 * 加载礼包
	 */
	private void loadGifts() {
		HttpHelper.getJsonWithContext(this, SynchroApi.giftPackagesUrl, new HttpHelper.SuccessCallback() {

			@Override
			public void onSuccess(String result) {
				JsonParser parser = new JsonParser();
				JsonObject jsonObject = null;
				try {
					jsonObject = parser.parse(result)
							.getAsJsonObject();
				} catch (RuntimeException e) {
					showEmptyState("gift", false);
					giftList.stopRefresh();
					return;
				}
				// Same parsing rules as loadGames, but reading the "gift_packages" array.
				JsonElement array = jsonObject.get("gift_packages");
				if (array == null || !array.isJsonArray()) {
					showEmptyState("gift", false);
					giftList.stopRefresh();
					return;
				}
				ArrayList<GiftBean> gifts = new Gson().fromJson(array.toString(),
						new TypeToken<ArrayList<GiftBean>>() {}.getType());
				if(gifts.isEmpty()){
					showEmptyState("gift", true);
				}else {
					giftAdapter.addItems(gifts);
					giftAdapter.notifyDataSetChanged();
				}
				giftList.stopRefresh();
			}
		}, new HttpHelper.FailureCallback() {

			@Override
			public void onFailure(int statusCode) {
				AppLog.logDebug("mmm", statusCode + "");
				// Only logs the status code and, if no gifts are loaded yet, shows the
				// network-error text.
				if (giftAdapter.isEmpty()) {
					showEmptyState("gift", false);
				}
			}
		});
	}

	/**
	 * 移动小三角
	 * 
	 * @param position 目标标签序号
	 */
	private void moveTriangle(final int position) {
		// Centers the triangle under the tab: the tab's left edge plus half the width difference.
		// For example, a tab at left 240 with width 120 and a 20-wide triangle gives 240 + (120 -
		// 20) / 2 = 290. The slide runs from the previous offset over 200 ms, and fillAfter keeps
		// the triangle drawn at its end, because the animation does not move the view itself.
		int newOffset = tabButtons[position].getLeft()
				+ (tabButtons[position].getWidth() - selectedTriangle
						.getWidth()) / 2;
		Animation animation = new TranslateAnimation(triangleOffset, newOffset,
				0, 0);
		animation.setDuration(200L);
		animation.setFillAfter(true);
		selectedTriangle.startAnimation(animation);
		triangleOffset = newOffset;
	}

	@Override
	protected void loadView() {
		setShowTitleShadow(false);
		setContentView(R.layout.gamecenter_main_activity);
		setTitle("游戏中心");
		setThreeTopBarTitle("下载管理");
		viewPager = (ViewPager) findViewById(R.id.vp_gamecenter);
		pagerAdapter = new PageAdapter(2);
		// A limit of 3 keeps all four pages attached, so lists loaded in onCreate are not torn
		// down when the user swipes away.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		LayoutInflater inflater = getLayoutInflater();
		recommendPage = inflater.inflate(R.layout.pullrefresh_listview_single,
				null);
		ThemeManager.setBackgroundAppBg(recommendPage);
		pagerAdapter.addPage(recommendPage);
		recommendList = (PullRefreshListView) recommendPage
				.findViewById(R.id.pullrefresh_listview);
		ThemeManager.applyDivider(recommendList,this);
		ThemeManager.setBackgroundBgColor(recommendList);
		recommendList.setSelector(ThemeManager.createPressDrawable());
		recommendList.setDividerHeight(2);
		recommendList.stopLoadMore();
		recommendList.stopRefresh();
		recommendList.setPullLoadEnable(false);
		recommendList.setPullRefreshEnable(false);
		recommendAdapter = new GameListAdapter(this,
				R.layout.gamecenter_game_list_item);
		recommendAdapter.bindList(recommendList);
		newestPage = inflater.inflate(R.layout.pullrefresh_listview_single,
				null);
		pagerAdapter.addPage(newestPage);
		newestList = (PullRefreshListView) newestPage
				.findViewById(R.id.pullrefresh_listview);
		ThemeManager.applyDivider(newestList,this);
		ThemeManager.setBackgroundBgColor(newestList);
		newestList.setSelector(ThemeManager.createPressDrawable());
		newestList.setDividerHeight(2);
		newestList.stopLoadMore();
		newestList.stopRefresh();
		newestList.setPullLoadEnable(false);
		newestList.setPullRefreshEnable(false);
		newestAdapter = new GameListAdapter(this,
				R.layout.gamecenter_game_list_item);
		newestAdapter.bindList(newestList);
		rankPage = inflater.inflate(R.layout.pullrefresh_listview_single,
				null);
		rankList = (PullRefreshListView) rankPage
				.findViewById(R.id.pullrefresh_listview);
		ThemeManager.applyDivider(rankList,this);
		ThemeManager.setBackgroundBgColor(rankList);
		rankList.setSelector(ThemeManager.createPressDrawable());
		rankList.setDividerHeight(2);
		rankList.stopLoadMore();
		rankList.stopRefresh();
		rankList.setPullLoadEnable(false);
		rankList.setPullRefreshEnable(false);
		rankAdapter = new GameListAdapter(this,
				R.layout.gamecenter_game_list_item);
		rankAdapter.bindList(rankList);
		pagerAdapter.addPage(rankPage);
		giftPage = inflater.inflate(R.layout.pullrefresh_listview_single,
				null);
		ThemeManager.setBackgroundAppBg(giftPage);
		pagerAdapter.addPage(giftPage);
		giftList = (PullRefreshListView) giftPage
				.findViewById(R.id.pullrefresh_listview);
		ThemeManager.applyDivider(giftList,this);
		ThemeManager.setBackgroundBgColor(giftList);
		giftList.setSelector(ThemeManager.createPressDrawable());
		giftList.setDividerHeight(2);
		giftList.stopLoadMore();
		giftList.stopRefresh();
		giftList.setPullLoadEnable(false);
		giftList.setPullRefreshEnable(false);
		giftAdapter = new GiftListAdapter2(this,
				R.layout.gamecenter_gift_list_item);
		giftAdapter.bindList(giftList);

		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
		tabButtons = new Button[] {
				(Button) findViewById(R.id.btn_game_center_recommend),
				(Button) findViewById(R.id.btn_game_center_newest),
				(Button) findViewById(R.id.btn_game_center_top),
				(Button) findViewById(R.id.btn_game_center_gift) };
		selectedTriangle = findViewById(R.id.selected_triangle);
		// Posted so it runs after layout; before layout getLeft and getWidth return 0 and the
		// offset would be wrong.
		selectedTriangle.post(new Runnable() {
			@Override
			public void run() {
				moveTriangle(0);
			}
		});
		for (int i = 0; i < 4; i++) {
			// The activity itself is the listener; onClick maps each button id to its tab index.
			tabButtons[i].setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Each case recolors the tabs and switches the page; the triangle moves in onPageSelected,
		// which the pager calls when the page actually changes.
		case R.id.btn_game_center_recommend:
			updateTabColors(0);
			viewPager.setCurrentItem(0);
			break;
		case R.id.btn_game_center_newest:
			updateTabColors(1);
			viewPager.setCurrentItem(1);
			break;
		case R.id.btn_game_center_top:
			updateTabColors(2);
			viewPager.setCurrentItem(2);
			break;
		case R.id.btn_game_center_gift:
			updateTabColors(3);
			viewPager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
		// The four requests run independently, and each fills its own adapter whenever its
		// response arrives.
		loadGames(recommendList, recommendAdapter, "recommend");
		loadGames(newestList, newestAdapter, "newest");
		loadGames(rankList, rankAdapter, "rank");
		loadGifts();
		updateTabColors(0);
		showMobileDataWarning();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
		// stopSelf runs only when no game is downloading, and never if the binding did not
		// connect.
		if (downloadService != null && downloadService.getDownloadingGames().isEmpty()) {
			downloadService.stopSelf();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		updateTabColors(position);
		moveTriangle(position);
		// getCurrentItem already equals position here; the selected page's adapter is notified so
		// its rows are redrawn.
		if (viewPager.getCurrentItem() == 0) {
			recommendAdapter.notifyDataSetChanged();
		} else if (viewPager.getCurrentItem() == 1) {
			newestAdapter.notifyDataSetChanged();
		} else if (viewPager.getCurrentItem() == 2) {
			rankAdapter.notifyDataSetChanged();
		} else if (viewPager.getCurrentItem() == 3) {
			giftAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setViewColor();
		// Redraws the visible game list each time the screen resumes; currentPage 3, the gift
		// page, matches none of the branches.
		int currentPage = viewPager.getCurrentItem();
		if (currentPage == 0) {
			recommendAdapter.notifyDataSetChanged();
		} else if (currentPage == 1) {
			newestAdapter.notifyDataSetChanged();
		} else if (currentPage == 2) {
			rankAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, GameDownloadService.class);
		// Started as well as bound, so the service stays alive after unbindService until stopSelf
		// is called; BIND_AUTO_CREATE creates it if it is not running yet.
		startService(intent);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onTopThreeBarClick(View v) {
		super.onTopThreeBarClick(v);
		// The third top-bar item, titled in loadView, opens the download manager screen.
		startActivity(new Intent(this, GameDownloadManagerActivity.class));
	}

	@Override
	public void setViewColor() {
		// Only the tag bar background is themed here; onResume calls this, so the theme is
		// reapplied every time the screen comes back.
		ThemeManager.setBackgroundPrimary(findViewById(R.id.ll_ganme_center_tag));
	}

}
