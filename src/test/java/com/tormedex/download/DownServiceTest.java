package com.tormedex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownServiceTest {

	@Test
	public void downloadsTheApkWithAProgressNotificationThenOpensTheInstaller() throws Exception {
		final byte[] apk = new byte[200_000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/update.apk", ex -> {
			ex.sendResponseHeaders(200, apk.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(apk);
			}
		});
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(app, DownService.class)
					.putExtra("strApkUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/app/update.apk");
			Robolectric.buildService(DownService.class, intent).create().startCommand(0, 1);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			File file = new File(Environment.getExternalStorageDirectory(), ".melroro/update.apk");
			boolean notified = false;
			for (int i = 0; i < 100 && !file.exists(); i++) {
				notified |= shadowOf(nm).getNotification(123456) != null;
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(30);
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(notified);
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			assertNull(shadowOf(nm).getNotification(123456));
			Intent installer = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, installer.getAction());
			assertEquals("application/vnd.android.package-archive", installer.getType());
		} finally {
			server.stop(0);
		}
	}
}
