package com.fenrora.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.fenrora.R;

import com.fenrora.StandIns;
import com.fenrora.core.util.AppPaths;
import com.fenrora.synchro.SynchroApi;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The upgrade download fetches the new package from the server and hands it to the installer. */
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

	@Test
	public void aReleaseSentWithoutItsLengthIsInstalled() throws Exception {
		Application app = upgradeFrom(0);

		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
	}

	@Test
	public void aDownloadCutOffPartwayTellsTheUserAndInstallsNothing() throws Exception {
		Application app = upgradeFrom(1000);

		assertFalse(new File(AppPaths.TEMP_DIR + "anyview_new.apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		TextView told = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textview1);
		assertEquals("网络异常", told.getText().toString());
	}

	/** Runs the upgrade download against a server that sends "release" under the given length (0: none). */
	private static Application upgradeFrom(long length) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AppPaths.allDirsExist());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/release.apk", exchange -> {
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write("release".getBytes());
			exchange.getResponseBody().flush();
			exchange.close();
		});
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, UpgradService.class).putExtra("avrec",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/release.apk");
		UpgradService service = Robolectric.buildService(UpgradService.class, intent).create().get();

		service.onHandleIntent(intent);
		server.stop(0);
		return app;
	}
}
