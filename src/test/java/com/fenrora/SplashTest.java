package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.fenrora.api.core.BaseDialog;
import com.fenrora.core.AnyviewV2x;
import com.fenrora.core.util.AppPaths;
import com.fenrora.data.AppPreferences;
import com.fenrora.data.HistoryManager;
import com.fenrora.reader.bean.ReaderHistoryBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The launch from the manifest's launcher Intent through Splash and AppLauncherTask. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Splash launch(Intent intent) {
		return Robolectric.buildActivity(Splash.class, intent).setup().get();
	}

	private Intent launcherIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private Intent nextStarted(long timeoutMs) throws InterruptedException {
		Looping.until(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launchPreparesFoldersAndOpensMainScreenWithThemeOfTheHourAndTheBundledBooks() throws Exception {
		// a first start: no shelf backup and no bookstore settings left by earlier tests of this JVM
		HistoryManager.clearAll(app);
		com.tormedex.util.AppPrefs.getInstance(app).putBoolean("is.book.init", false);
		Splash splash = launch(launcherIntent());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int expected = hour >= 6 && hour < 18 ? R.style.Theme_Start_Light : R.style.Theme_Start_Night;
		assertEquals(expected, splash.getThemeResId());

		Intent next = nextStarted(10000);
		assertNotNull("nothing opened after the splash", next);
		assertEquals(AnyviewV2x.class.getName(), next.getComponent().getClassName());
		assertTrue(AppPaths.allDirsExist());

		GridView shelf = (GridView) Robolectric.buildActivity(AnyviewV2x.class, next).setup().get().findViewById(R.id.grid_view);
		assertTrue("bundled books not on the shelf", Looping.until(() -> shelf.getAdapter() != null && java.util.stream.IntStream.range(0, shelf.getCount())
				.anyMatch(i -> "Mountain Wind".equals(((ReaderHistoryBean) shelf.getAdapter().getItem(i)).getBookName())), 5000));
	}

	@Test
	public void appLockRefusesAWrongPasswordAndLetsTheRightOneIn() throws Exception {
		AppPreferences.setPassword(app, "2468");
		launch(launcherIntent());
		assertTrue(Looping.until(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog, 10000));
		BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();

		dialog.view.getEditBoxOne().setText("1357");
		dialog.view.getNegative().performClick();
		Looping.until(() -> false, 300);
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(app).peekNextStartedActivity());

		dialog.view.getEditBoxOne().setText("2468");
		dialog.view.getNegative().performClick();
		assertFalse(dialog.isShowing());
		Intent next = nextStarted(3000);
		assertEquals(AnyviewV2x.class.getName(), next.getComponent().getClassName());
	}

	/** The program's own upgrade check stores the server's notice of a forced release. */
	private void storeUpgradeNotice() throws Exception {
		android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		new com.fenrora.client.UpgradeUtil().checkUpgrade(host);
		assertTrue(Looping.until(() -> !TextUtils.isEmpty(AppPreferences.getUpgradeBean(app)), 10000));
	}

	@Test
	public void aForcedUpgradeFromTheServerAsksForUpdateOrExitBeforeAnythingElse() throws Exception {
		StandIns.servers();
		com.fenrora.stub.ProgramServer.publishRelease("4.1.0", true);
		try {
			storeUpgradeNotice();

			launch(launcherIntent());
			assertTrue(Looping.until(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog, 10000));
			BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
			assertEquals("新版本提醒", ((TextView) dialog.view.findViewById(R.id.dialog_title)).getText().toString());
			assertEquals("退出程序", dialog.view.getPositive().getText().toString());
			assertEquals("立即更新", dialog.view.getNeutral().getText().toString());
			Looping.until(() -> false, 2500);
			assertNull(shadowOf(app).peekNextStartedActivity());

			dialog.view.getNeutral().performClick();
			assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
					s -> s.getComponent() != null && s.getComponent().getClassName().equals(com.fenrora.client.UpgradService.class.getName())));
		} finally {
			com.fenrora.stub.ProgramServer.publishRelease("4.0.0", false);
		}
	}

	@Test
	public void aGarbledStoredUpgradeNoticeStillOpensTheMainScreen() throws Exception {
		AppPreferences.setUpgradeBean(app, "<html>502 Bad Gateway</html>");
		launch(launcherIntent());
		Intent next = nextStarted(10000);
		assertNotNull("an empty update dialog held the launch", next);
		assertEquals(AnyviewV2x.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withTheAppLockTheUpdateButtonStillLeadsThroughThePasswordIntoTheApp() throws Exception {
		StandIns.servers();
		com.fenrora.stub.ProgramServer.publishRelease("4.1.0", true);
		try {
			storeUpgradeNotice();
			AppPreferences.setPassword(app, "2468");

			Splash splash = launch(launcherIntent());
			assertTrue(Looping.until(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog, 10000));
			BaseDialog upgrade = (BaseDialog) ShadowDialog.getLatestDialog();
			upgrade.view.getNeutral().performClick();
			BaseDialog lock = (BaseDialog) ShadowDialog.getLatestDialog();
			assertTrue(lock != upgrade && lock.isShowing());
			assertFalse("the splash closes under the password dialog", splash.isFinishing());
			lock.view.getEditBoxOne().setText("2468");
			lock.view.getNegative().performClick();
			assertEquals(AnyviewV2x.class.getName(), nextStarted(3000).getComponent().getClassName());
		} finally {
			com.fenrora.stub.ProgramServer.publishRelease("4.0.0", false);
		}
	}

	@Test
	public void aFileGivenInTheLaunchIntentOpensItsReader() throws Exception {
		File book = writeBook("given.txt");
		Intent intent = launcherIntent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.fromFile(book));
		launch(intent);
		Intent next = nextStarted(10000);
		assertNotNull(next);
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().contains("Reader"));
	}

	@Test
	public void withOpenLastBookSetTheLastBookOpens() throws Exception {
		File book = writeBook("last.txt");
		AppPreferences.setAutoOpenLastBook(app, true);
		assertTrue(AppPaths.allDirsExist());
		ReaderHistoryBean record = new ReaderHistoryBean(book.getAbsolutePath(), book.length(), 0);
		record.setBookName("last");
		HistoryManager.saveRecord(app, record);
		launch(launcherIntent());
		Intent next = nextStarted(10000);
		assertNotNull(next);
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().contains("Reader"));
	}

	private File writeBook(String name) throws Exception {
		File dir = new File(app.getCacheDir(), "books");
		dir.mkdirs();
		File book = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(book)) {
			out.write("第一章\n很久很久以前，有一座山。\n".getBytes("UTF-8"));
		}
		return book;
	}
}
