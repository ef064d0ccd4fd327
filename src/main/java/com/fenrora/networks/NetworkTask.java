/*
 * Runs one HTTP GET or POST on its own thread and reports each stage as a TaskStatus to the status
 * listener. Before connecting, it appends app parameters to the URL, adds User-Agent and Basic
 * authorization headers, and builds a fresh HttpClient with its own pooled connection manager. A
 * 2xx response either goes straight to the download listener as a live HttpResponse, or is read in
 * full, inflated when its first two bytes are the gzip magic, and offered through the
 * WAITING_HANDLE callback. Every exit hands the task to TaskCache through recycle(), and every
 * exit after the client is built also shuts that client down. cancel() is polled before
 * connecting, after the response arrives and during the body read.
 */
package com.fenrora.networks;

import android.content.Context;
import android.text.TextUtils;

import com.fenrora.AnyviewApp;
import com.fenrora.adisk.util.HttpUtils;
import com.fenrora.api.net.OnDownloadListener;
import com.fenrora.api.net.StatusListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.UserAgent;
import com.fenrora.data.RecordHelper;
import android.util.Base64;
import com.fenrora.util.Utility;
import com.dravirio.util.PLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.params.ConnPerRouteBean;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Instances are reused through TaskCache, so once run() has returned, the fields a caller reads
 * may already have been cleared by reset().
 */
public final class NetworkTask implements Runnable {

	private static final String TAG = "NetworkTask";

	/**
	 * href is the URL actually requested and gains the app parameters in softwareAction(); rawUrl
	 * keeps the caller's URL, which toString() returns and TaskCache compares to spot duplicates.
	 */
	private String href = "";
	private URI uri;
	private String rawUrl = "";
	/**
	 * Written by cancel() from another thread and polled by run() on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancel = false;
	private boolean isPostRequest = false;
	private String mToken;

	/**
	 * Headers sent ahead of the HttpUtils defaults; a default is only added when no header here
	 * has the same name. Cleared by reset().
	 */
	private final ArrayList<BasicNameValuePair> headerList = new ArrayList<BasicNameValuePair>(
			4);
	private ArrayList<BasicNameValuePair> postList;
	/**
	 * Client of the current run, kept so shutdown() can close its connection manager; null before
	 * run() and after shutdown().
	 */
	private DefaultHttpClient mHttpClient;
	private StatusListener statusListener;
	private OnDownloadListener downloadListener;
	private String userAgent;

	/**
	 * -1 after reset(); set from the status line once a response arrives.
	 */
	private int responseCode;
	/**
	 * Base64 of "user:password", turned into the Basic Authorization header by softwareAction().
	 */
	private String authorization;
	/**
	 * Buffered body, filled only when no download listener is set.
	 */
	private byte[] responseContent;
	private String contentEncoding;

	private TaskStatus status = TaskStatus.NOT_INIT;

	/**
	 * Set by reset() and cleared by setHref(), so recycle() passes a task to TaskCache at most
	 * once per use.
	 */
	private boolean isRecycle;

	NetworkTask(String href) {
		setHref(href);
	}

	NetworkTask(String href, OnDownloadListener listener) {
		this(href);
		this.downloadListener = listener;
	}

	/**
	 * The URI is kept so run() can use it directly instead of parsing href, unless
	 * softwareAction() lengthened href.
	 */
	NetworkTask(URI uri, OnDownloadListener listener) {
		this(uri.toString(), listener);
		this.uri = uri;
	}

	NetworkTask(String href, StatusListener listener) {
		this(href);
		this.statusListener = listener;
	}

	NetworkTask(URI uri, StatusListener listener) {
		this(uri.toString(), listener);
		this.uri = uri;
	}

	NetworkTask(String href, String userAgent,
			StatusListener listener) {
		this(href, listener);
		this.userAgent = userAgent;
	}

	NetworkTask(URI uri, String userAgent, StatusListener listener) {
		this(uri, listener);
		this.userAgent = userAgent;
	}

	public void addHeaders(ArrayList<BasicNameValuePair> headerList) {
		this.headerList.addAll(headerList);
	}

	public void setUsePost(boolean isPostRequest) {
		this.isPostRequest = isPostRequest;
	}

	public void setPostParams(ArrayList<BasicNameValuePair> postList) {
		this.postList = postList;
	}

	/**
	 * Empty or null is ignored, so the task keeps its current user agent; if that is empty,
	 * softwareAction() falls back to UserAgent.getUserAgent.
	 */
	public void setUserAgent(String userAgent) {
		if (!TextUtils.isEmpty(userAgent)) {
			this.userAgent = userAgent;
		}
	}

	public void setUri(URI uri) {
		this.uri = uri;
		this.setHref(uri.toString());
	}

	/**
	 * Null becomes an empty string. Clearing isRecycle re-arms a pooled task so that its next
	 * recycle() returns it to TaskCache.
	 */
	public void setHref(String href) {
		this.href = null == href ? "" : href;
		this.rawUrl = this.href;
		if (this.isRecycle) {
			this.isRecycle = false;
		}
	}

	public void clearHref() {
		this.href = "";
		this.rawUrl = "";
		this.uri = null;
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		this.downloadListener = listener;
	}

	public void setStatusListener(StatusListener listener) {
		this.statusListener = listener;
	}

	/**
	 * An empty or null user leaves any earlier value. The password is concatenated as is, so a
	 * null password becomes the text "null"; getBytes() uses the platform default charset.
	 */
	public void setAuthorization(String user, String password) {
		if (!TextUtils.isEmpty(user)) {
			this.authorization = Base64.encodeToString(
					(user + ":" + password).getBytes(), Base64.NO_WRAP);
		}
	}

	public void addHeader(String key, String value) {
		this.headerList.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Returns whether cancel() was called, the same flag as getCancelled().
	 */
	public boolean cancelable() {
		return cancel;
	}

	/**
	 * Puts the task back in a blank state for pooling: no URL, listeners, headers, post data,
	 * client or body, with status NOT_INIT and responseCode -1. isRecycle becomes true, so any
	 * further recycle() is ignored until setHref() is called. postList is cleared in place, which
	 * also empties the list the caller passed to setPostParams().
	 */
	public void reset() {
		this.uri = null;
		this.href = "";
		this.rawUrl = "";

		this.cancel = false;
		this.userAgent = "";
		this.isRecycle = true;
		this.responseCode = -1;
		this.authorization = "";
		this.contentEncoding = "";
		this.responseContent = null;

		this.status = TaskStatus.NOT_INIT;

		if (null != postList) {
			this.postList.clear();
		}

		if (this.isPostRequest) {
			this.isPostRequest = false;
		}

		if (null != headerList) {
			this.headerList.clear();
		}
		if (null != statusListener) {
			this.statusListener = null;
		}
		if (null != downloadListener) {
			this.downloadListener = null;
		}
		if (null != mHttpClient) {
			this.mHttpClient = null;
		}
	}

	/**
	 * Every path uses the status listener, so it must be set before the task runs.
	 */
	@Override
	public void run() {
		PLog.v(TAG, "start the thread of network connect");
		// A task cancelled before it starts reports CANCELED and is recycled without connecting;
		// HANDLE_FINISHED is not sent on this path.
		if (cancel) {
			status = TaskStatus.CANCELED;
			statusListener.onStatusChanged(this, status);
			recycle();
			return;
		}
		Context context = statusListener.getContext();
		// With no network, the download listener also hears of the failure. HANDLE_FINISHED is
		// sent here because this return comes before the try whose finally would send it.
		if (!NetworkManager.isAvailable(context)
				|| !NetworkManager.isConnected(context)) {
			status = TaskStatus.NETWORK_UNAVAILABLE;
			statusListener.onStatusChanged(this, status);
			notifyDownloadListenerOfFailure();
			statusListener.onStatusChanged(this, TaskStatus.HANDLE_FINISHED);
			recycle();
			return;
		}
		// Must run before the URI is built, because it lengthens href with app parameters and adds
		// User-Agent and Authorization to headerList.
		softwareAction();
		status = TaskStatus.START_CONNECT;

		try {
			// A new parameter set, scheme registry and thread-safe connection manager are built
			// for every run; shutdown() later closes that manager.
			BasicHttpParams params = new BasicHttpParams();

			// 设置一些基本参数
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			ConnManagerParams.setTimeout(params, 1000); // 设置从ConnectionPool中获取Connecion的超时时间
			HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);// 设置连接超时时间
			HttpConnectionParams.setSoTimeout(params, 40 * 1000);// 设置Socket超时时间

			ConnManagerParams.setMaxConnectionsPerRoute(params,
					new ConnPerRouteBean(100));// 设置每个路由的最大连接数
			ConnManagerParams.setMaxTotalConnections(params, 200);// 设置整个连接池最大连接数

			// 设置使用Scheme类注册支持的协议
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			// 使用ThreadSafeClientConnManager管理连接池
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schReg);

			DefaultHttpClient httpClient = new DefaultHttpClient(conMgr, params);
			// Turns off Expect: 100-continue, so a POST body is sent without waiting for an
			// interim reply from the server.
			httpClient.getParams().setBooleanParameter(
					"http.protocol.expect-continue", false);
			mHttpClient = httpClient;

			// Its getRedirectUrl() is passed to processHttpOk as lastRedirectUrl.
			Utf8RedirectHandler redirectHandler = new Utf8RedirectHandler();
			httpClient.setRedirectHandler(redirectHandler);

			if (rawUrl.length() < this.href.length()) {
				this.uri = new URI(href);
			}
			// A task built from a string has no URI yet, so it is parsed here; a malformed href
			// ends in the URISyntaxException handler as INVALID_HTTP_URL.
			if (null == uri) {
				this.uri = new URI(href);
			}

			HttpResponse response = null;
			PLog.v(TAG, "anyview start connect: " + this.href);
			// POST is used only when setUsePost(true) was called and post parameters are set;
			// otherwise the request is a GET even if isPostRequest is true.
			if (this.isPostRequest && null != postList) {
				HttpPost post = new HttpPost(uri);
				if (headerList != null) {
					for (BasicNameValuePair temp : headerList) {
						post.addHeader(temp.getName(), temp.getValue());
					}
				}
				// Defaults are added only under names not already present, so the caller's
				// headers, User-Agent and Authorization take precedence over the defaults.
				Header[] headers = HttpUtils.getHeaders().getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					if (!post.containsHeader(headers[i].getName())) {
						post.addHeader(headers[i]);
					}
				}
				post.addHeader("Accept-Encoding", "gzip");
				try {
					post.setEntity(new UrlEncodedFormEntity(postList, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					status = TaskStatus.FAILURE;
					statusListener.onStatusChanged(this, status);
					recycle();
					return;
				}
				// Unlike the GET branch, a failure here propagates to the outer catch blocks and
				// is classified by exception type.
				response = httpClient.execute(post);
			} else {
				HttpGet get = new HttpGet(uri);
				PLog.i(TAG, "get请求：" + uri.toString());
				if (headerList != null) {
					for (NameValuePair temp : headerList) {
						get.addHeader(temp.getName(), temp.getValue());
					}
				}
				// Added before the defaults, so a default Accept-Encoding header is skipped by the
				// name check below.
				get.addHeader("Accept-Encoding", "gzip");
				Header[] headers = HttpUtils.getHeaders().getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					if (!get.containsHeader(headers[i].getName())) {
						get.addHeader(headers[i]);
					}
				}
				try {
					// Every failure of the GET itself, including unknown hosts and socket errors,
					// is reported as TIMEOUT.
					response = httpClient.execute(get);
				} catch (Exception e) {
					status = TaskStatus.TIMEOUT;
					e.printStackTrace();
					statusListener.onStatusChanged(this, status);
					notifyDownloadListenerOfFailure();
					shutdown();
					recycle();
					return;
				}
			}
			// A cancel during the request discards the response without reading it.
			if (cancel) {
				status = TaskStatus.CANCELED;
				statusListener.onStatusChanged(this, status);
				shutdown();
				recycle();
				return;
			}
			if (null == response) {
				status = TaskStatus.FAILURE;
				statusListener.onStatusChanged(this, status);
				notifyDownloadListenerOfFailure();
				shutdown();
				recycle();
				return;
			}

			// Only the 2xx codes listed read a body; any other code's status goes to the status
			// listener. Redirects that reach this switch were not followed and count as failures.
			responseCode = response.getStatusLine().getStatusCode();

			switch (responseCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
			case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
			case HttpStatus.SC_NO_CONTENT:
			case HttpStatus.SC_RESET_CONTENT:
			case HttpStatus.SC_PARTIAL_CONTENT:
				processHttpOk(httpClient, response,
						redirectHandler.getRedirectUrl());
				return;
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
				status = TaskStatus.FAILURE;
				break;
			case HttpStatus.SC_NOT_FOUND:
				status = TaskStatus.CODE_404;
				break;
			case HttpStatus.SC_FORBIDDEN:
			case HttpStatus.SC_UNAUTHORIZED:
				status = TaskStatus.UNAUTHORIZED;
				break;

			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				status = TaskStatus.CODE_503;
				break;

			default:
				status = TaskStatus.FAILURE;
				break;
			}// end of switch
			// Non-2xx codes reach the status listener only; the download listener is not told on
			// this path.
			statusListener.onStatusChanged(this, status);

		} catch (ConnectTimeoutException e) {
			status = TaskStatus.TIMEOUT;
			statusListener.onStatusChanged(this, status);
			e.printStackTrace();
			notifyDownloadListenerOfFailure();
		} catch (ClientProtocolException e) {
			status = TaskStatus.FAILURE;
			statusListener.onStatusChanged(this, status);
			e.printStackTrace();
			notifyDownloadListenerOfFailure();
		} catch (URISyntaxException e) {
			status = TaskStatus.INVALID_HTTP_URL;
			statusListener.onStatusChanged(this, status);
			e.printStackTrace();
			notifyDownloadListenerOfFailure();
		} catch (SocketException e) {
			status = TaskStatus.CODE_503;
			statusListener.onStatusChanged(this, status);
			e.printStackTrace();
			notifyDownloadListenerOfFailure();
		} catch (UnknownHostException e) {
			status = TaskStatus.CODE_503;
			statusListener.onStatusChanged(this, status);
			e.printStackTrace();
			notifyDownloadListenerOfFailure();
		} catch (IOException e) {
			status = TaskStatus.FAILURE;
			statusListener.onStatusChanged(this, status);
			e.printStackTrace();
			notifyDownloadListenerOfFailure();
		} catch (Throwable e) {
			status = TaskStatus.FAILURE;
			statusListener.onStatusChanged(this, status);
			e.printStackTrace();
			notifyDownloadListenerOfFailure();
		} finally {
			// Early returns inside the try also pass through here. For a task taken from
			// TaskCache's queue, their recycle() has already reset it, so statusListener is null,
			// HANDLE_FINISHED is not sent twice, and this second recycle() only logs.
			if (null != statusListener) {
				statusListener.onStatusChanged(this,
						TaskStatus.HANDLE_FINISHED);
			}
			shutdown();
			recycle();
		}// end of try_catch
	}// end of run

	/**
	 * Every failure path calls this to pass the status to the download listener.
	 */
	private void notifyDownloadListenerOfFailure() {
		if (downloadListener != null) {
			// Every kind of failure goes through onConnectTimeOut; the status argument tells the
			// listener which one occurred.
			downloadListener.onConnectTimeOut(status);
		}
	}

	/**
	 * Package-private so TaskCache.pushTask can discard duplicates. The isRecycle flag keeps a
	 * task that was already reset from being passed to TaskCache again.
	 */
	void recycle() {
		PLog.v(TAG, "start recycle a network instance");
		if (!isRecycle) {
			TaskCache.recycle(this);
		} else {
			PLog.v(TAG,
					"This network instance is recycled, so recycle fail");
		}
	}

	/**
	 * With a download listener, the live response is handed over and the connection manager is
	 * shut down as soon as onDownloading returns, so the entity can only be read inside that call.
	 */
	private void processHttpOk(DefaultHttpClient client, HttpResponse response,
			String lastRedirectUrl) throws IOException {
		if (downloadListener != null) {
			downloadListener.onDownloading(this, response, lastRedirectUrl);
			client.getConnectionManager().shutdown();
			recycle();
		} else {
			// Without a download listener, the whole body is buffered in memory.
			HttpEntity httpEntity = response.getEntity();
			if (null != httpEntity && null != httpEntity.getContentEncoding()) {
				contentEncoding = httpEntity.getContentEncoding().getValue();
			}

			InputStream sis = null;
			byte[] temp = new byte[1024];
			int len = 0;

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try {
				// A response with no entity reads as an empty body.
				sis = null != httpEntity ? httpEntity.getContent() : new ByteArrayInputStream(new byte[0]);
				// 根据前两个字节判断内容是否为gzip压缩
				BufferedInputStream bi = new BufferedInputStream(sis);
				// The mark lets reset() push the two sniffed bytes back, so they remain part of
				// the stream that is inflated or copied.
				bi.mark(2);
				byte[] buf = new byte[2];
				try {
					int readLen = bi.read(buf);
					bi.reset();
					// 0x1f8b is the gzip magic number. The check looks at the bytes themselves, so
					// a gzip body is inflated even without a Content-Encoding header, and an empty
					// body (-1) is copied as is.
					if (readLen != -1 && 0x1f8b == Utility.byteToShort(buf)) {
						sis = new GZIPInputStream(bi);
					} else {
						sis = bi;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// This early return skips WAITING_HANDLE; the finally below still closes the
					// streams and the connection manager.
					status = TaskStatus.FAILURE;
					statusListener.onStatusChanged(this, status);
					return;
				}

				// Copies in 1024-byte chunks and checks cancel before each read, so a cancel takes
				// effect within one chunk; read() returning -1 ends the loop.
				do {
					if (cancel) {
						status = TaskStatus.CANCELED;
						statusListener.onStatusChanged(this, status);
						sis.close();
						bo.close();
						return;
					}
					len = sis.read(temp);
					if (len > 0) {
						bo.write(temp, 0, len);
					}
				} while (len >= 0);
			} catch (Exception e) {
				e.printStackTrace();
				status = TaskStatus.FAILURE;
				statusListener.onStatusChanged(this, status);
				return;
			} finally {
				// Runs on every path, including the cancel and failure returns, so the connection
				// manager is always shut down here.
				try {
					sis.close();
					bo.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				client.getConnectionManager().shutdown();
			}// end of try_catch
			// The listener must read getResponseBody() inside the WAITING_HANDLE callback. The
			// status then becomes HANDLE_FINISHED.
			responseContent = bo.toByteArray();
			// For a task queued by TaskCache, run() then recycles it, and reset() sets
			// responseContent back to null.
			status = TaskStatus.WAITING_HANDLE;
			statusListener.onStatusChanged(this, status);
			status = TaskStatus.HANDLE_FINISHED;
		}// end of else
	}// end of method

	/**
	 * Only sets the flag. The worker thread notices it at its next check, and a request already in
	 * flight is not aborted.
	 */
	public synchronized void cancel() {
		this.cancel = true;
	}

	/**
	 * Synchronized, and nulls mHttpClient, so the repeated calls from run() and its error paths
	 * close the manager at most once.
	 */
	public synchronized void shutdown() {
		if (null != mHttpClient) {
			try {
				mHttpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mHttpClient = null;
			}
		}
	}

	public boolean getCancelled() {
		return cancel;
	}

	public byte[] getResponseBody() {
		return responseContent;
	}

	public OnDownloadListener getDownloadListener() {
		return this.downloadListener;
	}

	public int getStatusCode() {
		return responseCode;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	public String getToken() {
		return mToken;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public String getHref() {
		return this.href;
	}

	@Override
	public String toString() {
		return rawUrl;
	}

	/**
	 * Also records href, with its appended parameters, through RecordHelper. A second call on one
	 * task would add User-Agent and Authorization again, so run() calls it once per use, and
	 * reset() clears the headers between uses.
	 */
	private void softwareAction() {
		href = AnyviewApp.appendUrlParams(statusListener.getContext(),
				href);
		if (TextUtils.isEmpty(userAgent)) {
			userAgent = UserAgent.getUserAgent(href);
		}
		if (!TextUtils.isEmpty(userAgent)) {
			headerList.add(new BasicNameValuePair("User-Agent", userAgent));
		}
		if (!TextUtils.isEmpty(authorization)) {
			headerList.add(new BasicNameValuePair("Authorization", "Basic " + authorization));
		}
		RecordHelper.getInstance().addUrlRecord(href);
	}

	/**
	 * Posts one file as a multipart/form-data field named "file" over HttpURLConnection, apart
	 * from the task machinery. The body is the head part, the raw file bytes and a closing
	 * boundary, and Content-Length is their summed byte count. It returns the response text with
	 * "\n" after each line; on an exception it returns the text read so far followed by the
	 * exception message.
	 */
	public final static String uploadFile(String actionUrl, File file) {
		StringBuffer sb = new StringBuffer();
		HttpURLConnection conn = null;
		InputStream instream = null;
		try {
			String line = "---------------------------7da2137580612";
			String line_end = "\r\n";
			String prefix = "--";
			String temp = "Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"" + line_end;
			String head = prefix + line + line_end + temp
					+ "Content-Type: application/octet-stream" + line_end
					+ line_end;
			byte[] headBytes = head.getBytes("UTF-8");
			// Closing delimiter, per the multipart format: CRLF, then "--", the boundary and "--",
			// then CRLF.
			String end = line_end + prefix + line + prefix + line_end;
			byte[] endBytes = end.getBytes("UTF-8");
			URL url = new URL(actionUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + line);
			conn.setRequestProperty("Content-Length", String
					.valueOf(headBytes.length + file.length() + endBytes.length));
			conn.setDoOutput(true);
			OutputStream netstream = conn.getOutputStream();
			instream = new FileInputStream(file);
			netstream.write(headBytes);
			byte[] buf = new byte[4096];
			int len;
			while ((len = instream.read(buf)) != -1) {
				netstream.write(buf, 0, len);
			}
			netstream.write(endBytes);
			instream.close();
			netstream.flush();
			netstream.close();
			InputStream input = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(input, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			while ((temp = br.readLine()) != null) {
				sb.append(temp).append("\n");
			}
			input.close();
		} catch (Exception e) {
			sb.append(e.getMessage());
		} finally {
			if (null != instream) {
				try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != conn) {
				conn.disconnect();
			}
		}
		return sb.toString();
	}
}
