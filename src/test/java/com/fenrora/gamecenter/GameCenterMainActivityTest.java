package com.fenrora.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.fenrora.Discover;
import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.adisk.LoginActivityTest;
import com.fenrora.adisk.Net;
import com.fenrora.data.HistoryDbHelper;
import com.fenrora.gamecenter.bean.GameBean;
import com.fenrora.gamecenter.bean.GiftBean;
import com.fenrora.synchro.SynchroApi;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameCenterMainActivityTest {

	private Application app;
	private GameCenterMainActivity activity;
	private ViewPager pager;

	@Before
	public void openFromBookSourceEntry() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StandIns.services(app);
		Intent intent = Discover.open("游戏中心");
		activity = Robolectric.buildActivity(GameCenterMainActivity.class, intent).setup().get();
		pager = (ViewPager) activity.findViewById(R.id.vp_gamecenter);
		for (int i = 0; i < 200 && !(count(0) > 0 && count(3) > 0); i++) {
			settle();
		}
	}

	private static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(20);
	}

	private ListView list(int page) {
		View view = (View) pager.getAdapter().instantiateItem(pager, page);
		return (ListView) view.findViewById(R.id.pullrefresh_listview);
	}

	private int count(int page) {
		ListView list = list(page);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private View row(int page, int index) {
		ListView list = list(page);
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	private int status(String packageName) {
		Cursor c = new HistoryDbHelper(app).getReadableDatabase().rawQuery(
				"SELECT status FROM AppDownloadHistory WHERE package_name=?", new String[] {packageName});
		try {
			return c.moveToNext() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	@Test
	public void fillsItsFourTabsFromTheServer() {
		for (int page = 0; page < 4; page++) {
			assertTrue("tab " + page + " has items", count(page) > 0);
		}
		// The title bar's 下载管理 sits right of the title.
		assertTrue(activity.findViewById(R.id.title_bar_text_expand_three).getLeft() >= activity.findViewById(R.id.title_bar_title).getRight());
	}

	@Test
	public void downloadsAGameAndMarksItInstalledWhenThePackageIsAdded() throws Exception {
		ListView list = list(0);
		String packageName = ((GameBean) list.getAdapter().getItem(list.getHeaderViewsCount())).getPackageName();
		row(0, 0).findViewById(R.id.btn_game_download).performClick();
		for (int i = 0; i < 200 && status(packageName) != GameDownloadService.STATUS_DOWNLOADED; i++) {
			settle();
		}
		assertEquals(GameDownloadService.STATUS_DOWNLOADED, status(packageName));

		// The system hands a package broadcast to the receivers the manifest declares for it.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, added);
		}
		assertEquals(GameDownloadService.STATUS_INSTALLED, status(packageName));
	}

	@Test
	public void aGameDownloadedFromTheListOffersToInstallIt() throws Exception {
		ListView list = list(0);
		String packageName = ((GameBean) list.getAdapter().getItem(list.getHeaderViewsCount())).getPackageName();
		Button button = (Button) row(0, 0).findViewById(R.id.btn_game_download);
		button.performClick();
		for (int i = 0; i < 200 && status(packageName) != GameDownloadService.STATUS_DOWNLOADED; i++) {
			settle();
		}
		settle();
		assertEquals("安装", button.getText().toString());
	}

	@Test
	public void refusesAGiftWithoutLogin() throws Exception {
		SynchroApi.clearSynchroData();
		assertNotNull(((ImageView) row(3, 0).findViewById(R.id.iv_gift_icon)).getDrawable());
		row(3, 0).findViewById(R.id.btn_game_download).performClick();
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textview1);
		assertEquals("请登录先~", toast.getText().toString());
	}

	/** The download manager, opened from the title bar, with the first game's download paused in the list. */
	private ExpandableListView managerWithAPausedDownload() throws Exception {
		ListView list = list(0);
		String packageName = ((GameBean) list.getAdapter().getItem(list.getHeaderViewsCount())).getPackageName();
		Button button = (Button) row(0, 0).findViewById(R.id.btn_game_download);
		button.performClick();
		button.performClick();
		for (int i = 0; i < 200 && status(packageName) != GameDownloadService.STATUS_PAUSED; i++) {
			settle();
		}
		activity.findViewById(R.id.title_bar_text_expand_three).performClick();
		return (ExpandableListView) Robolectric.buildActivity(GameDownloadManagerActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get().findViewById(R.id.listview);
	}

	private static Button firstRowButton(ExpandableListView rows) {
		return (Button) rows.getExpandableListAdapter().getChildView(0, 0, false, null, rows).findViewById(R.id.btn_game_download);
	}

	@Test
	public void aDownloadingRowBoundAgainInTheManagerKeepsOneProgressReceiver() throws Exception {
		ListView list = list(0);
		int gameId = ((GameBean) list.getAdapter().getItem(list.getHeaderViewsCount())).getId();
		ExpandableListView rows = managerWithAPausedDownload();
		Button button = firstRowButton(rows);
		assertEquals("继续", button.getText().toString());
		button.performClick();
		firstRowButton(rows);
		Intent progress = new Intent("com.fenrora.gamecenter.GameDownloadService:" + gameId);
		assertEquals(1, shadowOf(app).getReceiversForIntent(progress).size());
	}

	@Test
	public void pausingADownloadTheManagerSawFinishDoesNotCrash() throws Exception {
		ListView list = list(0);
		String packageName = ((GameBean) list.getAdapter().getItem(list.getHeaderViewsCount())).getPackageName();
		ExpandableListView rows = managerWithAPausedDownload();
		Button button = firstRowButton(rows);
		button.performClick();
		for (int i = 0; i < 200 && status(packageName) != GameDownloadService.STATUS_DOWNLOADED; i++) {
			settle();
		}
		assertEquals("暂停", button.getText().toString());
		button.performClick();
		assertEquals("继续", button.getText().toString());
	}

	@Test
	public void aGrabbedGiftShowsItsSerialAgainWithoutAnotherGrab() throws Exception {
		LoginActivityTest.signUp();
		ListView games = list(0);
		GameBean game = (GameBean) games.getAdapter().getItem(games.getHeaderViewsCount());
		row(0, 0).findViewById(R.id.btn_game_download).performClick();
		for (int i = 0; i < 200 && status(game.getPackageName()) != GameDownloadService.STATUS_DOWNLOADED; i++) {
			settle();
		}
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + game.getPackageName()));
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, added);
		}
		ListView gifts = list(3);
		int index = 0;
		while (((GiftBean) gifts.getAdapter().getItem(gifts.getHeaderViewsCount() + index)).getGame().getId() != game.getId()) {
			index++;
		}
		Button grab = (Button) row(3, index).findViewById(R.id.btn_game_download);
		final Dialog before = ShadowDialog.getLatestDialog();
		grab.performClick();
		Net.until(() -> ShadowDialog.getLatestDialog() != before);
		Dialog grabbed = ShadowDialog.getLatestDialog();
		Net.chooseInDialog("确定");
		grab.performClick();
		assertTrue(ShadowDialog.getLatestDialog() != grabbed && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void longPressingARowInTheManagerAsksToCancelWithoutOpeningTheGame() throws Exception {
		ExpandableListView rows = managerWithAPausedDownload();
		GameDownloadManagerActivity manager = (GameDownloadManagerActivity) rows.getContext();
		Net.lay(manager);
		View row = rows.getChildAt(rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)) - rows.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		// A finger held on the row past the long-press timeout, then lifted.
		long down = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(manager).getNextStartedActivity());
	}

	private GameDetailActivity detail() {
		ListView list = list(0);
		list.getOnItemClickListener().onItemClick(list, null, list.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		return Robolectric.buildActivity(GameDetailActivity.class, detail).setup().get();
	}

	@Test
	public void downloadsAGameFromItsDetailAndShowsItDownloadedWithItsGifts() throws Exception {
		GameDetailActivity screen = detail();
		Button download = (Button) screen.findViewById(R.id.btn_game_download);
		for (int i = 0; i < 200 && screen.findViewById(R.id.loading_view).getVisibility() == View.VISIBLE; i++) {
			settle();
		}
		ListView gifts = (ListView) screen.findViewById(R.id.lv_gift_list);
		assertNotNull(((ImageView) gifts.getAdapter().getView(0, null, gifts).findViewById(R.id.iv_gift_icon)).getDrawable());
		download.performClick();
		for (int i = 0; i < 200 && !download.getText().toString().equals("安装"); i++) {
			settle();
		}
		settle();
		assertEquals("安装", download.getText().toString());
	}

	@Test
	public void showsAGamesDetailWithItsScreenshotsInTheImageViewer() throws Exception {
		GameDetailActivity screen = detail();
		LinearLayout shots = (LinearLayout) screen.findViewById(R.id.ll_game_screenshot);
		for (int i = 0; i < 200 && shots.getChildCount() == 0; i++) {
			settle();
		}
		assertTrue(shots.getChildCount() > 0);
		com.fenrora.adisk.Net.lay(screen);
		assertTrue(shots.getChildAt(0).getBottom() <= shots.getHeight());

		shots.getChildAt(0).performClick();
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		ImageViewer images = Robolectric.buildActivity(ImageViewer.class, viewer).setup().get();
		ViewPager pages = (ViewPager) images.findViewById(R.id.vp_gamecenter_imageviewer);
		assertEquals(shots.getChildCount(), pages.getAdapter().getCount());
	}
}
