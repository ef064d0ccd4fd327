package com.tormedex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.tormedex.bean.AppSkinDownloadBean;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	@Test
	public void downloadsTheSkinIntoItsFileAndReportsItDone() throws Exception {
		final byte[] skin = new byte[50_000];
		for (int i = 0; i < skin.length; i++) {
			skin[i] = (byte) i;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/skin.zip", ex -> {
			ex.sendResponseHeaders(200, skin.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(skin);
			}
		});
		server.start();
		try {
			String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/skin.zip";
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "skins/skin.zip");
			AppSkinDownloadBean bean = new AppSkinDownloadBean(url, null, 0, 0, skin.length, file.getPath());
			FileDownloader downloader = new FileDownloader(RuntimeEnvironment.getApplication(), url, file, bean);
			downloader.start();
			downloader.join(20_000);
			assertEquals(4, bean.getDownLoadState());
			assertArrayEquals(skin, Files.readAllBytes(file.toPath()));
		} finally {
			server.stop(0);
		}
	}
}
