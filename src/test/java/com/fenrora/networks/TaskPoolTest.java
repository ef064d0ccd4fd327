package com.fenrora.networks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskResultListener;
import com.fenrora.api.net.TaskStatus;

import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TaskFactory hands out tasks and TaskPool runs them against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class TaskPoolTest {

	private HttpServer server;
	private String base;
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch releaseSlow = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/slow")) {
				slowStarted.countDown();
				try {
					releaseSlow.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			byte[] body = ("hello " + path).getBytes("UTF-8");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		releaseSlow.countDown();
		server.stop(0);
		TaskPool.clearAll();
	}

	/** Records the statuses and the body read while the task waits to be handled. */
	static class Recorder implements StatusListener {
		final List<TaskStatus> statuses = new CopyOnWriteArrayList<TaskStatus>();
		final CountDownLatch finished = new CountDownLatch(1);
		volatile String body;
		volatile int code;

		@Override
		public void onStatusChanged(NetworkTask caller, TaskStatus status) {
			statuses.add(status);
			if (status == TaskStatus.WAITING_HANDLE) {
				body = new String(caller.getResponseBody());
				code = caller.getStatusCode();
			} else if (status == TaskStatus.HANDLE_FINISHED) {
				finished.countDown();
			}
		}

		@Override
		public Context getContext() {
			return RuntimeEnvironment.getApplication();
		}
	}

	@Test
	public void aQueuedTaskFetchesItsUrlAndAFailedOneReportsTheHttpError() throws Exception {
		Recorder ok = new Recorder();
		assertTrue(TaskPool.enqueue(TaskFactory.obtain(base + "/books", ok)));
		assertTrue(ok.finished.await(10, TimeUnit.SECONDS));
		assertEquals("hello /books", ok.body);
		assertEquals(200, ok.code);

		Recorder missing = new Recorder();
		TaskPool.enqueue(TaskFactory.obtain(base + "/missing", missing));
		assertTrue(missing.finished.await(10, TimeUnit.SECONDS));
		assertEquals(java.util.Arrays.asList(TaskStatus.CODE_404, TaskStatus.HANDLE_FINISHED), missing.statuses);
		assertEquals(null, missing.body);
	}

	@Test
	public void theSameUrlIsNotStartedTwiceUnlessForced() throws Exception {
		Recorder first = new Recorder();
		assertTrue(TaskPool.enqueue(TaskFactory.obtain(base + "/slow", first)));
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		assertFalse(TaskPool.enqueue(TaskFactory.obtain(base + "/slow", new Recorder())));
		Recorder forced = new Recorder();
		assertTrue(TaskPool.enqueue(TaskFactory.obtain(base + "/slow", forced), true));
		releaseSlow.countDown();
		assertTrue(first.finished.await(10, TimeUnit.SECONDS));
		assertTrue(forced.finished.await(10, TimeUnit.SECONDS));
		assertEquals("hello /slow", forced.body);
	}

	@Test
	public void aResultListenerReadsTheResponseItselfAndHearsOfAFailure() throws Exception {
		final CountDownLatch done = new CountDownLatch(2);
		final String[] got = new String[1];
		final TaskStatus[] failed = new TaskStatus[1];
		TaskResultListener reader = new TaskResultListener() {
			@Override
			public void onStatus(TaskStatus status) {
				failed[0] = status;
				done.countDown();
			}

			@Override
			public void onResponse(NetworkTask task, HttpResponse response, String result) {
				try {
					got[0] = EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					got[0] = e.toString();
				}
				done.countDown();
			}
		};
		NetworkTask task = TaskFactory.obtain(base + "/file.txt", reader);
		task.setStatusListener(new Recorder());
		TaskPool.enqueue(task);
		// nothing listens on port 1, so the connection fails
		NetworkTask broken = TaskFactory.obtain("http://127.0.0.1:1/x", reader);
		broken.setStatusListener(new Recorder());
		TaskPool.enqueue(broken);
		assertTrue(done.await(15, TimeUnit.SECONDS));
		assertEquals("hello /file.txt", got[0]);
		assertTrue(failed[0] != null);
	}
}
