package com.fenrora.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrora.Discover;
import com.fenrora.Looping;
import com.fenrora.R;
import com.fenrora.StandIns;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.library.RemoteWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Book links of the help page reach the download manager, opened from the 下载中 notification: a link that
 * fails is marked failed and the books after it download, each named from the start; a book shows progress,
 * resumes after a stop and is listed as finished; a downloading book is deleted by long-press.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloaderActivityTest {

	final byte[] book = new byte[200 * 1024];
	final CountDownLatch firstHalfSent = new CountDownLatch(1);
	final CountDownLatch releaseFirst = new CountDownLatch(1);
	final CountDownLatch queued = new CountDownLatch(1);
	final List<String> ranges = new CopyOnWriteArrayList<String>();
	HttpServer server;

	@After
	public void stop() {
		releaseFirst.countDown();
		server.stop(0);
	}

	/**
	 * missing.txt is not found, once all links are queued; a first request of a book gets its first half, then is
	 * held; a ranged request gets the rest.
	 */
	void startServer() throws Exception {
		for (int i = 0; i < book.length; i++) {
			book[i] = (byte) (i * 31);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("/missing.txt")) {
				try {
					queued.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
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
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The list of the downloading page (its adapter shows progress) or of the finished page. */
	static ListView page(ViewPager pager, boolean downloading) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.listview);
			if (list.getAdapter().getClass().getSimpleName().equals("ProgressAdapter") == downloading) {
				return list;
			}
		}
		return null;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void failedLinkIsMarkedAndTheNextBooksDownloadResumeAndAreDeleted() throws Exception {
		startServer();
		Application app = RuntimeEnvironment.getApplication();
		// the help page of the discover tab hands its book links to its download listener
		WebActivity help = Robolectric.buildActivity(WebActivity.class, Discover.open("使用帮助")).setup().get();
		StandIns.services(app);
		DownloadListener links = shadowOf((WebView) help.findViewById(R.id.web_view)).getDownloadListener();
		String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		for (String name : new String[] {"missing.txt", "resume-book.txt", "second-book.txt"}) {
			links.onDownloadStart(files + name, "Mozilla/5.0 (Linux; Android 15) WebView", "", "text/plain", book.length);
			StandIns.startedServices(app);
			Thread.sleep(10); // one tap after another: the service ids its tasks by the millisecond
		}
		queued.countDown();

		// past the failed link, the next book downloads under its name in the notification, which opens the manager
		assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Looping.until(() -> shadowOf(nm).size() == 1, 3000));
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("resume-book 下载中...", note.extras.getString(Notification.EXTRA_TITLE));
		DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class,
				shadowOf(note.contentIntent).getSavedIntent()).setup().get();
		assertTrue(Looping.until(() -> {
			List<RemoteWrapper> running = activity.getTasks(false);
			return running.size() == 3 && running.get(1).getProgress() > 0;
		}, 5000));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.download_manager_view);
		ListView downloading = page(pager, true);
		ListView finished = page(pager, false);
		assertTrue(Looping.until(() -> downloading.getAdapter().getCount() == 3, 3000));
		OtherReadersTest.lay(activity);
		String[] names = {"missing", "resume-book.txt", "second-book"};
		for (int i = 0; i < 3; i++) {
			View row = downloading.getChildAt(i);
			assertEquals(names[i], text(row, R.id.down_book_name));
			Rect status = new Rect(), size = new Rect();
			row.findViewById(R.id.down_status_text).getHitRect(status);
			row.findViewById(R.id.downloaded_size).getHitRect(size);
			assertFalse(status + " " + size, Rect.intersects(status, size));
		}
		assertEquals(app.getString(R.string.download_retry), text(downloading.getChildAt(0), R.id.down_status_text));

		// a stop lets the second book start; deleted by long-press while it downloads, it leaves the list
		shadowOf(downloading).performItemClick(1);
		assertTrue(Looping.until(() -> activity.getTasks(false).get(1).getState() == 3
				&& activity.getTasks(false).get(2).getProgress() > 0, 5000));
		downloading.getOnItemLongClickListener().onItemLongClick(downloading, downloading.getChildAt(2), 2, 2);
		OtherReadersTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
		((BaseDialog) ShadowDialog.getLatestDialog()).view.getNegative().performClick();
		assertTrue(Looping.until(() -> downloading.getAdapter().getCount() == 2, 3000));
		assertEquals("resume-book.txt", activity.getTasks(false).get(1).getFilename());

		releaseFirst.countDown();
		shadowOf(downloading).performItemClick(1);
		assertTrue(Looping.until(() -> activity.getTasks(true).size() == 1, 10000));
		assertTrue(ranges.toString(), ranges.size() == 3 && ranges.get(2).startsWith("bytes="));
		RemoteWrapper done = activity.getTasks(true).get(0);
		assertEquals("resume-book.txt", done.getFilename());
		assertArrayEquals(book, Files.readAllBytes(new File(done.getFilepath()).toPath()));
		assertTrue(Looping.until(() -> finished.getAdapter().getCount() == 1, 3000));
	}

	/** A stopped book whose server ignores the range on resume and sends it whole is stored as sent. */
	@Test
	public void resumedBookSentWholeAgainIsStoredWhole() throws Exception {
		for (int i = 0; i < book.length; i++) {
			book[i] = (byte) (i * 31);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", exchange -> {
			boolean first = exchange.getRequestHeaders().getFirst("Range") == null;
			OutputStream out = exchange.getResponseBody();
			try {
				exchange.sendResponseHeaders(200, book.length);
				out.write(book, 0, book.length / 2);
				out.flush();
				if (first) {
					firstHalfSent.countDown();
					releaseFirst.await(10, TimeUnit.SECONDS);
				}
				out.write(book, book.length / 2, book.length / 2);
				out.close();
			} catch (Exception e) {
				exchange.close();
			}
		});
		DownloaderActivity activity = download("whole-book.txt", book.length);
		assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
		assertTrue(Looping.until(() -> {
			int i = indexOf(activity.getTasks(false), "whole-book");
			return i >= 0 && activity.getTasks(false).get(i).getProgress() > 0;
		}, 5000));
		int row = indexOf(activity.getTasks(false), "whole-book");
		ListView downloading = page((ViewPager) activity.findViewById(R.id.download_manager_view), true);
		assertTrue(Looping.until(() -> downloading.getAdapter().getCount() > row, 3000));
		OtherReadersTest.lay(activity);

		// stopped halfway, then resumed: the server answers the ranged request with the whole book
		shadowOf(downloading).performItemClick(row);
		assertTrue(Looping.until(() -> activity.getTasks(false).get(row).getState() == 3, 5000));
		releaseFirst.countDown();
		shadowOf(downloading).performItemClick(row);
		assertTrue(Looping.until(() -> indexOf(activity.getTasks(true), "whole-book") >= 0, 10000));
		RemoteWrapper done = activity.getTasks(true).get(indexOf(activity.getTasks(true), "whole-book"));
		assertArrayEquals(book, Files.readAllBytes(new File(done.getFilepath()).toPath()));
	}

	/** A book link that answers with a short JSON error is not listed as a finished book. */
	@Test
	public void shortJsonErrorIsNotAFinishedBook() throws Exception {
		byte[] error = "{\"error\":\"no such book\",\"detail\":\"the link has expired, ask again\"}    ".getBytes("UTF-8");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", exchange -> {
			try {
				releaseFirst.await(10, TimeUnit.SECONDS);
				exchange.sendResponseHeaders(200, error.length);
				exchange.getResponseBody().write(error);
			} catch (Exception e) {
			}
			exchange.close();
		});
		DownloaderActivity activity = download("stub-book.txt", error.length);
		assertTrue(Looping.until(() -> indexOf(activity.getTasks(false), "stub-book") >= 0, 3000));
		releaseFirst.countDown();
		assertTrue(Looping.until(() -> indexOf(activity.getTasks(false), "stub-book") < 0, 5000));
		assertTrue(indexOf(activity.getTasks(true), "stub-book") < 0);
	}

	/** Starts the server, taps the help page's link to the named book and opens the manager from its notification. */
	DownloaderActivity download(String name, int length) throws Exception {
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		WebActivity help = Robolectric.buildActivity(WebActivity.class, Discover.open("使用帮助")).setup().get();
		StandIns.services(app);
		shadowOf((WebView) help.findViewById(R.id.web_view)).getDownloadListener().onDownloadStart("http://127.0.0.1:"
				+ server.getAddress().getPort() + "/files/" + name, "Mozilla/5.0", "", "text/plain", length);
		StandIns.startedServices(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Looping.until(() -> shadowOf(nm).size() == 1, 3000));
		return Robolectric.buildActivity(DownloaderActivity.class,
				shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
	}

	static int indexOf(List<RemoteWrapper> tasks, String name) {
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).getFilename().startsWith(name)) {
				return i;
			}
		}
		return -1;
	}
}
