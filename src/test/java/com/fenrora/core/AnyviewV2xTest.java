package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenrora.Looping;
import com.fenrora.adisk.Net;
import com.fenrora.R;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.library.BookSource;
import com.fenrora.reader.bean.ReaderHistoryBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen with its shelf (covers drawn, a book reopens), store, discover and mine tabs and its side menu, in the start command's graphics mode; the FTP screen from its title bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnyviewV2xTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTheShelfTheTabsAndTheBookSourcesAndItsMenuOpensTheScreens() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AppPaths.allDirsExist());
		File book = new File(app.getCacheDir(), "shelf.txt");
		try (FileOutputStream out = new FileOutputStream(book)) {
			out.write("第一章\n正文。\n".getBytes("UTF-8"));
		}
		ReaderHistoryBean record = new ReaderHistoryBean(book.getAbsolutePath(), book.length(), 0);
		record.setBookName("shelf");
		HistoryManager.saveRecord(app, record);

		AnyviewV2x main = Robolectric.buildActivity(AnyviewV2x.class).setup().get();
		Looping.until(() -> false, 500);

		ViewPager pager = (ViewPager) main.findViewById(R.id.home_pager);
		assertEquals(4, pager.getAdapter().getCount());

		GridView shelf = (GridView) main.findViewById(R.id.grid_view);
		assertTrue(Looping.until(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() > 0, 5000));
		assertEquals("shelf", ((ReaderHistoryBean) shelf.getAdapter().getItem(0)).getBookName());
		// the generated cover's background leaves its dark title text (#333333) readable
		Net.lay(main);
		Bitmap cover = ((BitmapDrawable) ((ImageView) shelf.getChildAt(0).findViewById(R.id.cover)).getDrawable()).getBitmap();
		float background = Color.luminance(cover.getPixel(1, cover.getHeight() - 2));
		assertTrue("title contrast", (background + 0.05) / (Color.luminance(Color.parseColor("#333333")) + 0.05) >= 4.5);
		shadowOf(shelf).performItemClick(0);
		assertEquals(TextReaderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ListAdapter sources = ((GridView) main.findViewById(R.id.store_grid)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < sources.getCount(); i++) {
			if (sources.isEnabled(i)) {
				names.add(((BookSource) sources.getItem(i)).getName());
			}
		}
		assertTrue(names.toString(), names.contains("书友网盘") && names.contains("笔记广场"));

		main.findViewById(R.id.tv_menu_setting).performClick();
		assertEquals(SetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.tv_menu_aboutus).performClick();
		assertEquals(About.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// the title bar's FTP server and themes entries
		main.findViewById(R.id.actionbarr_wifi).performClick();
		assertEquals(org.swiftp.ServerControlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.actionbarr_cover).performClick();
		assertEquals(OnlineResActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the side menu, opened from the shelf's title bar, shows its entries readably
		main.findViewById(R.id.iv_sliding_menu).performClick();
		assertTrue("menu text contrast", Net.readable(main, (TextView) main.findViewById(R.id.tv_menu_setting)));

		boolean night = AppPreferences.isNight(app);
		main.findViewById(R.id.iv_night_mode).performClick();
		assertEquals(!night, AppPreferences.isNight(app));
	}

	/** A book renamed from the shelf's menu keeps the whole new name, dot included. */
	@Test
	public void aBookRenamedOnTheShelfKeepsItsWholeName() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File book = new File(app.getCacheDir(), "volume.txt");
		try (FileOutputStream out = new FileOutputStream(book)) {
			out.write("第一章\n正文。\n".getBytes("UTF-8"));
		}
		HistoryManager.saveRecord(app, new ReaderHistoryBean(book.getAbsolutePath(), book.length(), 0));
		AnyviewV2x main = Robolectric.buildActivity(AnyviewV2x.class).setup().get();
		GridView shelf = (GridView) main.findViewById(R.id.grid_view);
		assertTrue(Looping.until(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() > 0, 5000));
		shelf.getOnItemLongClickListener().onItemLongClick(shelf, null, 0, 0);
		Net.chooseInDialog(app.getString(R.string.rename));
		BaseDialog rename = (BaseDialog) ShadowDialog.getLatestDialog();
		rename.view.getEditBoxOne().setText("Vol. 2");
		rename.view.getNegative().performClick();
		assertEquals("Vol. 2", ((ReaderHistoryBean) shelf.getAdapter().getItem(0)).getBookName());
	}

	@Test
	public void myFansListSurvivesARotation() throws Exception {
		com.fenrora.StandIns.servers();
		com.fenrora.adisk.LoginActivityTest.signUp();
		AnyviewV2x main = Robolectric.buildActivity(AnyviewV2x.class).setup().get();
		shadowOf(app).clearNextStartedActivities();
		main.findViewById(R.id.rl_myfriends).performClick();
		org.robolectric.android.controller.ActivityController<com.fenrora.adisk.MyFriendsActivity> friends =
				Robolectric.buildActivity(com.fenrora.adisk.MyFriendsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		friends.get().findViewById(R.id.tab_fans).performClick();
		Net.settle();
		friends.recreate();
		Net.settle();
		assertTrue(friends.get().getSupportFragmentManager().findFragmentById(R.id.fans_container).isAdded());
	}
}
