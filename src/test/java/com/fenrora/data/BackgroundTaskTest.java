package com.fenrora.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.background.DoSomeThingOnBackGroundServerice;
import com.fenrora.core.WebActivity;
import com.fenrora.core.util.AppPaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The background task checks for an upgrade, fetches the splash logos and shows the bulletin. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

	@Test
	public void fetchesLogosAndUpgradeStateAndShowsTheBulletinOnce() throws Exception {
		StandIns.servers();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AppPaths.allDirsExist());
		WebActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();

		new BackgroundTask(screen);

		File logos = new File(AppPaths.SYS_DIR + ".splash");
		assertTrue("no logo list", Looping.until(logos::exists, 10000));
		assertTrue("no upgrade check", Looping.until(() -> AppPreferences.getLastCheckUpgradeTime(screen) > 0, 10000));
		assertEquals("", AppPreferences.getUpgradeBean(screen));
		assertTrue("no bulletin", Looping.until(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog, 10000));
		BaseDialog bulletin = (BaseDialog) ShadowDialog.getLatestDialog();
		assertEquals("欢迎使用", ((TextView) bulletin.view.findViewById(R.id.dialog_title)).getText().toString());
		assertEquals("1", AppPreferences.getLastAnnouncementId(screen));
	}

	@Test
	public void theShelfHistoryIsBackedUpOnlyWhenTheLastBackupIsOlderThanThreeDays() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AppPaths.allDirsExist());
		WebActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
		File book = new File(screen.getCacheDir(), "kept.txt");
		Files.write(book.toPath(), "第一章\n正文。\n".getBytes("UTF-8"));
		com.fenrora.reader.bean.ReaderHistoryBean record =
				new com.fenrora.reader.bean.ReaderHistoryBean(book.getAbsolutePath(), book.length(), 0);
		record.setBookName("kept");
		HistoryManager.saveRecord(screen, record);
		BackupStore.saveHistory(screen);

		// The background service, started as the system starts it, runs the backup.
		Intent start = new Intent(screen, DoSomeThingOnBackGroundServerice.class);
		Robolectric.buildService(DoSomeThingOnBackGroundServerice.class, start).create().startCommand(0, 1);
		assertTrue("no backup", Looping.until(() -> backups() == 1, 10000));
		Robolectric.buildService(DoSomeThingOnBackGroundServerice.class, start).create().startCommand(0, 2);
		Thread.sleep(500);
		assertEquals(1, backups());
	}

	private static int backups() {
		String[] names = new File(AppPaths.TEMP_SUB_DIR).list();
		int n = 0;
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith("re-re")) {
				n++;
			}
		}
		return n;
	}
}
