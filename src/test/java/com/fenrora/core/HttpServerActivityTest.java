package com.fenrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrora.Looping;
import com.fenrora.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The Wi-Fi transfer screen runs its server; a multipart POST saves the book where the screen says. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerActivityTest {

	ActivityController<HttpServerActivity> controller;

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
	}

	HttpServerActivity start() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(HttpServerActivity.class);
		ServerSocket free = new ServerSocket(0);
		controller.get().port = free.getLocalPort();
		free.close();
		return controller.setup().get();
	}

	static String post(int port, String filename, String text) throws Exception {
		String b = "----avtest";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n" + filename + "\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + text + "\r\n--" + b + "--\r\n";
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return read(c);
	}

	static String read(HttpURLConnection c) throws Exception {
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			all.write(buf, 0, n);
		}
		return all.toString("UTF-8");
	}

	@Test
	public void uploadedBookIsSavedIntoTheBooksFolder() throws Exception {
		HttpServerActivity activity = start();
		int port = activity.port;
		String address = ((TextView) activity.findViewById(R.id.wifi)).getText().toString();
		assertTrue(address, address.endsWith(":" + port));

		String page = read((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection());
		assertTrue(page.contains("Filedata"));

		assertTrue(post(port, "wifi-book.txt", "sent over wifi").contains("Filedata"));
		File saved = new File(HttpServerActivity.TEMP_BOOK_DIR, "wifi-book.txt");
		assertEquals("sent over wifi", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		String location = ((TextView) activity.findViewById(R.id.save_location_textview)).getText().toString();
		assertTrue(location, location.endsWith("/" + saved.getParentFile().getName()));
		LinearLayout status = (LinearLayout) activity.findViewById(R.id.transferStatus);
		assertTrue(Looping.until(() -> status.getChildCount() == 1, 3000));
	}

	@Test
	public void namesLeavingTheBooksFolderAreNotSaved() throws Exception {
		HttpServerActivity activity = start();
		post(activity.port, "../escaped.txt", "x");
		assertFalse(new File(new File(HttpServerActivity.TEMP_BOOK_DIR).getParentFile(), "escaped.txt").exists());
	}
}
