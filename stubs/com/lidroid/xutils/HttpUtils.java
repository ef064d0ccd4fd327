// Stand-in for the xUtils HTTP download API (not served): downloads over java.net with resume, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

	private int poolSize = 3;
	private static ExecutorService executor;

	public HttpUtils configRequestThreadPoolSize(int size) {
		poolSize = size;
		return this;
	}

	public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
			final boolean autoRename, final RequestCallBack<File> callBack) {
		synchronized (HttpUtils.class) {
			if (executor == null) {
				executor = Executors.newFixedThreadPool(poolSize);
			}
		}
		final Handler main = new Handler(Looper.getMainLooper());
		final HttpHandler<File> handler = new HttpHandler<File>();
		main.post(new Runnable() {
			public void run() {
				callBack.onStart();
			}
		});
		executor.execute(new Runnable() {
			public void run() {
				try {
					final File file = fetch(url, new File(target), autoResume, autoRename, handler, callBack, main);
					main.post(new Runnable() {
						public void run() {
							if (handler.isCancelled()) {
								callBack.onCancelled();
							} else {
								callBack.onSuccess(new ResponseInfo<File>(file));
							}
						}
					});
				} catch (final IOException e) {
					main.post(new Runnable() {
						public void run() {
							callBack.onFailure(new HttpException(e), e.getMessage());
						}
					});
				}
			}
		});
		return handler;
	}

	private static File fetch(String url, File target, boolean autoResume, boolean autoRename,
			HttpHandler<File> handler, final RequestCallBack<File> callBack, Handler main) throws IOException {
		long have = autoResume && target.isFile() ? target.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (have > 0) {
			conn.setRequestProperty("Range", "bytes=" + have + "-");
		}
		int code = conn.getResponseCode();
		if (code >= 300) {
			conn.disconnect();
			throw new IOException("HTTP " + code);
		}
		boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
		if (!append) {
			have = 0;
		}
		final long total = have + conn.getContentLengthLong();
		File parent = target.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		InputStream in = conn.getInputStream();
		FileOutputStream out = new FileOutputStream(target, append);
		try {
			byte[] buf = new byte[8192];
			long done = have;
			int n;
			while (!handler.isCancelled() && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				final long current = done;
				main.post(new Runnable() {
					public void run() {
						callBack.onLoading(total, current, false);
					}
				});
			}
		} finally {
			out.close();
			in.close();
			conn.disconnect();
		}
		String disposition = conn.getHeaderField("Content-Disposition");
		if (autoRename && !handler.isCancelled() && disposition != null && disposition.contains("filename=")) {
			String name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
			File renamed = new File(target.getParentFile(), new File(name).getName());
			if (target.renameTo(renamed)) {
				return renamed;
			}
		}
		return target;
	}
}
