package com.fenrora.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.fenrora.StandIns;
import com.fenrora.core.util.AppPaths;
import com.fenrora.synchro.SynchroApi;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 3: the upgrade download fetches the new package from the server and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradServiceTest {

	@Test
	public void downloadsTheReleaseAndOpensTheInstaller() throws Exception {
		StandIns.servers();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AppPaths.allDirsExist());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, UpgradService.class).putExtra("avrec", SynchroApi.baseUrl + "static/release.apk");
		UpgradService service = Robolectric.buildService(UpgradService.class, intent).create().get();

		service.onHandleIntent(intent);

		File apk = new File(AppPaths.TEMP_DIR + "anyview_new.apk");
		assertEquals("release package", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}
}
