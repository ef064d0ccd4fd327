/*
 * Runs one HTTP request described by a NetworkTaskBean and writes the outcome back into that bean.
 * The outcome is the status, the status code, the failure reason and, on success, the response
 * headers, entity and content encoding. RunTask builds a fresh client for each call and sends a
 * POST when the bean has a post list, a GET otherwise. On HTTP 200 it leaves the connection open
 * so the caller can read the entity. stopTask shuts down the connection manager of the client most
 * recently created by RunTask.
 */
package com.fenrora.synchro;

import android.app.Activity;

import com.fenrora.R;
import com.fenrora.networks.UTF8FixRedirectHandler;
import com.dravirio.util.PLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

public class NetworkTask {

	/**
	 * Replaced on every RunTask call, so stopTask only reaches the latest request.
	 */
	private DefaultHttpClient httpClient;

	public void RunTask(NetworkTaskBean task, Activity activity) {
		task.status = NetworkTaskBean.TaskStatus.START;
		task.failureReason = "";

		BasicHttpParams httpParams = new BasicHttpParams();

		// Connect timeout is 20 s and socket read timeout 40 s, both given in milliseconds; a
		// connect timeout surfaces as the ConnectTimeoutException caught below.
		int REQUEST_TIMEOUT = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);

		int SO_TIMEOUT = 40000;
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);

		ConnManagerParams.setMaxTotalConnections(httpParams, 100);

		httpClient = new DefaultHttpClient(httpParams);

		httpClient.setRedirectHandler(new UTF8FixRedirectHandler());
		// Turns off Expect: 100-continue so a POST body is sent without waiting for an interim
		// response.
		httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		URI uri = task.getHttpUri(activity);
		// A null URI ends the task as FAILURE before any request is sent.
		if (uri == null) {
			task.status = NetworkTaskBean.TaskStatus.FAILURE;
			task.failureReason = activity.getString(R.string.synchro_url_error);
			return;
		}
		HttpRequestBase httpRequest = null;
		
		PLog.v("NetworkTask", "url: "+uri.toString());
		if (task.getPostList() != null) {
			HttpPost httpPost = new HttpPost(uri);
			try {
				// The form is URL-encoded as UTF-8; if that encoding were unsupported, the POST
				// would still be sent, without a body.
				UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(task.getPostList(), "UTF-8");
				httpPost.setEntity(uefe);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpRequest = httpPost;
		} else {
			httpRequest = new HttpGet(uri);
		}
		if (task.getHeaderList() != null) {
			for (BasicNameValuePair header : task.getHeaderList()) {
				httpRequest.addHeader(header.getName(), header.getValue());
				httpRequest.addHeader("Connection", "close");

			}
		}

		
		
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			// A missing status line records -1, which falls into the failure branch.
			task.statusCode = (response.getStatusLine() == null) ? -1 : response.getStatusLine().getStatusCode();
			 PLog.v("sync sync ", "statusCode: "+task.statusCode);
			if (task.statusCode == 200) {
				// successfully get content back
				task.status = NetworkTaskBean.TaskStatus.SUCCESS;
				task.headers = response.getAllHeaders();
				task.entity = response.getEntity();
				
				if (task.entity != null && task.entity.getContentEncoding() != null)
					task.contentEncoding = task.entity.getContentEncoding().getValue();

			} else {
				// http error
				EntityUtils.consumeQuietly(response.getEntity());
				// The non-200 body is consumed first, so the connection is released before the
				// shutdown in finally.
				task.status = NetworkTaskBean.TaskStatus.FAILURE;
				task.failureReason = activity.getString(R.string.synchro_network_error);
			}
		} catch (ClientProtocolException e) {
			task.status = NetworkTaskBean.TaskStatus.FAILURE;
			task.failureReason = e.getMessage();
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			task.status = NetworkTaskBean.TaskStatus.FAILURE;
			task.failureReason = activity.getString(R.string.network_timeout);
			e.printStackTrace();
			
		} catch (IOException e) {
			task.status = NetworkTaskBean.TaskStatus.FAILURE;
			task.failureReason = e.getMessage();
			e.printStackTrace();
		} finally {
			// On success the connection manager stays running because the entity stored in the
			// bean has not been read yet; stopTask is the method here that shuts it down later.
			if (task.status != NetworkTaskBean.TaskStatus.SUCCESS)
				httpClient.getConnectionManager().shutdown();
		}
	}

	

	public void stopTask() {
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();
		
	}

}
