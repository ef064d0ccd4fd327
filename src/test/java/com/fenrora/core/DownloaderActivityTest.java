package com.fenrora.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.fenrora.Looping;
import com.fenrora.StandIns;
import com.fenrora.core.util.AppPaths;
import com.fenrora.library.BookSource;
import com.fenrora.library.RemoteWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the download manager downloads a book linked on a web page from a server through the service it is bound to, shows progress, resumes after a stop and lists it as finished. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {

	final byte[] book = new byte[200 * 1024];
	final CountDownLatch firstHalfSent = new CountDownLatch(1);
	final CountDownLatch releaseFirst = new CountDownLatch(1);
	final List<String> ranges = new CopyOnWriteArrayList<String>();
	HttpServer server;

	@After
	public void stop() {
		releaseFirst.countDown();
		server.stop(0);
	}

	/** Sends the first request's first half, then holds it; a ranged request gets the rest. */
	void startServer() throws Exception {
		for (int i = 0; i < book.length; i++) {
			book[i] = (byte) (i * 31);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			OutputStream out = exchange.getResponseBody();
			try {
				if (range != null && range.startsWith("bytes=")) {
					int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
					exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (book.length - 1) + "/" + book.length);
					exchange.sendResponseHeaders(206, book.length - from);
					out.write(book, from, book.length - from);
				} else {
					exchange.sendResponseHeaders(200, book.length);
					out.write(book, 0, book.length / 2);
					out.flush();
					firstHalfSent.countDown();
					releaseFirst.await(10, TimeUnit.SECONDS);
					out.write(book, book.length / 2, book.length / 2);
				}
				out.close();
			} catch (Exception e) {
				exchange.close();
			}
		});
		server.start();
	}

	/** The list of the downloading page (its adapter shows progress) or of the finished page. */
	static ListView page(ViewPager pager, boolean downloading) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(com.fenrora.R.id.listview);
			if (list.getAdapter().getClass().getSimpleName().equals("ProgressAdapter") == downloading) {
				return list;
			}
		}
		return null;
	}

	@Test
	public void downloadsShowsProgressResumesAndListsTheFinishedBook() throws Exception {
		startServer();
		new File(AppPaths.BOOKS_DIR).mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		StandIns.services(app);
		DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/resume-book.txt";
		// a book link on a web page of the discover tab
		AnyviewV2x main = Robolectric.buildActivity(AnyviewV2x.class).setup().get();
		GridView sources = (GridView) main.findViewById(com.fenrora.R.id.store_grid);
		for (int i = 0; i < sources.getCount(); i++) {
			if (sources.getAdapter().isEnabled(i) && "web".equals(((BookSource) sources.getAdapter().getItem(i)).getType())) {
				shadowOf(sources).performItemClick(i);
			}
		}
		WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf((WebView) page.findViewById(com.fenrora.R.id.web_view)).getDownloadListener()
				.onDownloadStart(url, "", "", "text/plain", book.length);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(app.getPackageName(), started.get(started.size() - 1).getPackage());
		StandIns.startedServices(app);

		assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
		assertTrue(Looping.until(() -> {
			List<RemoteWrapper> running = activity.getTasks(false);
			return running.size() == 1 && running.get(0).getProgress() > 0;
		}, 5000));
		ViewPager pager = (ViewPager) activity.findViewById(com.fenrora.R.id.download_manager_view);
		ListView downloading = page(pager, true);
		ListView finished = page(pager, false);
		assertTrue(Looping.until(() -> downloading.getAdapter().getCount() == 1, 3000));

		shadowOf(downloading).performItemClick(0);
		assertTrue(Looping.until(() -> activity.getTasks(false).get(0).getState() == 3, 5000));
		releaseFirst.countDown();

		shadowOf(downloading).performItemClick(0);
		assertTrue(Looping.until(() -> activity.getTasks(true).size() == 1, 10000));
		assertTrue(ranges.toString(), ranges.size() == 2 && ranges.get(1).startsWith("bytes="));
		RemoteWrapper done = activity.getTasks(true).get(0);
		assertArrayEquals(book, Files.readAllBytes(new File(done.getFilepath()).toPath()));
		assertTrue(Looping.until(() -> finished.getAdapter().getCount() == 1, 3000));
	}
}
